package com.belronor.wtinsight;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertTrue(((WxWorksInitializationException) result).getCause().getMessage().contains("403"));
        assertFalse(WtInsightSDK.getInstance().isInitialized());
    }
}
