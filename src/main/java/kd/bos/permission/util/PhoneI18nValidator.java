package kd.bos.permission.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks a mobile number in the international form "+<country code>-<number>" or as a bare
 * number. Numbers without a country code, or with +86, are mainland numbers: 11 digits starting
 * with 1 when the check is strict. Other numbers have 5 to 15 digits.
 */
public class PhoneI18nValidator {

    private static final Pattern PHONE = Pattern.compile("^(?:\\+(\\d{1,4})-)?(\\d+)$");

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private final String errorMsg;

    /**
     * @param phone  手机号
     * @param strict whether mainland numbers must have the mainland form (11 digits starting with 1)
     */
    public PhoneI18nValidator(String phone, boolean strict) {
        this.errorMsg = check(phone == null ? "" : phone.trim(), strict);
    }

    private static String check(String phone, boolean strict) {
        Matcher m = PHONE.matcher(phone);
        if (!m.matches()) {
            return ResManager.loadKDString("手机号码格式不正确，请输入数字，国际号码格式为“+国家码-号码”。",
                    "PhoneI18nValidator_0", SYSTEM_TYPE);
        }
        String country = m.group(1);
        String number = m.group(2);
        boolean mainland = country == null || "86".equals(country);
        if (mainland && strict) {
            if (number.length() != 11 || number.charAt(0) != '1') {
                return ResManager.loadKDString("手机号码应为以1开头的11位数字。", "PhoneI18nValidator_1", SYSTEM_TYPE);
            }
        } else if (number.length() < 5 || number.length() > 15) {
            return ResManager.loadKDString("手机号码位数不正确。", "PhoneI18nValidator_2", SYSTEM_TYPE);
        }
        return null;
    }

    /** The reason the number is refused, or null when it is fine. */
    public String getErrorMsg() {
        return errorMsg;
    }
}
