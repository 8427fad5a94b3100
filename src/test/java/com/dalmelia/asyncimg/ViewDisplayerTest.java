/*
 * Checks that a displayer sets a friend's stored avatar as a view's background and falls back to
 * the unknown drawable for a friend with no stored avatar. It also checks that a releaser recycles
 * the stored bitmap.
 */
package com.dalmelia.asyncimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.dalmelia.R;
import com.dalmelia.TestSupport;
import com.dalmelia.app.AvatarManager;
import com.dalmelia.entity.User;
import com.dalmelia.facebook.FacebookFunction;
import com.facebook.FacebookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewDisplayerTest {

	private static Bitmap background(View view) {
		return ((BitmapDrawable) view.getBackground()).getBitmap();
	}

	@Test
	public void storedAvatarBecomesBackgroundAndIsReleased() throws Exception {
		TestSupport.reset();
		FacebookServer server = TestSupport.startServer();
		Application context = RuntimeEnvironment.getApplication();
		AvatarManager avatars = TestSupport.application().getAvatarManager();
		// The avatar is fetched and stored before the server stops, so the displayers below can
		// only use what the avatar manager holds.
		avatars.addBitmap("101", FacebookFunction.getIcon("101"));
		server.stop();
		User anna = new User("101");
		View view = new View(context);
		new ViewDisplayer(context, view, anna, false).run();
		Bitmap shown = background(view);
		// assertSame requires the very bitmap instance the manager holds, which is the one the
		// releaser later recycles.
		assertSame(avatars.getBitmap(anna), shown);

		View unknown = new View(context);
		new ViewDisplayer(context, unknown, new User("102"), false).run();
		// Friend 102 was never stored, so its background is built from the unknown drawable
		// resource.
		assertEquals(R.drawable.unknown, shadowOf(background(unknown)).getCreatedFromResId());

		assertFalse(shown.isRecycled());
		new ImageReleaser(context, anna).run();
		assertTrue(shown.isRecycled());
	}
}
