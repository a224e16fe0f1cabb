/*
 * Describes a point or set of times, such as now, a fixed date, an hour or day offset, or a run of
 * hours or days, which other code resolves to milliseconds. Every static factory wraps its
 * arguments in a TimeInternal subclass, and the convenience factories chain, so comingHour()
 * becomes hour(currentHour(), 1). Subclasses supply resolveToDate or resolveToTimeList and the
 * represents flags, and the static helpers here choose between a single value and an indexed list.
 * A Parcel round trip stores the concrete class name first, and equality compares hashData.
 */
package com.belronor.wtinsight;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class WxTime {
    public enum WxTimeDirection {
        Forward, Backward
    }

    static WxTime getWxTime(@Nullable WxTime time) {
        // A null time means now.
        return time == null ? now() : time;
    }

    public static WxTime now() {
        return new TimeInternal.WxTimeNow();
    }

    public static WxTime timeWithDate(@NonNull Date date) {
        return new TimeInternal.WxTimeFixedTime(date);
    }

    public static WxTime time(long offset) {
        return time(now(), offset);
    }

    public static WxTime time(@Nullable WxTime whichTime, long offset) {
        return new TimeInternal.WxTimeOffsetFromTime(whichTime, offset);
    }

    public static WxTime currentHour() {
        return new TimeInternal.WxTimeCurrentHour();
    }

    public static WxTime comingHour() {
        return hourFromCurrentHour(+1);
    }

    public static WxTime hourOfDate(Date date) {
        return new TimeInternal.WxTimeFixedHour(date);
    }

    public static WxTime hourFromCurrentHour(long offset) {
        return hour(currentHour(), offset);
    }

    public static WxTime hour(@Nullable WxTime whichHour, long offset) {
        return new TimeInternal.WxTimeOffsetFromHour(whichHour, offset);
    }

    public static WxTime today() {
        return new TimeInternal.WxTimeToday();
    }

    public static WxTime tomorrow() {
        return dayFromToday(+1);
    }

    public static WxTime yesterday() {
        return dayFromToday(-1);
    }

    public static WxTime dayFromToday(long offset) {
        return day(today(), offset);
    }

    public static WxTime day(@Nullable WxTime whichDay, long offset) {
        return new TimeInternal.WxTimeOffsetFromDay(whichDay, offset);
    }

    /**
     * Range form, where endHour bounds the run instead of a count.
     */
    public static WxTime hoursFromStartHour(@Nullable WxTime startHour, @NonNull WxTime endHour) {
        return new TimeInternal.WxTimeHourArrayRange(startHour, endHour);
    }

    public static WxTime hoursFromCurrentHour(int hourCnt) {
        return hoursFromStartHour(currentHour(), hourCnt);
    }

    public static WxTime comingHours(int hourCnt) {
        return hoursFromStartHour(comingHour(), hourCnt);
    }

    public static WxTime hoursFromStartHour(@Nullable WxTime startHour, int hourCnt) {
        return hoursFromStartHour(startHour, hourCnt, WxTimeDirection.Forward);
    }

    public static WxTime hoursFromStartHour(@Nullable WxTime startHour, int hourCnt, WxTimeDirection direction) {
        return new TimeInternal.WxTimeHourArrayCount(startHour, hourCnt, direction);
    }

    public static WxTime hours(WxTime... hourList) {
        return new TimeInternal.WxTimeHours(hourList);
    }

    public static WxTime daysFromStartDay(@Nullable WxTime startSunDate, @NonNull WxTime endSunDate) {
        return new TimeInternal.WxTimeDayArrayRange(startSunDate, endSunDate);
    }

    public static WxTime comingDays(int dayCnt) {
        // Starts at tomorrow, not today, so comingDays(3) begins one day ahead.
        return daysFromStartDay(dayFromToday(1), dayCnt, WxTimeDirection.Forward);
    }

    public static WxTime daysFromStartDay(@Nullable WxTime startDay, int dayCnt) {
        return daysFromStartDay(startDay, dayCnt, WxTimeDirection.Forward);
    }

    public static WxTime daysFromStartDay(WxTime startDay, int dayCnt, WxTimeDirection direction) {
        return new TimeInternal.WxTimeDayArrayCount(startDay, dayCnt, direction);
    }

    public static WxTime days(WxTime... dayList) {
        return new TimeInternal.WxTimeDays(dayList);
    }

    public @NonNull abstract String toString();
    /**
     * The base versions throw, so a subclass overrides whichever one fits, depending on whether it
     * is a single time or an array.
     */
    public  Date resolveToDate() {
        throw new AbstractMethodError(getClass().getSimpleName() + " missing resolveToDate");
    }
    public ArrayList<Long> resolveToTimeList() {
        throw new AbstractMethodError(getClass().getSimpleName() + " missing resolveToTimeList");
    }
    public long resolveToMilli() {
        return resolveToDate().getTime();
    }
    /**
     * Floors both times to whole units since the epoch before subtracting, so the result counts
     * unit boundaries crossed. For example, 10:01 to 10:59 in the same hour gives 0 for HOURS and
     * 58 for MINUTES. Days are epoch days of 86,400,000 ms, not local calendar days. Any unit
     * other than the four listed throws UnsupportedOperationException.
     */
    public long relative(TimeUnit timeUnit) {
        long resolve, now;
        switch(timeUnit) {
            case DAYS: resolve = TimeUnit.MILLISECONDS.toDays(resolveToMilli()); now = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()); break;
            case HOURS: resolve = TimeUnit.MILLISECONDS.toHours(resolveToMilli()); now = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis()); break;
            case MINUTES: resolve = TimeUnit.MILLISECONDS.toMinutes(resolveToMilli()); now = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()); break;
            case MILLISECONDS: resolve = resolveToMilli(); now = System.currentTimeMillis(); break;
            default:
                throw new UnsupportedOperationException();
        }
        return resolve - now;
    }

    public boolean representsDay() {
        return false;
    }
    public boolean representsHour() {
        return false;
    }
    public boolean representsArray() { return false; }

    // utils
    static long resolveToMilli(WxTime time, int idx) {
        long millis = 0;
        if(time.representsArray()) {
            millis = time.resolveToTimeList().get(idx);
        } else {
            millis = time.resolveToMilli();
        }
        return millis;
    }

    /**
     * Difference in days from now, counted in whole epoch days like relative(DAYS) and then
     * narrowed to int.
     */
    static int relativeToDay(WxTime day, int idx) {
        long daysFromToday;
        if(day.representsArray()) {
            daysFromToday = TimeUnit.MILLISECONDS.toDays(day.resolveToTimeList().get(idx)) - TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
        } else {
            daysFromToday = day.relative(TimeUnit.DAYS);
        }
        return (int)daysFromToday;
    }

    /**
     * Calendar.HOUR_OF_DAY is the 24-hour field, 0 to 23, in the default time zone. For example,
     * 13:30 gives 13.
     */
    static long hourOfDay(long milli) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(milli));
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    // parcelable infra
    void writeToParcel(Parcel dest) { dest.writeString(getClass().getName()); }
    abstract void readFromParcel(Parcel p);
    /**
     * The named class needs a no-argument constructor that newInstance can reach. Any failure in
     * loading, building or reading is caught and gives null.
     */
    public static WxTime createFromParcel(Parcel p) {
        String className = p.readString();
        try {
            Class<? extends WxTime> classType = (Class<? extends WxTime>)Class.forName(className);
            WxTime inst = classType.newInstance();
            inst.readFromParcel(p);
            return inst;
        } catch(Exception e) {
        }
        return null;
    }

    // comparison infra
    @Override public boolean equals(Object another) {
        if(this == another)
            return true;
        if(!(another instanceof WxTime))
            return false;

        return hashData() == ((WxTime)another).hashData();
    }
    long hashData() { return 0; }
}
