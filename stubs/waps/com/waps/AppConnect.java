/* Stand-in for the ad SDK's connection (com.waps): no offers, no points, nothing sent anywhere. */
package com.waps;

import android.content.Context;
import android.widget.Toast;

public class AppConnect {
	private static AppConnect instance;

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void showOffers(Context context) {
		Toast.makeText(context, "No offers available", Toast.LENGTH_SHORT).show();
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints("points", 0);
	}

	@Override
	public void finalize() {
		instance = null;
	}
}
