// Replacement for the host platform's multi-language text: values by locale, read in the current locale (zh_CN).
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString implements ILocaleString {

    private static final String DEFAULT_LOCALE = "zh_CN";

    private final Map<String, String> items = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        items.put(DEFAULT_LOCALE, value);
    }

    public LocaleString(String locale, String value) {
        items.put(locale, value);
    }

    @Override
    public String put(String locale, String value) {
        return items.put(locale, value);
    }

    public void setItem(String locale, String value) {
        items.put(locale, value);
    }

    public String getLocaleValue() {
        // Reads the zh_CN text, or else the first text stored, whereas the platform reads the text
        // of the current request's language.
        String v = items.get(DEFAULT_LOCALE);
        if (v == null && !items.isEmpty()) {
            v = items.values().iterator().next();
        }
        return v;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
