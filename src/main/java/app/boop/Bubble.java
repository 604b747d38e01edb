/*
 * Holds the mutable state of one on-screen bubble for a peer: position, size, fades, squash and
 * wobble values, which BubbleRenderer.draw reads each frame. The constructor sets fixed starting
 * values for lifetime, fade-out, scale factor and rest scale.
 */
package app.boop;

public final class Bubble {
    public final int id;
    public final Integer peerId;
    public String label;
    public Integer ringColor;
    public float x;
    public float y;
    public float size;
    public float velocityX;
    public float velocityY;
    /**
     * Fixed for the bubble's life; draw uses it to offset the wobble, rotate the rim gradient and
     * place the highlight arcs.
     */
    public final float phase;
    public float lifetimeMs;
    public float scaleFactor;
    public float restScale;
    public float fadeIn;
    public float fadeOut;
    public float wobble;
    public float pulse;
    public float angle;
    public boolean selected;

    public Bubble(int id, Integer peerId, String label, Integer ringColor, float x, float y, float size, float velocityX, float velocityY, float phase) {
        this.id = id;
        this.peerId = peerId;
        this.label = label;
        this.ringColor = ringColor;
        this.x = x;
        this.y = y;
        this.size = size;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.phase = phase;
        // The remaining timing and scale fields not set here start at 0.
        lifetimeMs = 30000f;
        fadeOut = 40f;
        scaleFactor = 1f;
        restScale = .88f;
    }

    public final float scale() {
        // Grows with the square of size: size 36 returns scaleFactor unchanged, and size 72
        // returns four times it.
        return scaleFactor * (float) Math.pow(size / 36f, 2);
    }
}
