// Stand-in for the host platform's interface of bill form plug-ins.
package kd.bos.bill;

import java.util.EventObject;

public interface IBillPlugin {

    /** A record opened as the copy of another (the list's copy): its copied data is ready. */
    default void afterCopyData(EventObject e) {
    }
}
