/*
 * Maps weather alert codes to headline icon names. Each enum constant pairs a phenomenon code, a
 * significance letter and a country with a description, a one-letter levelColor code, a
 * makesHeadlines flag and an icon base name. The first call to the three-argument getIcon builds a
 * shared map from every constant, keyed on phenomenon, significance and country without regard to
 * letter case; later calls only read that map. The Context overload turns the resulting name into
 * an Android drawable id and returns 0 when no constant matches.
 */
package com.belronor.wtinsight;

import android.content.Context;

import androidx.annotation.DrawableRes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Declaration order matters for lookups. When two constants produce the same
 * phenomenon/significance/country key, the one declared later replaces the earlier one in the icon
 * map. Constants whose icon name is "xxx" still get map entries and yield a name of the usual
 * form.
 */
public enum WxAlertTypes implements WxEnum {
    /**
     * Arguments are, in order: description, phenomenon code, significance letter, levelColor code,
     * country, makesHeadlines and icon name. Of these, only phenomenon, significance, country and
     * icon name feed getIcon.
     */
    TAP_W_US("Air Pollution Warning", "TAP", "W", "O", "US", true, "AirPollution"),
    TAP_A_US("Air Pollution Watch", "TAP", "A", "Y", "US", true, "AirPollution"),
    TAQ_Y_US("Air Quality Advisory", "TAQ", "Y", "Y", "US", true, "AirPollution"),
    TAQ_L_US("Air Quality Alert", "TAQ", "L", "Y", "US", true, "AirPollution"),
    /**
     * Canadian phenomenon codes are camel-case words such as airQuality. Because the map key is
     * upper-cased, a lookup with airquality or AIRQUALITY matches this constant too.
     */
    AIRQUALITY_Y_CA("Air Quality and Health Advisory", "airQuality", "Y", "Y", "CA", true, "AirPollution"),
    AIRQUALITY_W_CA("Air Quality Warning", "airQuality", "W", "O", "CA", true, "AirPollution"),
    /**
     * This constant shares its description with AIRQUALITY_W_CA but differs in phenomenon and
     * country. The two therefore sit under separate keys, TAQ_W_US and AIRQUALITY_W_CA.
     */
    TAQ_W_US("Air Quality Warning", "TAQ", "W", "O", "US", true, "AirPollution"),
    TAQ_A_US("Air Quality Watch", "TAQ", "A", "Y", "US", true, "AirPollution"),
    AS_Y_US("Air Stagnation Advisory", "AS", "Y", "Y", "US", false, "xxx"),
    AS_O_US("Air Stagnation Outlook", "AS", "O", "Y", "US", false, "xxx"),
    DAR_Y_JP("Dry Air Advisory", "DAR", "Y", "Y", "JP", false, "xxx"),
    TOZ_A_US("Ozone Action Day", "TOZ", "A", "Y", "US", false, "xxx"),
    DSW_Y_US("Dust Advisory", "DSW", "Y", "Y", "US", true, "DustStorm"),
    DSW_W_US("Dust Storm Warning", "DSW", "W", "O", "US", true, "DustStorm"),
    TOZ_L_US("Ozone Alert", "TOZ", "L", "Y", "US", false, "xxx"),
    TOZ_W_US("Ozone Warning", "TOZ", "W", "O", "US", false, "xxx"),
    SMOG_W_CA("Smog Warning", "smog", "W", "O", "CA", true, "AirPollution"),
    AIRQUALITY_S_CA("Special Air Quality Statement", "airQuality", "S", "Y", "CA", true, "AirPollution"),
    /**
     * The avalanche group spans four regions. Each constant keeps its own key because the
     * phenomenon (TAV, AVL, TAA) or the country differs.
     */
    TAV_W_US("Avalanche Warning", "TAV", "W", "O", "US", true, "Avalanche"),
    TAV_A_US("Avalanche Watch", "TAV", "A", "Y", "US", true, "Avalanche"),
    AVL_Y_JP("Avalanche Advisory", "AVL", "Y", "Y", "JP", true, "Avalanche"),
    /**
     * Constants with country Europe are stored under keys ending in _EUROPE. Lookups reach them
     * for any country outside COUNTRY_CODES. For example, ("TAA", "W", "AT") builds TAA_W_EUROPE
     * and returns wxworks_headlineavalanchethumb.
     */
    TAA_A_EUROPE("Disruption due to avalanche", "TAA", "A", "O", "Europe", true, "Avalanche"),
    TAA_W_EUROPE("High disruption due to avalanche", "TAA", "W", "R", "Europe", true, "Avalanche"),
    TAA_S_EUROPE("Potential disruption due to avalanche", "TAA", "S", "O", "Europe", true, "Avalanche"),
    BH_S_US("Beach Hazard Statement", "BH", "S", "Y", "US", false, "xxx"),
    CF_Y_US("Coastal Flood Advisory", "CF", "Y", "Y", "US", true, "CoastalFlooding"),
    CF_S_US("Coastal Flood Statement", "CF", "S", "Y", "US", true, "CoastalFlooding"),
    CF_W_US("Coastal Flood Warning", "CF", "W", "O", "US", true, "CoastalFlooding"),
    CF_A_US("Coastal Flood Watch", "CF", "A", "Y", "US", true, "CoastalFlooding"),
    TCL_B_US("Coastal/Lakeshore Bulletin", "TCL", "B", "Y", "US", false, "xxx"),
    TCW_A_EUROPE("Disruption due to coastal event", "TCW", "A", "O", "Europe", true, "CoastalFlooding"),
    /**
     * Japanese constants use short upper-case codes like the US ones. The JP country part is what
     * stops them colliding with US constants that share a code.
     */
    GA_Y_JP("Gale Advisory", "GA", "Y", "Y", "JP", true, "Marine"),
    GALEWIND_W_CA("Gale Warning", "galeWind", "W", "O", "CA", true, "Marine"),
    GL_W_US("Gale Warning", "GL", "W", "O", "US", true, "Marine"),
    GL_A_US("Gale Watch", "GL", "A", "Y", "US", true, "Marine"),
    SE_W_US("Hazardous Seas Warning", "SE", "W", "O", "US", true, "Marine"),
    SE_A_US("Hazardous Seas Watch", "SE", "A", "Y", "US", true, "Marine"),
    TCW_W_EUROPE("High disruption due to coastal event", "TCW", "W", "R", "Europe", true, "CoastalFlooding"),
    SU_Y_US("High Surf Advisory", "SU", "Y", "Y", "US", true, "HighSurf"),
    SU_W_US("High Surf Warning", "SU", "W", "O", "US", true, "HighSurf"),
    HIGHWATER_W_CA("High Water Level Warning", "highWater", "W", "O", "CA", false, "xxx"),
    HW_Y_JP("High Wave Advisory", "HW", "Y", "Y", "JP", true, "HighSurf"),
    /**
     * HW_W_JP and HW_W_US share phenomenon and significance, so only the country part of the key
     * keeps them apart. HW_W_JP gives highsurf and HW_W_US gives highwind.
     */
    HW_W_JP("High Wave Warning", "HW", "W", "R", "JP", true, "HighSurf"),
    HW_E_JP("High_Wave Emergency", "HW", "E", "P", "JP", true, "HighSurf"),
    HURRICANE_W_CA("Hurricane Warning", "hurricane", "W", "R", "CA", true, "Hurricane"),
    HURRICANE_A_CA("Hurricane Watch", "hurricane", "A", "O", "CA", true, "Hurricane"),
    HI_W_US("Hurricane Wind Warning", "HI", "W", "R", "US", true, "HighWind"),
    HI_A_US("Hurricane Wind Watch", "HI", "A", "O", "US", true, "HighWind"),
    LS_Y_US("Lakeshore Flood Advisory", "LS", "Y", "O", "US", false, "xxx"),
    LS_S_US("Lakeshore Flood Statement", "LS", "S", "Y", "US", false, "xxx"),
    LS_W_US("Lakeshore Flood Warning", "LS", "W", "O", "US", false, "xxx"),
    LS_A_US("Lakeshore Flood Watch", "LS", "A", "Y", "US", false, "xxx"),
    MA_S_US("Marine Weather Statement", "MA", "S", "Y", "US", true, "Marine"),
    TCW_S_EUROPE("Potential disruption due to coastal event", "TCW", "S", "O", "Europe", false, "xxx"),
    RPDCLOSELEAD_W_CA("Rapid Closing of Coastal Leads Warning", "rpdCloseLead", "W", "O", "CA", false, "xxx"),
    RP_S_US("Rip Current Statement", "RP", "S", "O", "US", true, "HighSurf"),
    SC_Y_US("Small Craft Advisory", "SC", "Y", "Y", "US", true, "Marine"),
    SW_Y_US("Small Craft Advisory for Hazardous Seas", "SW", "Y", "O", "US", true, "Marine"),
    RB_Y_US("Small Craft Advisory for Rough Bar", "RB", "Y", "Y", "US", true, "Marine"),
    SI_Y_US("Small Craft Advisory for Winds", "SI", "Y", "Y", "US", true, "Marine"),
    SPCLMARINE_Y_CA("Special Marine Advisory", "spclMarine", "Y", "Y", "CA", true, "Marine"),
    MA_W_US("Special Marine Warning", "MA", "W", "O", "US", true, "Marine"),
    SPCLMARINE_W_CA("Special Marine Warning", "spclMarine", "W", "O", "CA", true, "Marine"),
    SPCLMARINE_A_CA("Special Marine Watch", "spclMarine", "A", "Y", "CA", true, "Marine"),
    SQUALL_W_CA("Squall Warning", "squall", "W", "R", "CA", false, "xxx"),
    SQUALL_A_CA("Squall Watch", "squall", "A", "O", "CA", false, "xxx"),
    SS_W_US("Storm Surge Warning", "SS", "W", "O", "US", false, "xxx"),
    SS_A_US("Storm Surge Watch", "SS", "A", "Y", "US", false, "xxx"),
    SSG_Y_JP("Storm Surge Advisory", "SSG", "Y", "Y", "JP", false, "xxx"),
    SSG_E_JP("Storm Surge Emergency", "SSG", "E", "P", "JP", false, "xxx"),
    SSG_W_JP("Storm Surge Warning", "SSG", "W", "R", "JP", false, "xxx"),
    STORMSURGE_W_CA("Storm Surge Warning", "stormSurge", "W", "R", "CA", false, "xxx"),
    SR_W_US("Storm Warning", "SR", "W", "O", "US", false, "xxx"),
    SR_A_US("Storm Watch", "SR", "A", "Y", "US", false, "xxx"),
    TROPSTORM_S_CA("Tropical Storm Statement", "tropStorm", "S", "O", "CA", true, "HighWind"),
    TROPSTORM_W_CA("Tropical Storm Warning", "tropStorm", "W", "R", "CA", true, "HighWind"),
    TROPSTORM_A_CA("Tropical Storm Watch", "tropStorm", "A", "O", "CA", true, "HighWind"),
    TI_W_US("Tropical Storm Wind Warning", "TI", "W", "R", "US", true, "Hurricane"),
    TI_A_US("Tropical Storm Wind Watch", "TI", "A", "O", "US", true, "Hurricane"),
    WATERSPOUT_W_CA("Waterspout Warning", "waterspout", "W", "O", "CA", false, "xxx"),
    WATERSPOUT_A_CA("Waterspout Watch", "waterspout", "A", "Y", "CA", false, "xxx"),
    /**
     * Australian codes contain hyphens and plus signs, such as MWW-SMCRFT or STW-W+-STD.
     * String.format and toUpperCase pass these through unchanged, so callers must send the same
     * characters, with only letter case free to differ.
     */
    MWW_SMCRFT_W_AU("Small Craft Alert", "MWW-SMCRFT", "W", "O", "AU", true, "Marine"),
    MWW_STR_W_AU("Strong Wind Warning", "MWW-STR", "W", "O", "AU", true, "HighWind"),
    MWW_GALE_W_AU("Gale Warning", "MWW-GALE", "W", "O", "AU", true, "HighWind"),
    MWW_STO_W_AU("Storm Force Wind Warning", "MWW-STO", "W", "O", "AU", true, "HighWind"),
    MWW_HURR_W_AU("Hurricane Force Wind Warning", "MWW-HURR", "W", "O", "AU", true, "HighWind"),
    MWW_W_AU("Marine Wind Warning", "MWW", "W", "O", "AU", true, "Marine"),
    /**
     * STW_W1_STD_W_AU, declared further down, repeats the key STW-W-STD with significance W and
     * country AU. That later constant overwrites this one in the map, so the lookup returns
     * wxworks_headlinehighwindthumb rather than the thunderstorm name. The STW-W+-STD pair below
     * behaves the same way.
     */
    STW_W_STD_W_AU("Severe Thunderstorm for Damaging Wind", "STW-W-STD", "W", "O", "AU", true, "Thunderstorm"),
    STW_W_STD_W2_AU("Severe Thunderstorm for Destructive Wind", "STW-W+-STD", "W", "O", "AU", true, "Thunderstorm"),
    STW_LH_STD_W_AU("Severe Thunderstorm for Large Hail", "STW-LH-STD", "W", "O", "AU", true, "Thunderstorm"),
    STW_GH_STD_W_AU("Severe Thunderstorm for Giant Hail", "STW-GH-STD", "W", "O", "AU", true, "Thunderstorm"),
    HSW_STD_W_AU("Hazardous Surf Warning", "HSW-STD", "W", "O", "AU", true, "HighSurf"),
    STW_TO_STD_W_AU("Severe Thundersorm Warning for Tornadoes", "STW-TO-STD", "W", "O", "AU", true, "Thunderstorm"),
    STW_STD_W_AU("Severe Thunderstorm Warning", "STW-STD", "W", "O", "AU", true, "Thunderstorm"),
    LH_STD_W_AU("Large Hail Warning", "LH-STD", "W", "O", "AU", false, "xxx"),
    SWW_HT_STD_W_AU("Severe Warning for Abnormally High Tide", "SWW-HT-STD", "W", "O", "AU", false, "xxx"),
    SWW_DS_STD_W_AU("Severe Warning for Damaging Surf", "SWW-DS-STD", "W", "O", "AU", true, "HighSurf"),
    TROPCYCLONE_WATCH_W_AU("Tropical Cyclone Watch", "TROPCYCLONE-WATCH", "W", "O", "AU", true, "Hurricane"),
    TROPCYCLONE_WARN_W_AU("Tropical Cyclone Warning", "TROPCYCLONE-WARN", "W", "O", "AU", true, "Hurricane"),
    TROPCYCLONE_STD_W_AU("Tropical Cyclone Bulletin", "TROPCYCLONE-STD", "W", "O", "AU", true, "Hurricane"),
    TSUNAMI_NOTHRT_W_AU("Tsunami Statement", "TSUNAMI-NOTHRT", "W", "O", "AU", true, "Tsunami"),
    TSUNAMI_WATCH_W_AU("Tsunami Watch", "TSUNAMI-WATCH", "W", "O", "AU", true, "Tsunami"),
    TSUNAMI_WARN_W_AU("Tsunami Warning", "TSUNAMI-WARN", "W", "O", "AU", true, "Tsunami"),
    TSUNAMI_STD_W_AU("Tsunami Bulletin", "TSUNAMI-STD", "W", "O", "AU", true, "Tsunami"),
    TFF_A_EUROPE("Disruption due to forest fire", "TFF", "A", "O", "Europe", true, "Fire"),
    TFF_W_EUROPE("High disruption due to forest fire", "TFF", "W", "O", "Europe", true, "Fire"),
    OT_Y_JP("Other Advisories", "OT", "Y", "Y", "JP", false, "xxx"),
    TFF_S_EUROPE("Potential disruption due to forest fire", "TFF", "S", "Y", "Europe", true, "Fire"),
    /**
     * Many US non-weather alerts here have makesHeadlines false and icon xxx. getIcon does not
     * check the flag, so these codes still resolve to a name.
     */
    TNO_L_US("911 Telephone Outage Emergency", "TNO", "L", "Y", "US", false, "xxx"),
    TAD_M_US("Administrative Message", "TAD", "M", "Y", "US", false, "xxx"),
    TAW_W_US("Airport Weather Warning", "TAW", "W", "Y", "US", true, "AirportDelays"),
    TAV_M_US("Avalanche Bulletin", "TAV", "M", "Y", "US", true, "Avalanche"),
    TCA_L_US("Child Abduction Emergency", "TCA", "L", "Y", "US", true, "ChildAbduction"),
    TCD_W_US("Civil Danger Warning", "TCD", "W", "O", "US", false, "xxx"),
    TEQ_W_US("Earthquake Warning", "TEQ", "W", "O", "US", true, "Earthquake"),
    TEV_L_US("Evacuation Immediate Bulletin", "TEV", "L", "O", "US", false, "xxx"),
    TFI_W_US("Fire Warning", "TFI", "W", "O", "US", true, "Fire"),
    FW_B_US("Fire Weather Bulletin", "FW", "B", "Y", "US", true, "Heat"),
    FW_A_US("Fire Weather Watch", "FW", "A", "Y", "US", true, "Heat"),
    ICEPRESSURE_W_CA("Ice Pressure Warning", "icePressure", "W", "O", "CA", false, "xxx"),
    TLA_W_US("Law Enforcement Warning", "TLA", "W", "O", "US", false, "xxx"),
    TLC_L_US("Local Area Emergency", "TLC", "L", "O", "US", false, "xxx"),
    LO_Y_US("Low Water Advisory", "LO", "Y", "Y", "US", false, "xxx"),
    TNM_L_US("Network Message Notification", "TNM", "L", "Y", "US", false, "xxx"),
    TNU_W_US("Nuclear Power Plant Warning", "TNU", "W", "R", "US", false, "xxx"),
    TRH_W_US("Radiological Hazard Warning", "TRH", "W", "O", "US", false, "xxx"),
    /**
     * FW_W_US holds xxx while FW_B_US and FW_A_US hold Heat. Their keys differ only by the
     * significance letter, so each keeps its own icon name.
     */
    FW_W_US("Red Flag Warning", "FW", "W", "Y", "US", false, "xxx"),
    TSP_W_US("Shelter In Place Warning", "TSP", "W", "O", "US", false, "xxx"),
    TSG_Y_US("Significant Weather Advisory", "TSG", "Y", "O", "US", false, "xxx"),
    TSG_L_US("Significant Weather Alert", "TSG", "L", "O", "US", false, "xxx"),
    SPCLICE_W_CA("Special Ice Warning", "spclIce", "W", "O", "CA", true, "IcyConditions"),
    TSL_S_US("Special Weather Statement", "TSL", "S", "O", "US", false, "xxx"),
    WEATHER_S_CA("Special Weather Statement", "weather", "S", "O", "CA", false, "xxx"),
    TS_Y_US("Tsunami Advisory", "TS", "Y", "O", "US", true, "Tsunami"),
    TSUNAMI_Y_CA("Tsunami Advisory", "tsunami", "Y", "O", "CA", true, "Tsunami"),
    TS_B_US("Tsunami Bulletin", "TS", "B", "O", "US", true, "Tsunami"),
    TS_W_US("Tsunami Warning", "TS", "W", "R", "US", true, "Tsunami"),
    TSUNAMI_W_CA("Tsunami Warning", "tsunami", "W", "R", "CA", true, "Tsunami"),
    TS_A_US("Tsunami Watch", "TS", "A", "O", "US", true, "Tsunami"),
    TSUNAMI_A_CA("Tsunami Watch", "tsunami", "A", "O", "CA", true, "Tsunami"),
    TVO_W_US("Volcano Warning", "TVO", "W", "O", "US", false, "xxx"),
    WEATHER_Y_CA("Weather Advisory", "weather", "Y", "O", "CA", false, "xxx"),
    TWX_B_US("Weather Bulletin", "TWX", "B", "Y", "US", false, "xxx"),
    WEATHER_W_CA("Weather Warning", "weather", "W", "O", "CA", false, "xxx"),
    /**
     * The Australian fire weather constants are separated by their phenomenon suffixes (MARG, STD,
     * SEV, EXT, CAT, VH). All share significance W and country AU.
     */
    FWW_MARG_W_AU("Marginal Fire Weather Warning", "FWW-MARG", "W", "O", "AU", false, "xxx"),
    FWW_STD_W_AU("Fire Weather Warning", "FWW-STD", "W", "O", "AU", false, "xxx"),
    FWW_SEV_W_AU("Severe Fire Weather Warning", "FWW-SEV", "W", "O", "AU", false, "xxx"),
    FWW_EXT_W_AU("Extreme Fire Weather Warning", "FWW-EXT", "W", "O", "AU", false, "xxx"),
    FWW_CAT_W_AU("Catastrophic Fire Weather Warning", "FWW-CAT", "W", "O", "AU", false, "xxx"),
    /**
     * This constant repeats every key field of FWW_STD_W_AU. Both therefore land on FWW-STD_W_AU,
     * and the later put replaces an identical value.
     */
    FWW_STD_W2_AU("Fire Weather Warning", "FWW-STD", "W", "O", "AU", false, "xxx"),
    FWW_VH_W_AU("Very High Fire Weather Warning", "FWW-VH", "W", "O", "AU", false, "xxx"),
    RWA_SL_STD_W_AU("Road Weather Alert for slippery roads", "RWA_SL-STD", "W", "O", "AU", false, "xxx"),
    RWA_IC_STD_W_AU("Road Weather Alert for icing", "RWA-IC-STD", "W", "O", "AU", false, "xxx"),
    RWA_SN_STD_W_AU("Road Weather Alert for snow", "RWA-SN-STD", "W", "O", "AU", false, "xxx"),
    RWA_FL_STD_W_AU("Road Weather Alert for flooding", "RWA-FL-STD", "W", "O", "AU", true, "Flooding"),
    RWA_RA_STD_W_AU("Road Weather Alert for Heavy Rain", "RWA-RA-STD", "W", "O", "AU", true, "HeavyRain"),
    RWA_FG_STD_W_AU("Road Weather Alert for fog", "RWA-FG-STD", "W", "O", "AU", false, "xxx"),
    RWA_DU_STD_W_AU("Road Weather Alert for Dust", "RWA-DU-STD", "W", "O", "AU", true, "DustStorm"),
    RWA_SM_STD_W_AU("Road Weather Alert for Smoke", "RWA-SM-STD", "W", "O", "AU", true, "Fire"),
    RWA_STD_W_AU("Road Weather Alert", "RWA-STD", "W", "O", "AU", false, "xxx"),
    RWA_W_STD_W_AU("Road Weather Alert for damaging winds", "RWA-W-STD", "W", "O", "AU", false, "xxx"),
    RWA_W2_STD_W_AU("Road Weather Alert for destructive winds", "RWA-W+-STD", "W", "O", "AU", false, "xxx"),
    BWA_STD_W_AU("Bushwalkers Alert", "BWA-STD", "W", "O", "AU", false, "xxx"),
    BWA_SN_STD_W_AU("Bushwalkers Alert for snow covered roads", "BWA-SN-STD", "W", "O", "AU", false, "xxx"),
    BWA_CH_STD_W_AU("Bushwalkers Alert for chill conditions", "BWA-CH-STD", "W", "O", "AU", false, "xxx"),
    SHW_STD_W_AU("Sheep Graziers Warning", "SHW-STD", "W", "O", "AU", false, "xxx"),
    SHW_SEV_W_AU("Severe Sheep Graziers Warning", "SHW-SEV", "W", "O", "AU", false, "xxx"),
    STD_W_AU("Brown Rot Alert", "STD", "W", "O", "AU", false, "xxx"),
    BRA_SEV_W_AU("Severe Brown Rot Alert", "BRA-SEV", "W", "O", "AU", false, "xxx"),
    BRA_STV_W_AU("Brown Rot Alert", "BRA-STV", "W", "O", "AU", false, "xxx"),
    DMA_STD_W_AU("Downy Mildew Advice", "DMA-STD", "W", "O", "AU", false, "xxx"),
    DMA_SEV_W_AU("Severe Downy Mildew Advice", "DMA-SEV", "W", "O", "AU", false, "xxx"),
    /**
     * In the flooding group, Europe, Japan, US and Australia each contribute their own codes. The
     * flood-related constants here map to either Flooding or HeavyRain, except FLA-STW-FF-STD,
     * which maps to Thunderstorm.
     */
    TFL_A_EUROPE("Disruption due to flood", "TFL", "A", "O", "Europe", true, "Flooding"),
    TRA_A_EUROPE("Disruption due to rain", "TRA", "A", "Y", "Europe", true, "HeavyRain"),
    TRF_A_EUROPE("Disruption due to rain and flood", "TRF", "A", "O", "Europe", true, "Flooding"),
    FL_Y_JP("Flood Advisory", "FL", "Y", "Y", "JP", true, "Flooding"),
    FL_W_JP("Flood Warning", "FL", "W", "R", "JP", true, "Flooding"),
    RF_W_JP("Heavy Rainfall Advisory", "RF", "W", "Y", "JP", true, "HeavyRain"),
    TFL_W_EUROPE("High disruption due to flood", "TFL", "W", "R", "Europe", true, "Flooding"),
    TRA_W_EUROPE("High disruption due to rain", "TRA", "W", "O", "Europe", true, "HeavyRain"),
    TRF_W_EUROPE("High disruption due to rain and flood", "TRF", "W", "R", "Europe", true, "Flooding"),
    TFL_S_EUROPE("Potential disruption due to flood", "TFL", "S", "O", "Europe", true, "Flooding"),
    TRA_S_EUROPE("Potential disruption due to rain", "TRA", "S", "Y", "Europe", true, "HeavyRain"),
    TRF_S_EUROPE("Potential disruption due to rain and flood", "TRF", "S", "O", "Europe", true, "Flooding"),
    RAINFALL_W_CA("Rainfall Warning", "rainfall", "W", "O", "CA", true, "HeavyRain"),
    RF_E_JP("Heavy Rain Emergency", "RF", "E", "P", "JP", true, "HeavyRain"),
    FF_W_US("Flash Flood Warning", "FF", "W", "R", "US", true, "Flooding"),
    FF_A_US("Flash Flood Watch", "FF", "A", "O", "US", true, "Flooding"),
    FA_Y_US("Flood Advisory", "FA", "Y", "O", "US", true, "Flooding"),
    FA_B_US("Flood Bulletin", "FA", "B", "O", "US", true, "Flooding"),
    FA_W_US("Flood Warning", "FA", "W", "R", "US", true, "Flooding"),
    FA_A_US("Flood Watch", "FA", "A", "O", "US", true, "Flooding"),
    TSF_O_US("Hydrologic Outlook", "TSF", "O", "Y", "US", true, "Flooding"),
    HY_S_US("Hydrologic Statement", "HY", "S", "O", "US", true, "Flooding"),
    FL_Y_US("River Flood Advisory", "FL", "Y", "O", "US", true, "Flooding"),
    FL_W_US("River Flood Warning", "FL", "W", "R", "US", true, "Flooding"),
    FL_A_US("River Flood Watch", "FL", "A", "O", "US", true, "Flooding"),
    FLA_STW_FF_STD_W_AU("Severe Thunderstorm for Flash Flooding", "FLA-STW-FF-STD", "W", "O", "AU", true, "Thunderstorm"),
    FLA_UNK_W_AU("Initial Flood Watch", "FLA-UNK", "W", "O", "AU", true, "Flooding"),
    FLA_WATCH_W_AU("Flood Watch", "FLA-WATCH", "W", "O", "AU", true, "Flooding"),
    FLA_BLWMIN_W_AU("Initial Minor Flood Watch", "FLA-BLWMIN", "W", "O", "AU", true, "Flooding"),
    FLA_MIN_W_AU("Minor Flood Watch", "FLA-MIN", "W", "O", "AU", true, "Flooding"),
    FLA_MOD_W_AU("Moderate Flood Watch", "FLA-MOD", "W", "O", "AU", true, "Flooding"),
    FLA_MAJ_W_AU("Major Flood Watch", "FLA-MAJ", "W", "O", "AU", true, "Flooding"),
    FLA_FINAL_W_AU("Final Flood Watch", "FLA-FINAL", "W", "O", "AU", true, "Flooding"),
    FLA_MINMOD_W_AU("Minor to Moderate Flood Watch", "FLA-MINMOD", "W", "O", "AU", true, "Flooding"),
    FLA_MODMAJ_W_AU("Moderate to Major Flood Watch", "FLA-MODMAJ", "W", "O", "AU", true, "Flooding"),
    FLA_MINMAJ_W_AU("Minor to Major Flood Watch", "FLA-MINMAJ", "W", "O", "AU", true, "Flooding"),
    FLW_UNCL_W_AU("Flood Warning", "FLW-UNCL", "W", "O", "AU", true, "Flooding"),
    FLW_BLWMIN_W_AU("Initial Minor Flood Warning", "FLW-BLWMIN", "W", "O", "AU", true, "Flooding"),
    FLW_MIN_W_AU("Minor Flood Warning", "FLW-MIN", "W", "O", "AU", true, "Flooding"),
    FLW_MOD_W_AU("Moderate Flood Warning", "FLW-MOD", "W", "O", "AU", true, "Flooding"),
    FLW_MAJ_W_AU("Major Flood Warning", "FLW-MAJ", "W", "O", "AU", true, "Flooding"),
    FLW_FINAL_W_AU("Final Flood Warning", "FLW-FINAL", "W", "O", "AU", true, "Flooding"),

    /**
     * In the temperature group, cold constants map to ExtremeCold or Frost and hot ones to Heat.
     * Watch and warning variants differ only in the significance letter.
     */
    ARCTICOUT_W_CA("Arctic Outflow Warning", "arcticOut", "W", "O", "CA", true, "ExtremeCold"),
    THT_A_EUROPE("Disruption due to extreme high temperatures", "THT", "A", "Y", "Europe", true, "Heat"),
    TLT_A_EUROPE("Disruption due to extreme low temperatures", "TLT", "A", "O", "Europe", true, "ExtremeCold"),
    EH_W_US("Excessive Heat Warning", "EH", "W", "O", "US", true, "Heat"),
    EH_A_US("Excessive Heat Watch", "EH", "A", "Y", "US", true, "Heat"),
    EXTREMECOLD_W_CA("Extreme Cold Warning", "extremeCold", "W", "R", "CA", true, "ExtremeCold"),
    EC_W_US("Extreme Cold Warning (Alaska only)", "EC", "W", "O", "US", true, "ExtremeCold"),
    EC_A_US("Extreme Cold Watch", "EC", "A", "Y", "US", true, "ExtremeCold"),
    FLASHFREEZE_W_CA("Flash Freeze Warning", "flashFreeze", "W", "O", "CA", true, "ExtremeCold"),
    FZ_W_US("Freeze Warning", "FZ", "W", "O", "US", true, "ExtremeCold"),
    FZ_A_US("Freeze Watch", "FZ", "A", "Y", "US", true, "ExtremeCold"),
    FR_Y_US("Frost Advisory", "FR", "Y", "Y", "US", true, "Frost"),
    FROST_Y_CA("Frost Advisory", "frost", "Y", "Y", "CA", true, "Frost"),
    HZ_W_US("Hard Freeze Warning", "HZ", "W", "O", "US", true, "ExtremeCold"),
    HT_Y_US("Heat Advisory", "HT", "Y", "Y", "US", true, "Heat"),
    EXTREMEHEAT_W_CA("Heat Warning", "extremeHeat", "W", "O", "CA", true, "Heat"),
    THT_W_EUROPE("High disruption due to extreme high temperatures", "THT", "W", "O", "Europe", true, "Heat"),
    TLT_W_EUROPE("High disruption due to extreme low temperatures", "TLT", "W", "R", "Europe", true, "ExtremeCold"),
    LT_Y_JP("Low Temperature Advisory", "LT", "Y", "Y", "JP", true, "ExtremeCold"),
    THT_S_EUROPE("Potential disruption due to extreme high temperatures", "THT", "S", "O", "Europe", true, "Heat"),
    TLT_S_EUROPE("Potential disruption due to extreme low temperatures", "TLT", "S", "Y", "Europe", true, "ExtremeCold"),
    WC_Y_US("Wind Chill Advisory", "WC", "Y", "Y", "US", true, "ExtremeCold"),
    WC_W_US("Wind Chill Warning", "WC", "W", "O", "US", true, "ExtremeCold"),
    FRW_STD_W_AU("Frost Warning", "FRW-STD", "W", "O", "AU", true, "Frost"),
    FRW_SEV_W_AU("Severe Frost Warning", "FRW-SEV", "W", "O", "AU", true, "Frost"),
    /**
     * Thunderstorm constants for four regions follow. SV and thunderstorm keys differ by country,
     * and the W and A variants differ by significance.
     */
    TTS_A_EUROPE("Disruption due to thunderstorms", "TTS", "A", "O", "Europe", true, "Thunderstorm"),
    ZR_Y_US("Freezing Rain Advisory", "ZR", "Y", "O", "US", false, "xxx"),
    ZY_Y_US("Freezing Spray Advisory", "ZY", "Y", "O", "US", false, "xxx"),
    UP_W_US("Heavy Freezing Spray Warning", "UP", "W", "O", "US", false, "xxx"),
    UP_A_US("Heavy Freezing Spray Watch", "UP", "A", "Y", "US", false, "xxx"),
    TTS_W_EUROPE("High disruption due to thunderstorms", "TTS", "W", "R", "Europe", true, "Thunderstorm"),
    TTS_S_EUROPE("Potential disruption due to thunderstorms", "TTS", "S", "O", "Europe", true, "Thunderstorm"),
    SV_W_US("Severe Thunderstorm Warning", "SV", "W", "R", "US", true, "Thunderstorm"),
    THUNDERSTORM_W_CA("Severe Thunderstorm Warning", "thunderstorm", "W", "R", "CA", true, "Thunderstorm"),
    SV_A_US("Severe Thunderstorm Watch", "SV", "A", "O", "US", true, "Thunderstorm"),
    THUNDERSTORM_A_CA("Severe Thunderstorm Watch", "thunderstorm", "A", "O", "CA", true, "Thunderstorm"),
    TSA_W_US("Severe Weather Warning", "TSA", "W", "R", "US", true, "Thunderstorm"),
    TSA_A_US("Severe Weather Watch", "TSA", "A", "O", "US", true, "Thunderstorm"),
    /**
     * TWX_R_US and TWX_B_US share the phenomenon TWX but differ in significance. They are
     * therefore distinct keys with different icons: headlinewinter here and xxx for the bulletin.
     */
    TWX_R_US("Snowfall Report", "TWX", "R", "Y", "US", true, "HeadlineWinter"),
    TDS_Y_JP("Thunderstorm Advisory", "TDS", "Y", "Y", "JP", true, "Thunderstorm"),
    TO_W_US("Tornado Warning", "TO", "W", "R", "US", true, "Tornado"),
    TORNADO_W_CA("Tornado Warning", "tornado", "W", "R", "CA", true, "Tornado"),
    TO_A_US("Tornado Watch", "TO", "A", "O", "US", true, "Tornado"),
    TORNADO_A_CA("Tornado Watch", "tornado", "A", "O", "CA", true, "Tornado"),
    WS_W_US("Winter Storm Warning", "WS", "W", "R", "US", true, "Winter"),
    WS_A_US("Winter Storm Watch", "WS", "A", "O", "US", true, "Winter"),
    WW_Y_US("Winter Weather Advisory", "WW", "Y", "O", "US", true, "Winter"),
    WW_B_US("Winter Weather Bulletin", "WW", "B", "O", "US", true, "Winter"),
    SWW_STD_W_AU("Severe Weather Warning", "SWW-STD", "W", "O", "AU", true, "Thunderstorm"),

    /**
     * AF and MH are different phenomenon codes with the same descriptions. Each needs its own
     * constant for its key to exist in the map.
     */
    AF_Y_US("Ashfall Advisory", "AF", "Y", "Y", "US", true, "DustStorm"),
    MH_Y_US("Ashfall Advisory", "MH", "Y", "Y", "US", true, "DustStorm"),
    AF_W_US("Ashfall Warning", "AF", "W", "O", "US", true, "DustStorm"),
    MH_W_US("Ashfall Warning", "MH", "W", "O", "US", true, "DustStorm"),
    DU_Y_US("Blowing Dust Advisory", "DU", "Y", "Y", "US", true, "DustStorm"),
    DFG_Y_JP("Dense Fog Advisory", "DFG", "Y", "Y", "JP", true, "Fog"),
    MF_Y_US("Dense Fog Advisory", "MF", "Y", "O", "US", true, "Fog"),
    MS_Y_US("Dense Smoke Advisory", "MS", "Y", "O", "US", true, "Fire"),
    SM_Y_US("Dense Smoke Advisory", "SM", "Y", "O", "US", true, "Fire"),
    TFA_A_EUROPE("Disruption due to fog", "TFA", "A", "O", "Europe", true, "Fog"),
    DS_W_US("Dust Storm Warning", "DS", "W", "O", "US", true, "DustStorm"),
    OTHER_Y_CA("Fog Advisory", "other", "Y", "O", "CA", true, "Fog"),
    TFA_W_EUROPE("High disruption due to fog", "TFA", "W", "R", "Europe", true, "Fog"),
    TFA_S_EUROPE("Potential disruption due to fog", "TFA", "S", "O", "Europe", true, "Fog"),
    BW_Y_US("Brisk Wind Advisory", "BW", "Y", "Y", "US", true, "HighWind"),
    TWA_A_EUROPE("Disruption due to wind", "TWA", "A", "O", "Europe", true, "HighWind"),
    DUSTSTORM_W_CA("Dust Storm Warning", "dustStorm", "W", "O", "CA", true, "DustStorm"),
    EW_W_US("Extreme Wind Warning", "EW", "W", "R", "US", true, "HighWind"),
    TWA_W_EUROPE("High disruption due to wind", "TWA", "W", "O", "Europe", true, "HighWind"),
    HW_W_US("High Wind Warning", "HW", "W", "O", "US", true, "HighWind"),
    HW_A_US("High Wind Watch", "HW", "A", "Y", "US", true, "HighWind"),
    HU_W_US("Hurricane Warning", "HU", "W", "R", "US", true, "Hurricane"),
    HU_A_US("Hurricane Watch", "HU", "A", "O", "US", true, "Hurricane"),
    LW_Y_US("Lake Wind Advisory", "LW", "Y", "Y", "US", true, "Marine"),
    TWA_S_EUROPE("Potential disruption due to wind", "TWA", "S", "Y", "Europe", true, "HighWind"),
    LSWIND_W_CA("Les Suêtes Wind Warning", "lsWind", "W", "R", "CA", true, "HighWind"),
    STRONGWIND_W_CA("Strong Wind Warning", "strongWind", "W", "R", "CA", true, "HighWind"),
    /**
     * HU_S_US and HU_S2_US build the same HU_S_US key with the same icon name. The later put
     * therefore leaves the lookup result unchanged.
     */
    HU_S_US("Tropical Cyclone Statement", "HU", "S", "O", "US", true, "Hurricane"),
    TR_W_US("Tropical Storm Warning", "TR", "W", "R", "US", true, "Hurricane"),
    TR_A_US("Tropical Storm Watch", "TR", "A", "O", "US", true, "Hurricane"),
    HU_S2_US("Hurricane Statement", "HU", "S", "O", "US", true, "Hurricane"),
    TTP_S_US("Tropical Weather Statement", "TTP", "S", "O", "US", true, "Hurricane"),
    TY_S_US("Typhoon Local Statement", "TY", "S", "R", "US", true, "Hurricane"),
    TY_W_US("Typhoon Warning", "TY", "W", "R", "US", true, "Hurricane"),
    TY_A_US("Typhoon Watch", "TY", "A", "O", "US", true, "Hurricane"),
    WI_Y_US("Wind Advisory", "WI", "Y", "Y", "US", true, "HighWind"),
    /**
     * WS_E_JP and WS_W_JP reuse the WS phenomenon of the US Winter Storm constants. The country
     * component keeps WS_W_JP (highwind) apart from WS_W_US (winter).
     */
    WS_E_JP("Wind Storm Emergency", "WS", "E", "P", "JP", true, "HighWind"),
    WIND_W_CA("Wind Warning", "wind", "W", "O", "CA", true, "HighWind"),
    WS_W_JP("Windstorm Warning", "WS", "W", "R", "JP", true, "HighWind"),
    WHWIND_W_CA("Wreckhouse Wind Warning", "whWind", "W", "R", "CA", true, "HighWind"),
    STW_W1_STD_W_AU("Severe Thunderstorm Warning for Damaging Wind", "STW-W-STD", "W", "O", "AU", true, "HighWind"),
    STW_W2_STD_W_AU("Severe Thunderstorm Warning for Destructive Wind", "STW-W+-STD", "W", "O", "AU", true, "HighWind"),

    /**
     * In the snow and ice group, several Canadian and European constants have makesHeadlines false
     * and icon xxx. The rest map to Blizzard, Fog, Frost, IcyConditions or Winter.
     */
    BLIZZARD_W_CA("Blizzard Warning", "blizzard", "W", "R", "CA", true, "Blizzard"),
    BZ_W_US("Blizzard Warning", "BZ", "W", "R", "US", true, "Blizzard"),
    BZ_A_US("Blizzard Watch", "BZ", "A", "O", "US", true, "Blizzard"),
    BLOWINGSNOW_Y_CA("Blowing Snow Advisory", "blowingSnow", "Y", "O", "CA", false, "xxx"),
    TSI_A_EUROPE("Disruption due to snow and ice", "TSI", "A", "O", "Europe", false, "xxx"),
    FREEZEDRZL_Y_CA("Freezing Drizzle Advisory", "freezeDrzl", "Y", "O", "CA", false, "xxx"),
    ZF_Y_US("Freezing Fog Advisory", "ZF", "Y", "O", "US", true, "Fog"),
    FREEZERAIN_W_CA("Freezing Rain Warning", "freezeRain", "W", "R", "CA", false, "xxx"),
    FREEZNGSPRAY_W_CA("Freezing Spray Warning", "freezngSpray", "W", "O", "CA", false, "xxx"),
    FR_Y_JP("Frost Advisory", "FR", "Y", "Y", "JP", true, "Frost"),
    SNG_Y_JP("Gale and Snow Advisory", "SNG", "Y", "Y", "JP", true, "Winter"),
    SNF_W_JP("Heavy Snowfall Advisory", "SNF", "W", "Y", "JP", true, "Winter"),
    SNF_E_JP("Heavy Snowfall Emergency", "SNF", "E", "P", "JP", true, "Winter"),
    TSI_W_EUROPE("High disruption due to snow and ice", "TSI", "W", "R", "Europe", true, "Winter"),
    ICA_Y_JP("Ice Accretion Advisory", "ICA", "Y", "Y", "JP", true, "IcyConditions"),
    IS_W_US("Ice Storm Warning", "IS", "W", "R", "US", true, "IcyConditions"),
    LE_Y_US("Lake Effect Snow Advisory", "LE", "Y", "O", "US", true, "Winter"),
    LB_Y_US("Lake Effect Snow and Blowing Snow Advisory", "LB", "Y", "O", "US", true, "Winter"),
    LE_W_US("Lake Effect Snow Warning", "LE", "W", "R", "US", true, "Winter"),
    LE_A_US("Lake Effect Snow Watch", "LE", "A", "O", "US", true, "Winter"),
    TSI_S_EUROPE("Potential disruption due to snow and ice", "TSI", "S", "O", "Europe", true, "Winter"),
    SNA_Y_JP("Snow Accretion Advisory", "SNA", "Y", "Y", "JP", true, "Winter"),
    SQW_W_US("Snow Squall Warning", "SQW", "W", "R", "US", true, "Winter"),
    SNOWSQUALL_W_CA("Snow Squall Warning", "snowSquall", "W", "R", "CA", true, "Winter"),
    SNOWSQUALL_A_CA("Snow Squall Watch", "snowSquall", "A", "O", "CA", true, "Winter"),
    SNS_E_JP("Snow Storm Emergency", "SNS", "E", "P", "JP", true, "Winter"),
    SNM_Y_JP("Snow_melting Advisory", "SNM", "Y", "Y", "JP", true, "Winter"),
    SNOWFALL_W_CA("Snowfall Warning", "snowfall", "W", "R", "CA", true, "Winter"),
    SNS_W_JP("Snowstorm Warning", "SNS", "W", "R", "JP", true, "Winter"),
    WINTERSTORM_W_CA("Winter Storm Warning", "winterStorm", "W", "R", "CA", true, "Winter"),
    WINTERSTORM_A_CA("Winter Storm Watch", "winterStorm", "A", "O", "CA", true, "Winter"),
    SWW_BZ_STD_W_AU("Severe Warning for Blizzard", "SWW-BZ-STD", "W", "O", "AU", true, "Blizzard");



    /**
     * Human-readable name. The getIcon methods do not read it, so duplicate descriptions across
     * constants have no effect on lookups.
     */
    String description;
    /**
     * First key component. It is stored as written and upper-cased only when the map key is built.
     */
    String phenomena;
    /**
     * One-letter significance code. It is the second component of the lookup key.
     */
    String significance;
    /**
     * One-letter code taken from the constant's fourth argument. Nothing in this class reads it.
     */
    String levelColor;
    /**
     * Country or region as written in the constant: US, CA, AU, JP or Europe. It is the third key
     * component and is upper-cased together with the rest of the key.
     */
    String country;
    /**
     * Mixed-case icon base name such as CoastalFlooding. It is stored lower-cased in the map, so
     * the returned name reads, for example, wxworks_headlinecoastalfloodingthumb.
     */
    String iconName;
    /**
     * Set from the constant's sixth argument. The icon lookup ignores it, so constants with false
     * still get map entries.
     */
    boolean makesHeadlines;

    /**
     * Region used for any country not in COUNTRY_CODES. It matches constants declared with Europe
     * because both stored and lookup keys are upper-cased.
     */
    static final String EUROPE = "EUROPE";
    /**
     * Stays null until the first call to the three-argument getIcon, which fills it under the
     * class lock. Keys are upper-case PHENOMENON_SIGNIFICANCE_COUNTRY strings and values are
     * lower-case icon names.
     */
    static Map<String, String> PHENOMENA_SIGNIFICANCE_COUNTRY_TO_ICON;
    /**
     * Countries that keep their own key component. It is filled in the static block below, which
     * runs after all enum constants have been constructed; the constructor does not touch it.
     */
    static final Set<String> COUNTRY_CODES = new HashSet<>();
    /**
     * Joins the three key components with underscores. For example, TO, W and US give TO_W_US.
     */
    static final String KEY_FMT = "%s_%s_%s";

    static {
        // Membership is tested against the upper-cased caller input, so entries here must be upper
        // case. A country added here without constants of its own would simply miss in the map
        // instead of falling back to EUROPE.
        COUNTRY_CODES.add("US");
        COUNTRY_CODES.add("CA");
        COUNTRY_CODES.add("AU");
        COUNTRY_CODES.add("JP");
    }

    /**
     * Stores the arguments as given. The last two parameters arrive as makesHeadlines then
     * iconname, matching the argument order used by every constant above.
     */
    WxAlertTypes(String description, String phenomena, String significance, String levelColor, String country, boolean makesHeadlines, String iconname) {
        this.description = description;
        this.phenomena = phenomena;
        this.significance = significance;
        this.levelColor = levelColor;
        this.country = country;
        this.makesHeadlines = makesHeadlines;
        this.iconName = iconname;
    }

    /**
     * Returns the headline icon resource name for an alert, or null when no constant matches; all
     * three parts match regardless of letter case. For example, ("to", "w", "us"): us upper-cases
     * to US, which is in COUNTRY_CODES, so the key is TO_W_US, which maps to tornado and yields
     * wxworks_headlinetornadothumb. Country must not be null, since toUpperCase is called on it. A
     * null phenomenon or significance becomes the text null in the key and simply misses.
     */
    public static synchronized String getIcon(String phenomenon, String significance, String country) {
        // The first call builds the map. The method is synchronized on the class, so a second
        // thread cannot see a half-filled HashMap or build it twice.
        if (PHENOMENA_SIGNIFICANCE_COUNTRY_TO_ICON == null) {
            PHENOMENA_SIGNIFICANCE_COUNTRY_TO_ICON = new HashMap<>();
            // values() walks the constants in declaration order, so for duplicate keys the last
            // declared constant wins.
            for (WxAlertTypes wat : WxAlertTypes.values()) {
                // Casing with Locale.US keeps letters such as i from changing under locales with
                // special casing rules. Without it, stored and lookup keys could differ on some
                // devices.
                PHENOMENA_SIGNIFICANCE_COUNTRY_TO_ICON.put(String.format(Locale.US, KEY_FMT, wat.phenomena, wat.significance, wat.country).toUpperCase(Locale.US), wat.iconName.toLowerCase(Locale.US));
            }
        }
        // Map keys are upper-cased, so the lookup key must be as well
        String key = String.format(Locale.US, KEY_FMT, phenomenon, significance, COUNTRY_CODES.contains(country.toUpperCase(Locale.US)) ? country : EUROPE).toUpperCase(Locale.US);
        // By this point the country part has already been replaced by EUROPE for anything outside
        // COUNTRY_CODES, including an empty string. For example, ("TWA", "W", "de") looks up
        // TWA_W_EUROPE and gets highwind; an unknown combination gets null.
        String iconName = PHENOMENA_SIGNIFICANCE_COUNTRY_TO_ICON.get(key);
        // The prefix and suffix wrap the lower-cased icon name. A constant with icon xxx yields
        // wxworks_headlinexxxthumb, not null.
        return iconName == null ? null : "wxworks_headline" + iconName + "thumb";
    }

    /**
     * Resolves the name from the three-argument getIcon to a drawable id in the app's own package.
     * A result of 0 means either that no constant matched or that no drawable has that name, since
     * getIdentifier returns 0 for an unknown name.
     */
    @DrawableRes
    public static int getIcon(String phenomenon, String significance, String country, Context context) {
        String resName = getIcon(phenomenon, significance, country);
        if (resName == null) {
            // Android resource ids are never 0, so callers can test for 0 before using the value,
            // the same check that covers a failed getIdentifier.
            return 0;
        }
        // getIdentifier searches by name at run time. The package comes from the given context, so
        // the drawable must be in that package's resources under the drawable type.
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }
}
