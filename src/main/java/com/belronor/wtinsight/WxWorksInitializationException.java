/*
 * The exception handed to the initialization listener's failure callback; both constructors pass
 * the message, and the optional cause, on to WxWorksException.
 */
package com.belronor.wtinsight;

/**
 * Tells why WT Insight initialization failed.
 */
public class WxWorksInitializationException extends WxWorksException {
    public WxWorksInitializationException(String message) {
        super(message);
    }

    public WxWorksInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
