/*
 * Exercises initialization with a key the test server refuses. The SDK initializes once per
 * process, so these tests sit in their own class. One test checks that the failure reaches the
 * listener with a cause mentioning a 403 and leaves the SDK uninitialized. The other starts a
 * second initialization from inside the first failure callback and waits for that retry's own
 * failure.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In its own JVM: the SDK initializes once per process. */
@RunWith(RobolectricTestRunner.class)
public class WtInsightSdkRefusalTest {
    @Test
    public void keyTheServiceRefusesFailsInitialization() {
        TestServer.start();
        Object result = WtInsightSdkTest.initialize(RuntimeEnvironment.getApplication(), "unknown-key");
        assertTrue(result instanceof WxWorksInitializationException);
        // The HTTP status appears only inside the cause's message, so the check is a substring
        // match.
        assertTrue(((WxWorksInitializationException) result).getCause().getMessage().contains("403"));
        assertFalse(WtInsightSDK.getInstance().isInitialized());
    }

    @Test
    public void aRetryFromTheFailureCallbackIsAnswered() {
        TestServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Object> retry = new AtomicReference<>();
        WtInsightSDK.InitializationListener retryListener = new WtInsightSDK.InitializationListener() {
            @Override public void onWxWorksInitializationFailed(WxWorksInitializationException error) {
                retry.set(error);
            }

            @Override public void onWxWorksInitializationSucceeded() {}
        };
        WtInsightSDK.getInstance().initialize(context, "unknown-key", new WtInsightSDK.InitializationListener() {
            @Override public void onWxWorksInitializationFailed(WxWorksInitializationException error) {
                // This nested attempt starts while the first is still reporting its failure; the
                // test passes only if it too reaches its listener.
                WtInsightSDK.getInstance().initialize(context, "unknown-key", retryListener);
            }

            @Override public void onWxWorksInitializationSucceeded() {}
        });
        // await runs the main looper between checks so posted work can run, and throws an
        // AssertionError after 20 seconds of wall time if the retry never answers.
        TestServer.await(() -> retry.get() != null);
        assertTrue(retry.get() instanceof WxWorksInitializationException);
    }
}
