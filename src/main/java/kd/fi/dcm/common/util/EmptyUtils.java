/*
 * Emptiness checks for collections and maps where null counts as empty. The collection check
 * defers to CollectionUtils.
 */
package kd.fi.dcm.common.util;

import java.util.Collection;
import java.util.Map;

public final class EmptyUtils {

    private EmptyUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return CollectionUtils.isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
