/* Stand-in for the ad SDK's banner view (com.waps): shows no ad. */
package com.waps;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView {
	public AdView(Context context, LinearLayout layout) {
	}

	public void DisplayAd(int seconds) {
	}
}
