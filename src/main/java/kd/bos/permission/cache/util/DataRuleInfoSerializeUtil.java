/*
 * Converts the data-rule models to and from JSON through one shared Jackson ObjectMapper that the
 * static block configures once. A custom module writes each ILocaleString as a single JSON string
 * and reads it back as a LocaleString, so a round trip keeps only the current-language text.
 * toJsonStr writes any object. Both readers go through read, which turns blank input into null and
 * wraps parse failures in IllegalStateException.
 */
package kd.bos.permission.cache.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;

/**
 * JSON of the data-rule models (DataRuleInfo, DataRulesInfo and the maps of rules handed to the
 * role save). Multi-language names are written as their text in the current language.
 */
public class DataRuleInfoSerializeUtil {

    /**
     * A Jackson ObjectMapper can be shared across threads once it is configured, and all of its
     * configuration runs in the static initializer before any method can use it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        SimpleModule module = new SimpleModule();
        module.addSerializer(ILocaleString.class, new JsonSerializer<ILocaleString>() {
            @Override
            public void serialize(ILocaleString value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // Only getLocaleValue is written, so a name that has texts in two languages
                // becomes one JSON string and the other language's text is lost.
                gen.writeString(value.getLocaleValue());
            }
        });
        module.addDeserializer(ILocaleString.class, new JsonDeserializer<ILocaleString>() {
            @Override
            public ILocaleString deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                JsonNode node = p.getCodec().readTree(p);
                // A JSON null gives null. Any other node's text becomes a new LocaleString, so a
                // JSON number 5 is read as the text "5".
                return node == null || node.isNull() ? null : new LocaleString(node.asText());
            }
        });
        MAPPER.registerModule(module);
        // Unknown properties are ignored, so JSON that has fields the model classes lack still
        // reads instead of failing.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private DataRuleInfoSerializeUtil() {
    }

    public static String toJsonStr(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException("DataRuleInfoSerializeUtil.toJsonStr: " + e.getMessage(), e);
        }
    }

    public static DataRuleInfo fromJsonStr(String json) {
        return read(json, DataRuleInfo.class);
    }

    /** The data rules of a role in the new data-rule model. */
    public static DataRulesInfo fromJsonStrForDataRulesInfoNewMdl(String json) {
        return read(json, DataRulesInfo.class);
    }

    private static <T> T read(String json, Class<T> type) {
        // Null, empty or whitespace-only JSON gives null rather than a parse error, so callers
        // must check the result for null.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            // The message names the target type, so a failure shows whether a DataRuleInfo or a
            // DataRulesInfo could not be read.
            throw new IllegalStateException("DataRuleInfoSerializeUtil: bad " + type.getSimpleName() + " JSON: "
                + e.getMessage(), e);
        }
    }
}
