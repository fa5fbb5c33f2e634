/*
 * Drives the broadcast interface end to end under Robolectric. Each test broadcasts a request
 * intent, lets Device.runServices run MarketApiService until every command has sent
 * ACTION_FINISHED, and checks the intents collected in Device.broadcasts. The send helper is the
 * common path: it strips the closing ACTION_FINISHED and checks that every answer echoes the
 * sender id, so the tests see only the answers. Titles, prices and files come from the catalog
 * under stubs/market that MarketSession reads. The last test calls MarketApiReceiver directly and
 * never runs the service.
 */
package com.valdaza.apps.google.play.api;

import static com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiActions.*;
import static com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiExtras.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The broadcast API for other apps: MarketApiReceiver hands each action to MarketApiService. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastApiTest {

    private Application app;

    /** Broadcasts the request, runs the service, and gives the answers before ACTION_FINISHED. */
    private List<Intent> send(Intent request) {
        // Index of this request's first broadcast. Tests that call send twice would otherwise also
        // get the earlier request's answers.
        int before = Device.broadcasts.size();
        // The sender id tags the request, so the echo in every answer can be checked below.
        app.sendBroadcast(request.putExtra(EXTRA_SENDER_ID, "caller"));
        Device.runServices();
        List<Intent> answers = new ArrayList<Intent>(
                Device.broadcasts.subList(before, Device.broadcasts.size()));
        // ACTION_FINISHED must be the last broadcast. runServices returns only once the finishes
        // have arrived, so the list is not empty here.
        Intent finished = answers.remove(answers.size() - 1);
        assertEquals(ACTION_FINISHED, finished.getAction());
        assertEquals("caller", finished.getStringExtra(EXTRA_SENDER_ID));
        for (Intent answer : answers) {
            assertEquals("caller", answer.getStringExtra(EXTRA_SENDER_ID));
        }
        return answers;
    }

    private static Intent onePackage(String packageName) {
        return new Intent(ACTION_QUERY_PACKAGE).putExtra(EXTRA_REQUEST_CODE, 1)
                .putExtra(EXTRA_PACKAGE_TO_QUERY, packageName);
    }

    /**
     * Request code 2 with an array of names. The single flag asks for one response per package
     * instead of one combined response.
     */
    private static Intent packages(boolean single, String... packageNames) {
        return new Intent(ACTION_QUERY_PACKAGE).putExtra(EXTRA_REQUEST_CODE, 2)
                .putExtra(EXTRA_PACKAGES, packageNames).putExtra(EXTRA_SEND_SINGLE_RESPONSES, single);
    }

    private static Intent forApp(String action) {
        return new Intent(action).putExtra(EXTRA_APP_ID, "com.example.notes");
    }

    @Test
    public void looksUpOnePackage() {
        app = Device.setUp(true);
        List<Intent> answers = send(onePackage("com.example.chess"));
        assertEquals(1, answers.size());
        assertEquals(ACTION_SEND_RESPONSE, answers.get(0).getAction());
        assertEquals("Chess Trainer", answers.get(0).getStringExtra(EXTRA_TITLE));
        assertEquals("2.99", answers.get(0).getStringExtra(EXTRA_PRICE));
    }

    @Test
    public void looksUpAPrefixedNameUnchanged() {
        app = Device.setUp(true);
        // The catalog matches a pname: query by exact package name, so Weather Now is found only
        // if the name reaches it with a single prefix.
        List<Intent> answers = send(onePackage("pname:com.example.weather"));
        assertEquals("Weather Now", answers.get(0).getStringExtra(EXTRA_TITLE));
    }

    @Test
    public void looksUpPackagesInOneResponse() {
        app = Device.setUp(true);
        List<Intent> answers = send(packages(false, "com.example.chess", "com.example.none",
                "com.example.notes"));
        // Each unknown package gets its own ACTION_RESPONSE_FAILED ahead of the combined response,
        // which lists only the packages found and keys one bundle per package by name.
        assertEquals(ACTION_RESPONSE_FAILED, answers.get(0).getAction());
        assertEquals("com.example.none", answers.get(0).getStringExtra(EXTRA_PACKAGE_NAME));
        Intent combined = answers.get(1);
        assertArrayEquals(new String[] {"com.example.chess", "com.example.notes"},
                combined.getStringArrayExtra(EXTRA_PACKAGES));
        assertEquals("Pocket Notes",
                combined.getBundleExtra("com.example.notes").getString(EXTRA_TITLE));
    }

    @Test
    public void looksUpPackagesInSingleResponsesPastFailures() {
        app = Device.setUp(true);
        List<Intent> answers = send(packages(true, "com.example.none", "com.example.notes",
                "com.example.chess"));
        // With single responses, a failure doesn't stop the rest: there are three answers, in the
        // order the packages were asked for.
        assertEquals(3, answers.size());
        assertEquals("com.example.none", answers.get(0).getStringExtra(EXTRA_PACKAGE_NAME));
        assertEquals("Pocket Notes", answers.get(1).getStringExtra(EXTRA_TITLE));
        assertEquals("Chess Trainer", answers.get(2).getStringExtra(EXTRA_TITLE));
    }

    @Test
    public void keepsEachSendersSingleResponsesWhileAnotherCommandArrives() {
        app = Device.setUp(true);
        // Both requests are broadcast before any service runs, so both commands reach the one
        // service instance back to back, with different sender ids.
        app.sendBroadcast(packages(true, "com.example.notes").putExtra(EXTRA_SENDER_ID, "first"));
        app.sendBroadcast(onePackage("com.example.chess").putExtra(EXTRA_SENDER_ID, "second"));
        Device.runServices();
        for (Intent answer : Device.broadcasts) {
            if (ACTION_SEND_RESPONSE.equals(answer.getAction())) {
                // Each response must carry its own sender's title, so the first sender's
                // single-response run is never answered with the second's data.
                assertEquals("first".equals(answer.getStringExtra(EXTRA_SENDER_ID))
                        ? "Pocket Notes" : "Chess Trainer", answer.getStringExtra(EXTRA_TITLE));
            }
        }
        // Counts every broadcast since setUp: one response per request, none doubled or lost.
        assertEquals(2, Device.count(ACTION_SEND_RESPONSE));
    }

    @Test
    public void queriesTheMarket() {
        app = Device.setUp(true);
        // The catalog matches the query case-insensitively against title, creator and description.
        // Notes and weather match, chess does not.
        List<Intent> answers = send(new Intent(ACTION_MARKET_QUERY).putExtra(EXTRA_QUERY, "example labs")
                .putExtra(ENTRIES_COUNT, 5));
        assertArrayEquals(new String[] {"com.example.notes", "com.example.weather"},
                answers.get(0).getStringArrayExtra(EXTRA_PACKAGES));
        answers = send(new Intent(ACTION_MARKET_QUERY).putExtra(EXTRA_QUERY, "no such app"));
        // An empty search result comes back as a failure whose EXTRA_PACKAGE_NAME holds the query
        // text.
        assertEquals(ACTION_RESPONSE_FAILED, answers.get(0).getAction());
        assertEquals("no such app", answers.get(0).getStringExtra(EXTRA_PACKAGE_NAME));
    }

    @Test
    public void getsScreenshotAndIconBytes() throws Exception {
        app = Device.setUp(true);
        // The screenshot number travels as a string. The expected bytes are read from the same
        // catalog file, relative to the working directory.
        List<Intent> answers = send(forApp(ACTION_GET_SCREENSHOT).putExtra(EXTRA_SCREENSHOT_NUMBER, "2"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/market/com.example.notes/screenshot-2.png")),
                answers.get(0).getByteArrayExtra(EXTRA_SCREENSHOT_BYTEARRAY));
        answers = send(forApp(ACTION_GET_APP_ICON));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/market/com.example.notes/icon.png")),
                answers.get(0).getByteArrayExtra(APP_ICON));
    }

    @Test
    public void getsComments() {
        app = Device.setUp(true);
        // The comment fields come back as parallel arrays, one entry per comment in the same
        // order.
        Intent answer = send(forApp(ACTION_GET_COMMENTS).putExtra(ENTRIES_COUNT, 10)).get(0);
        assertArrayEquals(new String[] {"Ana", "Ben"}, answer.getStringArrayExtra(COMMENTS_AUTHOR_ARRAY));
        assertArrayEquals(new String[] {"1001", "1002"}, answer.getStringArrayExtra(COMMENTS_USERID_ARRAY));
        assertArrayEquals(new String[] {"Simple and fast.", "Sync sometimes lags."},
                answer.getStringArrayExtra(COMMENTS_TEXT_ARRAY));
        assertArrayEquals(new int[] {5, 3}, answer.getIntArrayExtra(COMMENTS_RATING_ARRAY));
        assertArrayEquals(new long[] {1356998400000L, 1359676800000L},
                answer.getLongArrayExtra(COMMENTS_TIME_ARRAY));
    }

    @Test
    public void failsAndFinishesWithoutAccount() {
        app = Device.setUp(false);
        List<Intent> answers = send(onePackage("com.example.notes"));
        // With no account there is exactly one failure before the finish that send already
        // checked.
        assertEquals(1, answers.size());
        assertEquals(ACTION_RESPONSE_FAILED, answers.get(0).getAction());
    }

    @Test
    public void receiverKeepsEntriesAndIndexInRange() {
        app = Device.setUp(true);
        for (String action : new String[] {ACTION_MARKET_QUERY, ACTION_GET_COMMENTS}) {
            // Calling onReceive directly skips the service run, so the test reads the start intent
            // the receiver built.
            new MarketApiReceiver().onReceive(app, new Intent(action).putExtra(ENTRIES_COUNT, 11)
                    .putExtra(START_INDEX, -1));
            Intent started = shadowOf(app).getNextStartedService();
            // An entries count of 11 is brought down to 10, and a start index of -1 up to 0.
            assertEquals(10, started.getIntExtra(ENTRIES_COUNT, 0));
            assertEquals(0, started.getIntExtra(START_INDEX, -1));
            new MarketApiReceiver().onReceive(app, new Intent(action).putExtra(ENTRIES_COUNT, 0)
                    .putExtra(START_INDEX, 3));
            started = shadowOf(app).getNextStartedService();
            // A count of 0 is also replaced by 10, while an index of 3 passes unchanged.
            assertEquals(10, started.getIntExtra(ENTRIES_COUNT, 0));
            assertEquals(3, started.getIntExtra(START_INDEX, -1));
        }
    }
}
