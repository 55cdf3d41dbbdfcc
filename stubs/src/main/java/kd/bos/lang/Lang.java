// Stand-in for the host platform's language enum: the languages a session can use.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The current session's language. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
