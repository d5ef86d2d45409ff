/*
 * Announces a payment by chaining short recorded clips. init builds one shared SoundPool and maps
 * characters and keywords to raw resource ids. playPaidSound turns a payment code and a content
 * string into a list of cached Sound objects, an intro clip followed by one clip per character,
 * and a SoundPlayController plays them in sequence. Each Sound loads asynchronously, and the
 * pool's load listener starts it if a start was already requested. The pool does not report the
 * end of a clip, so each Sound posts a delayed UI-handler callback after its measured duration,
 * which advances the controller. init must run before any Sound is built or play is called.
 */
package com.telnevex.core.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.db.Payment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayBillSoundPlayUtil {

    private static SoundPool soundPool;

    private static Map<String, Sound> mTextSoundMap = new HashMap<>();
    private static Map<String, Integer> mSoundIdMap = new HashMap<>();

    private static final String SOUND_YUAN = "YUAN";
    private static final String SOUND_CASH = "CASH";
    private static final String ZHIFUBAO_START = "ZHIFUBAO_START";
    private static final String WEIXIN_START = "WEIXIN_START";

    public synchronized static void init() {
        Context context = ExApplication.get();
        // Only the first call builds the pool; later calls keep it and its loaded samples.
        if (soundPool == null) {
            try {
                soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 100);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                        onSampleLoaded(sampleId);
                    }
                });
                // The listener is registered first because samples are loaded lazily in the Sound
                // constructor, and every load must report back through it.
                initSoundResources();
            } catch (Exception e) {

            }
        }
    }

    private static void initSoundResources() {
        // Single-character keys match one character of the content string, so content "12.5" uses
        // the clips for "1", "2", "." and "5".
        mSoundIdMap.put("0", RUtils.getRRawID("tts_0"));
        mSoundIdMap.put("1", RUtils.getRRawID("tts_1"));
        mSoundIdMap.put("2", RUtils.getRRawID("tts_2"));
        mSoundIdMap.put("3", RUtils.getRRawID("tts_3"));
        mSoundIdMap.put("4", RUtils.getRRawID("tts_4"));
        mSoundIdMap.put("5", RUtils.getRRawID("tts_5"));
        mSoundIdMap.put("6", RUtils.getRRawID("tts_6"));
        mSoundIdMap.put("7", RUtils.getRRawID("tts_7"));
        mSoundIdMap.put("8", RUtils.getRRawID("tts_8"));
        mSoundIdMap.put("9", RUtils.getRRawID("tts_9"));
        mSoundIdMap.put(".", RUtils.getRRawID("tts_dot"));
        mSoundIdMap.put("拾", RUtils.getRRawID("tts_ten"));
        mSoundIdMap.put("百", RUtils.getRRawID("tts_hundred"));
        mSoundIdMap.put("千", RUtils.getRRawID("tts_thousand"));
        mSoundIdMap.put("万", RUtils.getRRawID("tts_ten_thousand"));
        mSoundIdMap.put("亿", RUtils.getRRawID("tts_ten_million"));
        mSoundIdMap.put(ZHIFUBAO_START, RUtils.getRRawID("tts_success_zhifubao"));
        mSoundIdMap.put(WEIXIN_START, RUtils.getRRawID("tts_success_weixin"));
        mSoundIdMap.put(SOUND_YUAN, RUtils.getRRawID("tts_yuan"));
        mSoundIdMap.put(SOUND_CASH, RUtils.getRRawID("tts_cash"));
    }

    public static void play(Context context, int soundId) {
        if (soundPool == null) {
            throw new RuntimeException("not init.");
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Scales playback to the current music volume: level 6 of a maximum 15 gives 0.4 on both
        // channels.
        float volume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(soundId, volume, volume, 1, 0, 1f);
    }

    public synchronized static void playPaidSound(String paymentBH, String content) {
        if (StringUtil.isEmpty(content)) {
            return;
        }
        List<Sound> soundList = createPaySoundList(paymentBH, content);
        if (soundList.isEmpty()) {
            return;
        }
        // Each call gets its own controller, so a second announcement is not queued behind one
        // already playing.
        SoundPlayController controller = SoundPlayController.newInstance(soundList);
        controller.startPlay();
    }

    private static void onPlayComplete(Sound sound) {
        if (null == sound) {
            return;
        }
        sound.stop();
    }

    /**
     * Shares the class lock with playPaidSound, so a load that finishes while a list is being
     * built is handled after getSound has stored the new Sound in mTextSoundMap.
     */
    private synchronized static void onSampleLoaded(int sampleId) {
        for (Sound sound : mTextSoundMap.values()) {
            if (sound.soundId == sampleId) {
                sound.onLoaded();
            }
        }
    }

    private static List<Sound> createPaySoundList(String paymentBh, String content) {
        List<Sound> soundList = new ArrayList<>();
        // Only the two QR-code payment types produce sound; any other code returns an empty list,
        // which playPaidSound treats as nothing to play.
        if (paymentBh.equals(Payment.WEIXIN_2dCODE.getBh())) {
            soundList.add(getSound(WEIXIN_START));
        } else if (paymentBh.equals(Payment.ALIPAY_2dCODE.getBh())) {
            soundList.add(getSound(ZHIFUBAO_START));
        } else {
            return soundList;
        }


        // Content must hold only characters that are keys of mSoundIdMap. For any other character,
        // mSoundIdMap.get returns null, and unboxing it for the Sound constructor throws
        // NullPointerException.
        for (int i = 0; i < content.length(); i++) {
            String soundKey = String.valueOf(content.charAt(i));
            soundList.add(getSound(soundKey));
        }
        return soundList;
    }

    /**
     * Caches one Sound per key, so each clip is loaded into the pool once and repeated characters
     * share the same instance.
     */
    private static Sound getSound(String key) {
        Sound sound = mTextSoundMap.get(key);
        if (sound != null) {
            return sound;
        }
        sound = new Sound(soundPool, mSoundIdMap.get(key));
        mTextSoundMap.put(key, sound);
        return sound;
    }

    private static class SoundPlayController {
        private int index = 0;

        private List<Sound> soundList;
        private Sound sound;

        /**
         * Stops the finished clip, then pre-increments the field and plays the next one. With
         * three clips, play(1), play(2) and play(3) follow, and the last returns early because 3
         * equals the size.
         */
        private Sound.OnCompletionListener completionListener = new Sound.OnCompletionListener() {
            @Override
            public void onCompletion(Sound sound) {
                onPlayComplete(sound);

                if (index < soundList.size()) {
                    play(++index);
                }
            }
        };

        private SoundPlayController(List<Sound> soundList) {
            this.soundList = soundList;
        }

        public static SoundPlayController newInstance(List<Sound> soundList) {
            return new SoundPlayController(soundList);
        }

        public void startPlay() {
            this.play(index);
        }

        /**
         * The parameter shadows the field; only the completion listener advances the field.
         */
        public void play(final int index) {
            if (null == soundList || soundList.isEmpty() || index >= soundList.size()) {
                return;
            }
            sound = soundList.get(index);
            // A cached Sound can belong to several lists, so the listener is reassigned right
            // before each start.
            sound.setOnCompletionListener(completionListener);
            sound.start();
        }
    }

    private static class Sound {
        private int resId;
        /**
         * This default of 3000 ms is used only when MediaPlayer.create returns null.
         */
        private int duration = 3000;
        /**
         * A value of zero means the pool gave no sample id, which start rejects.
         */
        private int soundId = 0;
        private int streamId = 0;
        private boolean loaded = false;
        private boolean startPending = false;
        private SoundPool soundPool;

        public interface OnCompletionListener {
            void onCompletion(Sound sound);
        }

        private OnCompletionListener onCompletionListener;

        private Sound(SoundPool soundPool, int resId) {
            this.soundPool = soundPool;
            this.resId = resId;
            // a temporary MediaPlayer is only used to read the clip duration
            final MediaPlayer player = MediaPlayer.create(ExApplication.get(), this.resId);
            if (player != null) {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                duration = player.getDuration();
                player.release();
            }


            if (soundPool == null) {
                throw new RuntimeException("not init.");
            }
            // The returned sample id is what onSampleLoaded compares against the listener's
            // sampleId.
            soundId =  soundPool.load(ExApplication.get(), this.resId, 1);
            // Trims 20 ms so the next clip follows a little sooner: 650 becomes 630, while a 150
            // ms clip stays 150.
            if (duration > 200) {
                duration -= 20;
            }
        }

        private void stop() {
            // A zero streamId means this Sound was never played.
            if (streamId != 0) {
                soundPool.stop(streamId);
            }
        }

        private synchronized void onLoaded() {
            loaded = true;
            // Performs a start that was deferred because it arrived before loading finished.
            if (startPending) {
                startPending = false;
                start();
            }
        }

        private void setOnCompletionListener(OnCompletionListener onCompletionListener) {
            this.onCompletionListener = onCompletionListener;
        }

        public synchronized void start() {
            if (soundId == 0) {
                throw new RuntimeException("not support sound.");
            }
            // Records the request instead of playing, so onLoaded can start the clip once the
            // sample is ready.
            if (!loaded) {
                startPending = true;
                return;
            }
            // The clip plays at full channel volume, unlike play, which scales it. streamId is
            // overwritten on each start, so stop acts on the latest stream.
            streamId = soundPool.play(soundId, 1, 1, 1, 0, 1f);
            // Completion is timed from the measured duration, not reported by the pool.
            ExApplication.get().getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(Sound.this);
                    }
                }
            }, duration);
        }
    }
}
