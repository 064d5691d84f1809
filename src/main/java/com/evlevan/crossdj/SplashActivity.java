/*
 * Builds the splash screen in code: a full-screen vertical layout with a background drawable
 * looked up by name and content pinned to the bottom. On first launch it shows a START button and
 * an underlined terms link; START records agreement in the default shared preferences and moves
 * on. Once agreement is stored, no controls are shown, and a Handler moves on by itself after 5000
 * ms. onDestroy clears that pending callback. Moving on always goes through the private
 * startActivity(), which saves the flag, opens CrossDJActivity, shows an interstitial ad and
 * finishes the splash.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.remixlive.crossdjvirtual.core.Ad;
import com.remixlive.crossdjvirtual.core.AppEvent;

public class SplashActivity extends Activity {

	private SharedPreferences sharedPreferences;
	/**
	 * Keeps the delayed forward so onDestroy can remove it from the queue.
	 */
	private final Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppEvent.onCreateMainActivity(this);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		LinearLayout layout = new LinearLayout(this);
		
		// The background resource is resolved by name at runtime; getIdentifier returns 0 when no
		// such drawable exists, and getDrawable then throws Resources.NotFoundException.
		layout.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier("splashscreen_" + "bg","drawable",getPackageName())));
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.BOTTOM);
		
		
		final Button buttonStart = new Button(this);
		// Size and margins are in raw pixels, not dp, so the button's physical size changes with
		// screen density.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(400, 120);
		param.setMargins(15, 15 , 15, 15);
		param.gravity = Gravity.CENTER;
		buttonStart.setLayoutParams(param);

		buttonStart.setTextSize(14);
		buttonStart.setText("START");
		buttonStart.setTextColor(Color.parseColor("#000000"));
		buttonStart.setGravity(Gravity.CENTER);
		buttonStart.setBackgroundDrawable(makeSelector());
		
		
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.setMargins(15, 15, 15, 15);
		textView.setLayoutParams(layoutParam);
		textView.setPadding(0, 10, 0, 10);
		textView.setTextColor(Color.parseColor("#FFFFFF"));
		textView.setTextSize(12);

		textView.setGravity(Gravity.CENTER);

		Spannable wordtoSpan = new SpannableString("By proceeding, you agree to the Terms of Service");
		// The underline covers the whole text, from 0 to its length, and the click listener is on
		// the whole TextView, so a tap anywhere on the line opens the terms page.
		wordtoSpan.setSpan(new UnderlineSpan(), 0, wordtoSpan.length(),0);

		textView.setText(wordtoSpan);
		
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/policy"));
				startActivity(browserIntent);
			}
		});
		
		buttonStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity();
			}
		});
		
		
		// The flag is only written by startActivity(), so after the first START every later launch
		// skips the controls and moves on after 5 seconds.
		if (sharedPreferences.getBoolean("is_agreed_policy", false)) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity();
				}
			}, 5000);
		} else {
			// Index 0 puts the button above the text, and the layout's bottom gravity keeps both
			// at the foot of the screen.
			layout.addView(buttonStart, 0);	
			layout.addView(textView, 1);	
		}
		
		setContentView(layout);
	}

	/**
	 * Pressed and default states use the same white color; the 400 ms exit fade applies when the
	 * drawable leaves a state.
	 */
	public static StateListDrawable makeSelector() {
		StateListDrawable res = new StateListDrawable();
		res.setExitFadeDuration(400);
		res.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#FFFFFF")));
		res.addState(new int[] {}, new ColorDrawable(Color.parseColor("#FFFFFF")));
		return res;
	}
	
	/**
	 * The agreement is saved before anything else, and the splash finishes last so Back from the
	 * main screen does not return here.
	 */
	private void startActivity() {
		sharedPreferences.edit().putBoolean("is_agreed_policy", true).apply();
		startActivity(new Intent(SplashActivity.this, CrossDJActivity.class));
		Ad.showInterstitialAd(this, "START");
		SplashActivity.this.finish();
	}

	/** A user who leaves before the delay is not taken on to the main screen. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every callback and message posted to mHandler, including the
		// delayed forward.
		mHandler.removeCallbacksAndMessages(null);
	}
	
}
