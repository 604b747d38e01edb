/*
 * Applies one decoded advertisement to the shared peer map, BoopState.nearbyById, on the
 * controller's handler thread. It first skips the work when the controller has stopped or the id
 * is this device's own. It then prunes stale peers, inserts or refreshes the sender's Peer under
 * its advertised id, and notifies listeners.
 */
package app.boop;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ScanUpdateTask implements Runnable {
    public final BluetoothController owner;
    public final int deviceId;
    public final String name;
    public final ScanResult scanResult;

    public ScanUpdateTask(BluetoothController bluetoothController, int deviceId, String name, ScanResult scanResult) {
        this.owner = bluetoothController;
        this.deviceId = deviceId;
        this.name = name;
        this.scanResult = scanResult;
    }

    @Override
    public final void run() {
        BluetoothController bluetoothController = this.owner;
        // Both guards matter. Late scan callbacks after a stop must not repopulate the map, and
        // this device's own advertisement must not list itself.
        if (bluetoothController.running && this.deviceId != bluetoothController.settings.id) {
            Peer peer;
            long now = SystemClock.elapsedRealtime();
            LinkedHashMap nearby = BoopState.nearbyById;
            // Forget peers that have not been seen for 90 seconds.
            Iterator iterator = nearby.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // elapsedRealtime is monotonic. A peer last seen at 10000 ms is dropped once now
                // passes 100000.
                if (now - ((Peer) entry.getValue()).lastSeen > 90000L) {
                    iterator.remove();
                }
            }
            // The 256 cap applies only to new ids, so a known id is refreshed even when the map is
            // full. Pruning runs first so stale entries free room.
            if (nearby.size() < 256 || nearby.containsKey(Integer.valueOf(this.deviceId))) {
                Peer existing = (Peer) nearby.get(Integer.valueOf(this.deviceId));
                // A new id or a changed advertised name builds a fresh Peer with the sanitized
                // display name. The raw name is stored too, so the next scan compares against it.
                // Otherwise the existing Peer is copied with the new device and time.
                if (existing == null || !Objects.equals(existing.advertisedName, this.name)) {
                    String sanitizeName = NameFilter.sanitizeName(this.name);
                    BluetoothDevice device = this.scanResult.getDevice();
                    peer = new Peer(this.deviceId, sanitizeName, device, now, null, 0L, this.name);
                } else {
                    BluetoothDevice device = this.scanResult.getDevice();
                    peer = Peer.copy(existing, null, device, now, null, 0L, 115);
                }
                // put on an existing key keeps the LinkedHashMap's insertion order.
                nearby.put(Integer.valueOf(this.deviceId), peer);
                BoopState.notifyListeners();
            }
        }
    }
}
