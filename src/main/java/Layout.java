// Static coordinate tables
public final class Layout {
    // Two values per row
    public static final int[][] segments = new int[][] {
        { 345, 545 }, { 1185, 1385 }, {1962, 2162 },
        { 2363, 2563 }, {2740, 2988 }
    };

    // Three values per row, last one zero
    public static final int[][] itemSpots = new int[][] {
        { 648, 128, 0 }, { 877, 145, 0 }, {1445, 139, 0 },
        {1855, 183, 0 }, {2584, 109, 0 }, {2903, 182, 0 }
    };

    // Four values per row
    public static final int[][] walls = new int[][] {
        { 2510, 162, 160, 40 }
    };
}
