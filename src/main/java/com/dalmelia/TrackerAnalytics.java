/*
 * Wraps Google Analytics: the constructor gets a Tracker for the id in the ga_trackingId resource,
 * sets the local dispatch period and turns dry run off. viewPage sends through that tracker, but
 * the activity start/stop and event methods go through the EasyTracker instance instead.
 */
package com.dalmelia;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class TrackerAnalytics{
	private Tracker  tracker;
	/**
	 * Seconds between dispatches of queued hits.
	 */
	private static final int GA_DISPATCH_PERIOD = 30;

	// Prevent hits from being sent to reports, i.e. during testing.
	private static final boolean GA_IS_DRY_RUN = false;

    public TrackerAnalytics(Context context ) {
		String ga_id =context.getString(R.string.ga_trackingId);
		
		tracker=GoogleAnalytics.getInstance(context).getTracker(ga_id);

		// Set dispatch period.
		GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);

		// Set dryRun flag.
		GoogleAnalytics.getInstance(context).setDryRun(GA_IS_DRY_RUN);
		

	}
		
    
	public void startTrackAcitvity (Activity activity,Context context){
		EasyTracker tracker =
			    EasyTracker.getInstance(context);
			tracker.activityStart(activity);
		}
	public void stopTrackAcitvity (Activity activity,Context context){
		EasyTracker tracker =
			    EasyTracker.getInstance(context);
			tracker.activityStop(activity);
	    	}
	
	public void viewPage (String namePage){
		// Sends an app view with the &cd parameter, which carries the screen name.
		tracker.send(MapBuilder.createAppView().set("&cd", namePage).build());
	}
	/**
	 * The int value is widened to long for the event value.
	 */
	public void track(Activity activity, String category, String action, String label, int number) {
		  EasyTracker googleTracker =EasyTracker.getInstance(activity);
		  googleTracker.send(MapBuilder
				  .createEvent(category, // Event category
				               action, // Event action
				               label,  // Event label
			 (long)number)   // Event value
			.build()
			);
		}
	
	public void close (){	
	}
}
