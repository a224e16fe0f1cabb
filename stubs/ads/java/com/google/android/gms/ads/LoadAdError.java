// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served. Not the real SDK.
package com.google.android.gms.ads;

/**
 * Why an ad did not load.
 */
public final class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
