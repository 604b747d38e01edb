/*
 * Derives the wobble shape of a bubble from a seed. The generator is seeded from the integer, its
 * discarded warm-up runs, and its draws are then taken in a fixed order: the base angle, then ten
 * angles, ten speeds and ten amplitudes. Phases don't use the generator.
 */
package app.boop;

public final class WobbleParams {
    public final float[] wobbleAmplitudes;
    public final float[] wobbleAngles;
    public final float[] wobblePhases;
    public final float[] wobbleSpeeds;
    /**
     * The only mutable field; it starts at 0.
     */
    public float phase;
    public final float originX;
    public final float originY;
    public final float radius;

    public final kotlin.random.XorWowRandom rng;
    public final float angle;

    public WobbleParams(float originX, float originY, float radius, int seed, int defaults) {
        // When bit 16 of defaults is set, the seed falls back to 1.
        if ((defaults & 16) != 0) {
            seed = 1;
        }
        this.originX = originX;
        this.originY = originY;
        this.radius = radius;
        this.phase = 0.0f;

        // Seeded random generator; its first 64 outputs are discarded.
        int high = seed >> 31;
        kotlin.random.XorWowRandom rng = new kotlin.random.XorWowRandom(seed, high);
        this.rng = rng;

        float turn = rng.nextFloat() * 3.1415927f;
        float two = 2;
        float baseAngle = turn * two;
        this.angle = baseAngle;

        int wobbleCount = 10;
        float[] wobbleAngles = new float[wobbleCount];
        for (int i = 0; i < wobbleCount; i++) {
            // The angles are spread evenly, one step of 2π/10 (about 0.628 rad) apart, starting
            // from baseAngle, each shifted by draw × 0.24 − 0.12.
            wobbleAngles[i] = rng.nextFloat() * 0.24f + (i * 3.1415927f * two / wobbleCount + baseAngle) - 0.12f;
        }
        this.wobbleAngles = wobbleAngles;

        float[] wobbleSpeeds = new float[wobbleCount];
        for (int i = 0; i < wobbleCount; i++) {
            // Speed is 2 plus 3 times a draw.
            wobbleSpeeds[i] = rng.nextFloat() * 3.0f + 2.0f;
        }
        this.wobbleSpeeds = wobbleSpeeds;

        float[] wobbleAmplitudes = new float[wobbleCount];
        for (int i = 0; i < wobbleCount; i++) {
            // Amplitude is 0.5 plus 0.45 times a draw.
            wobbleAmplitudes[i] = rng.nextFloat() * 0.45f + 0.5f;
        }
        this.wobbleAmplitudes = wobbleAmplitudes;

        float[] wobblePhases = new float[wobbleCount];
        for (int i = 0; i < wobbleCount; i++) {
            // Phases ignore the seed: i = 0 gives sin 0, so 0.5, and every value falls within 0 to
            // 1.
            float s = (float) Math.sin(17.1f * i);
            float phaseValue = (s * 0.5f) + 0.5f;
            wobblePhases[i] = phaseValue;
        }
        this.wobblePhases = wobblePhases;
    }
}
