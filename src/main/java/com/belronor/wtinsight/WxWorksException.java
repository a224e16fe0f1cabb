/*
 * Checked exception for this library's failures, offering the four standard Exception
 * constructors.
 */
package com.belronor.wtinsight;

public class WxWorksException extends Exception {
  public WxWorksException() {
    super();
  }

  public WxWorksException(String message) {
    super(message);
  }

  public WxWorksException(String message, Throwable cause) {
    super(message, cause);
  }

  public WxWorksException(Throwable cause) {
    super(cause);
  }
}
