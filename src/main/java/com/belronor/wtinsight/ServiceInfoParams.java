/*
 * Holds service configuration values in fields that Gson can bind (see the SerializedName on
 * sunClientId), which override can then amend from a string map. override maps each key,
 * case-insensitively, to one field, parses boolean values, passes "parameters" to
 * parseJsonOverrides and throws on any other key. parseJsonOverrides finds the
 * weatherTourWidgetSettings object by plain text search and copies two sponsor image URLs into the
 * existing settings object. equals, hashCode and toString all cover the same fourteen scalar
 * fields.
 */
package com.belronor.wtinsight;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection", "FieldCanBeLocal", "MismatchedReadAndWriteOfArray"})
class ServiceInfoParams {
    // Text that parseJsonOverrides searches for inside the "parameters" value. The match is
    // case-sensitive.
    private static final String WEATHERTOURWIDGETSETTINGS = "weatherTourWidgetSettings";
    // Compared with equalsIgnoreCase, so "staging" and "STAGING" both count.
    private static final String STAGING_SERVICE_PLATFORM_STR = "staging";

    private String clientName;

    private String sunAPIKey;
    // When Gson reads JSON it accepts either "sunClientId" or "sunClientID", and it writes
    // "sunClientId".
    private @SerializedName(value="sunClientId",alternate={"sunClientID"}) String sunClientId;
    private String headlineServiceID;
    private String androidSiteCode;
    private String mapID;
    private String memberID;
    private WeatherTourWidgetSettings weatherTourWidgetSettings;
    private AnalyticSettings analytics;
    private String defaultVASTTag;
    private String defaultDFPTag;
    // Starts out true, so ads stay enabled unless a setter changes this.
    private boolean showAds = true;
    private boolean enableDoNotSell = false;
    private String mapSDKKey;

    private boolean headlinesAsAlerts;
    private boolean alertsAsHeadlines;

    private String headlineServicePlatform;
    private String pushServicePlatform;

    String getHeadlineServiceID() {
        return headlineServiceID;
    }

    String getDefaultVASTTag() {
        return defaultVASTTag;
    }

    void setDefaultVASTTag(String defaultVASTTag) {
        this.defaultVASTTag = defaultVASTTag;
    }

    String getDefaultDFPTag() {
        // Passes the current tag to ALog.d.tagMsg on every read.
        ALog.d.tagMsg(this, "getDefaultDFPTag ", defaultDFPTag);
        return defaultDFPTag;
    }

    void setDefaultDFPTag(String defaultDFPTag) {
        this.defaultDFPTag = defaultDFPTag;
        ALog.d.tagMsg(this, "setDefaultDFPTag ", defaultDFPTag);
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public boolean getShowAds() {
        return showAds;
    }

    boolean getAdDoNotSell() {
        return enableDoNotSell;
    }

    void setAdDoNotSell(boolean enableDoNotSell) {
        this.enableDoNotSell = enableDoNotSell;
    }

    String getSunAPIKey() {
        return sunAPIKey;
    }

    String getSunClientId() {
        return sunClientId;
    }

    AnalyticSettings getAnalyticSettings() {
        return analytics;
    }

    WeatherTourWidgetSettings getWeatherTourWidgetSettings() {
        return weatherTourWidgetSettings;
    }

    // The method is called on the constant, so a null platform gives false instead of throwing.
    boolean isStagingHeadlinesServicePlatform() {
        return STAGING_SERVICE_PLATFORM_STR.equalsIgnoreCase(headlineServicePlatform);
    }

    boolean isStagingPushServicePlatform() {
        return STAGING_SERVICE_PLATFORM_STR.equalsIgnoreCase(pushServicePlatform);
    }

    /**
     * Merges the given override values into these parameters, overruling fields whose names
     * match the keys case-insensitively.
     * All overruling values are given as String; booleans are parsed and "parameters" is parsed as JSON.
     * Unknown keys cause an UnsupportedOperationException.
     */
    @SuppressWarnings({"ConstantConditions"})
    void override(@Nullable Map<String, String> overrideValues) {
        // A null map is logged and the method returns early, so every field keeps its value.
        if (overrideValues == null) {
            ALog.d.tagFmt(this, "override :: overrideValues = %s; skipping", overrideValues);
            return;
        }
        ALog.d.tagFmt(this, "override :: overrideValues = %s", overrideValues);

        // Entries are applied in the map's iteration order. If an unknown key throws, the entries
        // handled before it stay applied.
        for(Map.Entry<String, String> entry: overrideValues.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Locale.US keeps the lowercasing independent of the device locale, so
            // "HeadlineServiceID" always becomes "headlineserviceid".
            switch (key.toLowerCase(Locale.US)) {
            case "analyticsflurry":
                for (AnalyticSettings.Analytic analytic : getAnalyticSettings().types) {
                }
                break;

            case "androidsitecode": this.androidSiteCode = value; break;
            case "headlineserviceid": this.headlineServiceID = value; break;
            case "mapsdkkey": this.mapSDKKey = value; break;
            case "defaultvasttag":  this.defaultVASTTag = value; break;
            case "defaultdfptag": this.defaultDFPTag = value; break;
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other value,
            // including null, gives false.
            case "enabledonotsell": this.enableDoNotSell = Boolean.parseBoolean(value); break;
            case "headlinesasalerts": this.headlinesAsAlerts = Boolean.parseBoolean(value); break;
            case "alertsasheadlines": this.alertsAsHeadlines = Boolean.parseBoolean(value); break;
            case "headlineserviceplatform": this.headlineServicePlatform = value; break;
            case "pushserviceplatform": this.pushServicePlatform = value; break;
            case "mapid": this.mapID = value; break;
            case "clientname": this.clientName = value; break;
            case "memberid": this.memberID = value; break;
            case "sunclientid": this.sunClientId = value; break;
            case "sunapikey": this.sunAPIKey = value; break;

            // The value is not stored. Only the sponsor URLs that parseJsonOverrides finds in it
            // are copied.
            case "parameters": parseJsonOverrides(value); break;
            default: {
                throw new UnsupportedOperationException("Configuration contains unknown tag '" + key + "'");
            }
            }
        }
    }



    private void parseJsonOverrides(String json) {
        // Does nothing for a null or empty string, or when the exact key text is absent.
        if (!TextUtils.isEmpty(json) && json.contains(WEATHERTOURWIDGETSETTINGS)) {
            // The search starts two characters past the end of the key name, which skips the
            // closing quote and one more character. It then takes the next quote as the start. For
            // "weatherTourWidgetSettings" : {"introSponsorImageURL" : "a"}, valuestart lands on
            // the quote before introSponsorImageURL.
            int valuestart = json.indexOf("\"", json.indexOf(WEATHERTOURWIDGETSETTINGS) + WEATHERTOURWIDGETSETTINGS.length() + 2);
            // The first closing brace after valuestart ends the slice, so the object must be flat.
            int valueend = json.indexOf("}", valuestart);
            if (valueend > valuestart) { // parse by elements
                // Strips any braces and the spaces around them, then splits on exactly " : " or ",
                // ". The example becomes ["introSponsorImageURL", "a"] with the quotes still
                // attached. Compact JSON without those spaces stays as one piece.
                String[] keyvalues = json.substring(valuestart, valueend).replaceAll(" *[{}] *", "").split("( : |, )");
                // Pairs are read only when there is a whole number of key/value pairs. An odd
                // count, such as a compact object or a value containing ", ", applies nothing.
                if (keyvalues.length > 0 && (keyvalues.length & 1) == 0) { // even count
                    for (int i = 0; i < keyvalues.length; i += 2) {
                        // Quotes are removed and the key is lowercased, so the key name matches in
                        // any letter case.
                        String mkey = keyvalues[i].trim().replace("\"", "").toLowerCase(Locale.US);
                        // Only quotes and outer whitespace are removed from the value; its letter
                        // case is kept.
                        String mvalue = keyvalues[i + 1].trim().replace("\"", "");
                        switch (mkey) {
                            case "introsponsorimageurl":
                                weatherTourWidgetSettings.introSponsorImageURL = mvalue;
                                break;
                            case "outrosponsorimageurl":
                                weatherTourWidgetSettings.outroSponsorImageURL = mvalue;
                                break;
                            // Other keys in the object are ignored without raising an error.
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof ServiceInfoParams)) {
            return false;
        } else {
            ServiceInfoParams other = (ServiceInfoParams)o;
            // The primitive booleans are compared first. Each other field goes through
            // Objects.equals, so two nulls count as equal.
            return this.headlinesAsAlerts == other.headlinesAsAlerts &&
                this.alertsAsHeadlines == other.alertsAsHeadlines &&
                Objects.equals(this.clientName, other.clientName) &&
                Objects.equals(this.sunAPIKey, other.sunAPIKey) &&
                Objects.equals(this.sunClientId, other.sunClientId) &&
                Objects.equals(this.headlineServiceID, other.headlineServiceID) &&
                Objects.equals(this.androidSiteCode, other.androidSiteCode) &&
                Objects.equals(this.mapID, other.mapID) &&
                Objects.equals(this.memberID, other.memberID) &&
                Objects.equals(this.defaultVASTTag, other.defaultVASTTag) &&
                Objects.equals(this.defaultDFPTag, other.defaultDFPTag) &&
                Objects.equals(this.enableDoNotSell, other.enableDoNotSell) &&
                Objects.equals(this.headlineServicePlatform, other.headlineServicePlatform) &&
                Objects.equals(this.pushServicePlatform, other.pushServicePlatform);
        }
    }

    // Hashes the same fields that equals compares, so objects that are equal get equal hash codes.
    public int hashCode() {
        return Objects.hash(this.clientName, this.sunAPIKey, this.sunClientId, this.headlineServiceID,
            this.androidSiteCode, this.mapID, this.memberID, this.defaultVASTTag, this.defaultDFPTag, this.enableDoNotSell,
            this.headlinesAsAlerts, this.alertsAsHeadlines, this.headlineServicePlatform, this.pushServicePlatform);
    }

    @NonNull
    public String toString() {
        return "ServiceInfoParams{clientName='" + this.clientName + "', sunAPIKey='" + this.sunAPIKey + "', sunClientId='" + this.sunClientId + "', headlineServiceID='" + this.headlineServiceID + "', androidSiteCode='" + this.androidSiteCode + "', mapID='" + this.mapID + "', memberID='" + this.memberID + "', defaultVASTTag='" + this.defaultVASTTag + "', defaultDFPTag='" + this.defaultDFPTag + "', enableDoNotSell='" + this.enableDoNotSell + "', headlinesAsAlerts=" + this.headlinesAsAlerts + ", alertsAsHeadlines=" + this.alertsAsHeadlines + ", headlineServicePlatform='" + this.headlineServicePlatform + "', pushServicePlatform='" + this.pushServicePlatform + "'" + "}";
    }
}
