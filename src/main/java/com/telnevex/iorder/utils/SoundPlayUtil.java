/*
 * Plays short alerts: a preloaded new-order clip through a shared SoundPool, the system
 * notification sound through a one-off MediaPlayer, and a vibration. init must run before play,
 * because it creates the pool and stores the new-order sound id in NEW_ORDER.
 */
package com.telnevex.iorder.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.RUtils;

public class SoundPlayUtil {

    private static SoundPool soundPool;
    public static int NEW_ORDER;

    public static void init() {
        ExApplication ctx = ExApplication.get();
        // The pool allows two simultaneous streams on the music stream. RUtils looks up the raw
        // resource named neworder by name.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
        int newOrderResId = RUtils.getRRawID("neworder");
        // SoundPool loads asynchronously, so this id comes back before the sample is ready.
        NEW_ORDER = soundPool.load(ctx, newOrderResId, 100);
    }

    /**
     * Throws RuntimeException if init has not run. The current music-stream volume is used for
     * both channels, so a muted stream plays silently. Playback uses priority 1, no loop and
     * normal rate.
     */
    public static void play(Context ctx, int soundid) {
        if (soundPool == null) {
            throw new RuntimeException("not init.");
        }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(soundid, vol, vol, 1, 0, 1f);
    }

    public static void playSystem(Context context) {
        // Each call creates a new player, which releases itself on completion or here on any setup
        // failure, so callers hold no reference.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            //数据源准备
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
        }
    }

    /**
     * Uses the shorter vibrate1 pattern.
     */
    public static void vibrate(Context ctx) {
        VibratorPlayUtil.vibrate1(ctx);
    }
}
