/*
 * Runs market lookups for requests forwarded by the receiver and broadcasts the results back.
 * handleCommand reads the action and extras, gives every request a sender id, and calls one helper
 * per action. Each helper hands a listener to GoogleMarketApi, whose callbacks turn responses into
 * ACTION_SEND_RESPONSE or ACTION_RESPONSE_FAILED broadcasts and end with an ACTION_FINISHED
 * broadcast. The service stops itself after a finished reply or a rejected intent only when
 * GoogleMarketApi reports no work running, so several requests can be in flight at once. A
 * per-sender map records whether a multi package request wants one reply per package or one
 * combined reply.
 */
package com.valdaza.apps.google.play.api;

import static com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiActions.*;
import static com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiExtras.*;
import static com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiRequestCodes.*;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.gc.android.market.api.model.Market;
import com.gc.android.market.api.model.Market.App;
import com.gc.android.market.api.model.Market.AppsResponse;
import com.gc.android.market.api.model.Market.Comment;
import com.gc.android.market.api.model.Market.CommentsResponse;
import com.gc.android.market.api.model.Market.GetImageResponse;
import com.valdaza.apps.google.play.api.GoogleMarketApi.OnCommentResultsListener;
import com.valdaza.apps.google.play.api.GoogleMarketApi.OnMarketResultsListener;
import com.valdaza.apps.google.play.api.GoogleMarketApi.OnScreenshotResultsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MarketApiService extends Service {

	private static final String TAG = "MarketApiService";

	/**
	 * Created once in onCreate and shared by every request. Its isRunning state decides when the
	 * service may stop.
	 */
	private GoogleMarketApi mGoogleMarketApi;
	/**
	 * Maps a sender id to the send-single-responses flag of its latest package request. Entries
	 * are written in handleCommand and read by the multi package callbacks, and are never removed
	 * here.
	 */
	private HashMap<String, Boolean> mSingleResponseMap;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service only through started intents and
		// broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mGoogleMarketApi = new GoogleMarketApi(this);
		mSingleResponseMap = new HashMap<String, Boolean>();
	}

	/**
	 * Serves platforms that call onStart directly. Where onStartCommand exists, it is overridden
	 * without calling super, so a request is not handled twice.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// With START_STICKY the system may restart the service after it is killed and deliver a
		// null intent, which handleCommand treats as an error.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {

		// A null intent, action or extras cannot be routed. The service stops only if no earlier
		// request is still running.
		if (intent == null || intent.getAction() == null
				|| intent.getExtras() == null) {
			Log.i(TAG, "Error in intent. Failed getting market info.");
			if (mGoogleMarketApi == null || !mGoogleMarketApi.isRunning()) {
				stopSelf();
			}
			return;
		}

		Log.i(TAG, "Handling command for " + intent.getAction() + "...");

		Bundle params = intent.getExtras();
		
		// Replies carry this id so a listener can pick out its own broadcasts. Without one, a
		// random id in 0 to Integer.MAX_VALUE - 1 is generated so replies still carry an id,
		// though the caller cannot know it in advance.
		String senderId = params.getString(EXTRA_SENDER_ID);
		if (senderId == null) {
			int randNum = new Random().nextInt(Integer.MAX_VALUE);
			senderId = Integer.toString(randNum);
		}

		if (intent.getAction().equals(ACTION_MARKET_QUERY)) {
			
			String query = params.getString(EXTRA_QUERY);
			// Values are read as sent. Clamping to 1..10 and to a non-negative index happens only
			// in the receiver, so intents sent straight to the service pass through unchanged.
			int entries = params.getInt(ENTRIES_COUNT);
			int index = params.getInt(START_INDEX);
			queryMarket(query, index, entries, senderId);
			
		} else if (intent.getAction().equals(ACTION_QUERY_PACKAGE)) {
			
			boolean sendSingleResponses = params
					.getBoolean(EXTRA_SEND_SINGLE_RESPONSES);
			// This must be stored before the lookup starts, because the multi package callbacks
			// unbox this entry. A later request with the same sender id replaces it.
			mSingleResponseMap.put(senderId, sendSingleResponses);

			// An absent code reads as 0 and falls to the default branch.
			switch (params.getInt(EXTRA_REQUEST_CODE)) {
			case REQUEST_SINGLE_PACKAGE_SEARCH:
				String packageName = params.getString(EXTRA_PACKAGE_TO_QUERY);
				queryMarketForPackage(packageName, senderId);
				break;
			case REQUEST_MULTI_PACKAGE_SEARCH:
				String[] packageNames = params.getStringArray(EXTRA_PACKAGES);
				queryMarketForPackages(packageNames, senderId);
				break;
			default:
				Log.i(TAG,
						"Request not specified. Failed getting market info (id: "
								+ senderId + ")");
				// Stops only when nothing else is running, since other requests may share this
				// service instance.
				if (!mGoogleMarketApi.isRunning()) {
					stopSelf();
				}
				break;
			}
			
		} else if (intent.getAction().equals(ACTION_GET_SCREENSHOT)) {
			
			String application = params.getString(EXTRA_APP_ID);
			String number = params.getString(EXTRA_SCREENSHOT_NUMBER);
			// Defaults to the first screenshot when none is named.
			if (number == null) {
				number = "1";
			}
			getScreenshot(application, number, senderId);
			
		} else if (intent.getAction().equals(ACTION_GET_COMMENTS)) {
			
			String application = params.getString(EXTRA_APP_ID);
			int entries = params.getInt(ENTRIES_COUNT);
			int startIndex = params.getInt(START_INDEX);
			getAppComments(application, entries, startIndex, senderId);
			
		} else if (intent.getAction().equals(ACTION_GET_APP_ICON)) {
			
			String application = params.getString(EXTRA_APP_ID);
			getAppIcon(application, senderId);
		} else {
			// Unknown actions do no work but still let the service stop when it is idle.
			if (!mGoogleMarketApi.isRunning()) {
				stopSelf();
			}
		}

	}
	
	private void queryMarket(final String query, int startIndex, int entriesCount, final String senderId) {
		mGoogleMarketApi.queryMarket(query, startIndex, entriesCount, new OnMarketResultsListener() {
			
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(AppsResponse response) {
				// An empty result is reported as a failure, with the query text in the package
				// name extra.
				if (response == null || response.getAppCount() == 0) {
					sendFailedResponse(query, senderId);
				} else {
					// All matches go out in one combined broadcast tagged REQUEST_MARKET_QUERY.
					sendMultiPackageResponse(response.getAppList(), senderId, REQUEST_MARKET_QUERY);
				}
			}

			@Override
			public void onFinished() {
				sendFinishedResponse(senderId);
			}

			@Override
			public void onFailed(String appPackage) {
				sendFailedResponse(appPackage, senderId);
			}
		});
	}

	private void queryMarketForPackage(final String packageName,
			final String senderId) {

		Log.i(TAG, "Getting market info for " + packageName + " ...");

		mGoogleMarketApi.queryMarketByPackageName(packageName,
				new OnMarketResultsListener() {
					@Override
					public void onFinished() {
						sendFinishedResponse(senderId);
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onResult(AppsResponse response) {
						// Only the first app of the response is reported, in a
						// REQUEST_SINGLE_PACKAGE_SEARCH reply.
						sendSinglePackageResponse(response, senderId);
					}

					@Override
					public void onFailed(String appPackage) {
						Log.i(TAG, "Failed getting market data for "
								+ appPackage + "!");
						sendFailedResponse(appPackage, senderId);
					}
				});

	}

	private void queryMarketForPackages(final String[] packageNames,
			final String senderId) {

		// Accumulates the first app of each non-empty result for the combined reply sent in
		// onFinished.
		final List<App> appsList = new ArrayList<App>();

		Log.i(TAG, "Getting market data for " + packageNames.length
				+ " packages...");

		OnMarketResultsListener listener = new OnMarketResultsListener() {
			@Override
			public void onFinished() {
				// When single responses were not asked for, all collected apps go out once, in
				// result order, before the finished broadcast, so listeners see the data before
				// the end marker. For example, three results of which one is empty give a combined
				// reply holding two apps.
				if (!mSingleResponseMap.get(senderId)) {
					sendMultiPackageResponse(appsList, senderId, REQUEST_MULTI_PACKAGE_SEARCH);
				}
				sendFinishedResponse(senderId);
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onResult(AppsResponse response) {
				if (response != null && response.getAppCount() > 0) {
					appsList.add(response.getApp(0));
				}
				// In single mode each result is broadcast at once as its own
				// REQUEST_SINGLE_PACKAGE_SEARCH reply.
				if (mSingleResponseMap.get(senderId)) {
					sendSinglePackageResponse(response, senderId);
				}
			}

			@Override
			public void onFailed(String appPackage) {
				Log.i(TAG, "Failed getting market data for " + appPackage + "!");
				sendFailedResponse(appPackage, senderId);
			}
		};

		mGoogleMarketApi.multiQueryByPackageName(packageNames, listener);

	}

	private void getScreenshot(final String appId, final String number,
			final String senderId) {

		mGoogleMarketApi.getAppScreenshots(appId, number,
				new OnScreenshotResultsListener() {
					@Override
					public void onFinished() {
						sendFinishedResponse(senderId);
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onResult(GetImageResponse response) {
						// Missing image data is reported as a failure for the app id.
						if (response != null
								&& response.getImageData() != null) {
							Intent intent = new Intent();
							intent.setAction(ACTION_SEND_RESPONSE);
							intent.putExtra(EXTRA_REQUEST_CODE,
									REQUEST_SCREENSHOT);
							// The image bytes are sent as a byte array together with the app id
							// and screenshot number, so a listener can match the reply to the
							// image it requested.
							intent.putExtra(EXTRA_SCREENSHOT_BYTEARRAY,
									response.getImageData().toByteArray());
							intent.putExtra(EXTRA_APP_ID, appId);
							intent.putExtra(EXTRA_SENDER_ID, senderId);
							intent.putExtra(EXTRA_SCREENSHOT_NUMBER, number);
							sendBroadcast(intent);
						} else {
							sendFailedResponse(appId, senderId);
						}
					}

					@Override
					public void onFailed(String appPackage) {
						sendFailedResponse(appPackage, senderId);
					}
				});

	}

	public void getAppIcon(final String appId, final String senderId) {

		mGoogleMarketApi.getAppIcon(appId, new OnScreenshotResultsListener() {
			@Override
			public void onFinished() {
				sendFinishedResponse(senderId);

			}

			@Override
			public void onStart() {
			}

			@Override
			public void onResult(GetImageResponse response) {
				if (response != null && response.getImageData() != null) {
					Intent intent = new Intent();
					intent.setAction(ACTION_SEND_RESPONSE);
					intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_APPICON);
					// Icon bytes use the APP_ICON key, not the screenshot key, and the reply is
					// tagged REQUEST_APPICON.
					intent.putExtra(APP_ICON, response.getImageData()
							.toByteArray());
					intent.putExtra(EXTRA_APP_ID, appId);
					intent.putExtra(EXTRA_SENDER_ID, senderId);
					sendBroadcast(intent);
				} else {
					sendFailedResponse(appId, senderId);
				}
			}

			@Override
			public void onFailed(String appPackage) {
				sendFailedResponse(appPackage, senderId);
			}
		});

	}

	public void getAppComments(final String appId, int entries, int startIndex,
			final String senderId) {

		// Here the start index is passed before the entry count, the reverse of this method's own
		// parameter order.
		mGoogleMarketApi.getAppComments(appId, startIndex, entries,
				new OnCommentResultsListener() {
					@Override
					public void onFinished() {
						sendFinishedResponse(senderId);
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onResult(CommentsResponse response) {
						// Zero comments is reported as a failure, not as an empty reply.
						if (response == null || response.getCommentsCount() == 0) {
							Log.i(TAG, "Failed getting app comments");
							sendFailedResponse(appId, senderId);
						} else {
							int commentCount = response.getCommentsCount();
							Log.i(TAG, "Retreived " + commentCount
									+ " comments for " + appId);
							// Comments are flattened into parallel arrays of strings and
							// primitives that fit as intent extras. Index i of every array refers
							// to comment i of the response.
							String[] authorArray = new String[commentCount];
							String[] userIDArray = new String[commentCount];
							String[] commentTextArray = new String[commentCount];
							long[] commentTimeArray = new long[commentCount];
							int[] ratingArray = new int[commentCount];
							Comment comment;
							for (int i = 0; i < commentCount; i++) {
								comment = response.getComments(i);
								authorArray[i] = comment.getAuthorName();
								commentTimeArray[i] = comment.getCreationTime();
								ratingArray[i] = comment.getRating();
								userIDArray[i] = comment.getAuthorId();
								commentTextArray[i] = comment.getText();
							}
							Intent intent = new Intent();
							intent.setAction(ACTION_SEND_RESPONSE);
							intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_COMMENTS);
							intent.putExtra(EXTRA_APP_ID, appId);
							intent.putExtra(EXTRA_SENDER_ID, senderId);
							intent.putExtra(COMMENTS_AUTHOR_ARRAY, authorArray);
							intent.putExtra(COMMENTS_USERID_ARRAY, userIDArray);
							intent.putExtra(COMMENTS_TEXT_ARRAY, commentTextArray);
							intent.putExtra(COMMENTS_RATING_ARRAY, ratingArray);
							intent.putExtra(COMMENTS_TIME_ARRAY, commentTimeArray);
							sendBroadcast(intent);
						}
					}

					@Override
					public void onFailed(String appPackage) {
						sendFailedResponse(appPackage, senderId);
					}
				});

	}

	/**
	 * Failures carry no request code. The package name extra holds whatever identifies the
	 * request, whether a package, an app id or a query string, and the sender id tells listeners
	 * whose request failed.
	 */
	private void sendFailedResponse(String appPackage, String senderId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_RESPONSE_FAILED);
		intent.putExtra(EXTRA_REQUEST_FAILED, true);
		intent.putExtra(EXTRA_PACKAGE_NAME, appPackage);
		intent.putExtra(EXTRA_SENDER_ID, senderId);
		sendBroadcast(intent);
	}

	/**
	 * Sent at the end of every request. After broadcasting, the service stops if GoogleMarketApi
	 * has nothing running, so this is where an idle service shuts down.
	 */
	private void sendFinishedResponse(String senderId) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_FINISHED);
		intent.putExtra(EXTRA_SENDER_ID, senderId);
		
		sendBroadcast(intent);
				
		if (!mGoogleMarketApi.isRunning()) {
			stopSelf();
		}
		
	}

	/**
	 * Reports only the first app of the response, so that app must exist. Besides the separate
	 * fields, the whole app is also sent in its string form under EXTRA_APPS_RESPONSE.
	 */
	private void sendSinglePackageResponse(AppsResponse response,
			String senderId) {

		App app = response.getApp(0);
		Market.App.ExtendedInfo marketInfo = app.getExtendedInfo();
		List<String> permissionsList = marketInfo.getPermissionIdList();
		// Stays null when no permission list is returned, so the permissions extra may be null.
		String[] permissionsArray = null;

		if (permissionsList != null) {
			permissionsArray = permissionsList.toArray(new String[0]);
		}

		Intent intent = new Intent();

		intent.setAction(ACTION_SEND_RESPONSE);
		intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_SINGLE_PACKAGE_SEARCH);
		intent.putExtra(EXTRA_APPS_RESPONSE, app.toString());
		intent.putExtra(EXTRA_PACKAGE_NAME, app.getPackageName());
		intent.putExtra(EXTRA_ID, app.getId());
		intent.putExtra(EXTRA_TITLE, app.getTitle());
		intent.putExtra(EXTRA_CATEGORY, marketInfo.getCategory());
		intent.putExtra(EXTRA_TYPE, app.getAppType().toString());
		intent.putExtra(EXTRA_CREATOR, app.getCreator());
		intent.putExtra(EXTRA_CREATOR_ID, app.getCreatorId());
		intent.putExtra(EXTRA_VERSION, app.getVersion());
		intent.putExtra(EXTRA_VERSION_CODE, app.getVersionCode());
		intent.putExtra(EXTRA_RATING, app.getRating());
		intent.putExtra(EXTRA_RATINGS_COUNT, app.getRatingsCount());
		intent.putExtra(EXTRA_DESCRIPTION, marketInfo.getDescription());
		intent.putExtra(EXTRA_PRICE, app.getPrice());
		intent.putExtra(EXTRA_CURRENCY, app.getPriceCurrency());
		intent.putExtra(EXTRA_EMAIL, marketInfo.getContactEmail());
		intent.putExtra(EXTRA_WEBSITE, marketInfo.getContactWebsite());
		intent.putExtra(EXTRA_DOWNLOAD_COUNT, marketInfo.getDownloadsCount());
		intent.putExtra(EXTRA_DOWNLOAD_TEXT,
				marketInfo.getDownloadsCountText());
		intent.putExtra(EXTRA_INSTALL_SIZE, marketInfo.getInstallSize());
		intent.putExtra(EXTRA_PERMISSIONS, permissionsArray);
		intent.putExtra(EXTRA_PROMO_VIDEO, marketInfo.getPromotionalVideo());
		intent.putExtra(EXTRA_RECENT_CHANGES, marketInfo.getRecentChanges());
		intent.putExtra(EXTRA_SCREENSHOT_COUNT,
				marketInfo.getScreenshotsCount());
		intent.putExtra(EXTRA_SENDER_ID, senderId);

		sendBroadcast(intent);

	}

	/**
	 * Builds one broadcast for many apps. Each app's fields go into a Bundle stored under the
	 * app's package name, and EXTRA_PACKAGES lists those names in order so a listener can look the
	 * bundles up. For example, apps a.x and b.y give extras a.x and b.y holding their bundles, and
	 * packages equal to [a.x, b.y].
	 */
	private void sendMultiPackageResponse(List<App> appList, String senderId, int requestCode) {
		App app;
		Intent intent = new Intent();
		List<String> packageList = new ArrayList<String>();
		for (int i = 0; i < appList.size(); i++) {
			app = appList.get(i);
			Market.App.ExtendedInfo marketInfo = app
					.getExtendedInfo();
			String packageName = app.getPackageName();
			List<String> permissionsList = marketInfo.getPermissionIdList();
			String[] permissionsArray = null;
			if (permissionsList != null) {
				permissionsArray = permissionsList.toArray(new String[0]);
			}
			Bundle appsBundle = new Bundle();
			appsBundle.putString(EXTRA_PACKAGE_NAME, packageName);
			appsBundle.putString(EXTRA_ID, app.getId());
			appsBundle.putString(EXTRA_TITLE, app.getTitle());
			appsBundle.putString(EXTRA_CATEGORY, marketInfo.getCategory());
			appsBundle.putString(EXTRA_TYPE, app.getAppType().toString());
			appsBundle.putString(EXTRA_CREATOR, app.getCreator());
			appsBundle.putString(EXTRA_CREATOR_ID, app.getCreatorId());
			appsBundle.putString(EXTRA_VERSION, app.getVersion());
			appsBundle.putInt(EXTRA_VERSION_CODE, app.getVersionCode());
			appsBundle.putString(EXTRA_RATING, app.getRating());
			appsBundle.putInt(EXTRA_RATINGS_COUNT, app.getRatingsCount());
			appsBundle.putString(EXTRA_DESCRIPTION, marketInfo.getDescription());
			appsBundle.putString(EXTRA_PRICE, app.getPrice());
			appsBundle.putString(EXTRA_CURRENCY, app.getPriceCurrency());
			appsBundle.putString(EXTRA_EMAIL, marketInfo.getContactEmail());
			appsBundle.putString(EXTRA_WEBSITE, marketInfo.getContactWebsite());
			appsBundle.putInt(EXTRA_DOWNLOAD_COUNT,
					marketInfo.getDownloadsCount());
			appsBundle.putString(EXTRA_DOWNLOAD_TEXT,
					marketInfo.getDownloadsCountText());
			appsBundle.putLong(EXTRA_INSTALL_SIZE, marketInfo.getInstallSize());
			appsBundle.putStringArray(EXTRA_PERMISSIONS, permissionsArray);
			appsBundle
					.putString(EXTRA_PROMO_VIDEO, marketInfo.getPromotionalVideo());
			appsBundle
					.putString(EXTRA_RECENT_CHANGES, marketInfo.getRecentChanges());
			appsBundle.putInt(EXTRA_SCREENSHOT_COUNT,
					marketInfo.getScreenshotsCount());
			// A repeated package name replaces the earlier bundle under that key, while the list
			// still names it twice.
			intent.putExtra(packageName, appsBundle);
			packageList.add(packageName);
		}
		intent.setAction(ACTION_SEND_RESPONSE);
		intent.putExtra(EXTRA_SENDER_ID, senderId);
		// The caller supplies the tag, REQUEST_MARKET_QUERY or REQUEST_MULTI_PACKAGE_SEARCH, since
		// both paths share this builder.
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		intent.putExtra(EXTRA_PACKAGES, packageList.toArray(new String[0]));
		sendBroadcast(intent);
	}
}
