/*
 * Shows users as an expandable list grouped under the PREFERRED, ONLINE and AWAY keys of a shared
 * map, where each group's position is its index in the map's key iteration order. update moves one
 * user between the group lists after a presence change, drops groups that become empty and
 * refreshes the list, or, for an image change, refreshes only when the user falls in the visible
 * range. The scroll callbacks record that range and whether the list is moving; getChildView reads
 * both. Images are handed to the callback only while the list is idle, and the row of the user
 * last moved by update gets a background fade.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.R;
import com.dalmelia.asyncimg.ImageUserDisplayer;
import com.dalmelia.asyncimg.ViewReceivedCallback;
import com.dalmelia.entity.User;
import com.simplesoft.util.BitmapUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ListAdapterGroupContact extends BaseExpandableListAdapter implements AbsListView.OnScrollListener {

	private Context context;

	private ComparatorUser comparatorUser;

	private Bitmap unknown;

	private final static String PREFERRED = "PREFERRED";
	private final static String ONLINE = "ONLINE";
	private final static String AWAY = "AWAY";

	private ViewReceivedCallback imageReceivedCallback = null;

	/**
	 * Uid of the user last placed in ONLINE or AWAY by update; getChildView animates that user's
	 * row, and onScroll clears it so the fade is not replayed when rows rebind.
	 */
	private String uidUpdate = null;

	/**
	 * A sorted copy of this list decides, in update, whether an image update falls inside the
	 * visible range. Each image update refills it from the groups.
	 */
	private List<User> users;
	private Map<String, List<User>> map;
	private List<String> nameGroup;

	/**
	 * The two colours the row fade runs between, from the first to the second.
	 */
	private ColorDrawable[] layers;

	// For update unvisible item
	private boolean scroll = false;
	/**
	 * Set by onScroll: startVisible is the first visible position, endVisible that position plus
	 * the visible count.
	 */
	private int startVisible = 0;
	private int endVisible = 0;

	public ListAdapterGroupContact(Context context, Map<String, List<User>> map, ViewReceivedCallback imageReceivedCallback) {
		this.context = context;
		this.map = map;
		this.nameGroup = new LinkedList<String>();
		this.imageReceivedCallback = imageReceivedCallback;
		this.comparatorUser = new ComparatorUser();
		this.layers = new ColorDrawable[2];
		this.layers[0] = new ColorDrawable(0xFFF3DBDC);
		this.layers[1] = new ColorDrawable(0xFFEFEFEF);
		this.unknown = BitmapUtil.loadBitmap(context, R.drawable.unknown);
		this.users = new LinkedList<User>();
		this.nameGroup.add(PREFERRED);
		this.nameGroup.add(ONLINE);
		this.nameGroup.add(AWAY);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Group positions index the map's key order, so removing an empty group in update shifts
		// every later group down by one.
		Object[] objs = map.keySet().toArray();
		String name = (String) objs[groupPosition];
		List<User> elements = map.get(name);
		return elements.get(childPosition);
	}

	private String getNameGroup(int groupPosition) {
		Object[] objs = map.keySet().toArray();
		String name = (String) objs[groupPosition];
		return name;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The list is looked up through the same key order as getChild, so positions stay
		// consistent between the two.
		List<User> list = map.get(getNameGroup(groupPosition));
		return list.size();
	}

	@Override
	public Object getGroup(int postition) {
		return getNameGroup(postition);
	}

	@Override
	public int getGroupCount() {
		return map.keySet().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row inflates its layout and caches its views in a ViewHolder tag; a recycled row
		// reuses the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_list_contact, null);
			viewHolder = new ViewHolder();
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.itemchannel);
			viewHolder.name = (TextView) convertView.findViewById(R.id.TextViewName);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.ImageViewUser);
			viewHolder.show = (ImageView) convertView.findViewById(R.id.ImageViewShow);
			viewHolder.preferred = (ImageView) convertView.findViewById(R.id.imageViewStar);
			viewHolder.device = (TextView) convertView.findViewById(R.id.textViewDevices);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		User us = (User) this.getChild(groupPosition, childPosition);
		viewHolder.name.setText(us.getFullName());
		// The placeholder is set first so a recycled row does not keep the previous user's picture
		// until the displayer delivers.
		viewHolder.icon.setImageBitmap(unknown);
		// Image requests are skipped while scrolling; onScrollStateChanged calls
		// notifyDataSetChanged at idle, which rebinds rows and requests them then.
		if (scroll == false) {
			ImageUserDisplayer displayer = new ImageUserDisplayer(context, viewHolder.icon, us, false);
			if (uidUpdate == null) {
				displayer.setAnimation(false);
			} else {
				// Only the user update just moved, and only if online, is animated; an away user
				// gets no fade.
				if (uidUpdate.equals(us.getUid()) && us.isOnline()) {
					displayer.setAnimation(true);
					this.animationItem(viewHolder.layout);
				}
			}
			imageReceivedCallback.onDisplayerReceived(displayer);
		}

		// Away is tested before online, so a user that reports both shows the away icon.
		if (us.isAway()) {
			viewHolder.show.setImageResource(R.drawable.presence_away);
		} else if (us.isOnline()) {
			viewHolder.show.setImageResource(R.drawable.presence_online);
		} else {
			viewHolder.show.setImageResource(R.drawable.presence_offline);
		}

		if (us.isPreferred()) {
			viewHolder.preferred.setVisibility(View.VISIBLE);
		} else {
			viewHolder.preferred.setVisibility(View.INVISIBLE);
		}

		// A null device is shown as "Web", any other value as "Cellulare".
		if (us.getDevice() == null) {
			viewHolder.device.setText("Web");
		} else {
			viewHolder.device.setText("Cellulare");
		}

		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolderGroup viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_group, null);
			viewHolder = new ViewHolderGroup();
			viewHolder.title = (TextView) convertView.findViewById(R.id.groupContactTitle);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderGroup) convertView.getTag();
		}

		String name = (String) this.getGroup(groupPosition);
		viewHolder.title.setText(name);

		return convertView;
	}

	private class ViewHolderGroup {
		public TextView title;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class ViewHolder {
		public RelativeLayout layout;
		public TextView name;
		public ImageView icon;
		public ImageView show;
		public ImageView preferred;
		public TextView device;
	}

	private void animationItem(View view) {
		// Each call builds a new transition over the shared colours and fades the row background
		// from the first to the second in 3000 ms.
		final TransitionDrawable trans = new TransitionDrawable(layers);
		view.setBackgroundDrawable(trans);
		trans.startTransition(3000);
	}

	public void update(User item, boolean imageUpdate) {
		// Missing groups come back as null; the presence branches create them on demand and put
		// them into the map.
		List<User> online = this.map.get(ONLINE);
		List<User> away = this.map.get(AWAY);
		List<User> preferred = this.map.get(PREFERRED);
		if (imageUpdate == false) {
			if (item.isOnline()) {
				if (online == null) {
					online = new LinkedList<User>();
					map.put(ONLINE, online);
				}
				// Removing before adding keeps the user in the list only once even if already
				// present; the list is then re-sorted.
				online.remove(item);
				online.add(item);
				Collections.sort(online, comparatorUser);
				if (away != null) {
					if (away.contains(item)) {
						away.remove(item);
						// An emptied group is taken out of the map so no empty header shows.
						if (away.size() == 0)
							map.remove(AWAY);
					}
				}
				// PREFERRED membership follows item.isPreferred(): the user is added and sorted if
				// true, otherwise removed and the group dropped if that empties it.
				if (item.isPreferred()) {
					if (preferred == null) {
						preferred = new LinkedList<User>();
						map.put(PREFERRED, preferred);
					}
					preferred.remove(item);
					preferred.add(item);
					Collections.sort(preferred, comparatorUser);

				} else if (preferred != null) {
					preferred.remove(item);
					if (preferred.size() == 0)
						map.remove(PREFERRED);
				}
				// Recorded so the next bind of this user's row plays the fade.
				this.uidUpdate = item.getUid();
			} else if (item.isAway()) {
				if (away == null) {
					away = new LinkedList<User>();
					map.put(AWAY, away);
				}
				away.remove(item);
				away.add(item);
				Collections.sort(away, comparatorUser);
				if (online != null) {
					if (online.contains(item)) {
						online.remove(item);
						if (online.size() == 0)
							map.remove(ONLINE);
					}
				}

				if (item.isPreferred()) {
					if (preferred == null) {
						preferred = new LinkedList<User>();
						map.put(PREFERRED, preferred);
					}
					preferred.remove(item);
					preferred.add(item);
					Collections.sort(preferred, comparatorUser);

				} else if (preferred != null) {
					preferred.remove(item);
					if (preferred.size() == 0)
						map.remove(PREFERRED);
				}
				this.uidUpdate = item.getUid();
			} else {
				// A user neither online nor away leaves all three groups and uidUpdate is left
				// unchanged.
				if (online != null) {
					online.remove(item);
					if (online.size() == 0)
						map.remove(ONLINE);
				}
				if (away != null) {
					away.remove(item);
					if (away.size() == 0)
						map.remove(AWAY);
				}

				if (preferred != null) {
					preferred.remove(item);
					if (preferred.size() == 0)
						map.remove(PREFERRED);
				}
			}
			// Group count and order may have changed, so the whole list is redrawn.
			this.notifyDataSetChanged();
		} else {
			// Every listed user once; a favourite stands in PREFERRED and in its presence group.
			this.users.clear();
			for (List<User> group : map.values()) {
				// removeAll before addAll keeps a user that is in two groups at one position in
				// the flat list.
				this.users.removeAll(group);
				this.users.addAll(group);
			}
			LinkedList<User> us = new LinkedList<User>(this.users);
			Collections.sort(us, comparatorUser);
			// A user absent from every group gives -1, which is below startVisible, so no refresh
			// happens.
			int index = us.indexOf(item);
			// Both ends are inclusive: with firstVisibleItem 3 and visibleItemCount 5, endVisible
			// is 8 and indexes 3 to 8 trigger a refresh.
			if (index >= startVisible && index <= endVisible) {
				this.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Going idle clears the flag and redraws so rows bound while scrolling now request their
		// images.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			this.scroll = false;
			this.notifyDataSetChanged();
		} else {
			this.scroll = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.startVisible = firstVisibleItem;
		this.endVisible = firstVisibleItem + visibleItemCount;
		// Any scroll cancels the pending highlight.
		this.uidUpdate = null;
	}
}
