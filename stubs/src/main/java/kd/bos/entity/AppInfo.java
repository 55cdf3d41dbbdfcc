// Stand-in for the host platform's app metadata record: id, number, cloud and whether every user may use it.
package kd.bos.entity;

public class AppInfo {

    private String id;
    private String number;
    private String cloudId;
    private boolean allUserApp;

    private kd.bos.dataentity.entity.LocaleString name;

    /** The app's name. */
    public kd.bos.dataentity.entity.LocaleString getName() {
        return name == null ? new kd.bos.dataentity.entity.LocaleString(number) : name;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }

    /** The app's metadata id: its number. */
    public String getAppId() {
        return number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    private Short seq;

    /** The app's order among the apps of its cloud. */
    public Short getSeq() {
        return seq;
    }

    public void setSeq(Short seq) {
        this.seq = seq;
    }

    public boolean isAllUserApp() {
        return allUserApp;
    }

    public void setAllUserApp(boolean allUserApp) {
        this.allUserApp = allUserApp;
    }
}
