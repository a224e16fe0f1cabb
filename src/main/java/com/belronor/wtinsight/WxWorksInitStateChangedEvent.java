/*
 * Immutable event reporting whether initialization succeeded, with the error when it did not.
 * equals and hashCode compare both fields, so two events are equal only when their flags match and
 * their errors are equal under Objects.equals.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

class WxWorksInitStateChangedEvent {
  final boolean initialized;
  /**
   * May be null; equals treats two null errors as equal.
   */
  final Throwable error;

  WxWorksInitStateChangedEvent(boolean init, @Nullable Throwable error) {
    this.initialized = init;
    this.error = error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof WxWorksInitStateChangedEvent)) return false;
    WxWorksInitStateChangedEvent that = (WxWorksInitStateChangedEvent) o;
    return initialized == that.initialized &&
            Objects.equals(error, that.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(initialized, error);
  }

  @NonNull
  @Override
  public String toString() {
    return "WxWorksInitStateChangedEvent{" +
            "initialized=" + initialized +
            ", error=" + error +
            '}';
  }
}
