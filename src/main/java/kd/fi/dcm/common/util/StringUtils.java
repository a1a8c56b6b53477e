/*
 * String helpers. Blank means null, empty or whitespace only, and join puts commas between items,
 * so ["id", "srcentry.id entryId"] gives "id,srcentry.id entryId".
 */
package kd.fi.dcm.common.util;

import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 以逗号连接，如查询字段列表
     */
    public static String join(List<String> strs) {
        return String.join(",", strs);
    }
}
