/* Stand-in for the ad SDK's points callback (com.waps). */
package com.waps;

public interface UpdatePointsNotifier {
	void getUpdatePoints(String currencyName, int points);

	void getUpdatePointsFailed(String error);
}
