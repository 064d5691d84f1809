package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.remixlive.crossdjvirtual.R;

/**
 * The settings screen. Each control writes its preference at once, with the type CrossDJActivity
 * reads it with, so that the change reaches the engine or the screen through its preference
 * listener. The MIDI and tutorial buttons close it with an OK result, and so does Back when a
 * decoder setting changed: the decoders read theirs only at start, so needToQuit asks for a
 * relaunch.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    /**
     * A spinner's position is the stored value, except in the numeric lists (pitch range, fade
     * duration), whose entries are the values.
     */
    private static final String[] INT_KEYS = {"audio_mix_mode", "crossfader_mode", "crossfader_cut", "eq_preset",
            "sampler_quantize", "pitch_slider_range", "automix_fade_duration", "decoder_speed", "google_decoder"};
    private static final int[] INT_DEFAULTS = {0, 1, 0, 0, 0, 16, 5, 1, 0};
    private static final String[] BOOLEAN_KEYS = {"master_limiter", "auto_gain", "quantize_on", "keylock_on",
            "invert_split", "show_popup"};
    private static final boolean[] BOOLEAN_DEFAULTS = {false, false, true, false, false, true};

    private SharedPreferences mPrefs;
    private int mDecoderSpeed, mGoogleDecoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setTitle(R.string.settings_title);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDecoderSpeed = mPrefs.getInt("decoder_speed", 1);
        mGoogleDecoder = mPrefs.getInt("google_decoder", 0);

        ViewGroup list = (ViewGroup) findViewById(R.id.settings_list);
        String[] intLabels = getResources().getStringArray(R.array.settings_int_labels);
        TypedArray choices = getResources().obtainTypedArray(R.array.settings_int_choices);
        for (int i = 0; i < INT_KEYS.length; i++) {
            TextView label = new TextView(this);
            label.setText(intLabels[i]);
            list.addView(label);
            list.addView(createSpinner(INT_KEYS[i], INT_DEFAULTS[i], choices.getResourceId(i, 0)));
        }
        choices.recycle();

        String[] booleanLabels = getResources().getStringArray(R.array.settings_boolean_labels);
        for (int i = 0; i < BOOLEAN_KEYS.length; i++) {
            final String key = BOOLEAN_KEYS[i];
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(booleanLabels[i]);
            checkBox.setTag(key);
            checkBox.setChecked(mPrefs.getBoolean(key, BOOLEAN_DEFAULTS[i]));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mPrefs.edit().putBoolean(key, isChecked).apply();
                }
            });
            list.addView(checkBox);
        }

        findViewById(R.id.settings_midi_button).setOnClickListener(this);
        findViewById(R.id.settings_tuto_button).setOnClickListener(this);
    }

    private Spinner createSpinner(final String key, final int defaultValue, int choicesId) {
        final Spinner spinner = new Spinner(this);
        spinner.setTag(key);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, choicesId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        final boolean numeric = key.equals("pitch_slider_range") || key.equals("automix_fade_duration");
        int value = mPrefs.getInt(key, defaultValue);
        spinner.setSelection(numeric ? adapter.getPosition(String.valueOf(value)) : value);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int value = numeric ? Integer.parseInt(adapter.getItem(position).toString()) : position;
                // The spinner also reports its first selection; an unchanged value is not written.
                if (value != mPrefs.getInt(key, defaultValue))
                    mPrefs.edit().putInt(key, value).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    private boolean decoderChanged() {
        return mPrefs.getInt("decoder_speed", 1) != mDecoderSpeed || mPrefs.getInt("google_decoder", 0) != mGoogleDecoder;
    }

    @Override
    public void onBackPressed() {
        if (decoderChanged())
            setResult(RESULT_OK, new Intent().putExtra("needToQuit", true));
        super.onBackPressed();
    }

    /**
     * MIDI asks the main screen to connect a controller; the tutorial button's plain OK result
     * opens the tutorial. A changed decoder still asks for the relaunch.
     */
    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        if (v.getId() == R.id.settings_midi_button)
            data.putExtra("connectToMidiController", true);
        data.putExtra("needToQuit", decoderChanged());
        setResult(RESULT_OK, data);
        finish();
    }
}
