/*
 * Exercises TestApiActivity through its views and options menu, with Device setting up the device
 * and running the service. lookUp types a package into the query field, clicks the button and
 * returns the results view's text. selectMenuItem fills a RoboMenu and selects an item by id: 1
 * shows the token, 2 the android id, and 3 queries the installed apps.
 */
package com.valdaza.apps.google.play.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the launcher screen, TestApiActivity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    private Application app;

    @Before
    public void setUp() {
        app = Device.setUp(true);
    }

    private String lookUp(TestApiActivity activity, String packageName) {
        ((TextView) activity.findViewById(R.id.query)).setText(packageName);
        activity.findViewById(R.id.button).performClick();
        Device.runServices();
        return ((TextView) activity.findViewById(R.id.results)).getText().toString();
    }

    private void selectMenuItem(TestApiActivity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // The menu has to be created first, or findItem has no item to return.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void looksUpOneApp() {
        TestApiActivity activity = Robolectric.setupActivity(TestApiActivity.class);
        String found = lookUp(activity, "com.example.notes");
        // The results hold the app's fields as name: "value" pairs, permissions included.
        assertTrue(found, found.contains("title: \"Pocket Notes\""));
        assertTrue(found, found.contains("permission_id: \"android.permission.INTERNET\""));
        // An unknown package leaves exactly this message, with the earlier results gone.
        assertEquals("Failed getting any market info for package com.example.none",
                lookUp(activity, "com.example.none"));
    }

    @Test
    public void showsAndroidIdInHex() {
        selectMenuItem(Robolectric.setupActivity(TestApiActivity.class), 2);
        // ANDROID_ID 1234567890 in lowercase hex. This dialog is checked without waiting.
        assertEquals("499602d2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void showsAuthToken() {
        selectMenuItem(Robolectric.setupActivity(TestApiActivity.class), 1);
        // The token arrives after the click, so the looper is idled until the dialog exists.
        Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Device.TOKEN, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private void addLauncherApps(String... packageNames) {
        for (String pkg : packageNames) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            // Every app is added under the same launcher intent, so a query for that intent
            // returns them all.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
    }

    @Test
    public void queriesInstalledAppsInOrderPastFailures() {
        // The expected lines follow package-name order, not the order added here. The unknown app
        // gives a failure line without stopping the others.
        addLauncherApps("com.example.notes", "com.aaa.unknown", "com.example.chess");
        TestApiActivity activity = Robolectric.setupActivity(TestApiActivity.class);
        selectMenuItem(activity, 3);
        // The progress dialog opened by the menu item is taken before the services run. It must be
        // dismissed once the results are in.
        Dialog progress = ShadowDialog.getLatestDialog();
        Device.runServices();
        String results = ((TextView) activity.findViewById(R.id.results)).getText().toString();
        assertTrue(results, results.startsWith("Failed getting info for com.aaa.unknown\n"
                + "Chess Trainer costs 2.99 USD\n"
                + "Pocket Notes is free\n"));
        assertFalse(progress.isShowing());
    }

    @Test
    public void showsInstalledAppsAfterTheScreenIsRecreated() {
        addLauncherApps("com.example.notes");
        ActivityController<TestApiActivity> screen =
                Robolectric.buildActivity(TestApiActivity.class).setup();
        selectMenuItem(screen.get(), 3);
        // Recreated while the command is still pending, so the result must reach the new
        // instance's results view.
        screen.recreate();
        Device.runServices();
        String results = ((TextView) screen.get().findViewById(R.id.results)).getText().toString();
        assertTrue(results, results.startsWith("Pocket Notes is free\n"));
    }
}
