/*
 * Lists in-app purchase items. Each title and description comes from a string resource and is
 * rendered as HTML. An owned item shows the price view with a background and no text. An unowned
 * item with a non-empty price shows that price, and otherwise the price view is hidden. Owned
 * items are disabled so they cannot be selected, and when the context is a CrossDJStore it loads
 * each row's background image.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.objects.InAppDesc;
import com.remixlive.crossdjvirtual.R;

import java.util.List;

public class InAppArrayAdapter extends ArrayAdapter<InAppDesc> {

	private int mImageWidth;
	private int mImageHeight;
	public InAppArrayAdapter(Context context) {
		super(context, 0);
	}

	public InAppArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	public InAppArrayAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);

	}

	public InAppArrayAdapter(Context context, int resource,
			InAppDesc[] objects) {
		super(context, resource, objects);
	}

	public InAppArrayAdapter(Context context, int resource,
			List<InAppDesc> objects) {
		super(context, resource, objects);
	}

	public InAppArrayAdapter(Context context, int resource,
			int textViewResourceId, InAppDesc[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public InAppArrayAdapter(Context context, int resource,
			int textViewResourceId, List<InAppDesc> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(final int position,View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled view with no tag is inflated again so the holder cast below is valid.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_inapp, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.inapp_title);
			viewHolder.description = (TextView) convertView.findViewById(R.id.inapp_description);
			viewHolder.price = (TextView) convertView.findViewById(R.id.inapp_price);
			viewHolder.logo = (ImageView) convertView.findViewById(R.id.inapp_logo);
			convertView.setTag(viewHolder);
		}


		viewHolder = (ViewHolder) convertView.getTag();
		final InAppDesc inAppDesc = getItem(position);

		// Both strings are parsed with Html.fromHtml, so the resources may hold markup.
		String title = getContext().getResources().getString(inAppDesc.getInAppTitleResourceId());
		String desc = getContext().getResources().getString(inAppDesc.getInAppDescResourceId());
		if (title == null) {
			title = "";
		}
		if (desc == null) {
			desc = "";
		}

		viewHolder.title.setText(Html.fromHtml(title));
		viewHolder.description.setText(Html.fromHtml(desc));

		// A logo id of 0 means no logo. The image is then cleared so a recycled row does not keep
		// the previous item's logo.
		if(inAppDesc.getInAppLogoResourceId()!=0) {
			viewHolder.logo.setImageResource(inAppDesc.getInAppLogoResourceId());
		} else {
			viewHolder.logo.setImageDrawable(null);
		}

		// Every branch sets visibility explicitly, because a recycled row may still have the price
		// view GONE.
		if(inAppDesc.isOwnedByUser()){
			viewHolder.price.setVisibility(View.VISIBLE);
			viewHolder.price.setBackgroundResource(com.facebook.R.drawable.com_facebook_button_background);
			viewHolder.price.setText("");
		} else {
			if(inAppDesc.getInAppPrice()!= null && !inAppDesc.getInAppPrice().isEmpty()) {
				viewHolder.price.setVisibility(View.VISIBLE);
				viewHolder.price.setBackgroundResource(com.facebook.R.drawable.abc_popup_background_mtrl_mult);
				viewHolder.price.setText(inAppDesc.getInAppPrice());
			} else {
				viewHolder.price.setVisibility(View.GONE);
			}
		}

		// The background image is loaded only when the hosting context is a CrossDJStore; other
		// hosts show no background.
		if (getContext() instanceof CrossDJStore) {
			((CrossDJStore) getContext()).loadImage(inAppDesc.getInAppBackgroundResourceId(), convertView);
		}

		return convertView;
	}

	protected static class ViewHolder {
		public TextView title;
		public TextView description;
		public TextView price;
		public ImageView logo;
	}

	/**
	 * Returns true only when the width or height differs from the stored values, and only then
	 * stores the new ones. Calling again with the same values returns false.
	 */
	public boolean setItemSizes( int imageWidth, int imageHeight){
		boolean result=false;
		if(imageHeight!=mImageHeight ||imageWidth!=mImageWidth) {
			mImageHeight = imageHeight;
			mImageWidth = imageWidth;
			result = true;
		}
		return result;
	}
	/**
	 * Returning false makes the list call isEnabled for each position, which is what lets owned
	 * items be disabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		InAppDesc inAppDesc = getItem(position);
		// A null item counts as disabled.
		return inAppDesc != null && !inAppDesc.isOwnedByUser(); //you will be able to select only not yet purchased items
	}
}
