// Stand-in for the host platform's resource manager: gives back the given text.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    /** Returns the given text, formatted with the params when some are given. */
    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        if (description == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return description;
        }
        try {
            return String.format(description, args);
        } catch (RuntimeException e) {
            return description;
        }
    }

    /** The given text as a multi-language string (the one language the stand-in has). */
    public static LocaleString getLocaleString(String description, String resourceID, String systemType) {
        return new LocaleString(description);
    }
}
