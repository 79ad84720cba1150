// Screen coordinate tables
public final class ScreenLayout {
    /**
     * Rows hold three ints. The first row starts at 0 and has the largest third value, 1056.
     */
    int[][] floors = new int[][] {
        {0, 191, 1056},
        {100, 136, 106}, {269, 136, 36}, {384, 136, 108},
        {331, 73, 109}, {565, 136, 138}, {764, 74, 108}
    };

    int[][] gates = new int[][] {
        {500, 676}
    };

    /**
     * The first gateZones row repeats the single gates row exactly.
     */
    int[][] gateZones = new int[][] {
        {500, 676}, {830, 1005}
    };

    /**
     * Both rows use 191 as the second value, the same as the first floors row.
     */
    int[][] itemSpots = new int[][] {
        {340, 191, 0}, {694, 191, 0}
    };
}
