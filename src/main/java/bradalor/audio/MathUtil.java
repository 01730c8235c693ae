package bradalor.audio;

import java.util.Random;

public final class MathUtil {

    private static final Random random = new Random();

    private MathUtil() {
    }

    /** A random number from min to max, both included. */
    public static int random(final int min, final int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static int abs(final int value) {
        return value < 0 ? -value : value;
    }

    public static boolean intersects(final int x, final int y, final int width, final int height,
                                     final int x2, final int y2, final int width2, final int height2) {
        return x < x2 + width2 && x2 < x + width && y < y2 + height2 && y2 < y + height;
    }

    /** Sine of an angle in degrees, in 1/1024 units. */
    public static int sin(final int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    /** Cosine of an angle in degrees, in 1/1024 units. */
    public static int cos(final int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
    }
}
