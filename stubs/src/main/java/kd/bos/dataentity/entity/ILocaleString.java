// Stand-in for the host platform's multi-language text interface.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    /** Sets the text of a locale; returns the text it had. */
    String put(String locale, String value);
}
