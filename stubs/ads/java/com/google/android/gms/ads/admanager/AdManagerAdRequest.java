// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served. Not the real SDK.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

/**
 * An ad request. The stand-in serves no ads, so network extras are accepted and not used.
 */
public final class AdManagerAdRequest {

    private AdManagerAdRequest() {
    }

    public static final class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
