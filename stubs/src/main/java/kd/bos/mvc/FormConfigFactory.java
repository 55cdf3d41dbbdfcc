// Stand-in for the host platform's form configuration cache: nothing is cached per user here.
package kd.bos.mvc;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormConfigFactory {

    private static final Log log = LogFactory.getLog(FormConfigFactory.class);

    /** Drops the users' cached form rights; the stand-in keeps none, so it only logs. */
    public static void cancelShowFormRights(List<Long> userIds) {
        log.debug("cancelShowFormRights {}", userIds);
    }

    /** Drops the users' cached form data rights (all forms); the stand-in keeps none, so it only logs. */
    public static void cancelShowFormDataRights(List<Long> userIds) {
        log.info("cancelShowFormDataRights users " + userIds);
    }

    /** Drops the users' cached form data rights of the given app -> entity pairs; logged only. */
    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntityList) {
        log.info("cancelShowFormDataRights users " + userIds + " forms " + appEntityList);
    }
}
