// Stand-in for the host platform's user utilities: builds user filters for the ORM.
package kd.bos.base.utils.user;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class UserUtils {

    private UserUtils() {
    }

    /**
     * A filter on bos_user for users having any of the user types. A user's types are kept as
     * comma-separated ids ("1", "1,2", ...), so each type matches the whole value, its start, its
     * end or its middle. With no type the filter matches every user.
     */
    public static QFilter getUserTypesLikeFilter(List<Long> userTypes) {
        QFilter filter = null;
        if (userTypes != null) {
            for (Long userType : userTypes) {
                if (userType == null) {
                    continue;
                }
                String t = String.valueOf(userType);
                QFilter one = new QFilter("usertype", "=", t)
                        .or(new QFilter("usertype", "like", t + ",%"))
                        .or(new QFilter("usertype", "like", "%," + t))
                        .or(new QFilter("usertype", "like", "%," + t + ",%"));
                filter = filter == null ? one : filter.or(one);
            }
        }
        return filter == null ? new QFilter("id", "is not null", null) : filter;
    }
}
