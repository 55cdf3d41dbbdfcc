// Stand-in for the host platform's list chat event (a chat with the row's user): a plug-in may cancel it.
package kd.bos.list.events;

import java.util.EventObject;

public class ChatEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public ChatEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
