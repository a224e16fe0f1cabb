/*
 * Represents one analytics event: its type, an optional label, value and number, and a map of
 * extra parameters. Each event is stamped with a sequence number taken from a shared static
 * counter.
 */
package com.belronor.wtinsight;

import java.util.HashMap;
import java.util.Map;

/**
 * @hide internal implementation helper class
 */
@SuppressWarnings("unused")
public class WtAnalyticEvent {

    enum EventType {
        SdkInitialized,
        PushAlertsRegistered,
        DataRequested,
        WidgetCreated,
        WidgetPresented,
        VideoViewed,
        WtInsight
    }

    /**
     * Label strings that name widget and alert kinds for these events.
     */
    static final String ANA_WIDGET_MAP = "Map";
    static final String ANA_WIDGET_HEADLINE = "Headline";
    static final String ANA_ALERT_SPATIAL = "Spatial";
    static final String ANA_WIDGET_CURRENT = "Current";
    static final String ANA_WIDGET_DAILY = "Daily";
    static final String ANA_WIDGET_HOURLY = "Hourly";
    static final String ANA_WIDGET_TOUR = "Tour";

    public final EventType type;
    public String label;
    public final long sequence;

    /* extra params */
    public String value;
    public Number number;
    public Map<String, String> parameters = new HashMap<>();
    /**
     * Shared by all instances and never reset, so sequence numbers rise in creation order within
     * the process.
     */
    private static long SEQNUM; // increasing ID, one per event

    WtAnalyticEvent(EventType eventType, String label) {
        this.type = eventType;
        this.label = label;
        // Post-increment: the first event created gets 0 and the next gets 1.
        this.sequence = SEQNUM++;
    }

    WtAnalyticEvent(EventType eventType, String label, String value, Number number) {
        this.type = eventType;
        this.label = label;
        this.value = value;
        this.number = number;
        this.sequence = SEQNUM++;
    }

    WtAnalyticEvent(EventType eventType, Map<String, String> parameters) {
        this.type = eventType;
        // Replaces the default empty map with the caller's map, which is assigned rather than
        // copied; label, value and number stay null.
        this.parameters = parameters;
        this.sequence = SEQNUM++;
    }
}
