/*
 * Plays short bubble-pop sounds through a SoundPool. The constructor queues five raw resources,
 * keeps their sound ids in order and, when reloadExisting is true, hands the cache directory to a
 * DeviceTask on a single-thread executor. playPop cycles through the ids, skips any id not yet in
 * loadedSounds, and picks the rate from the volume with random jitter. release sets the released
 * flag, stops the executor and frees the pool under lock, then deletes the temp files and empties
 * the maps.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.bradalix.boop.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BubbleSoundPlayer {
    public static final HashMap sharedMap = new HashMap<>(128);
    public int lastStreamId;
    public final int[] soundIds;
    /**
     * Volatile because playPop reads it without taking the lock.
     */
    public volatile boolean released;
    public int streamId;
    public int nextIndex;
    /**
     * Usage 14 is AudioAttributes.USAGE_GAME and content type 4 is CONTENT_TYPE_SONIFICATION; up
     * to 8 streams can play at once.
     */
    public final SoundPool pool = new SoundPool.Builder()
            .setMaxStreams(8)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(14)
                    .setContentType(4)
                    .build())
            .build();
    public final ConcurrentHashMap.KeySetView loadedSounds = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap cache = new ConcurrentHashMap<>();
    public final ConcurrentHashMap tempFiles = new ConcurrentHashMap<>();
    public final Object lock = new Object();
    public final ExecutorService loaderExecutor;

    public BubbleSoundPlayer(Context context, boolean reloadExisting) {
        this.loaderExecutor = reloadExisting ? Executors.newSingleThreadExecutor() : null;
        this.lastStreamId = -1;
        this.pool.setOnLoadCompleteListener(new SoundLoadListener(this));
        int[] resIds = {R.raw.bubble_pop_01, R.raw.bubble_pop_02, R.raw.bubble_pop_03,
            R.raw.bubble_pop_04, R.raw.bubble_pop_05};
        ArrayList loaded = new ArrayList(5);
        for (int resId : resIds) {
            loaded.add(pool.load(context, resId, 1));
        }
        int count = loaded.size();
        int[] result = new int[count];
        Iterator it = loaded.iterator();
        for (int j = 0; it.hasNext(); j++) {
            Object next = it.next();
            result[j] = ((Number) next).intValue();
        }
        this.soundIds = result;
        File cacheDir = context.getCacheDir();
        Executor executor = this.loaderExecutor;
        if (executor != null) {
            executor.execute(new DeviceTask(this, cacheDir));
        }
    }

    public final void release() {
        synchronized (lock) {
            // Set before the pool is released, so a later playPop returns early instead of using
            // it.
            this.released = true;
            ExecutorService executor = this.loaderExecutor;
            if (executor != null) {
                executor.shutdownNow();
            }
            pool.release();
        }

        ConcurrentHashMap tempFiles = this.tempFiles;
        Intrinsics.checkNotNullExpressionValue(tempFiles.values(), "<get-values>(...)");
        for (File tempFile : (Iterable<File>) tempFiles.values()) {
            tempFile.delete();
        }
        this.tempFiles.clear();
        this.loadedSounds.clear();
        this.cache.clear();
    }

    public final void playPop(float volume) {
        if (this.released) {
            return;
        }

        pool.stop(this.streamId);
        int i = this.nextIndex;
        int soundId = this.soundIds[i];
        int[] soundIds = this.soundIds;
        // Round-robin: with five ids, index 4 wraps to 0. The index advances even when the sound
        // isn't loaded, so that sound is skipped rather than retried.
        this.nextIndex = (i + 1) % soundIds.length;
        if (!this.loadedSounds.contains(soundId)) {
            return;
        }
        kotlin.random.Random rng = kotlin.random.Random.Default;
        float noise = rng.nextFloat();
        int choice = rng.nextInt(30);

        // One roll in thirty each picks an unusually low or high pitch.
        float rate;
        if (choice != 0) {
            if (choice != 1) {
                float clampedVol = kotlin.ranges.RangesKt.coerceIn(volume, 24.0f, 76.0f);
                // Louder input lowers the pitch: a clampedVol of 50 gives volT = 26/52 = 0.5 and
                // baseRate 1.0, while 76 gives 0.9 and 24 gives 1.1, before jitter of up to ±0.02.
                float volT = (clampedVol - 24.0f) / 52.0f;
                float baseRate = 1.1f - (volT * 0.2f);
                float jitter = (noise - 0.5f) * 0.04f;
                rate = baseRate + jitter;
                rate = kotlin.ranges.RangesKt.coerceIn(rate, 0.88f, 1.12f);
            } else {
                float jitter = (noise - 0.5f) * 0.08f;
                rate = 1.8f + jitter;
            }
        } else {
            float jitter = (noise - 0.5f) * 0.04f;
            rate = 0.55f + jitter;
        }

        // Both channels get 0.72 plus up to 0.08 times a draw; priority 1 and loop 0 play the
        // sound once.
        float gain = (rng.nextFloat() * 0.08f) + 0.72f;
        this.streamId = pool.play(soundId, gain, gain, 1, 0, rate);
    }
}
