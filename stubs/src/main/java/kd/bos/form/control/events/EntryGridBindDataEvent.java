// Stand-in for the host platform's event of an entry grid binding its rows.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
