/*
 * List adapter for contacts that also listens to its list's scrolling. While the list moves,
 * getView shows the placeholder and starts no avatar loads; when scrolling goes idle,
 * notifyDataSetChanged redraws rows, which then pass ImageUserDisplayer objects to the callback.
 * update inserts or moves a user, re-sorts with ComparatorUser and remembers its uid so that row
 * fades its background and animates its image if online; any scroll event clears that uid.
 * Image-only changes refresh only when the row lies within the range recorded by onScroll.
 */
package com.dalmelia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.R;
import com.dalmelia.asyncimg.ImageUserDisplayer;
import com.dalmelia.asyncimg.ViewReceivedCallback;
import com.dalmelia.entity.User;
import com.simplesoft.util.BitmapUtil;

import java.util.List;

public class ListAdapterContact extends ArrayAdapter<User> implements AbsListView.OnScrollListener {
	private ViewReceivedCallback imageReceivedCallback = null;
	private Bitmap unknown;
	/**
	 * Uid of the last inserted or moved user; its row is highlighted until the next scroll
	 * callback.
	 */
	private String uidUpdate = null;
	private ComparatorUser comparatorUser;
	private ColorDrawable[] layers;
	/**
	 * True while the list is moving; stops getView from starting image loads.
	 */
	private boolean scroll=false;
	private int startVisible=0;
	/**
	 * First visible index plus visible count, so one past the last visible row.
	 */
	private int endVisible=0;

	public ListAdapterContact(Context context, int resource, int textViewResourceId, List<User> item, ViewReceivedCallback imageReceivedCallback) {
		super(context, resource, textViewResourceId, item);
		this.imageReceivedCallback = imageReceivedCallback;
		comparatorUser = new ComparatorUser();
		// Two fixed colours shared by every highlight transition, faded from the first to the
		// second.
		layers = new ColorDrawable[2];
		layers[0] = new ColorDrawable(0xFFF3DBDC);
		layers[1] = new ColorDrawable(0xFFEFEFEF);
		// Placeholder loaded once and reused for every row.
		unknown = BitmapUtil.loadBitmap(context,R.drawable.unknown);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewHolder(position, convertView, parent);
	}

	public View getViewHolder(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list_contact, null);
			holder = new ViewHolder();
			holder.layout = ((RelativeLayout) convertView.findViewById(R.id.itemchannel));


			holder.name = ((TextView) convertView.findViewById(R.id.TextViewName));
			holder.icon = ((ImageView) convertView.findViewById(R.id.ImageViewUser));

			holder.show = ((ImageView) convertView.findViewById(R.id.ImageViewShow));
			holder.preferred = ((ImageView) convertView.findViewById(R.id.imageViewStar));
			holder.device= ((TextView) convertView.findViewById(R.id.textViewDevices));

			convertView.setTag(holder);
		}	else {
			holder = (ViewHolder) convertView.getTag();
		}
		User us=getItem(position);
		
		holder.name.setText(us.getFullName());
		// Set first so a recycled row does not show the previous user's image while the new one
		// loads.
		holder.icon.setImageBitmap(unknown);
		

			if (!scroll) {
				ImageUserDisplayer imageUserDisplayer =
						new ImageUserDisplayer(getContext(), holder.icon,us,false);
				// Animation is on only for the remembered uid when that user is online; every
				// other row keeps the displayer's default.
				if (uidUpdate==null){
					imageUserDisplayer.setAnimation(false);
				}
				else 
					if (uidUpdate.equals(us.getUid())&&us.isOnline()){
					imageUserDisplayer.setAnimation(true);
					animationItem(holder.layout);
				}
				// The adapter only builds the displayer; the callback decides when and how the
				// image loads.
				imageReceivedCallback.onDisplayerReceived(imageUserDisplayer);
			}
		

		// Away is checked before online, so a user who is both shows the away icon.
		if (us.isAway()){
			holder.show.setImageResource(R.drawable.presence_away);
		}else if (us.isOnline()){
			holder.show.setImageResource(R.drawable.presence_online);
		}
		else holder.show.setImageResource(R.drawable.presence_offline);

		if(us.isPreferred()){
			holder.preferred.setVisibility(View.VISIBLE);
		}
		else holder.preferred.setVisibility(View.INVISIBLE);

		// A null device shows "Web"; any other value shows "Cellulare".
		if(us.getDevice()==null){
			holder.device.setText("Web");
		}
		else holder.device.setText("Cellulare");
			

		return convertView;
	}

	private void animationItem(View v) {
	
		TransitionDrawable trans = new TransitionDrawable(layers);

		v.setBackgroundDrawable(trans);
	
		// Fades over 3000 ms.
		trans.startTransition(3000);

	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		this.startVisible=firstVisibleItem;
		this.endVisible=firstVisibleItem+ visibleItemCount;
		// Clearing the uid keeps the highlight from replaying when rows are redrawn after
		// scrolling.
		uidUpdate=null;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// On idle, redraw so rows skipped during the scroll now request their images.
		if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			scroll=false;
			notifyDataSetChanged();}
		else scroll=true;

	}

	/**
	 * Inserisce o riordina l'utente nella lista; se cambia solo
	 * l'immagine aggiorna la lista solo se l'elemento e' visibile
	 * 
	 * @param item utente da aggiornare
	 * @param imageChange true se e' cambiata solo l'immagine
	 */
	public void update(User item, boolean imageChange) {
		if (!imageChange){
			// Suspends automatic notification so remove and add do not each trigger a redraw.
			setNotifyOnChange(false);
			// getPosition matches by equals; an existing entry is removed and re-added, and the
			// sort below puts it in place.
			if ( getPosition(item) ==-1){
				add(item);
			} else {
				remove(item);
				add(item);
			}
			uidUpdate=item.getUid();
			setNotifyOnChange(true);
			// With notification back on, sort itself notifies, then the list is notified once
			// more.
			sort(comparatorUser);
			notifyDataSetChanged();
		} else {				
			// Example: with first visible 5 and count 10, positions 5 to 15 refresh. A user not in
			// the list gives -1, which is below any start, so nothing happens.
			int n= getPosition(item);
			if (n>=startVisible && n<=endVisible){
				notifyDataSetChanged();
			}
		}

	}
	
	private class ViewHolder {
		public TextView name;
		public ImageView icon;
	
		public ImageView show;
		public ImageView preferred;
		public TextView device;
		public RelativeLayout layout;
		
	}
	
}
