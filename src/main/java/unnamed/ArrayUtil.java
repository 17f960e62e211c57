package unnamed;

import java.util.Arrays;
import java.util.List;

/** Array to list view. */
public final class ArrayUtil {

    public static <T> List<T> asList(T[] items) {
        return Arrays.asList(items);
    }
}
