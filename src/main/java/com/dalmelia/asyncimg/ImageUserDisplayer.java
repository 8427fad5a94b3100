/*
 * Runnable that puts a user's avatar into an ImageView. The constructor takes the avatar manager
 * from the application instance through the inherited setter. run() asks that manager for the
 * user's bitmap, falls back to the bundled unknown drawable when it gets null, then either fades
 * the view in or cancels any running animation before setting the bitmap.
 */
package com.dalmelia.asyncimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dalmelia.FriendsApplication;
import com.dalmelia.R;
import com.dalmelia.entity.User;
import com.simplesoft.util.BitmapUtil;

/**
 * The class of runnable handler for the imageview.
 * <p>
 * For the work with an avatar an instance of the object AvatarManager is needed, taken from the application.
 * 
 * 
 */
public class ImageUserDisplayer extends Displayer{

	private ImageView view;

	private User user;

	private Context context;

	private boolean animation = true;

	public ImageUserDisplayer(Context context, ImageView view, User user, boolean animation) {
		this.view = view;
		this.user = user;
		this.context = context;
		this.animation = animation;

		FriendsApplication application = FriendsApplication.getInstance(context.getApplicationContext());

		setAvatarManager(application.getAvatarManager());
	}

	@Override
	public void run() {

		Bitmap bitmap = getAvatarManager().getBitmap(user);

		if (bitmap == null) {
			// A null from the manager never reaches the view, because this fallback image replaces
			// it.
			bitmap = BitmapUtil.loadBitmap(context, R.drawable.unknown);
		}

		if (animation) {
			// Fades from 10% to full opacity over 800 ms.
			Animation animation = new AlphaAnimation(0.1F, 1.0F);
			animation.setDuration(800);

			view.startAnimation(animation);
		} else {
			// Cancels a fade that an earlier run may have left running on the same view.
			view.clearAnimation();
		}

		view.setImageBitmap(bitmap);

	}

	/**
	 * Takes effect on the next run().
	 */
	public void setAnimation(boolean animation) {
		this.animation = animation;
	}
}
