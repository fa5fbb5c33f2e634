/*
 * Checks how GoogleMarketApi turns the android_id in secure settings into the id it reports.
 */
package com.valdaza.apps.google.play.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleMarketApiTest {

    @Test
    public void rewritesAndroidIdInHexOrKeepsOne() {
        Application app = Device.setUp(true);
        // -2 is read as decimal and printed as unsigned 64-bit hex, which gives fffffffffffffffe.
        // The value 3a gives 1 instead.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "-2");
        assertEquals("fffffffffffffffe", new GoogleMarketApi(app).getAndroidId());
        Settings.Secure.putString(app.getContentResolver(), "android_id", "3a");
        assertEquals("1", new GoogleMarketApi(app).getAndroidId());
    }
}
