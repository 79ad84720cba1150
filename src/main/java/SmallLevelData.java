// Level coordinate tables
public final class SmallLevelData {
    int[][] floors = new int[][] {
        { 0, 225, 600 },
        { 38, 98, 212 },
        { 179, 130, 60 },
        { 242, 163, 215 },
        { 390, 200, 87 }
    };

    /**
     * Unlike floors, these rows are not sorted by first value.
     */
    int[][] props = new int[][] {
        { 381, 162, 17, 3 },
        { 111, 97, 28, 2 },
        { 99, 225, 7, 2 },
        { 509, 225, 30, 2 }
    };
}
