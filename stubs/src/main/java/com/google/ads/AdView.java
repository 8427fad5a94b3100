/*
 * Stand-in for the legacy AdMob SDK, which can't be reached here: the banner is an empty view and
 * its requests are logged with android.util.Log under the tag "Ads".
 */
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private final String adUnitId;
	private final AdSize size;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		this.size = size;
	}

	/** The banner takes its ad size, in dp. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (size.getWidth() * density), widthMeasureSpec),
				resolveSize((int) (size.getHeight() * density), heightMeasureSpec));
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "loadAd " + adUnitId + " " + request);
	}

	public void destroy() {
		Log.i("Ads", "destroy " + adUnitId);
	}
}
