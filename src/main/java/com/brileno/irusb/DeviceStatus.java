/*
 * Static helpers that ask Android system services whether audio playback is currently active and
 * whether the screen is in an interactive state, returning each answer as a boxed Boolean.
 */
package com.brileno.irusb;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

public class DeviceStatus {
    public static Boolean isMusicPlaying(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMusicActive();
    }
    public static Boolean isScreenInteractive(Context context){
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }
}
