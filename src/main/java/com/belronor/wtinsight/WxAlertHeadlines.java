/*
 * Holds the weather alert headlines for one location, request time, unit and language, and carries
 * them between Android components as a Parcelable. The headlines are a list of Alert records, and
 * per-alert details sit in a separate map keyed by each alert's detailKey. That map is filled by
 * the fetcher and is not written by this class's parcel methods. isValidAlert prunes the list in
 * place: first it drops cancel and marine alerts, and optionally it also drops alerts that have no
 * fetched detail. Equality and ordering of both the container and each Alert rest only on a long
 * hash built from their fields, so objects with equal hashes count as equal.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 *  Alert headlines
 */
public class WxAlertHeadlines
    extends BaseWeatherData
    implements Comparable<WxAlertHeadlines>, Parcelable
{
    /**
     * Detail records keyed by Alert.detailKey, filled one response at a time by the fetcher. The
     * Expose flags keep Gson from reading or writing this field when Gson honors Expose.
     * writeToParcel does not include it, so an unparceled instance starts with an empty map.
     */
    @Expose( deserialize = false, serialize = false )
    @NonNull public Map<String, WxAlertDetail> details = new HashMap<>();  // may have only part of details for display
    /**
     * Set by the fetcher when a detail request fails. Like details, it is excluded from Gson and
     * from the parcel.
     */
    @Expose( deserialize = false, serialize = false )
    @Nullable Throwable detailError;
    /**
     * The only list that writeToParcel stores besides the base data. hashData skips it when it is
     * null.
     */
    @Nullable public ArrayList<Alert> alerts;

    /** Necessary for Gson deserialization */
    WxAlertHeadlines() {}

    /**
     * Reads the base fields first and the alert list second, mirroring writeToParcel. Swapping the
     * two reads would misalign every value in the parcel.
     */
    private WxAlertHeadlines( Parcel parcel )
    {
        super.readFromParcel( parcel );
        //noinspection unchecked
        alerts = (ArrayList<Alert>) parcel.readArrayList(
                Alert.class.getClassLoader() );
    }

    /**
     * True when heads is non-null and has more than ndx alerts. For example, valid(h, 0) asks
     * whether at least one alert exists, and valid(h, 2) needs three or more.
     */
    static boolean valid( @Nullable WxAlertHeadlines heads, int ndx )
    {
        return heads != null && heads.alerts.size() > ndx;
    }

    /**
     * Removes alerts that are not valid for display or, when details are required,
     * have no fetched detail. Returns whether any alerts remain.
     */
    boolean isValidAlert( boolean isForFetchDetails )
    {
        // The loop walks backwards so that remove(a) shifts only elements already checked. With
        // [x, y, z] and y invalid, removing index 1 leaves x at index 0, which is visited next.
        for( int a = alerts.size() - 1 ; a >= 0 ; a -- )
		{
            final String dk = alerts.get( a ).detailKey;
		    // An alert is dropped when its own isValidAlert is false, or when details are required
		    // and the details map has no entry for its detailKey. With isForFetchDetails false,
		    // only the cancel and marine filter applies.
		    if( ! alerts.get( a ).isValidAlert() ||
                (isForFetchDetails && ! details.containsKey( dk )) )
		        alerts.remove( a );
        }
        // Reports whether anything survived the pruning. An empty list yields false and the
        // fetcher then reports no data.
        return ! alerts.isEmpty();
    }

    @NonNull
    public String toString()
    {
        // Any base field still unset yields the placeholder text, so logging an instance before
        // setAuxData does not dereference null.
        return wxLocation == null || wxUnit == null ||
            wxLanguage == null || wxTime == null? "WxAlertHeadlines (not initialized)" :
                "WxAlertHeadlines  " +
                    "Loc=" + wxLocation.getLocationName() + " " + wxLocation.getAdminDistrictCode() +
                    " Unit=" + wxUnit.name() +
                    " Lang=" + wxLanguage.name() +
                    " Time=" + wxTime.toString();
    }

    public WxWeatherSample asSample()
    {
        // Headlines have no per-sample form. The error is reported through ALog.throwIt, and if
        // that call returns, the caller gets null.
        ALog.throwIt( this,
            new AbstractMethodError( "asSample not implemented for WxAlertHeadlines" ) );
        return null;
    }
    @NonNull public WxWeatherSamples asSamples()
    {
        ALog.throwIt( this,
            new AbstractMethodError( "asSamples not implemented for WxAlertHeadlines" ) );
        return null;
    }

    /**
     * Orders by the combined field hash and not by any time or severity, so the order is stable
     * but carries no meaning for display.
     */
    public int compareTo( @NonNull WxAlertHeadlines oth )
    {
        return Long.compare( hashData(), oth.hashData() );
    }

    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( ! (obj instanceof WxAlertHeadlines) )
            return false;
        // Equality is defined as equal hashData, so two instances whose hashes collide compare as
        // equal.
        return compareTo( (WxAlertHeadlines) obj ) == 0;
    }

    public long hashData()
    {
        // Starts from the base class hash and folds in each alert in list order. With a base of 5
        // and alert hashes 2 and 3, h becomes (5*11+2)*11+3 = 630. Reordering the alerts changes
        // the result, and long overflow simply wraps.
        long h = super.hashData();
        if( alerts != null )
            for( Alert a : alerts )
                h = h*11 + a.hashData();
        return h;
    }

    public void writeToParcel( Parcel dest, int flags )
    {
        // Base data goes first and the alert list second. The parcel constructor reads them in
        // this same order.
        super.writeToParcel( dest, flags );
        dest.writeList( alerts );
    }

    public int describeContents() { return 0; }

    /**
     * Used by Parcel.readParcelable, including in the fetcher's serializer, to rebuild an instance
     * through the private parcel constructor.
     */
    public static final Creator<WxAlertHeadlines> CREATOR = new Creator<WxAlertHeadlines>()
    {
        public WxAlertHeadlines createFromParcel( Parcel src )
        {
            return new WxAlertHeadlines( src );
        }

        public WxAlertHeadlines[] newArray( int size )
        {
            return new WxAlertHeadlines[size];
        }
    };

    /**
     * Alert definition.
     * Not all fields of the alert are used but are available for use by app logic as it wishes
     * or as such as indicated for direct display to user.
     *
     */
    public static class Alert
        implements Comparable<Alert>, Parcelable
    {
        /**
         * Key used to request this alert's detail and to look it up in WxAlertHeadlines.details.
         */
        public String detailKey;
        public Integer messageTypeCode;
        public String messageType;
        public String productIdentifier;
        public String phenomena;
        public String significance;
        public String eventTrackingNumber;
        public String officeCode;
        public String officeName;
        public String officeAdminDistrict;
        public String officeAdminDistrictCode;
        public String officeCountryCode;
        public String eventDescription;
        public Integer severityCode;
        public String severity;

        /**
         * Written and read as lists at the end of the parcel, after processTimeUTC, even though
         * they sit mid-list in hashData.
         */
        @Nullable public ArrayList<WxAlertCommon.AlertCategory> categories;
        @Nullable public ArrayList<WxAlertCommon.AlertResponseType> responseTypes;

        public String urgency;
        public Integer urgencyCode;
        public String certainty;
        public Integer certaintyCode;

        public DateTime effectiveTimeLocal;
        public String effectiveTimeLocalTimeZone;
        public DateTime expireTimeLocal;
        public String expireTimeLocalTimeZone;
        public Long expireTimeUTC;
        public DateTime onsetTimeLocal;
        public String onsetTimeLocalTimeZone;
        public String areaTypeCode;
        public Double latitude;
        public Double longitude;
        public String areaId;
        public String areaName;
        public String ianaTimeZone;
        public String adminDistrictCode;
        public String adminDistrict;
        public String countryCode;
        public String countryName;
        public String headlineText;
        public String source;
        public String disclaimer;

        public DateTime issueTimeLocal;
        public String   issueTimeLocalTimeZone;
        public String   identifier;
        public Long     processTimeUTC;
        public       WxAlertCommon.Flood      flood;

        /** Whether it's a valid alert for displays. */
        boolean isValidAlert()
        {
            // Excluded when WxAlertCommon classes the message type as a cancel or the area as
            // marine. Every other alert passes.
            return ! ( WxAlertCommon.isCancel( messageTypeCode ) ||
                       WxAlertCommon.isMarine( areaId, countryCode, phenomena, significance )
                       );
        }

        public int priority()
        {
            // phenomena is upper-cased with Locale.US so that lower-case input matches; for
            // example "sv" becomes "SV" and returns 2. Any code other than the two listed returns
            // 3.
            switch( phenomena.toUpperCase(Locale.US) )
            {
                case "TO":                               return 1;
                case "SV":	                             return 2;
            }
            return 3;
        }

        public int severity()
        {
            // Ranks by significance code, not by the severity fields: "w" upper-cases to "W" and
            // returns 1, "A" returns 2, "Y" returns 3, and anything else returns 4.
            switch( significance.toUpperCase(Locale.US) )
            {
                case "A":        return 2;
                case "W":        return 1;
                case "Y":        return 3;
            }
            return 4;
        }

        public int compareTo( @NonNull Alert oth )
        {
            // Like the container, this orders by field hash only, so equal hashes mean compareTo
            // returns 0 and equals returns true.
            return Long.compare( hashData(), oth.hashData() );
        }

        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( ! (obj instanceof Alert) )
                return false;
            return compareTo( (Alert) obj ) == 0;
        }

        /**
         * Narrows the 64-bit field hash to int by casting, which keeps only its low 32 bits.
         */
        public int hashCode() { return (int) hashData(); }

        public long hashData()
        {
            // Every declared field takes part, including categories, responseTypes and flood. A
            // field added to the class but not listed here would not affect equality.
            return ObjUtils.hashLong( detailKey, messageTypeCode, messageType, productIdentifier,
                    phenomena, significance, eventTrackingNumber, officeCode, officeName, officeAdminDistrict, officeAdminDistrictCode,
                    officeCountryCode, eventDescription, severityCode, severity,
                    categories, responseTypes,
                    urgency, urgencyCode, certainty, certaintyCode, effectiveTimeLocal, effectiveTimeLocalTimeZone,
                    expireTimeLocal, expireTimeLocalTimeZone, expireTimeUTC,
                    onsetTimeLocal, onsetTimeLocalTimeZone, areaTypeCode, latitude, longitude, areaId, areaName, ianaTimeZone,
                    adminDistrictCode, adminDistrict, countryCode, countryName,
                    headlineText, source, disclaimer,
                    issueTimeLocal, issueTimeLocalTimeZone, identifier, processTimeUTC, flood );
        }

        public void writeToParcel( Parcel dest, int flags )
        {
            // Scalar fields are written with writeValue, which stores a type tag before each
            // value, so null fields round-trip as null. The parcel constructor must read fields in
            // exactly this order.
            dest.writeValue( detailKey );
            dest.writeValue( messageTypeCode );
            dest.writeValue( messageType );
            dest.writeValue( productIdentifier );
            dest.writeValue( phenomena );
            dest.writeValue( significance );
            dest.writeValue( eventTrackingNumber );
            dest.writeValue( officeCode );
            dest.writeValue( officeName );
            dest.writeValue( officeAdminDistrict );
            dest.writeValue( officeAdminDistrictCode );
	        dest.writeValue( officeCountryCode );
            dest.writeValue( eventDescription );
            dest.writeValue( severityCode );
            dest.writeValue( severity );
            dest.writeValue( urgency );
            dest.writeValue( urgencyCode );
            dest.writeValue( certainty );
            dest.writeValue( certaintyCode );
            // DateTime values also go through writeValue; Joda DateTime is Serializable, so Parcel
            // writes them by Java serialization.
            dest.writeValue( effectiveTimeLocal );
            dest.writeValue( effectiveTimeLocalTimeZone );
            dest.writeValue( expireTimeLocal );
            dest.writeValue( expireTimeLocalTimeZone );
            dest.writeValue( expireTimeUTC );
            dest.writeValue( onsetTimeLocal );
            dest.writeValue( onsetTimeLocalTimeZone );
            dest.writeValue( areaTypeCode );
            dest.writeValue( latitude );
            dest.writeValue( longitude );
            dest.writeValue( areaId );
            dest.writeValue( areaName );
            dest.writeValue( ianaTimeZone );
            dest.writeValue( adminDistrictCode );
            dest.writeValue( adminDistrict );
            dest.writeValue( countryCode );
            dest.writeValue( countryName );
            dest.writeValue( headlineText );
            dest.writeValue( source );
            dest.writeValue( disclaimer );
            dest.writeValue( issueTimeLocal );
            dest.writeValue( issueTimeLocalTimeZone );
            dest.writeValue( identifier );
            dest.writeValue( processTimeUTC );
            // The two lists follow processTimeUTC, and flood comes last. This tail order is what
            // the parcel constructor reads back.
            dest.writeList( categories );
            dest.writeList( responseTypes );
            dest.writeValue( flood );
        }

        public int describeContents() { return 0; }

        public static final Creator<Alert> CREATOR = new Creator<Alert>()
        {
            public Alert createFromParcel( Parcel src )
            {
                return new Alert( src );
            }

            public Alert[] newArray( int size )
            {
                return new Alert[size];
            }
        };

        /**
         * Mirrors writeToParcel field by field. Each readValue casts the tagged value back, and
         * one read out of order would shift all the later fields.
         */
        private Alert( Parcel parcel )
        {
            detailKey = (String) parcel.readValue( String.class.getClassLoader() );
            messageTypeCode = (Integer) parcel.readValue( Integer.class.getClassLoader() );
            messageType = (String) parcel.readValue( String.class.getClassLoader() );
            productIdentifier = (String) parcel.readValue( String.class.getClassLoader() );
            phenomena = (String) parcel.readValue( String.class.getClassLoader() );
            significance = (String) parcel.readValue( String.class.getClassLoader() );
            eventTrackingNumber = (String) parcel.readValue( String.class.getClassLoader() );
            officeCode = (String) parcel.readValue( String.class.getClassLoader() );
            officeName = (String) parcel.readValue( String.class.getClassLoader() );
            officeAdminDistrict = (String) parcel.readValue( String.class.getClassLoader() );
            officeAdminDistrictCode = (String) parcel.readValue( String.class.getClassLoader() );
            officeCountryCode = (String) parcel.readValue( String.class.getClassLoader() );
            eventDescription = (String) parcel.readValue( String.class.getClassLoader() );
            severityCode = (Integer) parcel.readValue( Integer.class.getClassLoader() );
            severity = (String) parcel.readValue( String.class.getClassLoader() );
            urgency = (String) parcel.readValue( String.class.getClassLoader() );
            urgencyCode = (Integer) parcel.readValue( Integer.class.getClassLoader() );
            certainty = (String) parcel.readValue( String.class.getClassLoader() );
            certaintyCode = (Integer) parcel.readValue( Integer.class.getClassLoader() );
            effectiveTimeLocal = (DateTime) parcel.readValue( DateTime.class.getClassLoader() );
            effectiveTimeLocalTimeZone = (String) parcel.readValue( String.class.getClassLoader() );
            expireTimeLocal = (DateTime) parcel.readValue( DateTime.class.getClassLoader() );
            expireTimeLocalTimeZone = (String) parcel.readValue( String.class.getClassLoader() );
            expireTimeUTC = (Long) parcel.readValue( Long.class.getClassLoader() );
            onsetTimeLocal = (DateTime) parcel.readValue( DateTime.class.getClassLoader() );
            onsetTimeLocalTimeZone = (String) parcel.readValue( String.class.getClassLoader() );
            areaTypeCode = (String) parcel.readValue( String.class.getClassLoader() );
            latitude = (Double) parcel.readValue( Double.class.getClassLoader() );
            longitude = (Double) parcel.readValue( Double.class.getClassLoader() );
            areaId = (String) parcel.readValue( String.class.getClassLoader() );
            areaName = (String) parcel.readValue( String.class.getClassLoader() );
            ianaTimeZone = (String) parcel.readValue( String.class.getClassLoader() );
            adminDistrictCode = (String) parcel.readValue( String.class.getClassLoader() );
            adminDistrict = (String) parcel.readValue( String.class.getClassLoader() );
            countryCode = (String) parcel.readValue( String.class.getClassLoader() );
            countryName = (String) parcel.readValue( String.class.getClassLoader() );
            headlineText = (String) parcel.readValue( String.class.getClassLoader() );
            source = (String) parcel.readValue( String.class.getClassLoader() );
            disclaimer = (String) parcel.readValue( String.class.getClassLoader() );
            
            issueTimeLocal = (DateTime) parcel.readValue( DateTime.class.getClassLoader() );
            issueTimeLocalTimeZone = (String) parcel.readValue( String.class.getClassLoader() );
            identifier= (String)  parcel.readValue( String.class.getClassLoader() );
            processTimeUTC = (Long) parcel.readValue( Long.class.getClassLoader() );
            // readArrayList pairs with writeList and uses the element class loader to rebuild the
            // list items.
            categories = parcel.readArrayList( WxAlertCommon.AlertCategory.class.getClassLoader() );
            responseTypes = parcel.readArrayList( WxAlertCommon.AlertResponseType.class.getClassLoader() );
            flood = (WxAlertCommon.Flood) parcel.readValue( WxAlertCommon.Flood.class.getClassLoader() );
        }
    }
}
