/*
 * Builds closed numeric ranges for int, long and double through the overloaded Range factories.
 * Each constructor sorts its two bounds, so argument order never matters. clamp and isMember both
 * treat the bounds as inclusive.
 */
package com.belronor.wtinsight;

public class RangeUtils {
    private RangeUtils() {
    }

    /**
     * Java picks the overload from the argument types: Range(1, 2L) widens both values to long and
     * returns an LRange, and Range(1, 2.0) returns a DRange.
     */
    public static IRange Range(int min, int max) {
        return new IRange(min, max);
    }

    public static LRange Range(long min, long max) {
        return new LRange(min, max);
    }

    public static DRange Range(double min, double max) {
        return new DRange(min, max);
    }

    public static class DRange {
        final double minVal;
        final double maxVal;


        /**
         * Bounds are swapped when needed, so Range(10.0, 2.0) gives minVal 2.0 and maxVal 10.0.
         * Equal bounds take the else branch, which gives the same result.
         */
        DRange(double min, double max) {
            if(min < max) {
                this.minVal = min;
                this.maxVal = max;
            } else {
                this.minVal = max;
                this.maxVal = min;
            }
        }

        /**
         * For Range(0.0, 1.0), clamp(1.5) is 1.0 and clamp(-3.0) is 0.0. A NaN input fails both
         * comparisons and comes back as NaN, while isMember(NaN) is false.
         */
        public double clamp(double val) {
            return val < minVal ? minVal : val > maxVal ? maxVal : val;
        }

        public boolean isMember(double val) {
            return val >= minVal && val <= maxVal;
        }
    }

    public static class LRange {
        final long minVal;
        final long maxVal;

        LRange(long min, long max) {
            if(min < max) {
                this.minVal = min;
                this.maxVal = max;
            } else {
                this.minVal = max;
                this.maxVal = min;
            }
        }

        public long clamp(long val) {
            return val < minVal ? minVal : val > maxVal ? maxVal : val;
        }

        public boolean isMember(long val) {
            return val >= minVal && val <= maxVal;
        }
    }

    public static class IRange {
        final int minVal;
        final int maxVal;

        /**
         * With Range(5, 5) the range holds the single value 5, and clamp maps every int to 5.
         */
        IRange(int min, int max) {
            if(min < max) {
                this.minVal = min;
                this.maxVal = max;
            } else {
                this.minVal = max;
                this.maxVal = min;
            }
        }

        public int clamp(int val) {
            return val < minVal ? minVal : val > maxVal ? maxVal : val;
        }

        public boolean isMember(int val) {
            return val >= minVal && val <= maxVal;
        }
    }
}
