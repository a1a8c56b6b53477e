/*
 * Stand-in for the business platform (not the platform): its resource manager, which here returns
 * the given text, formatted when arguments are given.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String system, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
