/*
 * Holds the feature list returned by ProvisioningInfoService and looks up one entry by the string
 * id of a Feature. getFeatureInfo scans the features array in order and returns the first entry
 * whose getFeature() equals that id. equals, hashCode and toString all work element by element on
 * the features array.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

class ProvisioningInfo {
    enum Feature {
        MOBILE_WIDGETS("MobileWidgets");

        final String id;

        Feature(String id) {
            this.id = id;
        }

        /**
         * Any id that no constant carries, including null, falls back to MOBILE_WIDGETS, so this
         * never returns null.
         */
        static Feature valueOfId(String id) {
            for(Feature feature: values()) {
                if(feature.id.equals(id)) {
                    return feature;
                }
            }
            return MOBILE_WIDGETS;
        }
    }

    /**
     * Stays null until it is filled from outside; getFeatureInfo treats null the same as an empty
     * array.
     */
    private FeatureInfo[] features;

    @Nullable
    FeatureInfo getFeatureInfo(@NonNull Feature feature) {
        if(features == null) {
            return null;
        }
        for(FeatureInfo featureInfo: features) {
            if(feature.id.equals(featureInfo.getFeature())) {
                return featureInfo;
            }
        }
        return null;
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof ProvisioningInfo)) {
            return false;
        } else {
            ProvisioningInfo other = (ProvisioningInfo)o;
            // Arrays.equals is true when both arrays are null, or when they have the same length
            // and FeatureInfo.equals holds at each index, so order matters.
            return Arrays.equals(this.features, other.features);
        }
    }

    public int hashCode() {
        return Arrays.hashCode(this.features);
    }

    @NonNull
    public String toString() {
        return "ProvisioningInfo{features=" + Arrays.toString(this.features) + "}";
    }
}
