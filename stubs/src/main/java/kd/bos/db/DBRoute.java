// Replacement for the host platform's database routes: every route leads to the one H2 database.
package kd.bos.db;

public final class DBRoute {

    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute permission = new DBRoute("sys");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
