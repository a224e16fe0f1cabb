// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served. Not the real SDK.
package com.google.ads.mediation.admob;

/**
 * Names the network that request extras are meant for; used as a class only.
 */
public class AdMobAdapter {
}
