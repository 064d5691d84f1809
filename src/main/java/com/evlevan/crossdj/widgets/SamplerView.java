/*
 * Drives one sampler deck. It lists sample banks from the SamplesManager, lays the chosen bank's
 * samples onto a grid of pads, and turns pad touches into play or stop, recording, or editing,
 * depending on two mutually exclusive modes. Attaching the view wires the child controls,
 * registers native callbacks for play state, loop and gain plus the billing listener, then loads
 * the stored or first bank; detaching undoes those registrations. playerIdx picks the engine
 * targets and the preference key when the view attaches, so setPlayerIdx needs to run before that.
 * currentBankLoaded and the two mode flags are the shared state read by the touch handlers and by
 * the manager callbacks.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.adapters.SampleBankAdapter;
import com.evlevan.crossdj.audio.SamplesManager;

import java.util.List;

/**
 * Serves as its own list click, billing, bank-change and pad-event listener, so all feedback
 * arrives back on this one instance.
 */
public class SamplerView extends RelativeLayout implements AdapterView.OnItemClickListener, InAppBillingManager.InAppBillingListener, SamplesManager.SamplesManagerListener, GridPadLayout.OnPadEventListener {


	/**
	 * Pad colours used when the bank's stored colour table has no entry for a pad; filled only by
	 * setPlayerIdx, so it stays null until that runs.
	 */
	private int[] defaultColors;

	/**
	 * Edit mode shows edit controls on non-empty pads and routes ACTION_DOWN to managePadEditing;
	 * the edit and record button handlers keep it exclusive with record mode.
	 */
	private boolean isInEditMode = false;
	/**
	 * Not cleared on detach, so onAttachedToWindow can restart the record process for a mode left
	 * on.
	 */
	private boolean isInRecordMode;

	private GridPadLayout mPadLayout = null;
	/**
	 * Name of the bank shown on the pads, set only after loadBank has walked the pads; it is the
	 * bank passed to record, copy, loop, delete, colour and rename requests.
	 */
	private String currentBankLoaded = null;
	/**
	 * Set by loadFirstBank so a later re-attach keeps the current bank instead of reloading the
	 * stored one.
	 */
	private boolean bankLoaded = false;

	private ListView mBankList = null;
	private SampleBankAdapter bankAdapter = null;

	private CrossSlider gainSamplerSlider = null;

	/**
	 * 0 selects sampler A callbacks and gain; any other value selects B. Also forms the preference
	 * key, e.g. "samplerBank1".
	 */
	private int playerIdx;
	/** The combo button's right padding before the drawable's width was added to it. */
	private int samplerComboPaddingRight = -1;


	public SamplerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * No child lookup happens in the constructors; all wiring waits for onAttachedToWindow.
	 */
	public SamplerView(Context context) {
		this(context, null);
	}

	public SamplerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Order matters: initControls must find gainSamplerSlider before registerNativeListeners
	 * passes it as the gain callback target, and the bank list must be filled before loadFirstBank
	 * reads its first row.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		initControls();
		registerNativeListeners();
		// A record mode left on at the last detach gets its record process back.
		if (isInRecordMode)
			((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager().initializeRecordProcess();
		if(CrossDJApplication.iabManager != null)
			CrossDJApplication.iabManager.registerInAppBillingListener(this);

		if (!isBankLoaded()) loadFirstBank();
	}

	/**
	 * Reverses onAttachedToWindow; the record process is released but isInRecordMode is kept so
	 * the next attach restores it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterNativeListeners();
		SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
		if (samplesManager != null) {
			samplesManager.unregisterListener(this);
			if (isInRecordMode)
				samplesManager.releaseRecordProcess();
		}
		if(CrossDJApplication.iabManager != null)
			CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
	}

	/**
	 * Runs on every attach. Each stage only runs if the view above it was found: bank list, then
	 * combo button, then pad grid, then edit and record buttons, then gain slider and purchase
	 * overlay. Listeners are simply reassigned on each call.
	 */
	public void initControls() {
		mBankList = (ListView) findViewById(R.style.Widget_AppCompat_ProgressBar_Horizontal);
		if (mBankList != null) {
			mBankList.setOnItemClickListener(SamplerView.this);
			SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
			List<Pair<String, Boolean>> banks = samplesManager.getBankList();
			// Registering here means bank additions, removals and renames reported by the manager
			// reach onSampleBankChanged and onSampleBankRenamed.
			samplesManager.registerListener(SamplerView.this);
			bankAdapter = new SampleBankAdapter(getContext());
			bankAdapter.set(banks);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Header row built from the bank row layout, relabelled as the create entry; its
			// menu-dots view is made INVISIBLE, which keeps its space so the text lines up with
			// the bank rows.
			View addNewSet = inflater.inflate(R.layout.notification_template_part_chronometer, null);
			TextView newSetText = (TextView) addNewSet.findViewById(com.facebook.R.dimen.abc_edit_text_inset_bottom_material);
			newSetText.setText("Add new Set...");
			ImageView add = (ImageView) addNewSet.findViewById(R.style.Base_TextAppearance_AppCompat_Widget_DropDownItem);
			add.setImageResource(com.facebook.R.drawable.notification_action_background);
			View menuDots = addNewSet.findViewById(R.style.Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item);
			menuDots.setVisibility(View.INVISIBLE);

			// Create with an empty name just closes the dialog. createBank returning false means
			// the name is taken, and a second alert opens over the still-open dialog. The adapter
			// is not touched here; new rows arrive through onSampleBankChanged.
			addNewSet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View myView = inflater.inflate(R.layout.abc_screen_content_include, null);
					builder.setView(myView);
					builder.setTitle("Create New Bank Set");

					View btnCreate = myView.findViewById(com.facebook.R.dimen.cardview_default_radius);
					View btnCreateCancel = myView.findViewById(com.facebook.R.dimen.com_facebook_auth_dialog_corner_radius);
					final EditText etName = (EditText) myView.findViewById(com.facebook.R.dimen.cardview_default_elevation);
					final AlertDialog dialog = builder.create();

					btnCreate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String name = etName.getText().toString();
							if (name != null && !name.isEmpty()) {

								SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
								if (samplesManager.createBank(name)) {
									dialog.dismiss();
								} else {
									new AlertDialog.Builder(SamplerView.this.getContext())
											.setMessage("This Bank already exists.")
											.setNeutralButton(com.remixlive.crossdjvirtual.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface alertDialog, int which) {
													alertDialog.dismiss();
												}
											})
											.create().show();
								}
							} else {
								dialog.dismiss();
							}
						}
					});
					btnCreateCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
			// Guards against stacking a new header on every attach; the header is added before
			// setAdapter, which older ListView versions require.
			if (mBankList.getHeaderViewsCount() == 0)
				mBankList.addHeaderView(addNewSet);
			mBankList.setAdapter(bankAdapter);

			final CrossButton samplerComboBox = (CrossButton) findViewById(R.style.Widget_AppCompat_ListView);
			if (samplerComboBox != null) {
				// The combo's selected state doubles as the "list open" flag: selected means the
				// list is showing and a click hides it.
				samplerComboBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// manage the list display
						boolean isSelected = v.isSelected();
						mBankList.setVisibility(isSelected ? GONE : VISIBLE);
						v.setSelected(!isSelected);
					}
				});

				// Fits the right-hand drawable to the button's inner height and reserves space for
				// it in the right padding. Example: height 100, no insets, top and bottom padding
				// 10 gives drawableHeight 80; a 20x40 intrinsic drawable gets scale 2 and width
				// 40; with width 300, left padding 10 and original right padding 20, left = 300 -
				// 10 - 10 - 40 = 240 and the new right padding is 60.
				samplerComboBox.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
					@Override
					public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
						float verticalPadding = samplerComboBox.getInsetTop() + samplerComboBox.getInsetBottom()
								+ samplerComboBox.getPaddingTop() + samplerComboBox.getPaddingBottom();
						float drawableHeight = height - verticalPadding;
						Drawable rightDrawable = samplerComboBox.getDrawable();
						// The original right padding is captured only once; reading it again after
						// setPadding would keep adding the drawable width onto an already widened
						// padding.
						if (samplerComboPaddingRight < 0)
							samplerComboPaddingRight = samplerComboBox.getPaddingRight();
						if (rightDrawable != null) {
							float scale = drawableHeight / rightDrawable.getIntrinsicHeight();
							float drawableWidth = scale * rightDrawable.getIntrinsicWidth();
							// samplerComboPaddingRight / 2 is integer division, so an odd padding
							// of 21 contributes 10.
							float left = width - samplerComboBox.getPaddingLeft() - samplerComboPaddingRight / 2 - drawableWidth;
							float top = samplerComboBox.getInsetTop();

							samplerComboBox.setPadding(samplerComboBox.getPaddingLeft(), samplerComboBox.getPaddingTop(), (int) (samplerComboPaddingRight + drawableWidth), samplerComboBox.getPaddingBottom());

							// Scale is applied first and the translation after it, so left and top
							// are in view pixels rather than scaled units.
							Matrix matrix = new Matrix();
							matrix.setScale(scale, scale);
							matrix.postTranslate(left, top);
							samplerComboBox.setImageMatrix(matrix);
						}
					}

					@Override
					public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {

					}
				});

				mPadLayout = (GridPadLayout) findViewById(R.style.Widget_AppCompat_ProgressBar);

				if (mPadLayout != null) {
					mPadLayout.setOnPadEventListener(SamplerView.this);

					final View editSamplerBtn = findViewById(R.style.Widget_AppCompat_ListView_Menu);
					final View recordSampleBtn = findViewById(R.style.Widget_AppCompat_ListView_DropDown);

					if (recordSampleBtn != null && editSamplerBtn != null) {
						// Toggles edit mode from the button's own selected state. Turning edit on
						// also deselects the record button and leaves record mode, which releases
						// the record process. The adapter is told so bank rows can show their edit
						// state.
						editSamplerBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								boolean editMode = !v.isSelected();
								setEditMode(editMode);
								v.setSelected(editMode);
								if (v.isSelected()) {
									recordSampleBtn.setSelected(false);
									setRecordMode(false);
								}
								if (bankAdapter != null) {
									bankAdapter.setEdited(editMode);
								}
							}
						});
						// Without a microphone feature the record button is hidden and never gets
						// a listener, so record mode can't be entered from the UI.
						if (hasMicrophone()) {
							recordSampleBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									boolean recordMode = !v.isSelected();
									setRecordMode(recordMode);
									v.setSelected(recordMode);
									if (v.isSelected()) {
										editSamplerBtn.setSelected(false);
										setEditMode(false);
									}
								}
							});
						} else {
							recordSampleBtn.setVisibility(View.GONE);
						}
						gainSamplerSlider = (CrossSlider) findViewById(R.style.Widget_AppCompat_PopupWindow);

						// Sends gain as a fraction of the slider range, e.g. progress 50 on a
						// 0..100 slider sends 0.5 to the engine.
						gainSamplerSlider.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
							@Override
							public void onSliderProgressWillChange(CrossSlider crossSlider, int progress) {
								CrossInstanceAbstraction.MixerParameter parameter = playerIdx == 0 ? CrossInstanceAbstraction.MixerParameter.SAMPLER_GAIN_A : CrossInstanceAbstraction.MixerParameter.SAMPLER_GAIN_B;
								CrossDJApplication.cross.setMixerParameter(parameter, (double) progress / (crossSlider.getMaxProgress() - crossSlider.getMinProgress()));
							}
						});

						// The overlay is hidden once the "sampler" pack is bought. The buy button
						// is only wired when the context is an Activity, because buyInapp takes
						// one.
						View layoutNotPurchased = findViewById(R.style.Widget_AppCompat_RatingBar);
						if (layoutNotPurchased != null) {
							if (InAppBillingManager.isPackPurchased("sampler")) layoutNotPurchased.setVisibility(View.GONE);
							else layoutNotPurchased.setVisibility(View.VISIBLE);

							View btnBuySampler = findViewById(R.style.Widget_AppCompat_SearchView_ActionBar);
							if (btnBuySampler != null && getContext() instanceof Activity) {
								btnBuySampler.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										CrossDJApplication.iabManager.buyInapp("sampler", (Activity) getContext());
									}
								});
							}
						}
					}
				}
			}
		}
	}

	protected boolean hasMicrophone() {
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	public boolean isBankLoaded() {
		return bankLoaded;
	}

	/**
	 * Nothing happens until the list has rows. The header counts toward getCount, so the first row
	 * after the header is the default bank. If reading it throws IndexOutOfBoundsException, the
	 * default stays the empty string. A bank stored for this player in preferences takes
	 * precedence over that default.
	 */
	public void loadFirstBank() {

		if (mBankList != null && mBankList.getCount() > 0) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
			String defBank = "";
			try {
				defBank = (String) mBankList.getItemAtPosition(mBankList.getHeaderViewsCount());
			} catch (IndexOutOfBoundsException ignored) {

			}
			String bank = sharedPref.getString("samplerBank" + playerIdx, defBank);
			if (bank == null) bank = defBank;
			loadBank(bank);
			// Marked loaded after the attempt, whether or not loadBank found a sample list.
			bankLoaded = true;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition accounts for the header, so the position maps to the right bank name.
		loadBank((String) parent.getItemAtPosition(position));
	}

	/**
	 * Hides the list and shows the bank name on the combo. For each pad it resets state, applies
	 * the stored or default colours, then either shows and loads a sample or empties and unloads
	 * the slot. Finally it persists the choice. Nothing changes if the combo is missing; if the
	 * manager returns no sample list, currentBankLoaded and the stored preference stay unchanged.
	 */
	protected void loadBank(String bank) {
		if (mBankList != null && bank != null) {
			mBankList.setVisibility(GONE);
			final CrossButton samplerComboBox = (CrossButton) findViewById(R.style.Widget_AppCompat_ListView);
			if (samplerComboBox != null) {
				samplerComboBox.setTextToDisplay(bank);
				samplerComboBox.setSelected(false);

				SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
				List<Pair<String, Boolean>> sampleList = samplesManager.getSampleList(bank);
				if (sampleList != null && mPadLayout != null) {
					int childCount = mPadLayout.getChildCount();
					int sampleListLength = sampleList.size();
					// The colour table is indexed by pad; a null table, or one shorter than the
					// pad count, falls back to defaultColors for the remaining pads.
					int[][] colors = samplesManager.retrieveBankColors(bank);
					for (int i = 0; i < childCount; ++i) {
						PadButton pad = (PadButton) mPadLayout.getChildAt(i);
						pad.resetPadState();
						Drawable drawable = pad.getBackground();
						if (drawable instanceof SamplerPadDrawable) {
							SamplerPadDrawable switchDrawable = (SamplerPadDrawable) drawable;
							if (colors != null && i < colors.length) {
								switchDrawable.setColors(colors[i]);
							} else {
								switchDrawable.setColors(defaultColors);
							}
						}
						// A pad gets a sample only when the list has a non-null entry with a name
						// at its index; pads past the end of the list are emptied.
						if (i < sampleListLength && sampleList.get(i) != null && sampleList.get(i).first != null) {
							String sampleName = sampleList.get(i).first;
							// Strips the extension for display, e.g. "kick.wav" becomes "kick".
							pad.setText(sampleName.substring(0, sampleName.lastIndexOf(".")));
							pad.setEmpty(false);

							if (drawable instanceof SamplerPadDrawable) {
								SamplerPadDrawable switchDrawable = (SamplerPadDrawable) drawable;
								switchDrawable.setRecordMode(false);
								switchDrawable.setEditMode(isInEditMode);
							}
							// Without the purchase, names are shown but samples are not loaded
							// into the engine; onSuccessTransaction reloads the bank after buying.
							if (InAppBillingManager.isPackPurchased("sampler")) {
								samplesManager.loadSample(bank, sampleName, playerIdx, i);
								// The pair's second value is the pad's loop flag.
								samplesManager.setLoopSample(playerIdx, i, sampleList.get(i).second);
							}
						} else {
							pad.setText("");
							pad.setEmpty(true);
							if (drawable instanceof SamplerPadDrawable) {
								SamplerPadDrawable switchDrawable = (SamplerPadDrawable) drawable;
								switchDrawable.setEditMode(false);
								switchDrawable.setRecordMode(isInRecordMode);
							}
							// Unloading empty slots stops a previous bank's sample from staying
							// playable on that pad.
							samplesManager.unloadSample(playerIdx, i);
						}
					}
					currentBankLoaded = bank;
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("samplerBank" + playerIdx, currentBankLoaded);
					// commit writes synchronously, so the choice is on disk before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Uses the same per-player key that loadBank and loadFirstBank read.
	 */
	private void saveBank(String bank) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("samplerBank" + playerIdx, bank);
		editor.commit();
	}


	/**
	 * Sets the default pad palette. For player 1 it swaps in another palette and mirrors the two
	 * gain icons to the right edge: addRule with 0 clears the left alignment, and the left margin
	 * moves to the right side.
	 */
	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;

		defaultColors = getResources().getIntArray(com.facebook.R.array.com_facebook_button_send_background_color);
		if (playerIdx == 1) {
			defaultColors = getResources().getIntArray(com.facebook.R.array.com_facebook_button_login_background_color);
			View pictoFullSound = findViewById(R.style.Widget_AppCompat_PopupMenu);
			View pictoNoSound = findViewById(R.style.Widget_AppCompat_PopupMenu_Overflow);
			if (pictoFullSound != null && pictoNoSound != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pictoFullSound.getLayoutParams();
				layoutParams.addRule(ALIGN_PARENT_LEFT, 0);
				layoutParams.addRule(ALIGN_PARENT_RIGHT);
				layoutParams.rightMargin = layoutParams.leftMargin;
				layoutParams.leftMargin = 0;

				layoutParams = (RelativeLayout.LayoutParams) pictoNoSound.getLayoutParams();
				layoutParams.addRule(ALIGN_PARENT_LEFT, 0);
				layoutParams.addRule(ALIGN_PARENT_RIGHT);
				layoutParams.rightMargin = layoutParams.leftMargin;
				layoutParams.leftMargin = 0;
				gainSamplerSlider = (CrossSlider) findViewById(R.style.Widget_AppCompat_PopupWindow);
				// The tablet layout gets a different slider background for player 1 only.
				if (CrossDJActivity.isLayoutTablet && gainSamplerSlider != null)
					gainSamplerSlider.setBackgroundResource(com.facebook.R.drawable.abc_dialog_material_background);
			}
		}
	}

	@Override
	public void onPadClick(View v, int padIdx) {

	}


	/**
	 * A method to change the gui mode and activate or not the record of new sample on the pad
	 *
	 * @param shouldBeInRecordMode indicates if the gui should be set or unset to the recording mode
	 */
	public void setRecordMode(boolean shouldBeInRecordMode) {
		// Without a pad grid the flag is left unchanged. Each call starts or releases the
		// manager's record process, and only empty pads switch to the record appearance, since
		// only empty pads can be recorded into.
		if (mPadLayout != null) {
			isInRecordMode = shouldBeInRecordMode;

			SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
			if (isInRecordMode) {
				samplesManager.initializeRecordProcess();
			} else {
				samplesManager.releaseRecordProcess();
			}

			int childCount = mPadLayout.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				PadButton pad = (PadButton) mPadLayout.getChildAt(i);
				if (pad.getBackground() instanceof SamplerPadDrawable && pad.isEmpty()) {
					SamplerPadDrawable padDrawable = (SamplerPadDrawable) pad.getBackground();
					padDrawable.setRecordMode(isInRecordMode);
				}
			}
		}
	}

	/**
	 * A method to change the gui mode and activate or not the edit of existing sample's elements of a pad
	 *
	 * @param shouldbeInEditMode indicates if the gui should be set or unset to the editing mode
	 */
	public void setEditMode(boolean shouldbeInEditMode) {
		// The flag is stored even without a grid, so loadBank applies it later; only non-empty
		// pads show edit controls.
		isInEditMode = shouldbeInEditMode;
		if (mPadLayout != null) {
			int childCount = mPadLayout.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				PadButton pad = (PadButton) mPadLayout.getChildAt(i);
				if (pad.getBackground() instanceof SamplerPadDrawable) {
					SamplerPadDrawable padDrawable = (SamplerPadDrawable) pad.getBackground();
					padDrawable.setEditMode(pad.isEmpty() ? false : isInEditMode);
				}
			}
		}
	}


	@Override
	public boolean onPadDragEvent(View v, final int padIdx, DragEvent e) {
		switch (e.getAction()) {
			case DragEvent.ACTION_DROP:
				if (v instanceof PadButton && ((PadButton) v).isEmpty()) {
					ClipData data = e.getClipData();
					// The drop's intent comes from managePadEditing and carries the source bank
					// and pad index.
					Intent dataFromPad = data.getItemAt(0).getIntent();
					if (dataFromPad != null) {
						String bankName = dataFromPad.getStringExtra("bankName");
						// A missing index defaults to Integer.MIN_VALUE, which fails the >= 0
						// check and skips the copy.
						int padIdxDragged = dataFromPad.getIntExtra("padIdx", Integer.MIN_VALUE);
						if (bankName != null && padIdxDragged >= 0) {
							SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
							String bankToCheck = currentBankLoaded;
							String[] stringList = samplesManager.copySample(padIdxDragged, bankName, playerIdx, padIdx, bankToCheck);
							// copySample can return a bank name different from the current one; in
							// that case the pads are rebuilt from that bank.
							if (stringList != null && stringList.length >= 2 && !currentBankLoaded.equals(stringList[0])) {
								loadBank(stringList[0]);
							}
							if (v instanceof PadButton) {
								Drawable drawable = v.getBackground();
								if (drawable instanceof SamplerPadDrawable) {
									SamplerPadDrawable padDrawable = (SamplerPadDrawable) drawable;
									padDrawable.setDragEventMode(false);
								}
							}
						}
					}
				}
				break;
			// Enter and exit only toggle the drop highlight, and only on empty pads, matching
			// where drops are accepted.
			case DragEvent.ACTION_DRAG_ENTERED:
				if (v instanceof PadButton && ((PadButton) v).isEmpty()) {
					Drawable drawable = v.getBackground();
					if (drawable instanceof SamplerPadDrawable) {
						SamplerPadDrawable padDrawable = (SamplerPadDrawable) drawable;
						padDrawable.setDragEventMode(true);
					}
				}
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				if (v instanceof PadButton && ((PadButton) v).isEmpty()) {
					Drawable drawable = v.getBackground();
					if (drawable instanceof SamplerPadDrawable) {
						SamplerPadDrawable padDrawable = (SamplerPadDrawable) drawable;
						padDrawable.setDragEventMode(false);
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public boolean onPadTouch(View v, int padIdx, MotionEvent event) {
		// ACTION_DOWN is always reported as handled. Record mode takes priority over edit mode;
		// otherwise the pad plays.
		boolean handled = false;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			handled = true;
			if (v instanceof PadButton) {
				PadButton padBtn = (PadButton) v;
				if (isInRecordMode) {
					v.setPressed(true);
					if (padBtn.isEmpty()) {
						SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
						// Recording targets the current bank and this pad, and only starts on an
						// empty pad.
						if (!samplesManager.startRecord(currentBankLoaded, padIdx, getContext())) {
							Toast.makeText(getContext(), "Error : Cannot start record", Toast.LENGTH_SHORT).show();
						}
					}
				} else if (isInEditMode) {
					managePadEditing(v, padIdx, event);
				} else {
					v.setPressed(true);
					if (!padBtn.isEmpty()) {
						// A looping pad that is playing is stopped; any other loaded pad is sent
						// PLAY, which is also what happens when a non-looping pad is tapped again.
						if (padBtn.isPlaying() && padBtn.isLooping())
							CrossDJApplication.cross.setPlayerState(CrossDJApplication.cross.getSampleIndex(playerIdx, padIdx), CrossInstanceAbstraction.PlayerState.STOP);
						else
							CrossDJApplication.cross.setPlayerState(CrossDJApplication.cross.getSampleIndex(playerIdx, padIdx), CrossInstanceAbstraction.PlayerState.PLAY);
					}
				}
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// ACTION_UP returns handled only in record mode.
			v.setPressed(false);
			if (isInRecordMode) {
				handled = true;
				if (((PadButton) v).isEmpty()) {
					SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
					// A null result means the record process failed; an empty string means nothing
					// was captured, for example when the finger was lifted too quickly.
					String bankName = samplesManager.stopRecord(currentBankLoaded, padIdx);
					if (bankName == null) {
						Toast.makeText(getContext(), "There was a problem during record process", Toast.LENGTH_SHORT).show();
					} else if (bankName.isEmpty()) {
						Toast.makeText(getContext(), "No data recorded! Keep your finger on the pad while recording.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		return handled;
	}


	/**
	 * The engine calls back by method name and JNI signature: "([FI)V" matches playStateListener
	 * and loopListener taking (float[], int), and "(D)V" a double-taking progressListener on the
	 * slider. Renaming these methods or changing their parameters breaks the callbacks.
	 */
	private void registerNativeListeners() {
		CrossInstanceAbstraction.CBTarget target;
		if (playerIdx == 0)
			target = CrossInstanceAbstraction.CBTarget.SAMPLER_A;
		else
			target = CrossInstanceAbstraction.CBTarget.SAMPLER_B;
		CrossDJApplication.cross.registerListener(target, "play_state", "widgets/SamplerView", "playStateListener", "([FI)V", SamplerView.this);
		CrossDJApplication.cross.registerListener(target, "loop_mode", "widgets/SamplerView", "loopListener", "([FI)V", SamplerView.this);
		CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, target == CrossInstanceAbstraction.CBTarget.SAMPLER_A ? "samplerA_gain" : "samplerB_gain", "widgets/CrossSlider", "progressListener", "(D)V", gainSamplerSlider);
	}

	private void unregisterNativeListeners() {
		CrossInstanceAbstraction.CBTarget target = playerIdx == 0 ? CrossInstanceAbstraction.CBTarget.SAMPLER_A : CrossInstanceAbstraction.CBTarget.SAMPLER_B;
		CrossDJApplication.cross.unRegisterListener(target, SamplerView.this);
		CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, gainSamplerSlider);
	}

	/**
	 * data[0] is the pad index and data[1] >= 1 means playing; calls with fewer than two values
	 * are ignored.
	 */
	public void playStateListener(float[] data, int len) {
		if (len >= 2) {
			View pad = mPadLayout.getChildAt((int) data[0]);
			if (pad != null && pad instanceof PadButton) {
				((PadButton) pad).setPlaying(data[1] >= 1.0f);
			}
		}
	}

	/**
	 * Same layout as playStateListener, with data[1] >= 1 meaning loop mode is on.
	 */
	public void loopListener(float[] data, int len) {
		if (len >= 2) {
			View pad = mPadLayout.getChildAt((int) data[0]);
			if (pad != null && pad instanceof PadButton) {
				((PadButton) pad).setLooping(data[1] >= 1.0f);
			}
		}
	}

	/**
	 * Colours are applied to the drawable before being persisted. If the manager reports a
	 * different bank name, that bank is loaded in place of the current one.
	 */
	private void changeColors(PadButton padButton, int padIdx, int[] colors) {
		Drawable drawable = padButton.getBackground();
		if (padButton.getBackground() instanceof SamplerPadDrawable) {
			SamplerPadDrawable padDrawable = (SamplerPadDrawable) drawable;
			padDrawable.setColors(colors);

			SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
			String bankName = samplesManager.changePadColors(currentBankLoaded, padIdx, colors);
			if (bankName != null && !bankName.equals(currentBankLoaded))
				loadBank(bankName);
		}
	}


	/**
	 * Splits a non-empty pad into a 3x3 grid. The top-left cell starts a drag, bottom-left toggles
	 * loop, top-right deletes, bottom-right picks colours, and the middle row renames. Example: on
	 * a 90x90 pad the thresholds are 30 and 60, so a touch at (10, 80) toggles loop. The
	 * top-middle and bottom-middle cells do nothing, and boundary values belong to the corner
	 * cells.
	 */
	protected void managePadEditing(View v, final int padIdx, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		if (v instanceof PadButton && !((PadButton) v).isEmpty()) {
			final PadButton padButton = (PadButton) v;
			final Rect padRect = new Rect();
			padButton.getHitRect(padRect);
			final int padCornerLeft = (padRect.right - padRect.left) / 3;
			final int padCornerTop = (padRect.bottom - padRect.top) / 3;
			final int padCorderRight = padCornerLeft * 2;
			final int padCornerBottom = padCornerTop * 2;
			if (x <= padCornerLeft && y <= padCornerTop) {
				//DragAndDrop Case
				Intent data = new Intent();
				data.putExtra("bankName", currentBankLoaded);
				data.putExtra("padIdx", padIdx);
				// The intent carries what onPadDragEvent needs on drop, and the pad is passed as
				// local state.
				ClipData clipData = ClipData.newIntent("", data);
				DragShadowBuilder shadowBuilder = new DragShadowBuilder(padButton);
				padButton.startDrag(clipData, shadowBuilder, padButton, 0);
			} else if (x <= padCornerLeft && y >= padCornerBottom) {
				// Writes the inverted current loop state to the bank and the engine.
				boolean loopMode = !padButton.isLooping();
				SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
				samplesManager.writeAndSetLoop(currentBankLoaded, playerIdx, padIdx, loopMode);
			} else if (x >= padCorderRight && y <= padCornerTop) {
				SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
				// Delete may return a different bank name; in that case that bank is loaded.
				String bankReturned = samplesManager.deleteSample(playerIdx, padIdx, currentBankLoaded);
				if (bankReturned != null && !bankReturned.equals(currentBankLoaded))
					loadBank(bankReturned);
			} else if (x >= padCorderRight && y >= padCornerBottom) {
				Dialog chooserColorsDialog = new Dialog(getContext());

				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (inflater != null) {
					ViewGroup colorsChooserLayout = (ViewGroup) inflater.inflate(com.remixlive.crossdjvirtual.R.layout.dialog_pad_color_chooser, null);
					if (colorsChooserLayout != null) {
						// One listener serves every swatch in the chooser layout; the clicked
						// view's id picks the palette, and an unknown id falls back to the
						// player-1 default palette. The dialog closes on an outside touch.
						View.OnClickListener onColorChooser = new OnClickListener() {
							@Override
							public void onClick(View v) {
								int[] colors;
								switch (v.getId()) {
									case com.facebook.R.dimen.abc_text_size_menu_header_material:
										colors = getResources().getIntArray(com.facebook.R.array.com_facebook_button_send_background_color);
										break;
									case com.facebook.R.dimen.abc_text_size_menu_material:
										colors = getResources().getIntArray(com.facebook.R.array.com_facebook_button_login_background_color);
										break;
									case com.facebook.R.dimen.abc_text_size_small_material:
										colors = getResources().getIntArray(com.facebook.R.array.com_facebook_button_send_background_color_pressed);
										break;
									case com.facebook.R.dimen.abc_text_size_subhead_material:
										colors = getResources().getIntArray(com.facebook.R.array.com_facebook_button_border_color_focused);
										break;
									case com.facebook.R.dimen.abc_text_size_title_material:
										colors = getResources().getIntArray(com.facebook.R.array.com_facebook_device_auth_text);
										break;
									case R.style.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem:
										colors = getResources().getIntArray(com.facebook.R.array.com_facebook_button_login_silver_background_color);
										break;
									case com.facebook.R.dimen.cardview_compat_inset_shadow:
										colors = getResources().getIntArray(com.facebook.R.array.com_facebook_button_login_silver_background_color_pressed);
										break;
									default:
										colors = getResources().getIntArray(com.facebook.R.array.com_facebook_button_login_background_color);
										break;
								}
								changeColors(padButton, padIdx, colors);
							}
						};

						int numColorBtns = colorsChooserLayout.getChildCount();
						for (int i = 0; i < numColorBtns; ++i) {
							colorsChooserLayout.getChildAt(i).setOnClickListener(onColorChooser);
						}

						chooserColorsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						chooserColorsDialog.setContentView(colorsChooserLayout);
						chooserColorsDialog.setCanceledOnTouchOutside(true);
						chooserColorsDialog.show();
					}
				}
			} else if (y > padCornerTop && y < padCornerBottom) {
				// Rename dialog, prefilled with the pad's current label. An empty name just closes
				// it. renamePad returns the resulting bank and a success flag; false means the
				// name is taken.
				final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (inflater != null) {
					View myView = inflater.inflate(R.layout.abc_screen_content_include, null);
					builder.setTitle("Rename Pad");
					builder.setView(myView);

					View btnCreate = myView.findViewById(com.facebook.R.dimen.cardview_default_radius);
					View btnCreateCancel = myView.findViewById(com.facebook.R.dimen.com_facebook_auth_dialog_corner_radius);
					final EditText etName = (EditText) myView.findViewById(com.facebook.R.dimen.cardview_default_elevation);
					etName.setText(padButton.getText());
					final AlertDialog dialog = builder.create();

					btnCreate.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String name = etName.getText().toString();
							if (name != null && !name.isEmpty()) {

								SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
								Pair<String, Boolean> resultPair = samplesManager.renamePad(currentBankLoaded, name, padIdx);
								if (resultPair.second) {
									dialog.dismiss();
									if (!resultPair.first.equals(currentBankLoaded))
										loadBank(resultPair.first);
								} else {
									new AlertDialog.Builder(SamplerView.this.getContext())
											.setMessage("A pad has already this name.")
											.setNeutralButton(com.remixlive.crossdjvirtual.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface alertDialog, int which) {
													alertDialog.dismiss();
												}
											})
											.create().show();
								}
							} else {
								dialog.dismiss();
							}
						}
					});
					btnCreateCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		}

	}

	@Override
	public void onSampleBankChanged(String bankName, int action) {
		switch (action) {
			case 0: // bank added
				if (bankAdapter != null)
					bankAdapter.add(new Pair<String, Boolean>(bankName, false));
				break;
			case 1: // bank removed
				if (bankAdapter != null)
					bankAdapter.remove(bankName);

				// When the shown bank is removed and only the header row is left, loadBank("") is
				// called; otherwise the first remaining bank is loaded.
				if (currentBankLoaded != null && currentBankLoaded.equals(bankName) && mBankList != null) {
					if (mBankList.getCount() <= mBankList.getHeaderViewsCount()) {
						loadBank("");
					} else {

						String defBank = (String) mBankList.getItemAtPosition(mBankList.getHeaderViewsCount());
						loadBank(defBank);
					}
				}
				break;
		}
	}

	@Override
	public void onSampleBankRenamed(String oldBankName, String newBankName) {
		if (bankAdapter != null)
			bankAdapter.renameBank(oldBankName, newBankName);
		if (currentBankLoaded != null && currentBankLoaded.equals(oldBankName)) {
			currentBankLoaded = newBankName;
			final CrossButton samplerComboBox = (CrossButton) findViewById(R.style.Widget_AppCompat_ListView);
			if (samplerComboBox != null) {
				samplerComboBox.setTextToDisplay(currentBankLoaded);
				saveBank(currentBankLoaded);
			}
		}

	}

	@Override
	public void onSuccessTransaction(String transaction) {
		if ("sampler".equals(transaction)) {
			loadBank(currentBankLoaded);
			View notPurchasedLayout = findViewById(R.style.Widget_AppCompat_RatingBar);
			if (notPurchasedLayout != null) notPurchasedLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSampleBankPadChanged(String bankName, int padIdx, String padName, boolean loop) {
		if (currentBankLoaded != null && currentBankLoaded.equals(bankName) && mPadLayout != null) {
			View view = mPadLayout.getChildAt(padIdx);
			if (view != null && view instanceof PadButton) {
				PadButton pad = (PadButton) view;
				int indexPoint = padName.lastIndexOf(".");
				if (indexPoint > 0) {
					pad.setText(padName.substring(0, indexPoint));
					SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
					if (samplesManager != null) {
						pad.setEmpty(false);
						samplesManager.loadSample(currentBankLoaded, padName, playerIdx, padIdx);
						samplesManager.setLoopSample(playerIdx, padIdx, loop);
						Drawable drawable = pad.getBackground();
						if (drawable instanceof SamplerPadDrawable) {
							((SamplerPadDrawable) drawable).setRecordMode(false);
							((SamplerPadDrawable) drawable).setEditMode(isInEditMode);
						}
					}
				}
			}
		}
	}

	@Override
	public void onSampleBankPadRemoved(String bankName, int padIdx) {
		if (currentBankLoaded != null && currentBankLoaded.equals(bankName) && mPadLayout != null) {
			SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
			if (samplesManager != null) {
				samplesManager.unloadSample(playerIdx, padIdx);
				View view = mPadLayout.getChildAt(padIdx);
				if (view != null && view instanceof PadButton) {
					PadButton pad = (PadButton) view;
					pad.setText("");
					pad.setEmpty(true);
					Drawable drawable = pad.getBackground();
					if (drawable instanceof SamplerPadDrawable) {
						((SamplerPadDrawable) drawable).setEditMode(false);
						((SamplerPadDrawable) drawable).setRecordMode(isInRecordMode);
					}
				}
			}
		}
	}


}
