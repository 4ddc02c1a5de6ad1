/*
 * Plays short sound samples through a three-stream SoundPool on the music stream. Each load call
 * starts an asynchronous load and records the caller's ID and the wanted volume. The shared
 * load-complete listener plays the sample once it is ready, and play replays an already loaded
 * sample by ID. Volumes come from the music stream level read once in initSounds.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class PlaySoundPool {

    private SoundPool                soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
    private HashMap<Integer, Float>   pendingVolumes;

    int                               streamVolume;
    private Context                   context;

    public PlaySoundPool(Context context) {
        this.context = context;
        initSounds();
    }

    public void initSounds() {
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        pendingVolumes = new HashMap<Integer, Float>();
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This is an integer stream level read once here, so later changes to the system volume
        // are not seen by this object. For example, a level of 7 is passed as 7 by loadSfxAndPlay,
        // and as min(7, 1)/2 = 0.5 by the half variant.
        streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** Populate the SoundPool */
    public void loadSfxAndPlay(AssetFileDescriptor descriptor, int ID) {
        loadSfxAndPlay(descriptor, ID, streamVolume);
    }

    public void loadSfxAndPlaySoundHalf(AssetFileDescriptor descriptor, int ID) {
        // Half of the volume loadSfxAndPlay uses, which SoundPool caps at 1.
        loadAndPlay(descriptor, ID, Math.min(streamVolume, 1f) / 2);
    }

    public void loadSfxAndPlay(AssetFileDescriptor descriptor, final int ID, final int soundVolume) {
        loadAndPlay(descriptor, ID, soundVolume);
    }

    private void loadAndPlay(AssetFileDescriptor descriptor, int ID, float soundVolume) {
        soundPool.autoResume();
        // load returns the pool's own sample id, which is what the listener later receives.
        // soundPoolMap translates the caller's ID to it.
        int loadedId = soundPool.load(descriptor, 1);
        soundPoolMap.put(ID, loadedId);
        pendingVolumes.put(loadedId, soundVolume);
        // The listener is replaced on every call. It plays whichever sample finished loading.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Removing the entry means each load plays at most once, and a load with nonzero
                // status just drops its volume.
                Float volume = pendingVolumes.remove(sampleId);
                if (status == 0 && volume != null) {
                    soundPool.play(sampleId, volume, volume, 1, 0, 1f);
                }
            }
        });
    }

    /**
     * The sound ID must first have gone through a load method. uLoop is SoundPool's loop count: 0
     * plays once and -1 repeats until stopped.
     */
    public void play(int sound, int uLoop) {
        soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, uLoop, 1f);
    }
}
