package com.sd02.dobhallv.localgame;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.sd02.common.app.App;
import com.tencent.mmkv.MMKV;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the card games' sounds: the asset files of the given names (e.g. "game_start.mp3"), while
 * the sound setting (MMKV "game_voice", on by default) is on. A name without an asset plays nothing.
 */
public class MediaPlayerHelper {

    public static final String KEY_VOICE = "game_voice";

    public static final MediaPlayerHelper instance = new MediaPlayerHelper();

    public static MediaPlayerHelper getInstance() {
        return instance;
    }

    private SoundPool soundPool;
    private final Map<String, Integer> soundIds = new HashMap<>();
    /** Sounds still loading: their loop count and rate for the first play. */
    private final Map<Integer, Object[]> firstPlays = new HashMap<>();

    private MediaPlayerHelper() {
    }

    public static boolean isVoiceOn() {
        return MMKV.defaultMMKV().getBoolean(KEY_VOICE, true);
    }

    public void playSoundVoice(String name) {
        playSoundVoice(name, 0, 1f);
    }

    /** Plays [name] once and then [loop] more times at [rate] (0.5 to 2). */
    public synchronized void playSoundVoice(String name, int loop, float rate) {
        if (!isVoiceOn()) {
            return;
        }
        Integer id = soundIds.get(name);
        if (id != null) {
            if (!firstPlays.containsKey(id)) {
                pool().play(id, 1f, 1f, 1, loop, rate);
            }
            return;
        }
        try (AssetFileDescriptor afd = App.Companion.getInstance().getAssets().openFd(name)) {
            int soundId = pool().load(afd, 1);
            soundIds.put(name, soundId);
            firstPlays.put(soundId, new Object[]{loop, rate});
        } catch (IOException e) {
            // no such sound
        }
    }

    private SoundPool pool() {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                    .build();
            soundPool.setOnLoadCompleteListener((pool, soundId, status) -> {
                synchronized (MediaPlayerHelper.this) {
                    Object[] play = firstPlays.remove(soundId);
                    if (play != null && status == 0) {
                        pool.play(soundId, 1f, 1f, 1, (Integer) play[0], (Float) play[1]);
                    }
                }
            });
        }
        return soundPool;
    }
}
