// Stand-in for the host platform's account lookup: the one account the host works in.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    private AccountUtils() {
    }

    /** The account with that id (the host has just the one it runs in; a null id is the default account). */
    public static Account getAccountById(String accountId) {
        return new Account(accountId == null ? "default" : accountId);
    }
}
