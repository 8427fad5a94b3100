/*
 * Builds the dialogs used for a friend and launches outside apps on that friend's behalf.
 * createMenuDialogItem shows a list of actions, and its click handler works by row position: 0
 * opens the tracker, 1 toggles favorite, 2 opens the chat app and 3 opens the Facebook profile.
 * The fourth row exists only when the Facebook app's icon can be loaded. LoadingProgressDialog
 * chains its show overloads down to one that builds a dialog holding a bare ProgressBar and
 * returns it.
 */
package com.dalmelia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.dalmelia.adapter.DialogListAdapter;
import com.dalmelia.entity.User;

public class DialogFactory {
	public static void launchSimpleChat(  Context context, String uid ) {
		try {
			// getLaunchIntentForPackage returns null when the package is not installed, so
			// startActivity fails and the catch opens that package's store listing instead.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.fbchat");
			context.startActivity(intent);
		} catch( Exception e ) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fbchat"));
			context.startActivity(intent);
			e.printStackTrace();
		}
	}
	
	public static void launchFacebookProfileActivity( Context context, String uid ) {
		try {			
			String id = uid.split("@")[0];			
			final String scheme = "fb://profile/" + Long.parseLong(id.replace("-", ""));	
			Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
			context.startActivity(facebookIntent);
		} catch( Throwable ignore ) { }
	}
	
	public static LoadingProgressDialog createProgressDialog(Context context) {
		// Empty title and message, not cancelable, with no cancel listener.
		return LoadingProgressDialog.show(context, "", "");
	}
	
	private static Drawable getIconFacebook( Context context ) {
		 Drawable drawable = null;
		 try {
			 // Returns null when the Facebook app is not installed, and the caller uses that null
			 // to drop the profile row.
			 PackageInfo packInfo = context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			 drawable = packInfo.applicationInfo.loadIcon(context.getPackageManager());
		 } catch (PackageManager.NameNotFoundException e) {	 }
		 return drawable;
	}
	
	public static void createMenuDialogItem( final Context context, final FriendsApplication application, 
			final User friend,DialogInterface.OnDismissListener dismiss ) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.label_title_dialog_list);
		dialog.setCancelable(true);		
		
		TableLayout layout = new TableLayout(context);
		layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		
		ListView list = new ListView(context);
		layout.addView(list);
		dialog.setContentView(layout);
		
		String favorite = context.getString(R.string.add_favorite);			
		// The favorite label reflects the friend's current state in the SQL manager.
		if( application.getUserSqlManager().isFavoriteFriend(friend.getUid()) ) {
			favorite = context.getString(R.string.remove_favorite);	
		} 
		
		String []itens = {context.getString(R.string.label_view_track), favorite,
				context.getString(R.string.open_chat), context.getString(R.string.label_view_profile)};		
		Drawable resFacbeook = getIconFacebook(context);
		if( resFacbeook == null ) {
			// Without the icon only three rows exist, so position 3 can never be clicked.
			itens = new String[]{context.getString(R.string.label_view_track),favorite,context.getString(R.string.open_chat)};
		}
		
		DialogListAdapter adapter = new DialogListAdapter(context, R.layout.item_dialog_menu, R.id.menuText, itens,friend);
		if( resFacbeook != null ) {			
			// The icon's bitmap is handed to the adapter for display.
			Bitmap bitmap = ((BitmapDrawable)resFacbeook).getBitmap();	
			adapter.setFacebook( bitmap );
		}
		list.setAdapter(adapter);
		// Add event handler click
		list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Positions must stay in step with the order of itens above; reordering the labels
				// without changing these branches would run the wrong action.
				if( position == 0 ) {
					Intent intent = new Intent(context, ActivityTracker.class);
					Bundle bundle = new Bundle();															
					bundle.putString("uid", friend.getUid());
					intent.putExtras(bundle);
					context.startActivity(intent);					
				} else if( position == 1 ) {
					// Flips the favorite state on both the User object and the entity manager,
					// then stores the updated user.
					if( application.getEntityManager().isFavorite(friend.getUid()) ) {
						friend.setPreferred(false);
						application.getEntityManager().setFavorite( friend.getUid(), false );						
					} else {
						friend.setPreferred(true);
						application.getEntityManager().setFavorite( friend.getUid(), true );						
					}
					application.getEntityManager().update( friend );	
					
				} else if( position == 2 ) {
					DialogFactory.launchSimpleChat( context, friend.getUid() );
				} else if( position == 3 ) {
					DialogFactory.launchFacebookProfileActivity(context, friend.getUid());
				}
				// Every click closes the dialog, which fires the dismiss listener so the caller
				// can redraw its list.
				dialog.dismiss();
			}
		});
				
		// Register event dismiss dialog
		if( dismiss != null ) {
			// A null listener is skipped, leaving the dialog without one.
			dialog.setOnDismissListener(dismiss);
		}
		// Show dialog
		dialog.show();
	}
	
	public static class LoadingProgressDialog extends Dialog {	
		    public static LoadingProgressDialog show(Context context, CharSequence title,
		            CharSequence message) {
		        return show(context, title, message, false);
		    }

		    public static LoadingProgressDialog show(Context context, CharSequence title,
		            CharSequence message, boolean indeterminate) {
		        return show(context, title, message, indeterminate, false, null);
		    }

		    public static LoadingProgressDialog show(Context context, CharSequence title,
		            CharSequence message, boolean indeterminate, boolean cancelable) {
		        return show(context, title, message, indeterminate, cancelable, null);
		    }

		    /**
		     * The one overload that does the work; the shorter ones fill in false, false and null.
		     */
		    public static LoadingProgressDialog show(Context context, CharSequence title,
		            CharSequence message, boolean indeterminate,
		            boolean cancelable, OnCancelListener cancelListener) {
		        LoadingProgressDialog dialog = new LoadingProgressDialog(context);
		        dialog.setTitle(title);	
		        dialog.setCancelable(cancelable);
		        dialog.setOnCancelListener(cancelListener);
		        // The ProgressBar, sized to wrap its content, is the dialog's only content.
		        dialog.addContentView(new ProgressBar(context), new WindowManager.LayoutParams(
		                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		        return dialog;
		    }

		    public LoadingProgressDialog(Context context) {
		        // Uses the NewDialog style from resources.
		        super(context, R.style.NewDialog);
		    }
	 }
}
