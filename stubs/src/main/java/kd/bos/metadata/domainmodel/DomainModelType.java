// Stand-in for the host platform's designer domain model type: the element types a model type (bill, base data ...) offers, read from metadata/domainmodel.json.
package kd.bos.metadata.domainmodel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * metadata/domainmodel.json: {"ModelType": {"inherits": "OtherModelType", "elements": [{"id": ..,
 * "className": .., "name": ..}, ...]}}. An unknown model type throws, as the designer does.
 */
public class DomainModelType {

    private static final Map<String, DomainModelType> TYPES = new ConcurrentHashMap<>();
    private static volatile JSONObject all;

    private final String id;
    private final Map<String, ElementType> elementTypes = new LinkedHashMap<>();

    private DomainModelType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Element types by id. */
    public Map<String, ElementType> getElementTypes() {
        return elementTypes;
    }

    public static DomainModelType getDomainModelType(String modelType) {
        return TYPES.computeIfAbsent(modelType, DomainModelType::read);
    }

    private static DomainModelType read(String modelType) {
        JSONObject json = json().getJSONObject(modelType);
        if (json == null) {
            throw new IllegalArgumentException("unknown domain model type " + modelType);
        }
        DomainModelType type = new DomainModelType(modelType);
        String parent = json.getString("inherits");
        if (parent != null && !parent.equals(modelType)) {
            type.elementTypes.putAll(getDomainModelType(parent).elementTypes);
        }
        JSONArray elements = json.getJSONArray("elements");
        for (int i = 0; elements != null && i < elements.size(); i++) {
            JSONObject e = elements.getJSONObject(i);
            String id = e.getString("id") == null ? e.getString("className") : e.getString("id");
            String name = e.getString("name");
            type.elementTypes.put(id, new ElementType(id, e.getString("className"),
                name == null ? null : new LocaleString(name)));
        }
        return type;
    }

    private static JSONObject json() {
        if (all == null) {
            try (InputStream in = DomainModelType.class.getClassLoader().getResourceAsStream("metadata/domainmodel.json")) {
                all = in == null ? new JSONObject() : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata/domainmodel.json", e);
            }
        }
        return all;
    }
}
