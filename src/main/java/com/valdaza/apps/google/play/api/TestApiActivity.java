/*
 * Sends package-info queries as broadcasts and shows the replies that come back as broadcasts. A
 * single query uses the package typed in the autocomplete field. The menu can start a
 * multi-package query over every launcher app, or show an auth token or Android ID in a dialog.
 * The click and menu handlers share mPbarDialog and mResults with mMarketInfoReceiver. The
 * receiver uses the sender_id extra to tell multi-package replies from single replies.
 */
package com.valdaza.apps.google.play.api;

import static com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiRequestCodes.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestApiActivity extends Activity {
	/**
	 * Sent as sender_id on multi-package requests. Replies carrying it are added to mResults,
	 * while other replies replace the results text.
	 */
	private static final String MULTI_PKG_SENDER_ID = "multi_pkg_request";

	private Button mQueryButton;
	private AutoCompleteTextView mQueryEditText;
	private TextView mQueryResultsText;
	/**
	 * Each new request replaces this dialog. It is non-cancelable, so only an ACTION_FINISHED
	 * reply dismisses it.
	 */
	private ProgressDialog mPbarDialog;
	/**
	 * Holds result lines across multi-package replies. It is cleared before each multi-package
	 * request is sent.
	 */
	private String mResults = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mQueryButton = findViewById(R.id.button);
		mQueryEditText = findViewById(R.id.query);
		mQueryResultsText = findViewById(R.id.results);

		// Builds the autocomplete suggestions from launcher activities. A package with two
		// launcher activities still appears only once, because of the contains check.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolves = getPackageManager().queryIntentActivities(
				intent, 0);
		List<String> packageNames = new ArrayList<String>();
		for (ResolveInfo ri : resolves) {
			if (!packageNames.contains(ri.activityInfo.packageName))
				packageNames.add(ri.activityInfo.packageName);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, packageNames);
		mQueryEditText.setAdapter(adapter);

		// The receiver stays registered until onDestroy, so replies arrive only while this
		// activity exists.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valdaza.apps.google.play.api.ACTION_SEND_RESPONSE");
		intentFilter.addAction("com.valdaza.apps.google.play.api.ACTION_RESPONSE_FAILED");
		intentFilter.addAction("com.valdaza.apps.google.play.api.ACTION_FINISHED");
		registerReceiver(mMarketInfoReceiver, intentFilter);

		mQueryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mQueryEditText.getWindowToken(), 0);
				mPbarDialog = new ProgressDialog(TestApiActivity.this);
				mPbarDialog.setCancelable(false);
				mPbarDialog.setMessage("Please Wait...");
				mPbarDialog.show();
				Intent intent = new Intent();
				intent.setAction("com.valdaza.apps.google.play.api.ACTION_QUERY_PACKAGE");
				intent.putExtra("request_code", REQUEST_SINGLE_PACKAGE_SEARCH);
				// The text is sent exactly as typed, so an empty field sends an empty package
				// string.
				intent.putExtra("package", mQueryEditText.getText().toString());
				sendBroadcast(intent);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mMarketInfoReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Show Auth Token");
		menu.add(0, 2, 0, "Show Android ID");
		menu.add(0, 3, 0, "Query Installed Apps");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			final GoogleMarketApi api = new GoogleMarketApi(this);
			final Handler handler = new Handler();
			new Thread() {
				@Override
				public void run() {
					// The session lookup runs on this worker thread. The dialog is posted through
					// a Handler created on the main thread, so the UI is built there. A null
					// session shows nothing.
					Looper.prepare();
					if (api.getMarketSession() != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(TestApiActivity.this)
								.setTitle("Auth Token")
								.setMessage(api.getAuthToken()).show();
							}
						});
					}
				}
			}.start();
			return true;
		case 2:
			// Unlike case 1, this reads the Android ID directly on the calling thread.
			GoogleMarketApi api2 = new GoogleMarketApi(this);
			new AlertDialog.Builder(this).setTitle("Android ID")
			.setMessage(api2.getAndroidId()).show();
			return true;
		case 3:
			PackageManager pm = getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolves = pm
					.queryIntentActivities(intent, 0);
			List<String> packages = new ArrayList<String>();
			for (ResolveInfo ri : resolves) {
				if (!packages.contains(ri.activityInfo.packageName))
					packages.add(ri.activityInfo.packageName);
			}
			// The bar's maximum is the number of distinct packages. The receiver adds one for each
			// success or failure reply, so 12 packages fill the bar after 12 replies.
			mPbarDialog = new ProgressDialog(this);
			mPbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mPbarDialog.setCancelable(false);
			mPbarDialog.setProgress(0);
			mPbarDialog.setMax(packages.size());
			mPbarDialog.show();
			mResults = "";
			// The packages are sent in alphabetical order.
			Collections.sort(packages);
			Intent intent2 = new Intent();
			intent2.setAction("com.valdaza.apps.google.play.api.ACTION_QUERY_PACKAGE");
			intent2.putExtra("request_code", REQUEST_MULTI_PACKAGE_SEARCH);
			intent2.putExtra("send_single_responses", true);
			intent2.putExtra("packages",
					packages.toArray(new String[] {}));
			intent2.putExtra("sender_id", MULTI_PKG_SENDER_ID);
			sendBroadcast(intent2);
			// Unlike cases 1 and 2, this case breaks, so the result comes from
			// super.onOptionsItemSelected.
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Collects market query responses; multi-package requests are tagged with MULTI_PKG_SENDER_ID
	private BroadcastReceiver mMarketInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every incoming broadcast must carry extras, because getString is called on the
			// result of getExtras() without a null check.
			String senderId = intent.getExtras().getString("sender_id");
			if (senderId != null && senderId.equals(MULTI_PKG_SENDER_ID)) {
				if (action.equals("com.valdaza.apps.google.play.api.ACTION_FINISHED")) {
					if (mPbarDialog != null)
						mPbarDialog.dismiss();
				} else {
					// Both success and failure replies advance the bar by one.
					if (mPbarDialog != null)
						mPbarDialog.incrementProgressBy(1);
					if (action.equals("com.valdaza.apps.google.play.api.ACTION_SEND_RESPONSE")) {
						String appName = intent.getExtras().getString("title");
						String price = intent.getExtras().getString("price");
						String currency = intent.getExtras().getString(
								"currency");
						// An empty price means the app is free. For example, price "0.99" with
						// currency "USD" gives "<title> costs 0.99 USD".
						if (price.equals(""))
							mResults += appName + " is free\n";
						else
							mResults += appName + " costs " + price + " "
									+ currency + "\n";
					} else if (action.equals("com.valdaza.apps.google.play.api.ACTION_RESPONSE_FAILED")) {
						String pname = intent.getExtras().getString(
								"package_name");
						mResults += "Failed getting info for " + pname + "\n";
					}
					// The whole accumulated text is set again after every reply.
					mQueryResultsText.setText(mResults);
				}
			} else {
				// For untagged replies, ACTION_FINISHED only dismisses the dialog and leaves the
				// text unchanged.
				if (action.equals("com.valdaza.apps.google.play.api.ACTION_FINISHED")) {
					if (mPbarDialog != null)
						mPbarDialog.dismiss();
					return;
				}
				if (action.equals("com.valdaza.apps.google.play.api.ACTION_SEND_RESPONSE")) {
					String response = intent.getExtras()
							.getString("apps_response");
					// A single reply replaces the results text with the raw apps_response extra.
					mQueryResultsText.setText(response);
				} else if (action.equals("com.valdaza.apps.google.play.api.ACTION_RESPONSE_FAILED")) {
					String packageName = intent.getExtras().getString(
							"package_name");
					mQueryResultsText
							.setText("Failed getting any market info for package "
									+ packageName);
				}
			}
		}
	};
}
