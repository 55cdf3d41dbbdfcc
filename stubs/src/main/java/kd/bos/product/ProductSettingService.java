// Stand-in for the host platform's product edition settings: the edition's black lists of forms and apps.
package kd.bos.product;

import java.util.List;

public interface ProductSettingService {

    List<String> getFormBlackList();

    List<String> getFormBlackListByAppId(String appId);

    /** The apps the edition does not offer. */
    List<String> getAppIdBlackList();

    /** The clouds the edition does not offer. */
    List<String> getCloudIdBlackList();

    /** The fields of that form the edition does not offer. */
    List<String> getFieldBlackListByFormId(String formId);
}
