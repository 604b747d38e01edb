/*
 * Holds a fixed position plus a rotation angle that starts at zero.
 */
package app.boop;

public final class Particle {
    public float angle;
    public final float posX;
    public final float posY;

    public Particle(float posX, float posY) {
        this.posX = posX;
        this.posY = posY;
        this.angle = 0.0f;
    }
}
