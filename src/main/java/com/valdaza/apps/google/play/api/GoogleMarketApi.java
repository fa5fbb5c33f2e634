/*
 * Runs Google Play catalogue requests on worker threads: app searches, single or batched package
 * lookups, screenshot and icon images, and user comments. Every query gets a session from
 * getMarketSession. That method fetches and caches an auth token for the first Google account on
 * the device. It also fills the request context with device, SIM, Android ID and Play Store
 * version data. Results reach the caller's listener through one static Handler, so listener
 * methods run on that Handler's thread rather than on the worker. numRunning counts workers that
 * have started but not yet reached their finally block.
 */
package com.valdaza.apps.google.play.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.MarketSession.Callback;
import com.gc.android.market.api.model.Market.AppsRequest;
import com.gc.android.market.api.model.Market.AppsResponse;
import com.gc.android.market.api.model.Market.CommentsRequest;
import com.gc.android.market.api.model.Market.CommentsResponse;
import com.gc.android.market.api.model.Market.GetImageRequest;
import com.gc.android.market.api.model.Market.GetImageResponse;
import com.gc.android.market.api.model.Market.ResponseContext;

import java.util.Locale;

/**
 * Simplified use of {@link com.gc.android.market.api.MarketSession}
 */
public class GoogleMarketApi {

    private static final String TAG = "GoogleMarketApi";

    /**
     * Selection argument for the gservices query in getAndroidId; the value is read from the
     * second column of the first row.
     */
    private static final String ID_KEY = "android_id";
    /**
     * Content provider that getAndroidId queries for the device identifier.
     */
    private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");

    private Context mContext;

    /**
     * Last session that getMarketSession built successfully; it is returned instead when the
     * device has no Google accounts, and it is null until one has been built.
     */
    private MarketSession mMarketSession;

    /**
     * Static, so it is created once, when the class is initialized, and bound to the Looper of
     * that thread; every listener callback posted through it runs there, in the order posted.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Incremented before each worker starts and decremented in the worker's finally block, so it
     * also drops when a request fails.
     */
    private int numRunning = 0;

    public GoogleMarketApi(Context context) {
        mContext = context;
    }

    /**
     * True while at least one worker started by this instance has not yet run its finally block.
     */
    public boolean isRunning() {
        return numRunning > 0;
    }

    /**
     * Filled by the first successful token fetch and reused by every later session; it stays null
     * until a token has been obtained.
     */
    private String authToken;
    /**
     * Filled on first use by getAndroidId, then reused.
     */
    private String androidId;

    /**
     * The cached token; null until getMarketSession has fetched one.
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Listener for app searches and package lookups; the worker posts onStart first and onFinished
     * last.
     */
    public static interface OnMarketResultsListener {
        public void onStart();

        public void onResult(final AppsResponse appsResponse);

        public void onFailed(String packageName);

        public void onFinished();
    }

    /**
     * Listener for comment pages; onStart is called directly on the calling thread and the other
     * methods through the static Handler.
     */
    public static interface OnCommentResultsListener {
        public void onStart();

        public void onResult(final CommentsResponse commentsResponse);

        public void onFailed(String packageName);

        public void onFinished();
    }

    /**
     * Listener shared by screenshot and icon requests; onStart runs directly on the thread that
     * calls getAppScreenshots or getAppIcon, and the other methods run through the static Handler.
     */
    public static interface OnScreenshotResultsListener {
        public void onStart();

        public void onResult(final GetImageResponse getImageResponse);

        public void onFailed(String packageName);

        public void onFinished();
    }

    /**
     * Each send helper posts to the static Handler so the listener runs on that Handler's thread;
     * a null listener is allowed and receives nothing.
     */
    private void sendStart(final OnMarketResultsListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onStart();
            }
        });
    }

    private void sendFailed(final OnMarketResultsListener listener, final String packageName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFailed(packageName);
            }
        });
    }

    private void sendResult(final OnMarketResultsListener listener,
            final AppsResponse appsResponse) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onResult(appsResponse);
            }
        });
    }

    private void sendFinished(final OnMarketResultsListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    /**
     * Queries Google Play with a search query.
     *
     * @param query the search query
     * @param startIndex the index to start searching at
     * @param entriesCount entries to get per query
     * @param listener the listener {@link com.valdaza.apps.google.play.api.GoogleMarketApi.OnMarketResultsListener}
     */
    public void queryMarket(final String query, final int startIndex, final int entriesCount,
            final OnMarketResultsListener listener) {
        // Counted before the thread starts, so isRunning is already true when this method returns.
        numRunning++;
        Thread queryThread = new Thread() {
            @Override
            public void run() {
                // Gives the worker thread its own Looper; the loop itself is never started.
                Looper.prepare();
                sendStart(listener);
                try {
                    MarketSession session = null;
                    try {
                        // A null session (no token could be fetched, or there are no accounts and
                        // no earlier session) makes append throw a NullPointerException, which the
                        // catch below reports as onFailed.
                        session = getMarketSession();

                        AppsRequest appsRequest = AppsRequest.newBuilder().setQuery(query)
                                .setStartIndex(startIndex).setEntriesCount(entriesCount)
                                .setWithExtendedInfo(true).build();

                        // An empty response is reported as a failure that carries the search text,
                        // so the listener never receives an AppsResponse with zero apps.
                        session.append(appsRequest, new Callback<AppsResponse>() {
                            @Override
                            public void onResult(ResponseContext context, AppsResponse response) {
                                // No results
                                if (response.getAppCount() == 0) {
                                    sendFailed(listener, query);
                                } else {
                                    // Only responses with at least one app reach onResult.
                                    sendResult(listener, response);
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.i(TAG, "Failed to query market", e);
                        sendFailed(listener, query);
                        // Returning skips flush, but the finally block still lowers numRunning and
                        // posts onFinished.
                        return;
                    }
                    try {
                        // Exceptions thrown while flushing are ignored; the listener then gets
                        // only onFinished from this worker.
                        session.flush();
                    } catch (Exception e) {
                    }
                } finally {
                    // Runs on every exit path, so each onStart posted here is matched by one
                    // onFinished.
                    numRunning--;
                    sendFinished(listener);
                }
            }
        };
        // The method returns at once; every outcome arrives later through the listener.
        queryThread.start();
    }

    /**
     * Queries Google Play by the package name.
     *
     * @param packageName the package name (ex: com.android.vending)
     * @param listener the listener
     *            {@link com.valdaza.apps.google.play.api.GoogleMarketApi.OnMarketResultsListener}
     */
    public void queryMarketByPackageName(final String packageName,
            final OnMarketResultsListener listener) {
        numRunning++;
        Log.i(TAG, "Searching market for " + packageName + " ...");
        // Adds the pname: prefix only when it is missing: "com.android.vending" becomes
        // "pname:com.android.vending", while "pname:com.android.vending" is used as is.
        final String query = packageName.startsWith("pname:") ? packageName
                : "pname:" + packageName;
        Thread queryThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                sendStart(listener);
                try {
                    MarketSession session = null;
                    try {
                        session = getMarketSession();

                        // Start index 0 and count 1 ask for a single match, the package itself.
                        AppsRequest appsRequest = AppsRequest.newBuilder().setQuery(query)
                                .setStartIndex(0).setEntriesCount(1).setWithExtendedInfo(true)
                                .build();
                        session.append(appsRequest, new Callback<AppsResponse>() {
                            @Override
                            public void onResult(ResponseContext context, AppsResponse response) {
                                // No results
                                if (response.getAppCount() == 0) {
                                    // onFailed receives the name as passed in, not the prefixed
                                    // query.
                                    sendFailed(listener, packageName);
                                } else {
                                    sendResult(listener, response);
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.i(TAG, "Failed to query for package " + packageName, e);
                        sendFailed(listener, packageName);
                        return;
                    }
                    try {
                        session.flush();
                    } catch (Exception e) {
                    }
                } finally {
                    numRunning--;
                    sendFinished(listener);
                }
            }
        };
        queryThread.start();
    }

    /**
     * Queries Google Play for multiple package names.
     *
     * @param packageNames the list of package names
     * @param listener the listener
     *            {@link com.valdaza.apps.google.play.api.GoogleMarketApi.OnMarketResultsListener}
     */
    public void multiQueryByPackageName(final String[] packageNames,
            final OnMarketResultsListener listener) {
        // One worker handles the whole array in order; onStart and onFinished are each posted
        // once, around all the lookups.
        numRunning++;
        Thread queryThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                sendStart(listener);
                try {
                    // Each name gets its own pname: query, built the same way as in
                    // queryMarketByPackageName.
                    for (final String packageName : packageNames) {
                        Log.i(TAG, "Searching market for " + packageName + " ...");
                        final String query = packageName.startsWith("pname:") ? packageName
                                : "pname:" + packageName;
                        MarketSession session = null;
                        try {
                            // A new session is built for each package; after the first fetch it
                            // reuses the cached auth token.
                            session = getMarketSession();

                            AppsRequest appsRequest = AppsRequest.newBuilder().setQuery(query)
                                    .setStartIndex(0).setEntriesCount(1).setWithExtendedInfo(true)
                                    .build();
                            session.append(appsRequest, new Callback<AppsResponse>() {
                                @Override
                                public void onResult(ResponseContext context, AppsResponse response) {
                                    // No results
                                    if (response.getAppCount() == 0) {
                                        sendFailed(listener, packageName);
                                    } else {
                                        // In a batch, onResult can be called several times, once
                                        // for each package that matched.
                                        sendResult(listener, response);
                                    }
                                }
                            });

                        } catch (Exception e) {
                            Log.i(TAG, "Failed to query for package " + packageName, e);
                            sendFailed(listener, packageName);
                            // A failure for one package is reported and the loop moves on, so one
                            // bad name does not stop the batch.
                            continue;
                        }
                        try {
                            session.flush();
                        } catch (Exception e) {
                        }
                    }
                } finally {
                    // With an empty array the loop does nothing, and the listener gets only
                    // onStart and onFinished.
                    numRunning--;
                    sendFinished(listener);
                }
            }
        };
        queryThread.start();
    }

    /**
     * Queries for app screenshots.
     *
     * @param appId the package name (ex: com.android.vending)
     * @param screenshotNumber the image number
     * @param listener the listener
     *            {@link OnScreenshotResultsListener}
     */
    public void getAppScreenshots(final String appId, final String screenshotNumber,
            final OnScreenshotResultsListener listener) {
        Log.i(TAG, "Getting screenshot for " + appId + " ...");
        // Called synchronously on the caller's thread before the worker starts; the listener is
        // used without a null check, so it must not be null.
        listener.onStart();
        // Counted after onStart, unlike the app queries, which count first and post onStart from
        // the worker.
        numRunning++;
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    GetImageRequest imgReq = null;
                    MarketSession session = null;
                    try {
                        imgReq = GetImageRequest.newBuilder().setAppId(appId)
                                .setImageUsage(GetImageRequest.AppImageUsage.SCREENSHOT)
                                .setImageId(screenshotNumber).build();
                        // If getMarketSession returns null, append throws and the listener gets
                        // onFailed with the app id.
                        session = getMarketSession();
                        // callback
                        session.append(imgReq, new Callback<GetImageResponse>() {
                            @Override
                            public void onResult(ResponseContext context,
                                    final GetImageResponse response) {
                                // The response is forwarded as received, with no check for empty
                                // content.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResult(response);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        Log.i(TAG, "Failed getting screenshot for " + appId, e);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(appId);
                            }
                        });
                        return;
                    }
                    try {
                        session.flush();
                    } catch (Exception e) {
                    }
                } finally {
                    numRunning--;
                    // Posted last, after any result or failure this worker posted.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished();
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Queries for app icon.
     *
     * @param appId the package name (ex: com.android.vending)
     * @param listener the listener
     *            {@link OnScreenshotResultsListener}
     */
    public void getAppIcon(final String appId, final OnScreenshotResultsListener listener) {
        Log.i(TAG, "Getting app icon for " + appId + " ...");
        listener.onStart();
        numRunning++;
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    GetImageRequest imgReq = null;
                    MarketSession session = null;
                    try {
                        imgReq = GetImageRequest.newBuilder().setAppId(appId)
                                .setImageUsage(GetImageRequest.AppImageUsage.ICON).setImageId("1")
                                .build();
                        session = getMarketSession();
                        session.append(imgReq, new Callback<GetImageResponse>() {

                            @Override
                            public void onResult(ResponseContext context,
                                    final GetImageResponse response) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResult(response);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        Log.i(TAG, "Failed getting icon for " + appId);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(appId);
                            }
                        });
                        return;
                    }
                    try {
                        session.flush();
                    } catch (Exception e) {
                    }
                } finally {
                    // Exits the same way as the screenshot request.
                    numRunning--;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished();
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Queries for app comments.
     *
     * @param appId the package name (ex: com.android.vending)
     * @param startIndex the start index for results
     * @param entriesCount the number of entries to retrieve
     * @param listener the listener
     *            {@link OnCommentResultsListener}
     */
    public void getAppComments(final String appId, final int startIndex, final int entriesCount,
            final OnCommentResultsListener listener) {
        Log.i(TAG, "Getting app comments for " + appId + " ... (index=" + startIndex
                + " entries_count=" + entriesCount + ")");
        // As with the image requests, onStart runs on the caller's thread and the listener must
        // not be null.
        listener.onStart();
        numRunning++;
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    CommentsRequest commentsRequest = null;
                    MarketSession session = null;
                    try {
                        // startIndex and entriesCount go straight into the request; for example,
                        // 10 and 5 ask for a page of five comments starting at index 10.
                        commentsRequest = CommentsRequest.newBuilder().setAppId(appId)
                                .setStartIndex(startIndex).setEntriesCount(entriesCount).build();
                        session = getMarketSession();
                        session.append(commentsRequest, new Callback<CommentsResponse>() {

                            @Override
                            public void onResult(ResponseContext context,
                                    final CommentsResponse response) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Comment pages are forwarded as received, even when they
                                        // hold no comments.
                                        listener.onResult(response);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        Log.i(TAG, "Failed getting comments for " + appId, e);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(appId);
                            }
                        });
                        return;
                    }
                    try {
                        session.flush();
                    } catch (Exception e) {
                    }
                } finally {
                    // onFinished is posted on every exit path, including after a failure.
                    numRunning--;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished();
                        }
                    });
                }
            }
        };
        t.start();
    }

    public String getAndroidId() {
        // Only the first call queries the provider; later calls return the cached value.
        if (androidId == null) {
            // Preset to "1" so that every early return and every parse failure still yields a
            // non-null id.
            androidId = "1";
            final Cursor c = mContext.getContentResolver().query(URI, null, null,
                    new String[] {
                        ID_KEY
                    }, null);

            // An empty cursor, or one with fewer than two columns, leaves the default "1".
            if (!c.moveToFirst() || c.getColumnCount() < 2) {
                c.close();
                return androidId;
            }

            try {
                // Column 1 holds a decimal number, which is rewritten in hex, so "255" becomes
                // "ff"; a non-numeric value throws NumberFormatException, the stack trace is
                // printed, and the default stays.
                androidId = Long.toHexString(Long.parseLong(c.getString(1)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            c.close();
            if (androidId == null)
                androidId = "1";
        }
        return androidId;
    }

    /**
     * Constructs a {@link MarketSession}.
     *
     * @return {@link MarketSession}
     */
    public MarketSession getMarketSession() {
        final AccountManager am = AccountManager.get(mContext);
        // Only accounts of type "com.google" are considered, and the first one supplies the token.
        Account[] accounts = am.getAccountsByType("com.google");
        MarketSession session = null;
        if (accounts.length > 0) {
            try {
                // The token is fetched once per instance; later sessions reuse it.
                if (authToken == null) {
                    AccountManagerFuture<Bundle> accFut = null;
                    // API 14 and later use the overload that takes an options Bundle; earlier
                    // levels use the older form below.
                    if (Build.VERSION.SDK_INT >= 14)
                        accFut = am.getAuthToken(accounts[0], "android", null, true, null, null);
                    else
                        // this was deprecated in api 14
                        accFut = am.getAuthToken(accounts[0], "android", true, null, null);
                    // getResult blocks until the account manager answers, so this method must run
                    // off the main thread; every caller in this code invokes it from a worker
                    // thread.
                    Bundle authTokenBundle = accFut.getResult();
                    // If the bundle has no token, getString returns null and toString throws; the
                    // catch below then makes this method return null.
                    authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN).toString();
                }

                session = new MarketSession();
                session.setAuthSubToken(authToken);
                session.setLocale(Locale.ENGLISH);

                // Device name and SDK level joined by a colon; device "foo" on SDK "19" gives
                // "foo:19".
                session.getContext().setDeviceAndSdkVersion(Build.DEVICE + ":" + Build.VERSION.SDK);
                session.getContext().setAndroidId(getAndroidId());

                TelephonyManager manager = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Mobile country code and network code of the SIM operator.
                session.getContext().setSimOperatorNumeric(manager.getSimOperator());

                try {
                    // Reports the installed Play Store version code; if that package is absent,
                    // the exception is swallowed and no version is set.
                    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                            "com.android.vending", 0);
                    int versionCode = packageInfo.versionCode;
                    session.getContext().setVersion(versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                }

                // Stored so that a later call on a device with no Google accounts can still return
                // it.
                mMarketSession = session;
            } catch (Exception e) {
                Log.e(TAG, "Failed getting market session", e);
                // Any failure, including token retrieval, yields null, while mMarketSession keeps
                // whatever session was stored before.
                session = null;
            }
        } else {
            // No Google account: falls back to the last stored session, which is null if none was
            // ever built.
            session = mMarketSession;
        }

        // Callers must handle a null return; the query methods do so by reporting onFailed.
        return session;
    }
}
