/*
 * Joins two arrays into a new array of the first array's type, with the first array's elements
 * first.
 */
package app.util;

import java.util.Arrays;

public final class ArrayUtils {

    public static <T> T[] concat(T[] o1, T[] o2) {
        T[] res = Arrays.copyOf(o1, o1.length + o2.length);
        System.arraycopy(o2, 0, res, o1.length, o2.length);
        return res;
    }

}
