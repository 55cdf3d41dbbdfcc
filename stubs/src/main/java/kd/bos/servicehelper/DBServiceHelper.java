// Replacement for the host platform's id service: hands out new ids.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static String genStringId() {
        return DB.genStringId("");
    }
}
