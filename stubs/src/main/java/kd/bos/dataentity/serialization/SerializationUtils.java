// Replacement for the host platform's serialization helper: objects to and from JSON text.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot serialize " + (obj == null ? null : obj.getClass()) + ": "
                    + e.getMessage(), e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + type.getSimpleName() + " from JSON: " + e.getMessage(),
                    e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read a list of " + type.getSimpleName() + " from JSON: "
                    + e.getMessage(), e);
        }
    }
}
