/*
 * Plays the device for the tests. setUp adds a Google account and its token, writes android_id
 * into secure settings, registers GservicesProvider under its authority and starts collecting the
 * service's broadcasts into one shared list. runServices and idleUntil then act as the device's
 * scheduler: they feed each started MarketApiService intent to one service instance and idle the
 * main looper until the results are in. Every test must call setUp first, since it clears the list
 * that count reads.
 */
package com.valdaza.apps.google.play.api;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gsf.GservicesProvider;
import com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiActions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric, for the start and the tests: a Google account with its
 * token, the Google services provider with an android_id, and the running of started services.
 */
final class Device {

    static final String TOKEN = "stand-in-auth-token";
    /**
     * In hex it reads 499602d2, as LauncherScreenTest expects.
     */
    static final String ANDROID_ID = "1234567890";

    /** Every response, failure and finish that the service broadcasts, in order. */
    static final List<Intent> broadcasts = new ArrayList<Intent>();

    private Device() {
    }

    static Application setUp(boolean withAccount) {
        Application app = RuntimeEnvironment.getApplication();
        if (withAccount) {
            AccountManager am = AccountManager.get(app);
            Account account = new Account("user@example.com", "com.google");
            am.addAccountExplicitly(account, null, null);
            am.setAuthToken(account, "android", TOKEN);
        }
        // GservicesProvider answers keys from these secure settings, so this is the android_id it
        // returns.
        Settings.Secure.putString(app.getContentResolver(), "android_id", ANDROID_ID);
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        // The list is static, so it is cleared to let each test count only its own broadcasts.
        broadcasts.clear();
        IntentFilter filter = new IntentFilter(MarketApiActions.ACTION_SEND_RESPONSE);
        filter.addAction(MarketApiActions.ACTION_RESPONSE_FAILED);
        filter.addAction(MarketApiActions.ACTION_FINISHED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return app;
    }

    /**
     * Runs each MarketApiService intent that is started on one service instance, as the device
     * would, until every command has sent its ACTION_FINISHED.
     */
    static void runServices() {
        // These are one-element arrays because the lambda can capture only effectively final
        // locals, yet it must keep the service and the start count across polls.
        final ServiceController<?>[] service = new ServiceController<?>[1];
        final int[] started = {0};
        // Finishes already collected, so earlier commands in the same test don't count toward this
        // run.
        final int finishedBefore = count(MarketApiActions.ACTION_FINISHED);
        idleUntil(() -> {
            Intent intent;
            // Polled after every idle. Broadcasts are delivered on the main looper, so the
            // receiver's service start appears only once the looper has run.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                // Created once and reused, so later intents reach the same instance with rising
                // start ids.
                if (service[0] == null) {
                    service[0] = Robolectric.buildService(MarketApiService.class, intent).create();
                }
                service[0].withIntent(intent).startCommand(0, ++started[0]);
            }
            // Done only when something has started and every start has its finish. If nothing ever
            // starts, this stays false until idleUntil throws after 10 s.
            return started[0] > 0
                    && count(MarketApiActions.ACTION_FINISHED) - finishedBefore >= started[0];
        });
    }

    /** Idles the main looper, where the market calls' workers post, until done holds (10 s at most). */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets worker threads progress before the next idle. An interrupt
                // ends the wait without failing.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("the work did not end within 10 s");
    }

    static int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }
}
