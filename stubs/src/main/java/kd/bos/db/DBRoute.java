/* Stand-in for the host platform (not the platform itself): a data base route; every route reaches the one data base of DB. */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
