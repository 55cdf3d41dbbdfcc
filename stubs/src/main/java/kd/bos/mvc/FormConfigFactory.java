// Stand-in for the host platform's form configuration cache: nothing is cached per user here.
package kd.bos.mvc;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormConfigFactory {

    private static final Log log = LogFactory.getLog(FormConfigFactory.class);

    /** Drops the users' cached form rights; the stand-in keeps none, so it only logs. */
    public static void cancelShowFormRights(List<Long> userIds) {
        log.debug("cancelShowFormRights {}", userIds);
    }
}
