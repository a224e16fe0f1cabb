/*
 * Shared base for weather data models: it holds the time, location, unit and language the data
 * belongs to, set through setAuxData after download along with a load timestamp. equals and
 * hashCode both derive from hashData, which mixes these four values. So two models with the same
 * context compare equal whatever else they hold, unless a subclass overrides hashData.
 * readFromParcel must read fields in the same order writeToParcel writes them. asSample and
 * asSamples report an AbstractMethodError unless a subclass overrides them.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

/** Base class for Weather Data classes */
abstract class BaseWeatherData implements BaseData {

    /**
     * Null until setAuxData or readFromParcel runs, and hashData and writeToParcel dereference
     * these fields, so one of those must come first.
     */
    WxTime wxTime;
    WxLocation wxLocation;
    WxUnit wxUnit;
    WxLanguage wxLanguage;
    /**
     * Wall-clock milliseconds when setAuxData ran; getLoadAtTime builds its WxTime from this.
     */
    long loadAtMilli;
    /**
     * Simple class name of the entity passed to the six-argument setAuxData.
     */
    String dataClass; //optional - used for object
    String debugURL;

    public void setAuxData(@NonNull WxTime time, @NonNull  WxLocation location,
                           @NonNull WxUnit unit, @NonNull  WxLanguage language, @NonNull String debugURL) {
        this.wxTime = WxPreconditions.checkNotNull(time, "Time cannot be null");
        this.wxLocation = WxPreconditions.checkNotNull(location, "Location cannot be null");
        this.wxUnit = WxPreconditions.checkNotNull(unit, "Unit cannot be null");
        this.wxLanguage = WxPreconditions.checkNotNull(language, "Language cannot be null");
        // Stamped on each call, so calling setAuxData again moves the load time forward.
        this.loadAtMilli = System.currentTimeMillis();
        this.debugURL = WxPreconditions.checkNotNull(debugURL, "URL cannot be null");
        // An empty URL passes the null check above, so it is replaced here with the service root.
        if (TextUtils.isEmpty(debugURL)) {
            this.debugURL = WxServiceUtils.getSunRoot();
        }
    }

    public void setAuxData(@NonNull WxTime time, @NonNull  WxLocation location,
                           @NonNull WxUnit unit, @NonNull  WxLanguage language,
                           @NonNull String debugURL, @NonNull Object entityClass) {
        setAuxData(time, location, unit, language, debugURL);
        // Records the runtime class of the argument; e.g. passing a String stores "String".
        dataClass = entityClass.getClass().getSimpleName();
    }

    /**
     * @return The time the data represents. It could be a time in the past, for example yesterday.
     * If the data represents now, this would be a time that represents now. */
    @Override
    public @NonNull WxTime getTime() {
        return wxTime;
    }

    @Override
    public @NonNull WxTime getLoadAtTime() {
        return WxTime.timeWithDate(new Date(loadAtMilli));
    }

    public @NonNull
    WxUnit getUnit() {
        return wxUnit;
    }

    public @NonNull WxLanguage getLanguage() {
        return wxLanguage;
    }

    public @NonNull
    WxLocation getLocation() {
        return wxLocation;
    }


    @Override
    public boolean equals(final Object obj) {
        // Beyond identity, any BaseData with the same hashData counts as equal, even one of a
        // different class.
        if (super.equals(obj)) {
            return true;
        }
        if (obj instanceof BaseData) {
            return hashData() == ((BaseData)obj).hashData();
        }
        return false;
    }

    @Override
    public int hashCode() {
        final long hash = hashData();
        // Folds the 64-bit hash into 32 bits by XOR of its high and low halves; this agrees with
        // equals because both use hashData.
        return (int) (hash ^ (hash >>> 32));
    }

    @Override
    public long hashData() {
        // Accumulates with a factor of 11; e.g. time hash 5, location hash 2, unit ordinal 1 and
        // language ordinal 0 give ((5*11+2)*11+1)*11+0 = 6908, and large values wrap silently in
        // long.
        long hash = wxTime.hashData();
        hash = hash * 11 + wxLocation.hashCode();
        hash = hash * 11 + wxUnit.ordinal();
        hash = hash * 11 + wxLanguage.ordinal();
        return hash;
    }

    // Parcelable

    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeParcelable(wxLocation, flags);
        // Enums travel by name, and WxUnit.valueOf and WxLanguage.valueOf throw on a name they do
        // not know.
        dest.writeString(wxUnit.name());
        dest.writeString(wxLanguage.name());
        dest.writeLong(loadAtMilli);
        wxTime.writeToParcel(dest);
    }

    /**
     * Reads in exactly the order writeToParcel writes; debugURL and dataClass are not written, so
     * they are not restored.
     */
    protected void readFromParcel(final Parcel in) {
        wxLocation = in.readParcelable(WxLocation.class.getClassLoader());
        wxUnit = WxUnit.valueOf(in.readString());
        wxLanguage = WxLanguage.valueOf(in.readString());
        loadAtMilli = in.readLong();
        wxTime = WxTime.createFromParcel(in);
    }

    @Nullable
    public WxWeatherSample asSample() {
        // Subclasses that convert to a single sample override this; the base hands an
        // AbstractMethodError to ALog.throwIt and returns null if that call returns.
        ALog.throwIt(this, new AbstractMethodError("asSample not implemented for " + this.getClass().getSimpleName()));
        return null;
    }

    @Nullable
    public WxWeatherSamples asSamples() {
        ALog.throwIt(this, new AbstractMethodError("asSampleList not implemented for " + this.getClass().getSimpleName()));
        return null;
    }

}
