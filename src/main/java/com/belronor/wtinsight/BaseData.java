package com.belronor.wtinsight;

import androidx.annotation.NonNull;

/**
 * BaseWeatherData.equals compares hashData, so equal values count as equal objects.
 */
public interface BaseData {

    /** Return unique hash referencing only data's values **/
    long hashData();

    /** position data values, ideally called after data is downloaded
    * Must be called when expecting a time based series (non mutable data),
    * Not all data models implement this function. */
    default void setAuxData(@NonNull WxTime time, @NonNull  WxLocation location,
                            @NonNull WxUnit unit, @NonNull  WxLanguage language, @NonNull String debugURL){
    }

    /** position data values, ideally called after data is downloaded
     * Must be called when expecting a time based series (non mutable data),
     * Not all data models implement this function.
     * entityClass - the object whose class name is recorded */
    default  void setAuxData(@NonNull WxTime time, @NonNull  WxLocation location,
                             @NonNull WxUnit unit, @NonNull  WxLanguage language,
                             @NonNull String debugURL, @NonNull Object entityClass){
    }

    default @NonNull
    WxTime getTime() {
        // Fallback: data that does not track its own time represents now.
        return WxTime.now();
    }

    /**
     * Return the current date and time -- when entity is created
     * Data Models that represent now, would always return NOW.
     * Data Models that can track time separately from samples would return relevant time
     * */
    default @NonNull
    WxTime getLoadAtTime() {
        // Without its own tracking, the load time is the moment of the call, so repeated calls
        // differ.
        return WxTime.now();
    }

    /**
     * Undefined is the default for models that do not track a unit.
     */
    default public @NonNull WxUnit getUnit() {
        return WxUnit.Undefined;
    }

    /**
     * UNDEFINED is the default for models that do not track a language.
     */
    default public @NonNull WxLanguage getLanguage() {
        return WxLanguage.UNDEFINED;
    }

    default public @NonNull WxLocation getLocation() { return null; }

}
