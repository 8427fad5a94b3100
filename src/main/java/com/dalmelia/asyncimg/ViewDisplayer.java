/*
 * Runnable that shows a user's avatar as the background of any View, not only an ImageView. It
 * follows the same flow as the image displayer: the avatar manager comes from the application, a
 * null bitmap is replaced by the unknown drawable, and a fade or cleared animation comes before
 * the bitmap is applied.
 */
package com.dalmelia.asyncimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.dalmelia.FriendsApplication;
import com.dalmelia.R;
import com.dalmelia.entity.User;
import com.simplesoft.util.BitmapUtil;

public class ViewDisplayer extends Displayer implements Runnable {

	private Context context;
	public View view;
	private User user;

	/**
	 * The false default never holds after construction, because the only constructor overwrites
	 * it.
	 */
	private boolean animation = false;

	public ViewDisplayer(Context context, View view, User user, boolean animation) {
		this.view = view;
		this.context = context;
		this.user = user;
		this.animation = animation;

		FriendsApplication application = FriendsApplication.getInstance(context.getApplicationContext());
		setAvatarManager(application.getAvatarManager());
	}

	public void run() {
		Bitmap bitmap = getAvatarManager().getBitmap(user);

		// Falls back to the bundled image, so a BitmapDrawable is never built from a null bitmap
		// here.
		if (bitmap == null) {
			bitmap = BitmapUtil.loadBitmap(context, R.drawable.unknown);
		}

		if (animation) {
			Animation animation = new AlphaAnimation(0.1F, 1.0F);
			animation.setDuration(800);

			view.startAnimation(animation);
		} else {
			view.clearAnimation();
		}

		// The bitmap is wrapped in a BitmapDrawable because it is set as the background rather
		// than as image content.
		view.setBackgroundDrawable(new BitmapDrawable(bitmap));

	}

	public boolean isAnimation() {
		return animation;
	}

	/**
	 * Read by the next run() and not by any animation already started.
	 */
	public void setAnimation(boolean animation) {
		this.animation = animation;
	}

}
