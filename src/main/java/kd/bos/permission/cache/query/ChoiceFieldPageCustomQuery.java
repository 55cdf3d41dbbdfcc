package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;

/**
 * The properties a data rule of an entity can be set on (the property choice page).
 */
public class ChoiceFieldPageCustomQuery {

    /**
     * One map per property: field_id and field_name. The entity's fields come first (field_id is
     * the field key, field_name its caption); then, for each base-data field that refers to the
     * objects of an enabled permission control type, the custom field "the objects I have rights
     * on" (field_id myhasright_&lt;field&gt;id, field_name "&lt;caption&gt; 我有权的&lt;type&gt;").
     */
    public List<Map<String, String>> parseProperty(MainEntityType entityType) {
        List<Map<String, String>> result = new ArrayList<>();
        if (entityType == null) {
            return result;
        }
        PermCtrlTypeReq req = new PermCtrlTypeReq();
        req.setEnableSet(java.util.Collections.singleton("1"));
        Map<String, PermCtrlType> typesByEntity = new LinkedHashMap<>();
        for (PermCtrlType type : IsoDimHelper.getPermCtrlTypeList(req)) {
            typesByEntity.putIfAbsent(type.getBizobjectid(), type);
        }
        List<Map<String, String>> myHasRight = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getAllFields().values()) {
            if ("id".equals(p.getName())) {
                continue;
            }
            String caption = caption(p);
            result.add(item(p.getName(), caption));
            if (p instanceof BasedataProp) {
                PermCtrlType type = typesByEntity.get(((BasedataProp) p).getBaseEntityId());
                if (type != null) {
                    myHasRight.add(item("myhasright_" + p.getName() + "id",
                        caption + " " + DrHelper.getMyHasRightPrefixDesc() + type.getName()));
                }
            }
        }
        result.addAll(myHasRight);
        return result;
    }

    private static String caption(IDataEntityProperty p) {
        LocaleString name = p.getDisplayName();
        return name == null || name.toString().trim().isEmpty() ? p.getName() : name.toString();
    }

    private static Map<String, String> item(String id, String name) {
        Map<String, String> map = new LinkedHashMap<>(2);
        map.put("field_id", id);
        map.put("field_name", name);
        return map;
    }
}
