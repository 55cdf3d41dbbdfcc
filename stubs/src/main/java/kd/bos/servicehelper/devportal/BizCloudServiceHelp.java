// Replacement for the host platform's cloud service: reads the clouds (bos_devportal_bizcloud) from the database.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {

    /** Every cloud: id, number, name and sequence, in sequence order. */
    public static DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query("bos_devportal_bizcloud", "id,number,name,seq as sequence", null, "seq");
    }
}
