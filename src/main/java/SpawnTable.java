// Coordinate table, three values per row
public final class SpawnTable {
    /**
     * An instance field, so each instance gets its own modifiable copy.
     */
    int[][] floors = new int[][] {
            { 0, 191, 352 },
            { 55, 129, 47 },
            { 147, 74, 47 },
            { 147, 129, 47 },
            { 235, 129, 47 }
    };
}
