/*
 * When a BLE session exists, asks BoopManager to send its next boop; otherwise does nothing.
 */
package app.boop;

import android.content.Context;

public final class ScanStarter implements Runnable {
        @Override
        public void run() {
            if (BoopManager.bleSession == null) return;
            Context context = BoopManager.appContext;
            BoopManager.sendNextBoop();
        }
    }
