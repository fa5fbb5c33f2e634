/*
 * Starts MarketApiActivity as another app would, with a request code in the intent, and checks the
 * result it finishes with. start waits up to 10 s for the activity to finish, so any path that
 * never finishes fails there. Codes 1, 2 and 3 ask for one package's fields, a bundle per package
 * and an account check. Unknown packages, no account, and a missing or unknown code all end in
 * RESULT_CANCELED.
 */
package com.valdaza.apps.google.play.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Results for other apps through MarketApiActivity. */
@RunWith(RobolectricTestRunner.class)
public class MarketApiActivityTest {

    private ShadowActivity start(Intent intent) {
        final Activity activity = Robolectric.buildActivity(MarketApiActivity.class, intent)
                .setup().get();
        Device.idleUntil(activity::isFinishing);
        return shadowOf(activity);
    }

    private static Intent request(int code) {
        return new Intent().putExtra("request_code", code).putExtra("hide_progressbar", true);
    }

    @Test
    public void returnsOnePackagesFieldsOrCancels() {
        Device.setUp(true);
        ShadowActivity result = start(request(1).putExtra("package", "com.example.notes"));
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Intent data = result.getResultIntent();
        assertEquals("Pocket Notes", data.getStringExtra("title"));
        // The numbers come back typed, version_code as an int and install_size as a long, from the
        // catalog entry.
        assertEquals(21, data.getIntExtra("version_code", 0));
        assertEquals(1843200L, data.getLongExtra("install_size", 0));
        assertArrayEquals(new String[] {"android.permission.INTERNET",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, data.getStringArrayExtra("permissions"));
        // A single unknown package cancels the whole result.
        assertEquals(Activity.RESULT_CANCELED,
                start(request(1).putExtra("package", "com.example.none")).getResultCode());
    }

    @Test
    public void returnsABundlePerPackage() {
        Device.setUp(true);
        ShadowActivity result = start(request(2).putExtra("packages",
                new String[] {"com.example.chess", "com.example.none", "com.example.notes"}));
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Intent data = result.getResultIntent();
        // Only found packages are listed. The unknown one gets neither a place in the list nor a
        // bundle.
        assertArrayEquals(new String[] {"com.example.chess", "com.example.notes"},
                data.getStringArrayExtra("packages"));
        Bundle chess = data.getBundleExtra("com.example.chess");
        assertEquals("2.99", chess.getString("price"));
        assertEquals("USD", chess.getString("currency"));
        assertEquals("GAME", chess.getString("app_type"));
        assertNull(data.getBundleExtra("com.example.none"));
    }

    @Test
    public void checksTheMarketSessionByAccount() {
        Device.setUp(true);
        assertEquals(Activity.RESULT_OK, start(request(3)).getResultCode());
    }

    @Test
    public void cancelsWithoutAccountOrRequest() {
        Device.setUp(false);
        assertEquals(Activity.RESULT_CANCELED, start(request(3)).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, start(new Intent()).getResultCode());
        // 9 is not a handled code, and like an intent with no code it cancels.
        assertEquals(Activity.RESULT_CANCELED, start(request(9)).getResultCode());
    }
}
