// Stand-in for the host platform's client call-back event: the client calls the form back under the name it was given.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
