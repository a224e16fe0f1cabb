package com.belronor.wtinsight;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds process-wide subscriptions until they are disposed together.
 */
final class Rx2DisposableManager {
    private static final CompositeDisposable DISPOSABLES = new CompositeDisposable();

    private Rx2DisposableManager() {}

    static void add(Disposable disposable) {
        DISPOSABLES.add(disposable);
    }

    /**
     * Disposes every held subscription; the manager stays usable.
     */
    static void dispose() {
        DISPOSABLES.clear();
    }
}
