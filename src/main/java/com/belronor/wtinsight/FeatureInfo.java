/*
 * Holds a feature type string and its ServiceInfoParams settings, with value equality over both
 * fields.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;

import java.util.Objects;

class FeatureInfo {

    private String type;
    private ServiceInfoParams settings;

    String getFeature() {
        return type;
    }

    ServiceInfoParams getParameters() {
        return settings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeatureInfo)) return false;
        FeatureInfo that = (FeatureInfo) o;
        // Objects.equals treats two nulls as equal, so empty instances compare equal, and hashCode
        // matches this.
        return Objects.equals(type, that.type) &&
                Objects.equals(settings, that.settings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, settings);
    }

    @NonNull
    @Override
    public String toString() {
        return "FeatureInfo{" +
                "type='" + type + '\'' +
                ", settings=" + settings +
                '}';
    }
}
