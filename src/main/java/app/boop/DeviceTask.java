/*
 * Runs one of two deferred jobs picked by the constructor: kind 0 drops one device's connection to
 * the GATT server, and kind 1 prepares a BubbleSoundPlayer's contact sounds. The first job reads
 * the controller's gattServer only when it runs, so a server that has been nulled by then is
 * skipped. The second takes each sound's WAV bytes from a static cache shared by all players,
 * rendering any that are missing, and writes them to a temp file in the given directory. Under the
 * player's lock it then loads that file into the player's pool and records both the id and the
 * file.
 */
package app.boop;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceTask implements Runnable
{
    /**
     * 0 selects the connection cancel and any other value selects the sound branch; target and
     * argument are cast to the types that branch expects.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeviceTask(GattServerCallback callback, BluetoothController peerController, BluetoothDevice device) {
        kind = 0;
        target = peerController;
        argument = device;
    }

    @Override
    public void run()
    {
        switch (kind) {
        case 0:
            BluetoothController peerController = (BluetoothController) target;
            BluetoothDevice device = (BluetoothDevice) argument;
            // Any throwable is swallowed, so this posted task never throws onto the handler's
            // thread.
            try {
                BluetoothGattServer gattServer = peerController.gattServer;
                if (gattServer != null)
                    gattServer.cancelConnection(device);
            } catch (Throwable ignored) {
            }
            return;
        default:
            // Renders every contact sound variant to a temp file and loads it into the pool.
            BubbleSoundPlayer bubbleSoundPlayer = (BubbleSoundPlayer) target;
            File cacheDir = (File) argument;
            try {
                // 8 tables, 2 values of each flag and 4 variants make 128 sounds, each with its
                // own key from 0 to 127.
                for (int table = 0; table < 8; ++table) {
                    Iterator outer = kotlin.collections.ArraysKt.asList(new Boolean[]{Boolean.FALSE, Boolean.TRUE}).iterator();
                    while (outer.hasNext()) {
                        boolean firstFlag = ((Boolean) outer.next()).booleanValue();
                        Iterator inner = kotlin.collections.ArraysKt.asList(new Boolean[]{Boolean.FALSE, Boolean.TRUE}).iterator();
                        while (inner.hasNext()) {
                            boolean secondFlag = ((Boolean) inner.next()).booleanValue();
                            for (int variant = 0; variant < 4; ++variant) {
                                // Checked before each sound, so a release or an interruption takes
                                // effect between files.
                                if (bubbleSoundPlayer.released || Thread.currentThread().isInterrupted())
                                    return;
                                // Example: table 3, firstFlag true, secondFlag false and variant 2
                                // give ((3*2+1)*2+0)*4+2 = 58.
                                int key = ((table * 2 + (firstFlag ? 1 : 0)) * 2 + (secondFlag ? 1 : 0)) * 4 + variant;
                                byte[] bytes;
                                HashMap map = BubbleSoundPlayer.sharedMap;
                                // Locking the shared map lets concurrent players render each key's
                                // bytes at most once.
                                synchronized (map) {
                                    Object cached = map.get(key);
                                    if (cached == null) {
                                        cached = UiStyles.buildWav(UiStyles.waveTables[table], firstFlag, secondFlag, variant);
                                        map.put(key, cached);
                                    }
                                    bytes = (byte[]) cached;
                                }
                                File tmp = File.createTempFile("boop-contact-", ".wav", cacheDir);
                                try {
                                    Intrinsics.checkNotNull(tmp);
                                    FileOutputStream fos = new FileOutputStream(tmp);
                                    try {
                                        fos.write(bytes);
                                    } catch (Throwable writeError) {
                                        try {
                                            fos.close();
                                        } catch (Throwable closeError) {
                                            // addSuppressed rejects an exception suppressing
                                            // itself, so the close error is attached only when it
                                            // is a different object; the write error is rethrown
                                            // either way.
                                            if (writeError != closeError) {
                                                // Older runtimes attach the suppressed exception through reflection.
                                                Integer jvmVersion = android.os.Build.VERSION.SDK_INT;
                                                if (jvmVersion != null && jvmVersion.intValue() < 19) {
                                                    Method suppressedMethod = Throwable.class.getMethod("addSuppressed", Throwable.class);
                                                    if (suppressedMethod != null) {
                                                        suppressedMethod.invoke(writeError, closeError);
                                                    }
                                                } else {
                                                    writeError.addSuppressed(closeError);
                                                }
                                            }
                                        }
                                        throw writeError;
                                    }
                                    fos.close();
                                    Object lock = bubbleSoundPlayer.lock;
                                    synchronized (lock) {
                                        // released is checked again under the lock, so a player
                                        // released while the file was being written gets no new
                                        // pool entry, and the file is deleted instead.
                                        if (!bubbleSoundPlayer.released) {
                                            int id = bubbleSoundPlayer.pool.load(tmp.getPath(), 1);
                                            // A zero id counts as a failed load: the file is
                                            // deleted and nothing is cached. Otherwise the key
                                            // maps to the id and the id maps to its file.
                                            if (id != 0) {
                                                bubbleSoundPlayer.cache.put(key, id);
                                                bubbleSoundPlayer.tempFiles.put(id, tmp);
                                            } else {
                                                tmp.delete();
                                            }
                                        } else {
                                            tmp.delete();
                                        }
                                    }
                                } catch (Exception exception) {
                                    // Any exception thrown once the file exists deletes the file
                                    // before the exception is rethrown.
                                    tmp.delete();
                                    throw exception;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any failure stops preparing the remaining sounds.
            }
            return;
        }
    }

    public DeviceTask(BubbleSoundPlayer player, File cacheDir) {
        kind = 1;
        target = player;
        argument = cacheDir;
    }
}
