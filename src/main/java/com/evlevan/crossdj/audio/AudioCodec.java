package com.evlevan.crossdj.audio;

/**
 * Decoder choices the engine reads when it opens a track, set from the "decoder_speed" and
 * "google_decoder" preferences.
 */
public class AudioCodec {

    public static boolean highSpeedDecoding = true;
    public static boolean shouldUseGoogleDecoder = false;
}
