// Stage coordinate tables
public final class StageLayout {
    int[][] platforms = new int[][] {
        {0, 226, 2000},
        {338, 150, 85}, {500, 192, 85}, {627, 150, 85},
        {763, 117, 85}, {1012, 192, 174}
    };

    /**
     * Each walls row has a first value two less than its platforms row, the same second value, a
     * third value four greater, and a fixed fourth value of 35.
     */
    int[][] walls = new int[][] {
        {336, 150, 89, 35}, {498, 192, 89, 35}, {625, 150, 89, 35},
        {761, 117, 89, 35}, {1010, 192, 178, 35}
    };

    int[][] ranges = new int[][] {
        {410, 618}, {987, 1180}, {1523, 1723}, {1740, 1940}
    };

    int[][] itemSpots = new int[][] {
        {535, 192, 0}, {1080, 192, 0}, {1666, 226, 0}
    };
}
