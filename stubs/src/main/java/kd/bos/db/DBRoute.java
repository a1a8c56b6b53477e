/*
 * Stand-in for the business platform (not the platform): names a database; the stand-in has one.
 */
package kd.bos.db;

public record DBRoute(String name) {

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
