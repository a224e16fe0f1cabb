package com.belronor.wtinsight;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.format.DateTimeFormat;

/**
 * Internals of the WxTime class.
 */
class TimeInternal {

    /**
     * @param minutes minutes
     * @return milliseconds for given count of minutes
     */
    public static long minutes(int minutes) {
        // Example: 90 minutes gives 5,400,000 ms.
        return TimeUnit.MINUTES.toMillis(minutes);
    }


    /**
     * @param hours hours
     * @return milliseconds for given count of hours
     */
    public static long hours(int hours) {
        // Example: 2 hours gives 7,200,000 ms.
        return TimeUnit.HOURS.toMillis(hours);
    }


    /**
     * @param days days
     * @return milliseconds for given count of days
     */
    public static long days(int days) {
        // Example: 1 day gives 86,400,000 ms. Even the largest int count of days fits in a long.
        return TimeUnit.DAYS.toMillis(days);
    }


    /**
     * Returns local date string for given date
     * 
     * @param date date to represent
     * @return string formatted in local
     */
    public static String toLocalString(@NonNull Date date) {
        // Uses a two-digit year and a 12-hour clock with an AM/PM marker. With no zone set on the
        // formatter, Joda prints the milliseconds in the default time zone and locale.
        return DateTimeFormat.forPattern("dd-MMM-yy hh:mm a")
            .print(date.getTime());
    }


    /**
     * WxTime implementation that represents an arbitary array of days
     * <p>
     * 
     */
    static class WxTimeDays extends WxTimeDay {

        // member variables
        WxTime[] days; // non-empty array


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeDays() {
        }


        @Override
        void readFromParcel(Parcel in) {
            // The element count written ahead of the elements sizes the array. Elements follow in
            // their stored order.
            int daysCount = in.readInt();
            days = new WxTime[daysCount];
            for (int n = 0; n < days.length; ++n) {
                days[n] = WxTime.createFromParcel(in);
            }
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            dest.writeInt(days.length);
            for (WxTime day : days) {
                day.writeToParcel(dest);
            }
        }


        @Override
        public long hashData() {
            // The length is mixed in before the elements, and the elements are folded in sequence.
            // The same days in a different order therefore hash differently.
            long hash = super.hashData() * 11;

            // mix weak hash of days into our hash
            hash += days.length;

            // mix real days into our hash
            for (WxTime day : days) {
                hash = hash * 11 + day.hashData();
            }

            return hash;
        }


        // implementation

        /**
         * Creates new instance with given array of days
         *
         * @param days the array of days to use, non-empty
         */
        WxTimeDays(@NonNull WxTime... days) {
            // The caller's array itself is kept, not a copy. Later changes to that array show
            // through in this instance.
            this.days = days;
        }


        @Override
        public ArrayList<Long> resolveToTimeList() {
            ArrayList<Long> list = new ArrayList<>();
            for (WxTime d : days) {
                list.add(d.resolveToMilli());
            }

            return list;
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeDays count=" + days.length;
        }


        @Override
        public boolean representsArray() {
            return true;
        }


        @Override
        public boolean representsDay() {
            return true;
        }
    }

    /**
     * WxTime implementation that represents arbitary range days from first to
     * last
     * <p>
     * 
     */
    static class WxTimeDayArrayRange extends WxTimeDay {

        // member variables
        WxTime startDay;
        WxTime endDay;


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeDayArrayRange() {
        }


        @Override
        void readFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them after the base data: start,
            // then end. A change to one side must be mirrored in the other.
            this.startDay = WxTime.createFromParcel(in);
            this.endDay = WxTime.createFromParcel(in);
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            WxTime.getWxTime(startDay).writeToParcel(dest);
            this.endDay.writeToParcel(dest);
        }


        @Override
        public long hashData() {
            long hash = super.hashData();

            // mix derived hashes into our hash
            hash = hash * 11 + startDay.hashData();
            hash = hash * 11 + endDay.hashData();

            return hash;
        }


        // implementation

        /**
         * Time range  
         *
         * @param startDay start day of the range, can be <code>null</code>
         * @param endDay end day of the range
         */
        WxTimeDayArrayRange(@Nullable WxTime startDay, @NonNull WxTime endDay) {
            this.startDay = WxTime.getWxTime(startDay);
            this.endDay = endDay;
        }


        @Override
        public ArrayList<Long> resolveToTimeList() {
            long start = startDay.resolveToDate().getTime();
            long end = endDay.resolveToDate().getTime();

            ArrayList<Long> list = new ArrayList<>(2);
            // Inclusive on both ends, so a start two days before the end yields three entries.
            // Steps are fixed 24-hour blocks from the resolved start instant, not calendar days.
            // An end before the start gives an empty list.
            while (start <= end) {
                list.add(start);
                start += TimeUnit.DAYS.toMillis(1);
            }

            return list;
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeDayArrayRange " + startDay.toString() + " to " +
                endDay.toString();
        }


        @Override
        public boolean representsArray() {
            return true;
        }


        @Override
        public boolean representsDay() {
            return true;
        }
    }

    /**
     * WxTime implementation that represents arbitary count of days in certain
     * direction starting from given day
     * <p>
     * 
     */
    static class WxTimeDayArrayCount extends WxTimeDay {

        // member variables
        WxTime startDay;
        int dayCount;
        WxTimeDirection direction;


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeDayArrayCount() {
        }


        @Override
        void readFromParcel(Parcel in) {
            // The read order must match writeToParcel exactly: start day, then count, then
            // direction name.
            this.startDay = WxTime.createFromParcel(in);
            this.dayCount = in.readInt();
            // The direction is written as its constant name, so writer and reader must share the
            // same enum. An unknown name makes valueOf throw IllegalArgumentException.
            this.direction = WxTimeDirection.valueOf(in.readString());
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            WxTime.getWxTime(startDay).writeToParcel(dest);
            dest.writeInt(this.dayCount);
            dest.writeString(this.direction.name());
        }


        @Override
        public long hashData() {
            long hash = super.hashData();

            // mix derived hashes into our hash
            hash = hash * 11 + startDay.hashData();
            // The raw count is folded in, so counts of 3 and -3 from the same start hash
            // differently.
            hash = hash * 11 + dayCount;

            // mix ordinal
            hash = hash * 11 + direction.ordinal();

            return hash;
        }


        // implementation

        /**
         * Creates instance based on start day and arbitary count of days to
         * reach in given direction. For example if <code>startDay</code> is
         * tomorrow and <code>dayCount</code> is 3 days and direction is
         * Forward, the 3 days starting from tomorrow will be charted.
         *
         * @param startDay start day, can be <code>null</code>
         * @param dayCount day count, non-positive counts give no days
         * @param direction the direction to reach given <code>dayCount</code>
         */
        WxTimeDayArrayCount(@Nullable WxTime startDay, int dayCount,
                            WxTimeDirection direction) {
            this.startDay = WxTime.getWxTime(startDay);
            this.dayCount = dayCount;
            this.direction = direction;
        }


        @Override
        public ArrayList<Long> resolveToTimeList() {
            // A count of exactly zero returns null rather than an empty list. A negative count
            // skips the loop below and returns an empty list, so callers see two different results
            // for "no days".
            if (dayCount == 0) {
                return null;
            }

            long startAt = this.startDay.resolveToDate().getTime();
            ArrayList<Long> list = new ArrayList<Long>(2);

            // Any direction other than Forward steps backwards. The start day is always the first
            // entry. Example: a count of 3 backwards from day D gives D, D-1 and D-2.
            long delta = direction == WxTime.WxTimeDirection.Forward ? 1 : -1;
            int count = dayCount;
            while (count-- > 0) {
                list.add(startAt);
                startAt += TimeUnit.DAYS.toMillis(delta);
            }

            return list;
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeDayArrayCount " + startDay.toString() + " count=" +
                dayCount + " dir=" + direction;
        }


        @Override
        public boolean representsArray() {
            return true;
        }


        @Override
        public boolean representsDay() {
            return true;
        }
    }

    /**
     * Abstract type of wx times whose representation is range of days
     */
    static abstract class WxTimeDay extends WxTime {

        // implementation

        @Override
        public boolean representsDay() {
            return true;
        }


        @Override
        public boolean representsHour() {
            return false;
        }
    }

    /**
     * WxTime implementation that represents an arbitary array of hours
     * <p>
     * 
     */
    static class WxTimeHours extends WxTimeHour {

        // member variables
        WxTime[] hours; // non-empty array


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeHours() {
        }


        @Override
        void readFromParcel(Parcel in) {
            // The element count written ahead of the elements sizes the array. Elements follow in
            // their stored order.
            int hoursCount = in.readInt();
            hours = new WxTime[hoursCount];
            for (int n = 0; n < hours.length; ++n) {
                hours[n] = WxTime.createFromParcel(in);
            }
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            dest.writeInt(hours.length);
            for (WxTime hour : hours) {
                hour.writeToParcel(dest);
            }
        }


        @Override
        public long hashData() {
            // The length is mixed in before the elements, and the elements are folded in sequence,
            // so order changes the hash.
            long hash = super.hashData() * 11;

            // mix weak hash of hours into our hash
            hash += hours.length;

            // mix real hours into our hash
            for (WxTime hour : hours) {
                hash = hash * 11 + hour.hashData();
            }

            return hash;
        }


        // implementation

        /**
         * Creates new instance with given array of hours, each datum in this
         * range represents hour time given
         *
         * @param hours the array of hours to use, non-empty
         */
        WxTimeHours(@NonNull WxTime... hours) {
            // The caller's array itself is kept, not a copy. Later changes to that array show
            // through in this instance.
            this.hours = hours;
        }


        @Override
        public ArrayList<Long> resolveToTimeList() {
            ArrayList<Long> list = new ArrayList<>();
            for (WxTime d : hours) {
                list.add(d.resolveToMilli());
            }

            return list;
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeHours count=" + hours.length;
        }


        @Override
        public boolean representsArray() {
            return true;
        }


        @Override
        public boolean representsHour() {
            return true;
        }
    }

    /**
     * WxTime implementation that represents arbitary range hours from first to
     * last
     * <p>
     * 
     */
    static class WxTimeHourArrayRange extends WxTimeHour {

        // member variables
        WxTime startHour;
        WxTime endHour;


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeHourArrayRange() {
        }


        @Override
        void readFromParcel(Parcel in) {
            this.startHour = WxTime.createFromParcel(in);
            this.endHour = WxTime.createFromParcel(in);
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            WxTime.getWxTime(this.startHour).writeToParcel(dest);
            this.endHour.writeToParcel(dest);
        }


        @Override
        public long hashData() {
            long hash = super.hashData();

            // mix derived hashes into our hash
            hash = hash * 11 + startHour.hashData();
            hash = hash * 11 + endHour.hashData();

            return hash;
        }


        // implementation

        /**
         * Time range of hours to represent
         *
         * @param startHour start hour, can be <code>null</code>
         * @param endHour end hour
         */
        WxTimeHourArrayRange(@Nullable WxTime startHour,
                             WxTime endHour) {
            this.startHour = WxTime.getWxTime(startHour);
            this.endHour = endHour;
        }


        @Override
        public ArrayList<Long> resolveToTimeList() {
            // Both ends are floored to the start of their hour before stepping, so the list holds
            // hour starts and includes the end hour. For example, 09:40 to 12:10 yields 09:00,
            // 10:00, 11:00 and 12:00. An end hour before the start hour gives an empty list.
            long start =
                new WxTimeFixedHour(this.startHour.resolveToDate()).resolveToDate()
                                                                   .getTime();
            long end =
                new WxTimeFixedHour(this.endHour.resolveToDate()).resolveToDate()
                                                                 .getTime();

            ArrayList<Long> list = new ArrayList<>(2);
            while (start <= end) {
                list.add(start);
                start += TimeUnit.HOURS.toMillis(1);
            }

            return list;
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeHourArrayRange " + startHour.toString() + " to " +
                endHour.toString();
        }


        @Override
        public boolean representsArray() {
            return true;
        }


        @Override
        public boolean representsHour() {
            return true;
        }
    }

    /**
     * WxTime implementation that represents arbitary count of hours in certain
     * direction starting from given hour
     * <p>
     * 
     */
    static class WxTimeHourArrayCount extends WxTimeHour {

        // member variables
        WxTime startHour;
        int hourCount;
        WxTimeDirection direction;


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeHourArrayCount() {
        }


        @Override
        void readFromParcel(Parcel in) {
            this.startHour = WxTime.createFromParcel(in);
            this.hourCount = in.readInt();
            // Same name-based encoding as in writeToParcel. An unknown constant name makes valueOf
            // throw IllegalArgumentException.
            this.direction = WxTimeDirection.valueOf(in.readString());
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            WxTime.getWxTime(startHour).writeToParcel(dest);
            dest.writeInt(this.hourCount);
            dest.writeString(this.direction.name());
        }


        @Override
        public long hashData() {
            long hash = super.hashData();

            // mix derived hashes into our hash
            hash = hash * 11 + startHour.hashData();
            hash = hash * 11 + hourCount;

            // mix ordinal
            hash = hash * 11 + direction.ordinal();

            return hash;
        }


        // implementation

        /**
         * Creates instance based on start hour and arbitary count of hours to
         * reach in given direction. For example if <code>startHour</code> is
         * tomorrow and <code>hourCount</code> is 3 hours and direction is
         * Forward, the 3 hours from tomorrow hour start will be charted.
         *
         * @param startHour start hour, can be <code>null</code>
         * @param hourCount hour count, non-positive counts give no hours
         * @param direction the direction to reach given <code>hourCount</code>
         */
        WxTimeHourArrayCount(@Nullable WxTime startHour, int hourCount,
                             WxTimeDirection direction) {
            this.startHour = WxTime.getWxTime(startHour);
            this.hourCount = hourCount;
            this.direction = direction;
        }


        @Override
        public ArrayList<Long> resolveToTimeList() {
            // A count of exactly zero returns null rather than an empty list. A negative count
            // skips the loop below and returns an empty list.
            if (hourCount == 0) {
                return null;
            }

            // The start is floored to its hour before stepping. Example: 3 hours Forward from
            // 09:25 gives 09:00, 10:00 and 11:00.
            long startAt = new WxTimeFixedHour(
                this.startHour.resolveToDate()).resolveToDate().getTime();
            ArrayList<Long> list = new ArrayList<>(2);

            long delta = direction == WxTime.WxTimeDirection.Forward ? 1 : -1;
            int count = hourCount;
            while (count-- > 0) {
                list.add(startAt);
                startAt += TimeUnit.HOURS.toMillis(delta);
            }

            return list;
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeHourArrayCount " + startHour.toString() + " count=" +
                hourCount + " dir=" + direction;
        }


        @Override
        public boolean representsArray() {
            return true;
        }


        @Override
        public boolean representsHour() {
            return true;
        }
    }

    /**
     * Abstract type of wx times whose representation is range of hour
     */
    static abstract class WxTimeHour extends WxTime {

        // implementation

        @Override
        public boolean representsDay() {
            return false;
        }


        @Override
        public boolean representsHour() {
            return true;
        }
    }

    /**
     * WxTime implementation that represents given day
     * offset from another day withour resolving the date
     * <p>
     */
    static class WxTimeOffsetFromDay extends WxTimeDay {

        // member variables
        WxTime fromDay;
        long dayOffset; // 0 for same date, -1 for day yesterday, ...


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeOffsetFromDay() {
        }


        @Override
        void readFromParcel(Parcel in) {
            this.fromDay = WxTime.createFromParcel(in);
            this.dayOffset = in.readLong();
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            WxTime.getWxTime(fromDay).writeToParcel(dest);
            dest.writeLong(this.dayOffset);
        }


        @Override
        public long hashData() {
            long hash = super.hashData();

            // mix derived hashes into our hash
            hash = hash * 11 + fromDay.hashData();
            // The offset is folded in as a full long, so offsets differing only in sign hash
            // differently.
            hash = hash * 11 + dayOffset;

            return hash;
        }


        // implementation

        /**
         * @param fromDay
         *            the date to compute offset from, can be <code>null</code>
         * @param offset
         *            offset in days; the result is the start of the
         *            resulting day.
         */
        WxTimeOffsetFromDay(@Nullable WxTime fromDay, long offset) {
            this.fromDay = WxTime.getWxTime(fromDay);
            this.dayOffset = offset;
        }


        /**
         * The offset is added as whole 24-hour blocks, and only then is the result cut back to
         * midnight in the default time zone, so the result is always a day start. For example, a
         * base resolving to 10:30 with an offset of -1 gives 10:30 one day earlier, which becomes
         * 00:00 of that day.
         */
        @Override
        public Date resolveToDate() {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(this.fromDay.resolveToDate().getTime() +
                         TimeUnit.DAYS.toMillis(dayOffset)));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTime();
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeOffsetFromDay " + fromDay.toString() + " dayOffseet=" +
                dayOffset;
        }
    }

    /**
     * WxTime implementation that represents a fixed day
     * <p>
     */
    static class WxTimeFixedDay extends WxTimeDay {

        // member variables
        Date date; // assumed time part was 00:00:00


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeFixedDay() {
        }


        @Override
        void readFromParcel(Parcel in) {
            // readValue with Date's class loader pairs with writeValue of a Date. A null date
            // written by writeToParcel reads back as null.
            date = (Date)in.readValue(Date.class.getClassLoader());
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            dest.writeValue(date);
        }


        @Override
        public long hashData() {
            return super.hashData() * 11 + date.getTime();
        }


        // implementation

        /**
         * Instance that resolves to given date with time part of 00:00:00
         * 
         * @param date
         *            the date to represent, must be non-<code>null</code>
         */
        WxTimeFixedDay(@NonNull Date date) {
            this.date = date;
        }


        @Override
        public Date resolveToDate() {
            // The stored date is floored to 00:00:00.000 in the default time zone, whatever time
            // part it carries.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTime();
        }


        @NonNull
        @Override
        public String toString() {
            // This prints the resolved day start, so the time shown is always 12:00 AM.
            return "WxTimeFixedDay " + toLocalString(resolveToDate());
        }
    }


    /**
     * WxTime implementation that represents todays 00:00:00 time
     * <p>
     */
    static class WxTimeToday extends WxTimeDay {

        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeToday() {
        }


        // implementation

        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
        }


        @Override
        public Date resolveToDate() {
            // Calendar.getInstance starts from the current moment in the default time zone.
            // Clearing the fields below yields today's midnight, so the value changes when the day
            // rolls over.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTime();
        }


        @Override
        void readFromParcel(Parcel in) {
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeToday";
        }
    }


    /**
     * WxTime implementation that represents given hour
     * offset from another time withour resolving the domain
     * time
     * <p>
     */
    static class WxTimeOffsetFromHour extends WxTimeHour {

        // member variables
        WxTime fromTime;
        long offsetHour; 


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeOffsetFromHour() {
        }


        @Override
        void readFromParcel(Parcel in) {
            this.fromTime = WxTime.createFromParcel(in);
            this.offsetHour = in.readLong();
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            this.fromTime.writeToParcel(dest);
            dest.writeLong(this.offsetHour);
        }


        @Override
        public long hashData() {
            long hash = super.hashData();

            // mix derived hashes into our hash
            hash = hash * 11 + fromTime.hashData();
            hash = hash * 11 + (int)offsetHour;

            return hash;
        }


        // implementation

        /**
         * @param fromTime
         *            the date to compute offset from, can be <code>null</code>
         * @param offsetHour
         *            time offset in hours
         */
        WxTimeOffsetFromHour(@Nullable WxTime fromTime, long offsetHour) {
            this.fromTime = WxTime.getWxTime(fromTime);
            this.offsetHour = offsetHour;
        }


        @Override
        public Date resolveToDate() {
            // Whole hours are added without flooring, so the result keeps the base's minutes and
            // seconds. Example: a base of 09:25 with an offset of 2 gives 11:25.
            return new Date(this.fromTime.resolveToDate().getTime() +
                            TimeUnit.HOURS.toMillis(offsetHour));
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeOffsetFromHour " + fromTime.toString() +
                " offsetHour=" + offsetHour;
        }
    }

    /**
     * WxTime implementation that represents given millisecond
     * offset from another time withour resolving the domain
     * time
     * <p>
     */
    static class WxTimeOffsetFromTime extends WxTime {

        // member variables
        WxTime fromTime;
        long offsetMilli; 


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeOffsetFromTime() {
        }


        @Override
        void readFromParcel(Parcel in) {
            this.fromTime = WxTime.createFromParcel(in);
            this.offsetMilli = in.readLong();
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            this.fromTime.writeToParcel(dest);
            dest.writeLong(this.offsetMilli);
        }


        @Override
        public long hashData() {
            long hash = super.hashData();

            // mix derived hashes into our hash
            hash = hash * 11 + fromTime.hashData();
            hash = hash * 11 + (int)offsetMilli;

            return hash;
        }


        // implementation

        /**
         * @param fromTime
         *            the date to compute offset from, can be <code>null</code>
         * @param offsetMilli
         *            time offset in milli seconds
         */
        WxTimeOffsetFromTime(@Nullable WxTime fromTime, long offsetMilli) {
            this.fromTime = WxTime.getWxTime(fromTime);
            this.offsetMilli = offsetMilli;
        }


        @Override
        public Date resolveToDate() {
            // This is plain millisecond addition with no truncation, so the result keeps whatever
            // precision the base resolves to.
            return new Date(this.fromTime.resolveToDate().getTime() +
                            offsetMilli);
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeOffsetFromTime " + fromTime.toString() +
                " offset=" + offsetMilli;
        }
    }
    
    /**
     * WxTime implementation that represents an absolute instant in time
     * <p>
     */
    static class WxTimeFixedTime extends WxTime {

        // member variables
        Date date; // time part can be any


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeFixedTime() {
        }


        @Override
        void readFromParcel(Parcel in) {
            date = (Date)in.readValue(Date.class.getClassLoader());
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            dest.writeValue(date);
        }


        @Override
        public long hashData() {
            return super.hashData() * 11 + date.getTime();
        }


        // implementation

        /**
         * Instance that resolves to given <code>date</code>
         * 
         * @param date
         *            the date to represent, must be non-<code>null</code>
         */
        WxTimeFixedTime(@NonNull Date date) {
            this.date = date;
        }


        @Override
        public Date resolveToDate() {
            // This returns the stored Date instance itself, so a caller that mutates the result
            // also changes this time.
            return date;
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeFixedTime " + date.toString();
        }
    }


    /**
     * WxTime implementation that represents current date & time
     * <p>
     */
    static class WxTimeNow extends WxTime {

        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeNow() {
        }


        // implementation

        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
        }


        @Override
        public Date resolveToDate() {
            // Each call reads the clock afresh, so two resolutions of the same instance differ.
            return new Date();
        }


        @Override
        void readFromParcel(Parcel in) {
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeNow";
        }
    }


    /**
     * WxTime implementation that represents the start of the current hour
     * <p>
     */
    static class WxTimeCurrentHour extends WxTimeHour {

        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeCurrentHour() {
        }


        // implementation

        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
        }


        @Override
        public Date resolveToDate() {
            // Only the minute and finer fields are cleared. For example, 14:37:12.500 becomes
            // 14:00:00.000 on the same day.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTime();
        }


        @Override
        void readFromParcel(Parcel in) {
        }


        @NonNull
        @Override
        public String toString() {
            return "WxTimeCurrentHour";
        }
    }


    /**
     * WxTime implementation that represents the start of a fixed hour
     * <p>
     */
    static class WxTimeFixedHour extends WxTimeHour {

        // member variables
        Date date; // hour/min/second can be any


        /**
         * Constructor used for creation from Parcel object.
         */
        public WxTimeFixedHour() {
        }


        @Override
        void readFromParcel(Parcel in) {
            date = (Date)in.readValue(Date.class.getClassLoader());
        }


        @Override
        void writeToParcel(Parcel dest) {
            super.writeToParcel(dest);
            dest.writeValue(date);
        }


        @Override
        public long hashData() {
            return super.hashData() * 11 + date.getTime();
        }


        // implementation

        /**
         * Instance that resolves to given <code>date</code>
         * 
         * @param date
         *            the date to represent, must be non-<code>null</code>
         */
        WxTimeFixedHour(@NonNull Date date) {
            this.date = date;
        }


        @Override
        public Date resolveToDate() {
            // Same flooring as for the current hour, applied to the stored date. The hour and day
            // are kept, and minutes, seconds and milliseconds are dropped.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTime();
        }


        @NonNull
        @Override
        public String toString() {
            // This prints the floored hour, so the minutes shown are always 00.
            return "WxTimeFixedHour " + toLocalString(resolveToDate());
        }
    }


}
