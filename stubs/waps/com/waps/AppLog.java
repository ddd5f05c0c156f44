/* Stand-in for the ad SDK's logging switch (com.waps): the stand-in logs nothing either way. */
package com.waps;

public class AppLog {
	public static void enableLogging(boolean enable) {
	}
}
