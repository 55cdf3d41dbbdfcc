package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * The operations of an entity, read from its metadata (key, name, type of each operation).
 * No entity (null or blank) has no operations (the operation map of no entity is null); an entity
 * without metadata throws, as the metadata cache does.
 */
public class OperationHelper {

    private OperationHelper() {
    }

    /**
     * @return operation key -> operation name, in the metadata's order; null for no entity
     */
    public static Map<String, String> getOperationInfoMap(String bizObjectId) {
        if (bizObjectId == null || bizObjectId.trim().isEmpty()) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(bizObjectId)) {
            result.put(str(op.get("key")), name(op));
        }
        return result;
    }

    /**
     * @return operation type -> operation name (the first operation of each type names it)
     */
    public static Map<String, String> getOperationTypeInfoMap(String bizObjectId) {
        Map<String, String> result = new LinkedHashMap<>();
        if (bizObjectId == null || bizObjectId.trim().isEmpty()) {
            return result;
        }
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(bizObjectId)) {
            String type = op.get("type") == null ? str(op.get("key")) : str(op.get("type"));
            result.putIfAbsent(type, name(op));
        }
        return result;
    }

    /**
     * @return one map per operation: key, name and type
     */
    public static List<Map<String, String>> getOpInfoList(String entityNum) {
        List<Map<String, String>> result = new ArrayList<>();
        if (entityNum == null || entityNum.trim().isEmpty()) {
            return result;
        }
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityNum)) {
            Map<String, String> info = new LinkedHashMap<>(4);
            info.put("key", str(op.get("key")));
            info.put("name", name(op));
            info.put("type", op.get("type") == null ? str(op.get("key")) : str(op.get("type")));
            result.add(info);
        }
        return result;
    }

    private static String name(Map<String, Object> op) {
        return op.get("name") == null ? str(op.get("key")) : str(op.get("name"));
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
