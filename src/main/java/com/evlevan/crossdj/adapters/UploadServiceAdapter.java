/*
 * Supplies list rows for a fixed table of upload services, each pairing a service enum value with
 * a logo resource and a display name. getView inflates a row only when it has no reusable view,
 * caches the row's text and image views in a ViewHolder tag, and then fills them from the static
 * array by position. setSelected records one position and redraws the list, so that row's title is
 * bold italic and every other row's is normal.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.RemoteMediaServices;
import com.remixlive.crossdjvirtual.R;

public class UploadServiceAdapter extends BaseAdapter {

    /**
     * Static and shared by every adapter instance; the array order fixes each service's list
     * position, so SoundCloud is position 0 and Mixcloud is position 1.
     */
    public static final UploadServiceGUIObject[] uploadServices = {
        new UploadServiceGUIObject(RemoteMediaServices.RemoteServices.SOUNDCLOUD, R.drawable.soundcloud_logo, "SoundCloud"),
        new UploadServiceGUIObject(RemoteMediaServices.RemoteServices.MIXCLOUD, R.drawable.mixcloud_logo_small, "Mixcloud")
    };

    private LayoutInflater mInflater;
    /**
     * Defaults to 0, so the first entry is drawn as selected until setSelected is called.
     */
    private int selectedPosition;

    public UploadServiceAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return uploadServices.length;
    }

    @Override
    public UploadServiceGUIObject getItem(int position) {
        // An out-of-range position returns null instead of throwing, whereas getView indexes the
        // array directly.
        if (position < 0 || position >= uploadServices.length)
            return null;
        return uploadServices[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelected(int position) {
        this.selectedPosition = position;
        // Forces the list to call getView again, so the typeface change shows at once.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view with no tag was not built here, so it is inflated again instead of cast.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.notification_template_part_chronometer, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.dimen.abc_edit_text_inset_bottom_material);
            viewHolder.logoView = (ImageView) convertView.findViewById(R.style.Base_TextAppearance_AppCompat_Widget_DropDownItem);
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.logoView.setImageResource(uploadServices[position].logoId);
        viewHolder.titleView.setText(uploadServices[position].serviceName);
        // The else branch is needed because a recycled row keeps the bold italic style from the
        // position it last showed.
        if (selectedPosition == position)
            viewHolder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
        else
            viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
        return convertView;
    }

    private class ViewHolder {
        private TextView titleView;
        private ImageView logoView;
    }

    public static final class UploadServiceGUIObject {
        public String serviceName;
        public int logoId;
        public RemoteMediaServices.RemoteServices uploadService;

        public UploadServiceGUIObject(RemoteMediaServices.RemoteServices uploadService, int logoId, String serviceName) {
            this.uploadService = uploadService;
            this.logoId = logoId;
            this.serviceName = serviceName;
        };
    }
}
