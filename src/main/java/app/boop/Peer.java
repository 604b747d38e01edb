/*
 * Holds an immutable snapshot of a nearby Bluetooth peer: its numeric id, name, device, last-seen
 * time, optional colour, profiled time and advertised name. Changes are made by building a new
 * instance through copy. equals and hashCode cover all seven fields.
 */
package app.boop;

import android.bluetooth.BluetoothDevice;

import kotlin.jvm.internal.Intrinsics;

public final class Peer {
    public final int peerId;
    public final String name;
    public final BluetoothDevice device;
    public final long lastSeen;
    /**
     * The only field allowed to be null in hashCode; a null colour hashes as 0.
     */
    public final Integer color;
    public final long profiledTime;
    public final String advertisedName;

    public Peer(final int peerId, final String name, final BluetoothDevice device, final long lastSeen,
                final Integer color, final long profiledTime, final String advertisedName) {
        this.peerId = peerId;
        this.name = name;
        this.device = device;
        this.lastSeen = lastSeen;
        this.color = color;
        this.profiledTime = profiledTime;
        this.advertisedName = advertisedName;
    }

    /**
     * Each set bit in keepMask keeps the peer's own value instead of the argument. Bits 2, 4, 8, 16
     * and 32 map to name, device, lastSeen, color and profiledTime. For example, keepMask = 18 keeps
     * name and color and takes the other three from the arguments. peerId and advertisedName are
     * always carried over.
     */
    public static Peer copy(final Peer peer, final String name, final BluetoothDevice device, final long lastSeen, final Integer color, final long profiledTime, final int keepMask) {
        return new Peer(peer.peerId, (keepMask & 2) != 0 ? peer.name : name, (keepMask & 4) != 0 ? peer.device : device, (keepMask & 8) != 0 ? peer.lastSeen : lastSeen, (keepMask & 16) != 0 ? peer.color : color, (keepMask & 32) != 0 ? peer.profiledTime : profiledTime, peer.advertisedName);
    }

    @Override
    public final String toString() {
        return "Peer(id=" + peerId + ", name=" + name + ", device=" + device + ", seen=" + lastSeen + ", color=" + color + ", profiled=" + profiledTime + ", advertisedName=" + advertisedName + ")";
    }

    @Override
    public final int hashCode() {
        // Multiplies by 31 at each step over all seven fields. name, device and advertisedName
        // have hashCode called on them directly, so they must be non-null here.
        return (((((((((((Integer.hashCode(this.peerId) * 31) + this.name.hashCode()) * 31) + this.device.hashCode()) * 31) + Long.hashCode(this.lastSeen)) * 31) + (this.color == null ? 0 : this.color.hashCode())) * 31) + Long.hashCode(this.profiledTime)) * 31) + this.advertisedName.hashCode();
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Peer)) {
            return false;
        }
        final Peer peer = (Peer) obj;
        // Primitive fields are compared directly and object fields through Intrinsics.areEqual.
        return this.peerId == peer.peerId && Intrinsics.areEqual(this.name, peer.name) && Intrinsics.areEqual(this.device, peer.device) && this.lastSeen == peer.lastSeen && Intrinsics.areEqual(this.color, peer.color) && this.profiledTime == peer.profiledTime && Intrinsics.areEqual(this.advertisedName, peer.advertisedName);
    }
}
