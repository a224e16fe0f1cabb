package com.belronor.wtinsight;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Utility class that contain general purpose methods.
 */
public class ObjUtils {
    private ObjUtils() {
    }

    /**
     * Null and empty strings come back unchanged; any other string is swapped for its pooled
     * instance, so equal values end up sharing one object.
     */
    static String intern(@Nullable String s) {
        return TextUtils.isEmpty(s) ? s : s.intern();
    }

    @SafeVarargs
    static void intern(@NonNull ArrayList<String> ... al) {
        for(ArrayList<String> list: al) {
            if(list != null) {
                for(int i = 0; i < list.size(); i++) {
                    list.set(i, intern(list.get(i)));
                }
            }
        }
    }

    /**
     * Uses the same base-31 scheme as Arrays.hashCode but accumulates in a long. A null array
     * gives 0 and a null element adds 0. For example, hashLong("a") = 1*31 + 97 = 128.
     */
    static long hashLong(Object ... objs) {
        if(objs == null) {
            return 0;
        } else {
            long res = 1;
            for(Object o: objs) {
                res = res * 31 + (o == null ? 0 : o.hashCode());
            }
            return res;
        }
    }

    static int hashCode(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }

    /**
     * Compare two String objects without a null object presence crash.
     * @param lhs a first object to compare
     * @param rhs a second object to compare
     * @return a negative integer, zero, or a positive integer as this object is less than, equal
     * to, or greater than the specified object.
     */
    public static int compare(String lhs, String rhs) {
        // Two nulls are equal (0), a null lhs with a non-null rhs sorts first (-1), and a null rhs
        // with a non-null lhs gives 1.
        return lhs != null && rhs != null ? lhs.compareTo(rhs) : lhs == null ? (rhs == null ? 0 : -1) : 1;
    }

    /**
     * Compare two object safely without a null object presence crash
     * and with type-cast checks.
     *
     * @param lhs an object to compare
     * @param rhs an object to compare
     * @return a negative integer, zero, or a positive integer as this object is less than, equal
     * to, or greater than the specified object. Objects of different classes are compared by their string form
     */
    public static int compare(Object lhs, Object rhs) {
        // Objects of different classes are ordered by toString(). Integer and Long use their own
        // compareTo so large longs are not rounded through double; any other Number is compared as
        // a double. Nulls are ordered as in compare(String, String).
        return Objects.equals(lhs, rhs) ? 0 : lhs != null && rhs != null ?
            (!lhs.getClass().equals(rhs.getClass())) ? lhs.toString().compareTo(rhs.toString()) : lhs instanceof Integer ? ((Integer) lhs).compareTo((Integer) rhs) : lhs instanceof Long ? ((Long) lhs).compareTo((Long) rhs) : lhs instanceof Number ? Double.compare(((Number) lhs).doubleValue(), ((Number) rhs).doubleValue()) :
                        lhs.toString().compareTo(rhs.toString()) : lhs == null ? -1 : 1;
    }

    /**
     * Compare two comparable objects safely without a null object presence crash.
     * @param lhs a non-null object to compare
     * @param rhs a second object to compare
     * @return a negative integer, zero, or a positive integer as this object is less than, equal
     * to, or greater than the specified object.
     */
    public static <T extends Comparable<T>> int compare(@NonNull T lhs, @Nullable Object rhs) {
        // A Comparable rhs is cast to T unchecked, so a Comparable of another type may fail inside
        // compareTo. A null rhs gives -1, and a non-Comparable rhs gives 1.
        return lhs == rhs ? 0 : rhs instanceof Comparable ? lhs.compareTo((T) rhs) : rhs == null ? -1 : 1;
    }

    /**
     * defaultValue is returned only when object is null, not for empty values.
     */
    public static <T> T defaultIfNull(T object, T defaultValue) {
        return object == null
            ? defaultValue
            : object;
    }
}
