/*
 * Activity that reads a request from its launch extras, runs it through GoogleMarketApi and
 * returns the outcome with setResult before finishing. The request_code extra chooses between a
 * single package lookup, a batch of package lookups, or only checking that a market session can be
 * obtained. A single lookup returns flat app-detail extras, and a batch returns one Bundle per
 * found package. Missing extras, an unknown code or a failed single lookup end with
 * RESULT_CANCELED. A progress dialog is shown while a lookup runs unless hide_progressbar is true.
 */
package com.valdaza.apps.google.play.api;

import static com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiRequestCodes.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;
import com.gc.android.market.api.model.Market.App;
import com.gc.android.market.api.model.Market.AppsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Activity} to help with the use of
 * {@link com.gc.android.market.api.MarketSession}.
 *
 * <ul>
 * <li><strong>Tags:</strong></li>
 * <ul>
 * <li>{@code hide_progressbar}: boolean</li>
 * <li>{@code request_code}: int</li>
 * <li>{@code package}: String</li>
 * <li>{@code packages}: Array String</li>
 * </ul>
 * </ul>
 */
public class MarketApiActivity extends Activity {

    private GoogleMarketApi mGoogleMarketApi;

    /**
     * Created on the thread that first initializes the class; the account check posts its outcome
     * through it.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Defaults to showing the dialog; onCreate sets it from hide_progressbar.
     */
    private boolean mShowProgress = true;

    /**
     * Created in the onStart callbacks only when mShowProgress is true, so it stays null
     * otherwise; every later use checks for that.
     */
    private ProgressDialog mPbarDialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent callingIntent = getIntent();
        // Check if it has data
        Bundle b = callingIntent.getExtras();
        // Without extras there is no request to run, so the activity ends as canceled.
        if (b == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            mGoogleMarketApi = new GoogleMarketApi(this);
            mShowProgress = !b.getBoolean("hide_progressbar", false);
            // A missing request_code reads as 0 and is dispatched like any other value.
            int type = b.getInt("request_code");
            switch (type) {
            case REQUEST_SINGLE_PACKAGE_SEARCH: { // Single Package Name
                String pkg = b.getString("package");
                queryMarketForPackage(pkg);
                break;
            }
            case REQUEST_MULTI_PACKAGE_SEARCH: { // Multi-task
                String[] pkgArray = b.getStringArray("packages");
                queryMarketForPackages(pkgArray);
                break;
            }
            case REQUEST_ACCOUNT_ACCESS: { // Check if a market session can be obtained
                // getMarketSession blocks on the token request, so it runs on a worker thread;
                // setResult and finish are then posted back through mHandler.
                new Thread() {
                    public void run() {
                        Looper.prepare();
                        final MarketSession session = mGoogleMarketApi.getMarketSession();
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (session == null) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                } else {
                                    // Only success is reported, as an empty intent; the session
                                    // itself is not returned.
                                    setResult(RESULT_OK, new Intent());
                                    finish();
                                }
                            }
                        });
                    }
                }.start();
                break;
            }
            // Unknown codes end as canceled.
            default: {
                setResult(RESULT_CANCELED);
                finish();
            }
            }
        }
    }

    private void queryMarketForPackage(String pkg) {
        mGoogleMarketApi.queryMarketByPackageName(pkg,
                new GoogleMarketApi.OnMarketResultsListener() {
                    @Override
                    public void onStart() {
                        if (mShowProgress) {
                            mPbarDialog = new ProgressDialog(MarketApiActivity.this);
                            mPbarDialog.setMessage("Please Wait...");
                            mPbarDialog.show();
                        }
                    }

                    @Override
                    public void onResult(AppsResponse appsResponse) {
                        // sendSinglePackageResponse sets RESULT_OK and finishes; onFinished
                        // dismisses the dialog whether this method or onFailed ran.
                        sendSinglePackageResponse(appsResponse);
                    }

                    @Override
                    public void onFailed(String packageName) {
                        // A lookup that threw or matched nothing ends as canceled.
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onFinished() {
                        if (mShowProgress && mPbarDialog != null)
                            mPbarDialog.dismiss();
                    }
                });
    }

    /**
     * Filled only from listener callbacks, which all run through GoogleMarketApi's Handler.
     */
    private void queryMarketForPackages(final String[] pkgArray) {
        final List<AppsResponse> appsResponses = new ArrayList<AppsResponse>();
        mGoogleMarketApi.multiQueryByPackageName(pkgArray,
                new GoogleMarketApi.OnMarketResultsListener() {
                    @Override
                    public void onStart() {
                        if (mShowProgress) {
                            mPbarDialog = new ProgressDialog(MarketApiActivity.this);
                            mPbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mPbarDialog.setCancelable(false);
                            mPbarDialog.setProgress(0);
                            // Max equals the package count, and each onResult or onFailed adds
                            // one; three names with two found and one failing fill the bar to 3.
                            mPbarDialog.setMax(pkgArray.length);
                            mPbarDialog.show();
                        }
                    }

                    @Override
                    public void onResult(AppsResponse appsResponse) {
                        appsResponses.add(appsResponse);
                        if (mShowProgress && mPbarDialog != null)
                            mPbarDialog.incrementProgressBy(1);
                    }

                    @Override
                    public void onFailed(String packageName) {
                        if (mShowProgress && mPbarDialog != null)
                            mPbarDialog.incrementProgressBy(1);
                    }

                    @Override
                    public void onFinished() {
                        if (mShowProgress && mPbarDialog != null)
                            mPbarDialog.dismiss();
                        // Sends whatever was collected, even when every lookup failed; in that
                        // case the result is RESULT_OK with an empty packages array.
                        sendMultiPackageResponse(appsResponses);
                    }
                });
    }

    private void sendSinglePackageResponse(final AppsResponse appsResponse) {
        // Only the first app of the response is used; GoogleMarketApi delivers only responses with
        // at least one app.
        final App app = appsResponse.getApp(0);
        final Market.App.ExtendedInfo ei = app.getExtendedInfo();

        List<String> permissionsList = ei.getPermissionIdList();
        String[] permissionsArray = null;
        if (permissionsList != null) {
            // A null permission list leaves the permissions extra null rather than an empty array.
            permissionsArray = permissionsList.toArray(new String[0]);
        }

        // Send the data
        final Intent i = new Intent();
        // apps_response carries the text form of the App message, while the batch path stores the
        // text of the whole AppsResponse.
        i.putExtra("apps_response", app.toString());
        i.putExtra("package_name", app.getPackageName());
        i.putExtra("id", app.getId());
        i.putExtra("title", app.getTitle());
        i.putExtra("category", ei.getCategory());
        i.putExtra("app_type", app.getAppType().toString());
        i.putExtra("creator", app.getCreator());
        i.putExtra("creator_id", app.getCreatorId());
        i.putExtra("version", app.getVersion());
        i.putExtra("version_code", app.getVersionCode());
        i.putExtra("rating", app.getRating());
        i.putExtra("ratings_count", app.getRatingsCount());
        i.putExtra("description", ei.getDescription());
        i.putExtra("price", app.getPrice());
        i.putExtra("currency", app.getPriceCurrency());
        i.putExtra("email", ei.getContactEmail());
        i.putExtra("website", ei.getContactWebsite());
        i.putExtra("download_count", ei.getDownloadsCount());
        i.putExtra("download_text", ei.getDownloadsCountText());
        i.putExtra("install_size", ei.getInstallSize());
        i.putExtra("permissions", permissionsArray);
        i.putExtra("promo_video", ei.getPromotionalVideo());
        i.putExtra("recent_changes", ei.getRecentChanges());

        setResult(RESULT_OK, i);
        finish();
    }

    private void sendMultiPackageResponse(List<AppsResponse> appsResponses) {
        final Intent i = new Intent();
        List<String> pkgList = new ArrayList<String>();
        // Null responses are skipped; a package whose lookup failed has no response here, so it is
        // missing from the result.
        for (AppsResponse appsResponse : appsResponses) {
            if (appsResponse == null)
                continue;
            final App app = appsResponse.getApp(0);
            final Market.App.ExtendedInfo ei = app.getExtendedInfo();

            final String packageName = app.getPackageName();

            List<String> permissionsList = ei.getPermissionIdList();
            String[] permissionsArray = null;
            if (permissionsList != null) {
                permissionsArray = permissionsList.toArray(new String[0]);
            }

            // Send the data
            Bundle b = new Bundle();
            b.putString("apps_response", appsResponse.toString());
            b.putString("package_name", packageName);
            b.putString("id", app.getId());
            b.putString("title", app.getTitle());
            b.putString("category", ei.getCategory());
            b.putString("app_type", app.getAppType().toString());
            b.putString("creator", app.getCreator());
            b.putString("creator_id", app.getCreatorId());
            b.putString("version", app.getVersion());
            b.putInt("version_code", app.getVersionCode());
            b.putString("rating", app.getRating());
            b.putInt("ratings_count", app.getRatingsCount());
            b.putString("description", ei.getDescription());
            b.putString("price", app.getPrice());
            b.putString("currency", app.getPriceCurrency());
            b.putString("email", ei.getContactEmail());
            b.putString("website", ei.getContactWebsite());
            b.putInt("download_count", ei.getDownloadsCount());
            b.putString("download_text", ei.getDownloadsCountText());
            b.putLong("install_size", ei.getInstallSize());
            b.putStringArray("permissions", permissionsArray);
            b.putString("promo_video", ei.getPromotionalVideo());
            b.putString("recent_changes", ei.getRecentChanges());
            // Each package's Bundle is stored under its own package name; a duplicate name
            // replaces the earlier Bundle, while pkgList still lists the name twice.
            i.putExtra(packageName, b);

            pkgList.add(packageName);
        }

        // packages lists the names in the order the responses arrived; responses for a.b then c.d
        // give ["a.b", "c.d"], and each name is also the key of its Bundle.
        String[] pkgArray = pkgList.toArray(new String[0]);
        i.putExtra("packages", pkgArray);
        setResult(RESULT_OK, i);
        finish();
    }
}
