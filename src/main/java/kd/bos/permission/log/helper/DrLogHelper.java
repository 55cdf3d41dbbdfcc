package kd.bos.permission.log.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Permission change log of the data rules.
 */
public class DrLogHelper {

    private DrLogHelper() {
    }

    /**
     * A JSON snapshot of a data rule for the permission log (number, name, entity, enabled, the
     * condition); "{}" for a rule not saved yet.
     *
     * @param dataRuleId the rule (null or 0 for a new one)
     * @param lang       the language of the names
     * @param after      whether it is the snapshot after the change
     * @param entityNum  the rule's entity
     */
    public static String drEventImage(Long dataRuleId, String lang, boolean after, String entityNum) {
        Map<String, Object> image = new LinkedHashMap<>();
        if (dataRuleId != null && dataRuleId != 0L) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(dataRuleId, "perm_datarule");
            if (rule != null) {
                image.put("id", dataRuleId);
                image.put("number", rule.getString("number"));
                image.put("name", rule.getString("name"));
                image.put("entity", entityNum);
                image.put("enable", rule.getString("enable"));
                image.put("rule", rule.getString("rule"));
            }
        }
        return SerializationUtils.toJsonString(image);
    }
}
