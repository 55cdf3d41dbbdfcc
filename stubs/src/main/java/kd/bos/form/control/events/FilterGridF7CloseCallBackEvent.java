// Stand-in for the host platform's event of a filter grid's value picker closing.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterGridF7CloseCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public FilterGridF7CloseCallBackEvent(Object source) {
        super(source);
    }
}
