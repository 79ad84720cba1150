// Sprite / entity data block
public final class Sprite {
    /**
     * Plain field record; every field starts at zero until set.
     */
    byte kind;
    byte frame;
    byte state;
    byte flags;
    byte hp;
    int posX;
    int posY;
    byte facing;
    byte alive;
    byte layer;
}
