/*
 * Immutable candidate for a contact sound, holding the two ids involved, impact energy, the radius
 * used to choose a sample band, and wall and rub flags. pairKey gives the order-independent key
 * that per-pair cooldowns are stored under. equals, hashCode and toString cover all six fields.
 */
package app.boop;

/** A candidate contact sound between two bubbles or a bubble and a wall. */
public final class ContactSound {
    public final int first;
    public final int second;
    public final float energy;
    public final float radius;
    public final boolean wall;
    public final boolean rub;

    /** Bits 0x10 and 0x20 of {@code mask}, when clear, give {@code wall} and {@code rub}. */
    public ContactSound(int first, int second, float energy, float radius, int mask) {
        // Example: mask 0x10 gives wall false and rub true, and mask 0 gives both true.
        boolean wall = (mask & 0x10) == 0;
        boolean rub = (mask & 0x20) == 0;
        this.first = first;
        this.second = second;
        this.energy = energy;
        this.radius = radius;
        this.wall = wall;
        this.rub = rub;
    }

    /** Unordered pair key: the smaller id in the high 32 bits, the larger in the low 32. */
    public long pairKey() {
        // Masking the larger id keeps a negative value from sign-extending over the high half.
        // Example: (7, 3) and (3, 7) both give 3<<32 | 7.
        return (((long) Math.min(first, second)) << 32) | (Math.max(first, second) & 0xFFFFFFFFL);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactSound)) {
            return false;
        }
        ContactSound other = (ContactSound) o;
        if (first != other.first) {
            return false;
        }
        if (second != other.second) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, which matches
        // Float.hashCode.
        if (Float.compare(energy, other.energy) != 0) {
            return false;
        }
        if (Float.compare(radius, other.radius) != 0) {
            return false;
        }
        if (wall != other.wall) {
            return false;
        }
        return rub == other.rub;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(first) * 31;
        result = (Integer.hashCode(second) + result) * 31;
        result = (Float.hashCode(energy) + result) * 31;
        result = (Float.hashCode(radius) + result) * 31;
        result = (Boolean.hashCode(wall) + result) * 31;
        return Boolean.hashCode(rub) + result;
    }

    @Override
    public final String toString() {
        return "ContactSound(first=" + first + ", second=" + second + ", energy=" + energy + ", radius=" + radius
                + ", wall=" + wall + ", rub=" + rub + ")";
    }
}
