/*
 * Adapter for a small menu dialog about one user, with rows taken from a string array. Each row's
 * icon, and for row 1 its text, is chosen by position: row 1 shows add or remove favourite
 * depending on user.isPreferred. The facebook bitmap only decides whether row 3 gets the profile
 * icon; it is never drawn. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.dalmelia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.R;
import com.dalmelia.entity.User;

public class DialogListAdapter extends ArrayAdapter<String> {
 private Bitmap facebook;
 private User user;
  	/**
  	 * user must not be null, since row 1 reads isPreferred.
  	 */
  	public DialogListAdapter(Context context, int resource, int textViewResourceId,String[] item, User user) {
		super(context, resource, textViewResourceId,item);
		this.user =user;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		return getViewHolder(position, convertView, parent);

	}
	
  public View getViewHolder(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    String item = getItem(position);
    if (convertView == null) {
      convertView = ((LayoutInflater) getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
         R.layout.item_dialog_menu, null);
      holder = new ViewHolder();
      
  
      holder.name = ((TextView) convertView.findViewById(R.id.menuText));
      holder.icon = ((ImageView) convertView.findViewById(R.id.ImageViewMenuDialog));

      
      convertView.setTag(holder);
    }
    else {
      // Reused rows carry the holder set when they were inflated, so no lookup by id is repeated.
      holder = (ViewHolder) convertView.getTag();
    }
    holder.name.setText(item);
    // Rows past index 3 get only their text.
    if (position==0){
    	holder.icon.setImageResource(R.drawable.users);
    }
    else if (position ==1) {
    	// Text from a string resource replaces the array entry for this row.
    	if (!user.isPreferred()){
    		holder.icon.setImageResource(R.drawable.add_favorite);
    		holder.name.setText(R.string.add_favorite);}
    	else {
    		holder.name.setText(R.string.remove_favorite);
    	}
    	
    }
    else if (position ==3) {
    	// Only whether a bitmap is set matters here.
    	if (facebook!=null){
    		holder.icon.setImageResource(R.drawable.profile);	
    	}
    }
    
    else if(position==2){
    	holder.icon.setImageResource(R.drawable.logo_sc);
    	
    	}
   
   

    return convertView;
  }

  private class ViewHolder {
    public TextView name;
    public ImageView icon;

  }


public Bitmap getFacebook() {
	return facebook;
}


public void setFacebook(Bitmap facebook) {
	this.facebook = facebook;
}

}
