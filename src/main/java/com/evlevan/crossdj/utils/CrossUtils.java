package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.remixlive.crossdjvirtual.R;

import java.io.File;

public class CrossUtils {

    private static final int[] PLAYER_COLORS = {0xFF33B5E5, 0xFFFF8800};

    /** Deck A (0) is blue, deck B (1) orange. */
    public static int getPlayerColor(int playerIdx) {
        return PLAYER_COLORS[playerIdx];
    }

    /** The gray of an unlit pad, at the given brightness in percent. */
    public static int getPadColorOff(int brightnessPercent) {
        int v = 255 * brightnessPercent / 100;
        return Color.rgb(v, v, v);
    }

    /** Centre of a lit pad's gradient: the deck colour, lightened. */
    public static int getPadBrightGradientColor(int playerIdx) {
        int c = getPlayerColor(playerIdx);
        return Color.rgb((Color.red(c) + 255) / 2, (Color.green(c) + 255) / 2, (Color.blue(c) + 255) / 2);
    }

    /** Edge of a lit pad's gradient: the deck colour, darkened. */
    public static int getPadDarkGradientColor(int playerIdx) {
        int c = getPlayerColor(playerIdx);
        return Color.rgb(Color.red(c) * 2 / 5, Color.green(c) * 2 / 5, Color.blue(c) * 2 / 5);
    }

    public static Drawable getDefaultCover(Context context) {
        return context.getResources().getDrawable(R.drawable.collection_cover);
    }

    /**
     * Asks for a cover from the gallery (request 1) or the camera (request 3 writing to the
     * returned file Uri, or 2 with the picture in the result when there is no file to write).
     */
    public static Uri launchImagePickIntent(final Activity activity, long mixId, String title) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final Uri output = dir == null ? null : Uri.fromFile(new File(dir, "mix_cover_" + mixId + ".jpg"));
        new AlertDialog.Builder(activity).setTitle(title != null ? title : "Mix cover")
                .setItems(new String[]{"Gallery", "Camera"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                        } else if (output == null) {
                            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2);
                        } else {
                            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output), 3);
                        }
                    }
                }).show();
        return output;
    }
}
