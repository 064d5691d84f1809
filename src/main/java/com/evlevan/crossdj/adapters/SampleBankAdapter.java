/*
 * Backs a list view of banks, each held as a pair of a name and a flag, and draws one row per
 * pair. Rows whose flag is false show a rename icon and a delete icon in edit mode. Rows whose
 * flag is true only show a fixed right icon. getView reads the shared bankInfos list and the
 * isEdited switch. Every mutator, and setEdited, ends with notifyDataSetChanged so visible rows
 * rebind. Rename and delete taps call the samples manager on the native interface directly.
 */
package com.evlevan.crossdj.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.appcompat.R;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossNativeInterface;

import java.util.ArrayList;
import java.util.List;

public class SampleBankAdapter extends BaseAdapter {

	Context mContext;
	private LayoutInflater mInflater;
	private boolean isEdited = false;
	/**
	 * first is the bank name shown in the row. When second is true the row gets no rename or
	 * delete controls, and remove and getBankIndex skip it. Starts empty, so getCount is 0 until
	 * set or add is called.
	 */
	List<Pair <String, Boolean>> bankInfos = new ArrayList<Pair <String, Boolean>>();

	/**
	 * Caches a row's subviews and is stored as the row view's tag, so a reused row skips the
	 * findViewById lookups.
	 */
	class ViewHolder
	{
		TextView textView;
		ImageView leftIconView;
		ImageView rightIconView;
	}

	public SampleBankAdapter(Context context){
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return bankInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns only the name; callers never see the flag through this.
		return bankInfos.get(position).first;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever set, remove or add change the
		// list.
		return position;
	}

	/**
	 * Hides both icons and drops both listeners so a recycled row keeps nothing from the bank it
	 * showed before. getView then turns on only what the current entry needs.
	 */
	protected void resetViewHolder(ViewHolder viewHolder)
	{
        viewHolder.textView.setText("");
        viewHolder.leftIconView.setVisibility(View.INVISIBLE);
        viewHolder.rightIconView.setVisibility(View.INVISIBLE);
		viewHolder.rightIconView.setOnClickListener(null);
		viewHolder.leftIconView.setOnClickListener(null);
	}


	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {
		View resultView;
		// Only a tagged view is reused, because the tag is the ViewHolder set at inflation; an
		// untagged view would fail the cast below.
		if (convertView != null && (convertView.getTag() != null)) {
			resultView = convertView;
		} else {
			resultView = mInflater.inflate(R.layout.notification_template_part_chronometer, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.textView = (TextView) resultView.findViewById(com.facebook.R.dimen.abc_edit_text_inset_bottom_material);
			holder.leftIconView = (ImageView) resultView.findViewById(R.style.Base_TextAppearance_AppCompat_Widget_DropDownItem);
			holder.rightIconView = (ImageView) resultView.findViewById(R.style.Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item);
			holder.leftIconView.setImageResource(com.remixlive.crossdjvirtual.R.drawable.picto_bank_delete);
			holder.leftIconView.setVisibility(View.INVISIBLE);
			holder.rightIconView.setImageResource(com.facebook.R.drawable.abc_tab_indicator_material);
			resultView.setTag(holder);
		}

		final ViewHolder viewHolder = (ViewHolder) resultView.getTag();

		// reset current reusedView
		resetViewHolder(viewHolder);
        final Pair<String, Boolean> bankDesc = bankInfos.get(position);

            // Edit mode on a non-flagged bank shows both icons: the right one opens the rename
            // dialog and the left one deletes. For example, isEdited true with ("Drums", false)
            // shows both, while ("Drums", true) falls to the last branch.
            if(isEdited && !bankDesc.second){
            	viewHolder.rightIconView.setVisibility(View.VISIBLE);
            	viewHolder.rightIconView.setImageResource(com.facebook.R.drawable.messenger_bubble_large_white);
            	viewHolder.leftIconView.setVisibility(View.VISIBLE);

            	viewHolder.rightIconView.setOnClickListener(new View.OnClickListener() {


            		@Override
            		public void onClick(View v) {
    		            // A new dialog is built on each tap, with its content inflated without a
    		            // parent.
    		            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
    		            View dialogContent = mInflater.inflate(R.layout.abc_screen_content_include, null);
						alertDialog.setTitle("Rename Bank Set");
						alertDialog.setView(dialogContent);
						final View ok = dialogContent.findViewById(com.facebook.R.dimen.cardview_default_radius);
						final View cancel = dialogContent.findViewById(com.facebook.R.dimen.com_facebook_auth_dialog_corner_radius);
						final EditText editText = (EditText) dialogContent.findViewById(com.facebook.R.dimen.cardview_default_elevation);
						// Prefills the current name so the user edits it rather than retyping it.
						editText.setText(bankDesc.first);
						final AlertDialog dialog = alertDialog.create();

            			ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	// Empty text closes the dialog without renaming anything.
                            	if(editText.getText().toString() != null && !editText.getText().toString().isEmpty()){
                            		// A false result is reported as a duplicate name, and the
                            		// rename dialog stays open so the user can try another name.
                            		boolean result = ((CrossNativeInterface)CrossDJApplication.cross).getSamplesManager().renameBank(bankDesc.first, editText.getText().toString());
                            		if(result)
                            			dialog.dismiss();
                            		else
                            		{
                            			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                        .setMessage("This Bank already exists.")
                                        .setNeutralButton(com.remixlive.crossdjvirtual.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.create().show();
                            		}
                            	}
                            	else
                            		dialog.dismiss();

                            }
                        });

            			cancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            	dialog.dismiss();

                            }
                        });
            			dialog.show();


            		}
            	});
            }
            else if (!bankDesc.second){
            	viewHolder.rightIconView.setVisibility(View.INVISIBLE);
            	viewHolder.leftIconView.setVisibility(View.INVISIBLE);
            }
            else{
            	// Flagged banks get the fixed right icon, with no click handler, since
            	// resetViewHolder cleared it.
            	viewHolder.leftIconView.setVisibility(View.INVISIBLE);
            	viewHolder.rightIconView.setVisibility(View.VISIBLE);
            	viewHolder.rightIconView.setImageResource(com.facebook.R.drawable.abc_tab_indicator_material);
            }

        viewHolder.textView.setText(bankDesc.first);

		//Set up listener to delete the bank
		viewHolder.leftIconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CrossNativeInterface)CrossDJApplication.cross).getSamplesManager().deleteBank(bankDesc.first, true);
				notifyDataSetChanged();
			}
		});

		return resultView;
	}

	/**
	 * Rebinds every visible row so the icons follow the new mode.
	 */
	public void setEdited(boolean toSet){
		isEdited = toSet;
		notifyDataSetChanged();
	}

	public void set(List<Pair <String, Boolean>> set){
		// Keeps the caller's list object itself. Later add, remove and renameBank calls therefore
		// change that same list.
		bankInfos = set;
		notifyDataSetChanged();
	}

	public void add(Pair <String, Boolean> bank) {
		bankInfos.add(bank);
		notifyDataSetChanged();
	}

	public void remove(String bankName){
		if(bankName!=null){
			int positionToRemove = -1;
			for ( int i = 0; i< bankInfos.size(); i ++)
			{
				// Only the first non-flagged entry with this name is removed. A null name, or no
				// match, changes nothing and skips the redraw.
				if(bankName.equals(bankInfos.get(i).first) && !bankInfos.get(i).second )
				{
					positionToRemove = i;
					break;
				}
			}
			if(positionToRemove>=0){
				bankInfos.remove(positionToRemove);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Uses the same match rule as remove and returns -1 for null or no match. For example,
	 * [("A",true),("A",false)] with "A" gives 1.
	 */
	public int getBankIndex(String bankName){
		int positionReturned = -1;
		if(bankName!=null){
			for ( int i = 0; i< bankInfos.size(); i ++)
			{
				if(bankName.equals(bankInfos.get(i).first) && !bankInfos.get(i).second )
				{
					positionReturned = i;
					break;
				}
			}
		}
		return positionReturned;
	}

	/**Rename a bank in the model.
	 * 
	 * @param oldbankName the current name of the bank
	 * @param newbankName the new name of the bank we want.
	 */
	public void renameBank(String oldbankName,String newbankName) {
		// Unlike remove, the match ignores the flag. The first entry with the old name is replaced
		// at the same index with the flag set to false. For example, [("X",false),("Y",true)]
		// renamed Y to Z becomes [("X",false),("Z",false)], so Z becomes editable.
		if(oldbankName!=null && newbankName!=null){
			int positionToRemove = -1;
			for ( int i = 0; i< bankInfos.size(); i ++)
			{
				if(oldbankName.equals(bankInfos.get(i).first))
				{
					positionToRemove = i;
					break;
				}
			}
			if(positionToRemove>=0){
				bankInfos.remove(positionToRemove);
				bankInfos.add(positionToRemove, new Pair<String, Boolean>(newbankName, false));
				notifyDataSetChanged();
			}
		}
	}
}
