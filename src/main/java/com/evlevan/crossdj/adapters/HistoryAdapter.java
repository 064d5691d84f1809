/*
 * Binds cursor rows to list items using the "name" and "record_id" columns. A row with a record_id
 * shows the red record picture and places its text to the right of it. A row without one hides the
 * picture and aligns the text to the parent's left. Each row's action button opens the list's
 * context menu for that row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.remixlive.crossdjvirtual.R;

public class HistoryAdapter extends CursorAdapter {
	
	public HistoryAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// newView sets no tag, so the holder is built on the first bind of each view and reused
		// after that.
		if (view.getTag() == null) {
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.nameItemTextView = (TextView) view.findViewById(R.id.itemName);
			viewHolder.itemImageView = (ImageView) view.findViewById(R.id.itemImage);

			view.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) view.getTag();
		String title = cursor.getString(cursor.getColumnIndexOrThrow("name"));

		viewHolder.nameItemTextView.setText(title);
		String record_id =  cursor.getString(cursor.getColumnIndexOrThrow("record_id"));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.nameItemTextView.getLayoutParams();

		// Both branches rewrite the rules because the LayoutParams of a recycled view still carry
		// the previous row's rules.
		if (record_id != null) {
			viewHolder.itemImageView.setVisibility(View.VISIBLE);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.itemImage);
			// An anchor of 0 removes an ALIGN_PARENT_LEFT rule left by an earlier row without a
			// record.
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		} else {
			viewHolder.itemImageView.setVisibility(View.GONE);
			lp.addRule(RelativeLayout.RIGHT_OF);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.simple_listitem_with_actions, parent, false);
		View contextBtn = v.findViewById(R.id.actionButton);
		
		((ImageView)v.findViewById(R.id.itemImage)).setImageResource(R.drawable.picto_record_red);
		contextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View viewBtn) {
				// Passing the row view itself lets the list report this row's position to its
				// context menu handler.
				parent.showContextMenuForChild(v);
			}
		});
		
		return v;
	}	
	
	private class ViewHolder{
		public TextView nameItemTextView;
		public ImageView itemImageView;
		
	}

}
