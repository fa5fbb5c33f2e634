/*
 * Accepts request broadcasts and forwards each one to MarketApiService as a service intent with
 * the same action. For each known action it copies the extras it needs, sets the request code
 * where the action implies one, and clamps paging values before starting the service. The service
 * does the actual lookup and broadcasts the reply. Intents without extras or an action, and
 * unknown actions, cause no effect.
 */
package com.valdaza.apps.google.play.api;

import static com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiExtras.*;
import static com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiRequestCodes.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valdaza.apps.google.play.api.MarketApiConsts.MarketApiActions;

/**
 * Receiver for communication with the {@link MarketApiService}
 * 
 * 
 */
public class MarketApiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle params = intent.getExtras();
		String action = intent.getAction();
		
		// Both are needed to route the request, and the Bundle getters below would otherwise be
		// called on null.
		if (params == null || action == null) {
			return;
		}

		if (action.equals(MarketApiActions.ACTION_MARKET_QUERY)) {
			
			String query = params.getString(EXTRA_QUERY);
			String senderId = params.getString(EXTRA_SENDER_ID);
			int entries = params.getInt(ENTRIES_COUNT);
			int index = params.getInt(START_INDEX);
			
			// Page size is kept within 1 to 10. An absent count reads as 0 and becomes 10, as does
			// 25, while 5 passes through unchanged.
			if (entries <= 0 || entries > 10) {
				entries = 10;
			}
			// A negative offset starts at the first entry; an absent index already reads as 0.
			if (index < 0) {
				index = 0;
			}
			
			// An explicit intent names the service class, so the request reaches that component
			// directly rather than by matching the action.
			Intent serviceIntent = new Intent(context, MarketApiService.class);
			serviceIntent.setAction(MarketApiActions.ACTION_MARKET_QUERY);
			serviceIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_MARKET_QUERY);
			serviceIntent.putExtra(ENTRIES_COUNT, entries);
			serviceIntent.putExtra(START_INDEX, index);
			serviceIntent.putExtra(EXTRA_QUERY, query);
			serviceIntent.putExtra(EXTRA_SENDER_ID, senderId);
			context.startService(serviceIntent);
			
		} else if (action.equals(MarketApiActions.ACTION_QUERY_PACKAGE)) {
			
			// Unlike the other branches, the request code comes from the caller, because the
			// service uses it to choose between the single package and multi package lookup.
			int requestCode = params.getInt(EXTRA_REQUEST_CODE);
			String packageName = params.getString(EXTRA_PACKAGE_TO_QUERY);
			String[] packages = params.getStringArray(EXTRA_PACKAGES);
			// An absent flag reads as false, which makes the service send one combined reply for a
			// multi package request.
			boolean sendSingleResponses = params.getBoolean(EXTRA_SEND_SINGLE_RESPONSES);
			String senderId = params.getString(EXTRA_SENDER_ID);
			
			Intent serviceIntent = new Intent(context, MarketApiService.class);
			serviceIntent.setAction(MarketApiActions.ACTION_QUERY_PACKAGE);
			serviceIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
			serviceIntent.putExtra(EXTRA_PACKAGE_TO_QUERY, packageName);
			serviceIntent.putExtra(EXTRA_PACKAGES, packages);
			serviceIntent.putExtra(EXTRA_SEND_SINGLE_RESPONSES, sendSingleResponses);
			serviceIntent.putExtra(EXTRA_SENDER_ID, senderId);
			context.startService(serviceIntent);
			
		} else if (action.equals(MarketApiActions.ACTION_GET_SCREENSHOT)) {

			String appId = params.getString(EXTRA_APP_ID);
			String senderId = params.getString(EXTRA_SENDER_ID);
			// Kept as a string; the service substitutes "1" when it is null.
			String screenshotNumber = params.getString(EXTRA_SCREENSHOT_NUMBER);
			
			Intent serviceIntent = new Intent(context, MarketApiService.class);
			serviceIntent.setAction(MarketApiActions.ACTION_GET_SCREENSHOT);
			serviceIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_SCREENSHOT);
			serviceIntent.putExtra(EXTRA_APP_ID, appId);
			serviceIntent.putExtra(EXTRA_SENDER_ID, senderId);
			serviceIntent.putExtra(EXTRA_SCREENSHOT_NUMBER, screenshotNumber);
			context.startService(serviceIntent);

		} else if (action.equals(MarketApiActions.ACTION_GET_COMMENTS)) {
			
			String appId = params.getString(EXTRA_APP_ID);
			String senderId = params.getString(EXTRA_SENDER_ID);
			int entries = params.getInt(ENTRIES_COUNT);
			int index = params.getInt(START_INDEX);
			
			if (entries <= 0 || entries > 10) {
				entries = 10;
			}
			if (index < 0) {
				index = 0;
			}

			Intent serviceIntent = new Intent(context, MarketApiService.class);
			serviceIntent.setAction(MarketApiActions.ACTION_GET_COMMENTS);
			serviceIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_COMMENTS);
			serviceIntent.putExtra(EXTRA_APP_ID, appId);
			serviceIntent.putExtra(EXTRA_SENDER_ID, senderId);
			serviceIntent.putExtra(ENTRIES_COUNT, entries);
			serviceIntent.putExtra(START_INDEX, index);
			context.startService(serviceIntent);

		} else if (action.equals(MarketApiActions.ACTION_GET_APP_ICON)) {

			String appId = params.getString(EXTRA_APP_ID);
			String senderId = params.getString(EXTRA_SENDER_ID);
			
			Intent serviceIntent = new Intent(context, MarketApiService.class);
			serviceIntent.setAction(MarketApiActions.ACTION_GET_APP_ICON);
			serviceIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_APPICON);
			serviceIntent.putExtra(EXTRA_APP_ID, appId);
			serviceIntent.putExtra(EXTRA_SENDER_ID, senderId);
			context.startService(serviceIntent);
			
		}

	}

}
