// Stand-in for the host platform's account (data center) description.
package kd.bos.dc.api.model;

public class Account {

    private String accountId;

    public Account() {
    }

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
