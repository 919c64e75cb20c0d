/*
 * Null-tolerant list helpers: asList returns a new modifiable ArrayList, empty for a null array,
 * and isEmpty treats null as empty.
 */
package mobi.oneway.sdk.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {
    public static <T> List<T> asList(T[] array) {
        return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
