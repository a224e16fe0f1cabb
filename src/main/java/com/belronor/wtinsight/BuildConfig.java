package com.belronor.wtinsight;

/**
 * What the Android build generates for a release build of this library.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.belronor.wtinsight";
}
