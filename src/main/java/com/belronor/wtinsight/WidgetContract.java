package com.belronor.wtinsight;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

/**
 * Contract the widget side uses to drive its presenter.
 */
public interface WidgetContract {

    interface Presenter {

        /**
         * Getter for current {@link WxLanguage}
         *
         * @return language
         */
        @Nullable
        WxLanguage getLanguage();

        /**
         * Getter for current {@link WxUnit}
         *
         * @return unit
         */
        @Nullable
        WxUnit getUnit();

        /**
         * Getter for current {@link WxTime}
         *
         * @return time
         */
        @Nullable
        WxTime getTime();

        /**
         * Sets new {@link WxTime} value.
         *
         * @param time new time
         */
        void setTime(@NonNull WxTime time);

        /**
         * To request a refresh
         */
        void refresh();

        /**
         * Setter for {@link WxLocation}
         *
         * @param location new location
         */
        void setLocation(@NonNull WxLocation location);

        /**
         * Getter for current {@link WxLocation}
         *
         * @return location
         */
        @Nullable
        WxLocation getLocation();

        /**
         * Getter for the last data update time
         *
         * @return time
         */
        @Nullable
        WxTime getLastDateUpdateTime();

        /**
         * @param unit {@link WxUnit}
         */
        void setUnit(@NonNull WxUnit unit);

        /**
         * Setter for {@link WxLanguage}
         *
         * @param language language
         */
        void setLanguage(@NonNull WxLanguage language);

        /**
         * @param interval new data update interval
         * @param unit unit
         */
        void setDataPollingPeriod(@IntRange(from = 1) long interval, @NonNull TimeUnit unit);

        /**
         * @param unit unit
         * @return data polling interval
         */
        long getDataPollingPeriod(@NonNull TimeUnit unit);

        /**
         * To start data polling
         */
        void startAutoRefresh();

        /**
         * To stop data polling
         */
        void stopAutoRefresh();

        /**
         * Callback to be used upon being added to view as a part of the view hierarchy.
         */
        void onAttachedToWindow();

        /**
         * Callback to be used upon being removed from the view hierarchy.
         */
        void onDetachedFromWindow();

    }

}
