/*
 * Application subclass whose startup only runs the platform's default onCreate.
 */
package com.dalmelia.report;

import android.app.Application;

public class CrashReportApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
