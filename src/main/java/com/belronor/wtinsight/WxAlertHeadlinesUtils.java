/*
 * Builds what the alert bar shows. It keeps the valid alerts that overlap a time window, orders
 * them by priority and then severity, and maps each one to an AlertInfo. The subtitle is the
 * alert's expiry time, and the detail text is looked up by the alert's detail key.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Turns alert headlines into the items the alert bar and the alert details show.
 */
final class WxAlertHeadlinesUtils {
    private WxAlertHeadlinesUtils() {}

    /**
     * The displayable alerts in effect at some time from from to to, most important first, or
     * null without headlines. An alert with no expiry time lasts on.
     */
    @Nullable
    static List<AlertInfo> getAlertInfoList(@Nullable WxAlertHeadlines headlines, @NonNull Context context,
                                            @NonNull DateTime from, @NonNull DateTime to) {
        // Null means there was nothing to read. An empty list means alerts existed but none
        // qualified.
        if (headlines == null || headlines.alerts == null) {
            return null;
        }
        List<WxAlertHeadlines.Alert> alerts = new ArrayList<>();
        for (WxAlertHeadlines.Alert alert : headlines.alerts) {
            // The effective time is preferred and the onset time is the fallback; with neither,
            // the alert counts as already started.
            DateTime start = alert.effectiveTimeLocal != null ? alert.effectiveTimeLocal : alert.onsetTimeLocal;
            // Both window ends are inclusive. For a window of 10:00 to 12:00, an alert starting at
            // 12:00 or expiring at 10:00 is kept, while one starting at 12:01 is dropped.
            if (alert.isValidAlert() && (start == null || !start.isAfter(to))
                    && (alert.expireTimeLocal == null || !alert.expireTimeLocal.isBefore(from))) {
                alerts.add(alert);
            }
        }
        // Lower priority values come first, then lower severity values. Alerts equal on both keys
        // keep their input order, because Collections.sort is stable.
        Collections.sort(alerts, (a, b) -> a.priority() != b.priority()
                ? Integer.compare(a.priority(), b.priority()) : Integer.compare(a.severity(), b.severity()));

        // The pattern follows the device's 12 or 24 hour setting; "h:mm a EEE" prints something
        // like "3:00 PM Tue", using the default locale's words.
        DateTimeFormatter timeFormat = DateTimeFormat.forPattern(DateFormat.is24HourFormat(context) ? "HH:mm EEE" : "h:mm a EEE")
                .withLocale(Locale.getDefault());
        List<AlertInfo> alertInfoList = new ArrayList<>();
        for (WxAlertHeadlines.Alert alert : alerts) {
            String subtitle = alert.expireTimeLocal == null ? "" : "Until " + timeFormat.print(alert.expireTimeLocal);
            alertInfoList.add(new AlertInfo(valueOf(alert.eventDescription), subtitle, valueOf(alert.source),
                    valueOf(alert.officeName), getDetails(headlines.details.get(alert.detailKey), alert)));
        }
        return alertInfoList;
    }

    /**
     * The first text's description and instruction, or the headline when there is no detail text.
     */
    @NonNull
    private static String getDetails(@Nullable WxAlertDetail detail, @NonNull WxAlertHeadlines.Alert alert) {
        if (detail == null || detail.alertDetail == null || detail.alertDetail.texts == null
                || detail.alertDetail.texts.isEmpty()) {
            return valueOf(alert.headlineText);
        }
        WxAlertCommon.AlertText text = detail.alertDetail.texts.get(0);
        // Without an instruction only the description is used; with one, a blank line separates
        // the two.
        return text.instruction == null ? valueOf(text.description) : valueOf(text.description) + "\n\n" + text.instruction;
    }

    @NonNull
    private static String valueOf(@Nullable String text) {
        return text == null ? "" : text;
    }
}
