// Replacement for the host platform's login password-strategy cache: counts wrong password entries per account, user and client.
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

public class StrategeUtils {

    private static final Map<String, Integer> WRONG_TIMES = new ConcurrentHashMap<>();

    private StrategeUtils() {
    }

    private static String key(Account account, String userId, String client) {
        return (account == null ? "default" : account.getAccountId()) + "|" + userId + "|" + client;
    }

    /** A wrong password was entered: the count goes up by one. */
    public static int addPasswordWrongTimes(Account account, String userId, String client) {
        return WRONG_TIMES.merge(key(account, userId, client), 1, Integer::sum);
    }

    /** The wrong entries counted for the user on that client. */
    public static int getPasswordWrongTimes(Account account, String userId, String client) {
        return WRONG_TIMES.getOrDefault(key(account, userId, client), 0);
    }

    /** Forgets the wrong entries of the user on that client (unlocking the user). */
    public static void clearPasswordWrongTimes(Account account, String userId, String client) {
        WRONG_TIMES.remove(key(account, userId, client));
    }
}
