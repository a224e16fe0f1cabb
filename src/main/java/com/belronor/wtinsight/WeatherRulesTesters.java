/*
 * Defines small numeric rule testers for weather values. Single-bound testers extend Value and
 * hold one float, range testers extend RangeF and hold a minimum and maximum, and Values matches
 * by membership in a list. One-argument match tests a value against the stored bounds.
 * Two-argument match tests a value v against a reference x shifted by the stored amount.
 * get(index) returns a configured bound or list entry, and toString renders the rule as text. The
 * base two-argument match returns false, so only the Equal, Greater, Less and RangeF families
 * answer relative tests.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;

import java.util.Arrays;

class WeatherRulesTesters {

    abstract static class Tester {
        /**
         * Returns a configured bound or list entry; what the index selects depends on the
         * subclass.
         */
        abstract Number get(int index);

        abstract boolean match(Number value);

        /**
         * Relative test of v against reference x; this default reports no match for testers that
         * do not override it, such as Values.
         */
        boolean match(Number x, Number v) {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    static public class Value extends Tester {
        final float value;

        Value(float value) {
            this.value = value;
        }

        @Override
        public boolean match(Number value) {
            // A plain Value has no one-value test of its own and throws here, so each subclass in
            // this file overrides it.
            throw new NoSuchMethodError();
        }

        @Override
        public Number get(int index) {
            // The index is ignored; the single threshold is returned for any index.
            return value;
        }

        @NonNull
        @Override
        public String toString() {
            return getClass().getSimpleName() + " " + value;
        }
    }

    static public class Values extends Tester {
        final Number[] values;

        Values(Number... values) {
            this.values = values;
        }

        public boolean match(Number value) {
            for (Number val : values) {
                // Number.equals compares the boxed type as well as the value, so a Float 1.0f does
                // not match an Integer 1; an empty list never matches.
                if (val.equals(value))
                    return true;
            }
            return false;
        }

        public Number get(int index) {
            // Throws ArrayIndexOutOfBoundsException for an index outside the list.
            return values[index];
        }

        @NonNull
        @Override
        public String toString() {
            return "Values of " + Arrays.toString(values);
        }
    }

    static public class Equal extends Value {
        Equal(float value) {
            super(value);
        }

        public boolean match(Number value) {
            // Tolerance around zero: with Equal(0.5), 0.3 and -0.5 match and -0.6 does not.
            return Math.abs(value.floatValue()) <= this.value;
        }

        @Override
        boolean match(Number x, Number v) {
            // Absolute difference within tolerance: x = 10, v = 10.4 and Equal(0.5) give 0.4 <=
            // 0.5, a match.
            return Math.abs(v.floatValue() - x.floatValue()) <= value;
        }

        @NonNull
        @Override
        public String toString() {
            return "= " + value;
        }
    }

    static public class Greater extends Value {
        Greater(float value) {
            super(value);
        }

        public boolean match(Number value) {
            return value.floatValue() > this.value;
        }

        @Override
        boolean match(Number x, Number v) {
            // v must exceed x by more than the offset: Greater(2) with x = 10 matches v = 12.5 but
            // not v = 12.
            return v.floatValue() > x.floatValue() + value;
        }

        @NonNull
        @Override
        public String toString() {
            return "> " + value;
        }
    }

    /**
     * Extends Greater, so an instanceof Greater check also accepts this inclusive form; the same
     * holds for LessEqual and Less.
     */
    static public class GreaterEqual extends Greater {
        GreaterEqual(float value) {
            super(value);
        }

        public boolean match(Number value) {
            return value.floatValue() >= this.value;
        }

        @Override
        boolean match(Number x, Number v) {
            // Inclusive form: GreaterEqual(2) with x = 10 matches v = 12.
            return v.floatValue() >= x.floatValue() + value;
        }

        @NonNull
        @Override
        public String toString() {
            return ">= " + value;
        }
    }

    static public class Less extends Value {
        Less(float value) {
            super(value);
        }

        public boolean match(Number value) {
            return value.floatValue() < this.value;
        }

        @Override
        boolean match(Number x, Number v) {
            // The offset may be negative: Less(-3) with x = 20 matches only v below 17.
            return v.floatValue() < x.floatValue() + value;
        }

        @NonNull
        @Override
        public String toString() {
            return "<" + value;
        }
    }

    static public class LessEqual extends Less {
        LessEqual(float value) {
            super(value);
        }

        public boolean match(Number value) {
            return value.floatValue() <= this.value;
        }

        @Override
        boolean match(Number x, Number v) {
            return v.floatValue() <= x.floatValue() + value;
        }

        @NonNull
        @Override
        public String toString() {
            return "<= " + value;
        }
    }

    static public class RangeF extends Tester {
        final float minVal;
        final float maxVal;

        RangeF(float minVal, float maxVal) {
            this.minVal = minVal;
            this.maxVal = maxVal;
        }

        public boolean match(Number value) {
            return value.floatValue() >= minVal && value.floatValue() <= maxVal;
        }

        @Override
        boolean match(Number x, Number v) {
            // Tests the difference x minus v against the range. Because match is called virtually,
            // each subclass reuses this with its own open or closed bounds. Example: RangeF(1, 3)
            // with x = 12 and v = 10 gives 2, a match.
            return match(x.floatValue() - v.floatValue());
        }

        @Override
        public Number get(int index) {
            // Index 0 or below returns the minimum; any larger index returns the maximum.
            return index <= 0 ? minVal : maxVal;
        }

        @NonNull
        @Override
        public String toString() {
            return minVal + " <= value <= " + maxVal;
        }
    }

    static public class RangeFGreater extends RangeF {
        RangeFGreater(float minVal, float maxVal) {
            super(minVal, maxVal);
        }

        public boolean match(Number value) {
            return value.floatValue() > minVal && value.floatValue() <= maxVal;
        }

        @NonNull
        @Override
        public String toString() {
            return minVal + " < value <= " + maxVal;
        }
    }

    static public class RangeFLess extends RangeF {
        RangeFLess(float minVal, float maxVal) {
            super(minVal, maxVal);
        }

        public boolean match(Number value) {
            return value.floatValue() >= minVal && value.floatValue() < maxVal;
        }

        @NonNull
        @Override
        public String toString() {
            return minVal + " <= value < " + maxVal;
        }
    }


    static public class InsideF extends RangeF {
        InsideF(float minVal, float maxVal) {
            super(minVal, maxVal);
        }

        public boolean match(Number value) {
            // Both ends are open: InsideF(0, 5) rejects 0 and 5 but accepts 4.9.
            return value.floatValue() > minVal && value.floatValue() < maxVal;
        }

        @NonNull
        @Override
        public String toString() {
            return minVal + " < value < " + maxVal;
        }
    }

    static public class OutsideF extends RangeF {
        OutsideF(float minVal, float maxVal) {
            super(minVal, maxVal);
        }

        public boolean match(Number value) {
            // Complement of the closed range: OutsideF(0, 5) matches -1 and 6 but not 0 or 5.
            return value.floatValue() < minVal || value.floatValue() > maxVal;
        }

        @NonNull
        @Override
        public String toString() {
            return "value < " + minVal + " or value > " + maxVal;
        }
    }

}
