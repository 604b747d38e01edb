/*
 * Simulates a w by h box of bubbles, where each bubble's size serves as its collision radius and
 * its velocityX and velocityY fields hold its velocity. resolveCollisions separates
 * overlapping pairs and exchanges impulses. It also queues contact sounds in effects, and it can
 * burst a bubble through recordRelease and pop, which leaves a ghost and shoves the neighbours
 * outward. keepAllInside bounces selected bubbles off the walls, and spawnBubble places new ones
 * using labels and onScreen. Bubbles whose id matches touchPinnedId or focusPinnedId are not
 * moved by these pushes, impulses or wall clamps.
 */
package app.boop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

public final class BubbleWorld {
    public float w = 360.0F;
    public float h = 700.0F;
    public final kotlin.random.Random rng = kotlin.random.Random.Default;
    public final ArrayList<Bubble> bubbles = new ArrayList<>(24);
    /**
     * Burst markers, at most 12; when the list is full, pop drops the oldest before adding a new
     * one.
     */
    public final ArrayList<WobbleParams> ghosts = new ArrayList<>(12);
    public final ArrayList particles = new ArrayList<>(20);
    /**
     * Receives every contact and wall sound through offer, each paired with a speed: the closing,
     * sliding or wall speed that caused it.
     */
    public final CandidateTracker effects = new CandidateTracker();
    /**
     * Sizes of burst bubbles, appended by recordRelease.
     */
    public final kotlin.collections.ArrayDeque recentRadii = new kotlin.collections.ArrayDeque();
    /**
     * spawnBubble reads this and then increments it, so bubble ids start at 1.
     */
    public int nextId = 1;
    public float time;
    /**
     * Set to 0.65 on each pop.
     */
    public float spawnDelay;
    public int spawnCount = 4;
    /**
     * Two pin slots that isPinned compares with the bubble id; both start at -1.
     */
    public int touchPinnedId = -1;
    public int focusPinnedId = -1;
    public final IdSelector idSelector = new IdSelector();
    /**
     * Its size decides crowding in spawnBubble: once it holds more than 14 entries, keyed bubbles
     * shrink and fade sooner.
     */
    public Set onScreen = kotlin.collections.EmptySet.INSTANCE;
    /**
     * Maps a key to an entry whose a field supplies the label and whose b field is passed on to
     * the Bubble constructor.
     */
    public Map labels = kotlin.collections.MapsKt.emptyMap();
    public final float cosTilt;
    public final float sinTilt;

    public BubbleWorld() {
        // The tilt angle is kotlin.random.Random.Default.nextFloat() times 2π and stays fixed for the life of the world; cosTilt
        // scales the first starting term of each spawned bubble.
        double tilt = kotlin.random.Random.Default.nextFloat() * 6.2831855F;
        this.cosTilt = (float) Math.cos(tilt);
        this.sinTilt = (float) Math.sin(tilt);
    }

    public boolean isPinned(Bubble bubble) {
        int id = bubble.id;
        return id == this.touchPinnedId || id == this.focusPinnedId;
    }

    /**
     * Returns false and changes nothing when the bubble is not in the list; otherwise it records a
     * ghost and kicks every remaining bubble away from the burst point.
     */
    public boolean pop(Bubble bubble) {
        if (!this.bubbles.remove(bubble)) {
            return false;
        } else {
            if (this.ghosts.size() >= 12) {
                this.ghosts.remove(0);
            }

            this.ghosts.add(new WobbleParams(bubble.x, bubble.y, bubble.size, bubble.id, 8));
            this.spawnDelay = 0.65F;
            Iterator iterator = this.bubbles.iterator();

            Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");

            while (iterator.hasNext()) {
                Object next = iterator.next();

                Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                Bubble other = (Bubble) next;
                float dx = other.x - bubble.x;
                float dy = other.y - bubble.y;
                float dist = (float) Math.hypot((double) dx, (double) dy);
                // Clamping to 1 prevents a division by zero in dx/dist when a bubble sits on the
                // burst point.
                if (dist < 1.0F) {
                    dist = 1.0F;
                }

                // push neighbours away, fading with distance
                float push = (float) Math.exp((double) (-dist / 105.0F)) * 180.0F;
                // At dist 105 the push is 180/e, about 66, and the wobble rises to at least about
                // 0.37; pinned bubbles keep their velocity but still wobble.
                if (!isPinned(other)) {
                    other.velocityX += dx / dist * push;
                    other.velocityY += dy / dist * push;
                }

                other.wobble = Math.max(other.wobble, push / 180.0F);
            }

            return true;
        }
    }

    /**
     * The energy is half of scale times speed squared, so scale 2 at speed 150 gives 22500; speed
     * is also passed to offer.
     */
    public void addSpark(Bubble bubble, float speed) {
        this.effects.offer(new ContactSound(bubble.id, 0, bubble.scale() * 0.5F * speed * speed, bubble.size, 32), speed);
    }

    /**
     * Each wall check clamps the position to one size from that wall. It then reflects the
     * velocity, scaled by restScale and with a spark and an impact, only if the velocity still
     * points outward, so a bubble already heading inward is not bounced twice.
     */
    public void keepInside(Bubble bubble) {
        if (bubble.x < bubble.size) {
            bubble.x = bubble.size;
            if (bubble.velocityX < 0.0F) {
                addSpark(bubble, -bubble.velocityX);
                applyImpact(bubble, -bubble.velocityX / 300.0F, 0.0F);
                // Example: velocityX -150 gives a spark at speed 150, an impact of strength 0.5 at
                // angle 0, and a new velocityX of 150 times restScale.
                bubble.velocityX = -bubble.velocityX * bubble.restScale;
            }
        }

        float extent = this.w;
        float size = bubble.size;
        if (bubble.x > extent - size) {
            // Math.max keeps x at size when the world is narrower than the bubble, so the
            // left-wall rule still holds.
            bubble.x = Math.max(size, extent - size);
            if (bubble.velocityX > 0.0F) {
                addSpark(bubble, bubble.velocityX);
                applyImpact(bubble, bubble.velocityX / 300.0F, 0.0F);
                bubble.velocityX = -bubble.velocityX * bubble.restScale;
            }
        }

        if (bubble.y < bubble.size) {
            bubble.y = bubble.size;
            if (bubble.velocityY < 0.0F) {
                addSpark(bubble, -bubble.velocityY);
                // The top and bottom walls report impacts at angle 90, the side walls at 0.
                applyImpact(bubble, -bubble.velocityY / 300.0F, 90.0F);
                bubble.velocityY = -bubble.velocityY * bubble.restScale;
            }
        }

        extent = this.h;
        size = bubble.size;
        if (bubble.y > extent - size) {
            bubble.y = Math.max(size, extent - size);
            if (bubble.velocityY > 0.0F) {
                addSpark(bubble, bubble.velocityY);
                applyImpact(bubble, bubble.velocityY / 300.0F, 90.0F);
                bubble.velocityY = -bubble.velocityY * bubble.restScale;
            }
        }

    }

    public void keepAllInside() {
        Iterator iterator = this.bubbles.iterator();

        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");

        while (iterator.hasNext()) {
            Object next = iterator.next();

            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            Bubble bubble = (Bubble) next;
            // Pinned bubbles and unselected ones, such as those spawned hidden past the h edge,
            // are left unclamped.
            if (!isPinned(bubble) && bubble.selected) {
                keepInside(bubble);
            }
        }

    }

    /**
     * Checks each pair once, with the first index below the second; with allowPops false, pairs
     * are still separated and bounced but never burst.
     */
    public void resolveCollisions(boolean allowPops) {
        int index = 0;

        while (true) {
            if (index >= this.bubbles.size()) {
                return;
            }

            Object item = this.bubbles.get(index);

            Intrinsics.checkNotNullExpressionValue(item, "get(...)");

            Bubble first = (Bubble) item;
            int nextIndex = index + 1;
            int otherIndex = nextIndex;

            while (otherIndex < this.bubbles.size()) {
                Object otherItem = this.bubbles.get(otherIndex);

                Intrinsics.checkNotNullExpressionValue(otherItem, "get(...)");

                Bubble second = (Bubble) otherItem;
                float dx = second.x - first.x;
                float dy = second.y - first.y;
                // Contact starts 1.5% beyond the summed sizes, so sizes 40 and 50 touch at 91.35.
                float minDist = (first.size + second.size) * 1.015F;
                float distSq = dy * dy + dx * dx;
                if (!(distSq >= minDist * minDist)) {
                    float dist = (float) Math.sqrt((double) distSq);
                    // Coincident centres get a fixed normal along x so the pair can still be
                    // pushed apart.
                    if (dist < 0.001F) {
                        dx = 1.0F;
                        dist = 1.0F;
                        dy = 0.0F;
                    }

                    float nx = dx / dist;
                    float ny = dy / dist;
                    // closing is the relative velocity along the normal from first to second; a
                    // positive value means the two are approaching.
                    float closing = (first.velocityY - second.velocityY) * ny + (first.velocityX - second.velocityX) * nx;
                    float invFirst;
                    // A pinned bubble gets zero inverse mass, so the whole correction lands on the
                    // other bubble; when both are pinned the pair is skipped.
                    if (isPinned(first)) {
                        invFirst = 0.0F;
                    } else {
                        invFirst = 1.0F / first.scale();
                    }

                    float invSecond;
                    if (isPinned(second)) {
                        invSecond = 0.0F;
                    } else {
                        invSecond = 1.0F / second.scale();
                    }

                    float invSum = invFirst + invSecond;
                    if (invSum != 0.0F) {
                        // separate the overlapping pair, weighted by inverse mass
                        float overlap = minDist - dist + 0.1F;
                        // The extra 0.1 leaves a small gap. Example: scales 1 and 3 give inverse
                        // masses 1 and 1/3, so first moves 75% of the overlap and second 25%.
                        float pushX = nx * overlap;
                        first.x = first.x - pushX * invFirst / invSum;
                        float pushY = overlap * ny;
                        first.y = first.y - pushY * invFirst / invSum;
                        second.x = pushX * invSecond / invSum + second.x;
                        second.y = pushY * invSecond / invSum + second.y;
                        boolean popFirst;
                        boolean popSecond;
                        if (closing > 0.0F) {
                            // energy is half the reduced mass times closing squared; it is
                            // compared against lifetimeMs, which acts as the burst threshold.
                            float energy = first.scale() * second.scale() / (first.scale() + second.scale()) * 0.5F * closing * closing;
                            // The impulse uses the lower restScale as restitution, and limitSpeed
                            // then caps both resulting velocities.
                            float impulse = (Math.min(first.restScale, second.restScale) + 1.0F) * closing / invSum;
                            float impulseX = nx * impulse;
                            first.velocityX = first.velocityX - impulseX * invFirst;
                            float impulseY = impulse * ny;
                            first.velocityY = first.velocityY - invFirst * impulseY;
                            second.velocityX = impulseX * invSecond + second.velocityX;
                            second.velocityY = impulseY * invSecond + second.velocityY;
                            float angle = (float) Math.atan2((double) ny, (double) nx) * 180.0F / 3.1415927F;
                            float strength = closing / 300.0F;
                            applyImpact(first, strength, angle);
                            applyImpact(second, strength, angle);
                            limitSpeed(first);
                            limitSpeed(second);
                            popFirst = true;
                            boolean firstBreaks = allowPops && first.peerId == null && !isPinned(first)
                                    && first.fadeIn > 0.4F && energy > first.lifetimeMs;
                            popSecond = allowPops && second.peerId == null && !isPinned(second)
                                    && second.fadeIn > 0.4F && energy > second.lifetimeMs;
                            if (firstBreaks && popSecond) {
                                // both could burst: the weaker one goes, or occasionally both on a hard hit
                                float firstLimit = first.lifetimeMs;
                                float secondLimit = second.lifetimeMs;
                                // Equal thresholds count first as not weaker, so second bursts.
                                // Energy above 1.8 times the larger threshold plus a passing
                                // rng.nextFloat() check keeps popFirst true and bursts both.
                                boolean firstWeaker = firstLimit < secondLimit;
                                popSecond = !firstWeaker;
                                if (energy > Math.max(firstLimit, secondLimit) * 1.8F && this.rng.nextFloat() < 0.25F) {
                                    popSecond = true;
                                } else {
                                    popFirst = firstWeaker;
                                }
                            } else {
                                popFirst = firstBreaks;
                            }
                        } else {
                            popFirst = false;
                            popSecond = false;
                        }

                        // Sounds are queued only when neither bubble burst.
                        if (!popFirst && !popSecond) {
                            float reducedMass = first.scale() * second.scale() / (first.scale() + second.scale());
                            float firstSize = first.size;
                            float secondSize = second.size;
                            // The sound size is the root mean square of the two sizes, so 30 and
                            // 40 give about 35.4.
                            float soundSize = (float) Math.sqrt((double) ((secondSize * secondSize + firstSize * firstSize) / 2));
                            if (closing > 0.0F) {
                                this.effects.offer(new ContactSound(first.id, second.id,
                                        0.5F * reducedMass * closing * closing, soundSize, 48), closing);
                            }

                            // slide is the relative tangential speed; a slow approach combined
                            // with fast sliding queues a scrape sound.
                            float slide = Math.abs((first.velocityX - second.velocityX) * ny - (first.velocityY - second.velocityY) * nx);
                            if (closing < 55.0F && slide > 60.0F) {
                                this.effects.offer(new ContactSound(first.id, second.id,
                                        reducedMass * 0.18F * slide * slide, soundSize, 16), slide);
                            }
                        }

                        // second is removed before first; it sits at a higher index, so first's
                        // position in the list is unaffected.
                        if (popSecond) {
                            this.recordRelease(second);
                        }

                        if (popFirst) {
                            this.recordRelease(first);
                            // Stop pairing first once it has burst.
                            break;
                        }

                        // a removed second bubble shifts the next one into this index
                        if (!popSecond) {
                            ++otherIndex;
                        }

                        continue;
                    }
                }

                ++otherIndex;
            }

            // When first burst, the next bubble has shifted into its index, so index stays put and
            // that bubble is processed next.
            if (this.bubbles.contains(first)) {
                index = nextIndex;
            }
        }
    }

    /**
     * A null key gives an unlabelled bubble sized from rng; with visible false, the bubble is
     * placed one size past the h edge and selected stays false.
     */
    public void spawnBubble(Integer key, boolean visible) {
        app.util.Pair entry = (app.util.Pair) this.labels.get(key);
        String label;
        if (entry == null || (label = (String) entry.first) == null) {
            label = "";
        }

        float size;
        if (key == null) {
            size = this.rng.nextFloat() * 19.0F + 21.0F;
        } else {
            // Example: a 10-character label gives 61, while 13 characters would give 66.4 and is
            // capped at 65; with more than 14 on screen, 65 becomes 56.55.
            float byLength = label.length() * 1.8F + 43.0F;
            float capped = byLength;
            if (byLength > 65.0F) {
                capped = 65.0F;
            }

            float crowding;
            if (this.onScreen.size() > 14) {
                crowding = 0.87F;
            } else {
                crowding = 1.0F;
            }

            size = capped * crowding;
        }

        float diameter = size * 2;
        float randomX = this.rng.nextFloat();
        float spanX = this.w - diameter;
        // When the world is narrower than the bubble, a span under 1 is raised to 1 so the formula
        // still yields a position.
        if (spanX < 1.0F) {
            spanX = 1.0F;
        }

        float x = randomX * spanX + size;
        float randomY = this.rng.nextFloat();
        float spanY = this.h - diameter;
        if (spanY < 1.0F) {
            spanY = 1.0F;
        }

        float y = randomY * spanY + size;
        if (!visible) {
            y = this.h + size;
        } else {
            // try a few random spots and keep the one farthest from other bubbles
            float bestClearance = -3.4028235E38F;
            // Clearance is the edge gap to the nearest bubble. With no bubbles it stays
            // Float.MAX_VALUE, so the first candidate wins and a later one replaces it only when
            // strictly farther away.
            for (int attempt = 0; attempt < 8; attempt++) {
                float candidateRandomX = this.rng.nextFloat();
                float candidateSpanX = this.w - diameter;
                if (candidateSpanX < 1.0F) {
                    candidateSpanX = 1.0F;
                }

                float candidateX = candidateRandomX * candidateSpanX + size;
                float candidateRandomY = this.rng.nextFloat();
                float candidateSpanY = this.h - diameter;
                if (candidateSpanY < 1.0F) {
                    candidateSpanY = 1.0F;
                }

                float candidateY = candidateRandomY * candidateSpanY + size;
                Iterator iterator = this.bubbles.iterator();

                Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");

                float nearest = Float.MAX_VALUE;
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    Bubble other = (Bubble) next;
                    nearest = Math.min(nearest, (float) Math.hypot(candidateX - other.x, candidateY - other.y) - other.size - size);
                }

                if (nearest > bestClearance) {
                    bestClearance = nearest;
                    x = candidateX;
                    y = candidateY;
                }
            }
        }

        Bubble bubble = new Bubble(this.nextId++, key, label, entry != null ? (Integer) entry.second : null, x, y, size,
                this.cosTilt * 34.0F * 0.3F, -34.0F, this.rng.nextFloat() * 6.28F);

        bubble.selected = visible;
        bubble.scaleFactor = this.rng.nextFloat() * 0.3F + 0.85F;
        bubble.restScale = this.rng.nextFloat() * 0.18F + 0.78F;
        // lifetimeMs is 20000 plus 20000 times rng.nextFloat(); a collision must exceed it in energy to
        // burst the bubble.
        bubble.lifetimeMs = this.rng.nextFloat() * 20000.0F + 20000.0F;
        // Crowded keyed bubbles get a fixed fadeOut of 22.
        if (key != null && this.onScreen.size() > 14) {
            bubble.fadeOut = 22.0F;
        } else {
            bubble.fadeOut = this.rng.nextFloat() * 12.0F + 38.0F;
        }

        this.bubbles.add(bubble);
    }

    /**
     * 810000 is 900 squared, so speeds above 900 are scaled down to 900 with direction kept;
     * velocityX 1200 and velocityY 1600 give speed 2000 and become 540 and 720.
     */
    public static void limitSpeed(Bubble bubble) {
        float vx = bubble.velocityX;
        float vy = bubble.velocityY;
        float speedSq = vy * vy + vx * vx;
        if (speedSq > 810000.0F) {
            float factor = 900.0F / (float) Math.sqrt(speedSq);
            bubble.velocityX *= factor;
            bubble.velocityY *= factor;
        }

    }

    /**
     * pulse and wobble only grow here, with wobble set to at least 0.65 of the strength from
     * RangesKt.coerceIn, while angle is always overwritten by the latest impact.
     */
    public static void applyImpact(Bubble bubble, float amount, float angle) {
        float strength = kotlin.ranges.RangesKt.coerceIn(amount, 0.0f, 1.0f);
        bubble.pulse = Math.max(bubble.pulse, strength);
        bubble.angle = angle;
        bubble.wobble = Math.max(bubble.wobble, strength * 0.65f);
    }

    /**
     * Bubbles with a peerId are never burst; a burst bubble's size is kept only while
     * deque.size() is below 12 and is dropped otherwise.
     */
    public void recordRelease(Bubble bubble) {
        if (bubble.peerId == null && this.pop(bubble)) {
            kotlin.collections.ArrayDeque deque = this.recentRadii;

            if (deque.size() < 12) {
                deque.addLast(bubble.size);
            }

        }
    }
}
