// Stand-in for the host platform's Chinese-to-pinyin helper: without a pinyin dictionary, a Han character gives its initial (from its GB2312 position).
package kd.bos.lang;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * The stand-in has no pinyin dictionary: each Han character of GB2312 level 1 becomes the initial
 * of its reading, found from the character's place in the GB2312 order (the level-1 characters are
 * sorted by reading); letters and digits are kept (lower case), other characters are dropped.
 */
public class HZPinyin {

    /** GB2312 codes (high byte * 256 + low byte) where each initial's characters begin. */
    private static final int[] STARTS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
        0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
        0xD4D1, 0xD7FA};
    private static final char[] INITIALS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o',
        'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};

    private HZPinyin() {
    }

    /** The spelling of the text, the pieces joined by the separator. */
    public static String getFullSpell(String text, String separator) throws UnsupportedEncodingException {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String piece = null;
            if (Character.isLetterOrDigit(c) && c < 128) {
                piece = String.valueOf(c).toLowerCase(Locale.ROOT);
            } else {
                byte[] gb = String.valueOf(c).getBytes("GB2312");
                if (gb.length == 2) {
                    int code = (gb[0] & 0xFF) * 256 + (gb[1] & 0xFF);
                    for (int k = INITIALS.length - 1; k >= 0; k--) {
                        if (code >= STARTS[k] && code < STARTS[k + 1]) {
                            piece = String.valueOf(INITIALS[k]);
                            break;
                        }
                    }
                }
            }
            if (piece != null) {
                if (sb.length() > 0 && separator != null) {
                    sb.append(separator);
                }
                sb.append(piece);
            }
        }
        return sb.toString();
    }
}
