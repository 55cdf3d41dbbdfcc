package kd.bos.permission.cache.constant;

/**
 * Constants shared by the permission helpers.
 */
public class PermHelperConst {
    /** Row count at which list providers stop counting (the count is shown as "100000+"). */
    public static final Long CONST_100000 = 100000L;

    /** Id of the preset user-group standard "默认分类" (not classified). */
    public static final Long NOTCLASSIFY_STDID = 1404221671421785088L;
}
