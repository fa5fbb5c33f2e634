/*
 * Runs as one JUnit test along the same path as LauncherScreenTest.lookUp: type into the query
 * field, click, run the services and read the results view. Without -Dpackage the lookup is for
 * com.example.notes.
 */
package com.valdaza.apps.google.play.api;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher screen under Robolectric with the device's part. Looks up the package
 * given as -Dpackage=... and prints the results text (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void lookUp() {
        Device.setUp(true);
        TestApiActivity activity = Robolectric.setupActivity(TestApiActivity.class);
        ((TextView) activity.findViewById(R.id.query))
                .setText(System.getProperty("package", "com.example.notes"));
        activity.findViewById(R.id.button).performClick();
        Device.runServices();
        System.out.println(((TextView) activity.findViewById(R.id.results)).getText());
    }
}
