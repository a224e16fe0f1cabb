/*
 * Receives analytic events; the session start and end hooks do nothing unless overridden.
 */
package com.belronor.wtinsight;

import android.content.Context;

public interface AnalyticProvider {

    void onEvent(final WtAnalyticEvent event);

    default void onStartSession(final Context context){

    }

    default void onEndSession(final Context context){

    }

}
