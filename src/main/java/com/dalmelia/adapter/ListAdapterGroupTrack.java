/*
 * Shows tracks as an expandable list with one group per timestamp in a fixed array; the array sets
 * the group order and also serves as the key to each group's track list in a map. A group header
 * shows the timestamp as a formatted date with a "+" or "-" mark for its expanded state. A child
 * row shows the full name of the friend the manager returns for the track's uid and an entered or
 * exited icon taken from the track's state. Children cannot be selected.
 */
package com.dalmelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.R;
import com.dalmelia.app.EntityFriendsManager;
import com.dalmelia.sql.Track;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ListAdapterGroupTrack extends BaseExpandableListAdapter {

	protected class ViewHolderGroup {
		public RelativeLayout layout;
		public TextView nameGroupView;
		public ImageView iconType;
		public TextView textIndicator;
	}

	protected class ViewHolder {
		public TextView name;
		public ImageView raise;
	}

	private Context context;
	private SimpleDateFormat dateFormat;
	/**
	 * Group position n maps to idGroup[n]; every id needs a list in maps or getChild and
	 * getChildrenCount throw NullPointerException.
	 */
	private Long[] idGroup;
	private Map<Long, ArrayList<Track>> maps;
	private EntityFriendsManager manager;

	public ListAdapterGroupTrack(Context context, Long[] idGroup, Map<Long, ArrayList<Track>> maps, EntityFriendsManager manager) {
		this.maps = maps;
		this.idGroup = idGroup;
		this.context = context;
		this.manager = manager;
		// applyPattern replaces the first pattern, so headers use the full weekday and month names
		// of the default locale.
		this.dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
		this.dateFormat.applyPattern("EEEE dd MMMM, yyyy HH:mm");
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The long is boxed back to a Long for the lookup, which matches the map key by value.
		long timestamp = idGroup[groupPosition];
		ArrayList<Track> tracks = maps.get(timestamp);
		return tracks.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_track_group, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.TextViewFullNameTrack);
			viewHolder.raise = (ImageView) convertView.findViewById(R.id.ImageViewAction);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Track track = (Track) this.getChild(groupPosition, childPosition);

		// states 0 and 2 show the "entered" icon, any other the "exited" one
		int onlineState = track.isOnline();
		if (onlineState == 0 || onlineState == 2) {
			viewHolder.raise.setImageResource(R.drawable.entered);
		} else {
			viewHolder.raise.setImageResource(R.drawable.exited);
		}
		// The friend is looked up on each bind, so a name change in the manager shows on the next
		// redraw.
		viewHolder.name.setText(manager.getFriend(track.getUid()).getFullName());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		long timestamp = idGroup[groupPosition];
		ArrayList<Track> tracks = maps.get(timestamp);
		return tracks.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return idGroup[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return idGroup.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolderGroup viewHolderGroup = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.itemgroup, null);
			viewHolderGroup = new ViewHolderGroup();
			viewHolderGroup.layout = (RelativeLayout) convertView.findViewById(R.id.itemchannelgroup);
			viewHolderGroup.nameGroupView = (TextView) convertView.findViewById(R.id.groupNameText);
			viewHolderGroup.textIndicator = (TextView) convertView.findViewById(R.id.TextGroupIndicator);
			viewHolderGroup.iconType = (ImageView) convertView.findViewById(R.id.ImageGroup);
			convertView.setTag(viewHolderGroup);
		} else {
			viewHolderGroup = (ViewHolderGroup) convertView.getTag();
		}

		// The mark follows the state the list passes in, so a recycled header is always reset.
		if (isExpanded == true)
			viewHolderGroup.textIndicator.setText("-");
		else
			viewHolderGroup.textIndicator.setText("+");

		long timestamp = (Long) this.getGroup(groupPosition);
		// The timestamp is read as milliseconds since the epoch, the unit Date(long) expects.
		viewHolderGroup.nameGroupView.setText(dateFormat.format(new Date(timestamp)));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are display only and do not react to taps.
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// Both group callbacks only pass through to the base adapter.
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}
}
