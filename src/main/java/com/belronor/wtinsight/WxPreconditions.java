/*
 * Null checks that throw NullPointerException, with an optional message, and otherwise return the
 * argument so they can be used inline, as in x = checkNotNull(x).
 */
package com.belronor.wtinsight;

import androidx.annotation.Nullable;

/**
 * Argument checks that return the checked reference.
 */
final class WxPreconditions {
    private WxPreconditions() {}

    static <T> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    static <T> T checkNotNull(@Nullable T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
