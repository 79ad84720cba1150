// Position and motion record
public final class Position {
    /**
     * Plain field record; every field starts at zero until set.
     */
    int startX;
    int startY;
    int endX;
    byte effectFrame;
    byte effectType;
}
