// Coordinate tables
public final class MenuLayout {
    /**
     * These are instance fields, so each MenuLayout object gets its own arrays, unlike the shared
     * static tables in Layout.
     */
    int[][] walls = new int[][] {
        {203, 179, 20, 40},
        {342, 179, 20, 60},
        {327, 198, 70, 60}
    };

    int[][] decorations = new int[][] {
        {140, 225, 7, 2}, {635, 225, 28, 2}, {1098, 225, 30, 2},
        {1019, 179, 17, 3}
    };
}
