package unnamed;

/**
 * Fixed-point numbers for CLDC, which has no floats: a value is kept in ten-thousandths, so
 * encode(12, 1) is 1.2 and encode(100) is 100.
 */
public final class NumberTable {

    private static final long[] POWERS_OF_TEN = {1L, 10L, 100L, 1000L, 10000L};
    private static final long ONE = 10000L;

    public static long encode(int n) {
        return n * ONE;
    }

    /**
     * n with the given number of decimal places.
     */
    public static long encode(int n, int decimals) {
        return n * ONE / POWERS_OF_TEN[decimals];
    }

    /**
     * The whole part.
     */
    public static int toInt(long value) {
        return (int) (value / ONE);
    }
}
