/*
 * Handles SoundPool load completion: under the player's lock it deletes the temporary file kept
 * for that sound, then marks the sound as playable only when loading succeeded and the player is
 * not released.
 */
package app.boop;

import android.media.SoundPool;

import java.io.File;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final BubbleSoundPlayer owner;

    public SoundLoadListener(final BubbleSoundPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onLoadComplete(final SoundPool soundPool, final int soundId, final int status) {
        final BubbleSoundPlayer owner = this.owner;
        final Object lock = owner.lock;
        synchronized (lock) {
            // Removing the entry means each temporary file is deleted at most once.
            final File file = (File) owner.tempFiles.remove(soundId);
            if (file != null) {
                file.delete();
            }
            // Status 0 is success, and checking released prevents a late callback from re-adding a
            // sound after release.
            if (status == 0 && !owner.released) {
                owner.loadedSounds.add(soundId);
            }
        }
    }
}
