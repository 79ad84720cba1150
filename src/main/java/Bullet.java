// Projectile / bullet state
public final class Bullet {
    /**
     * Plain field record; every field starts at zero until set.
     */
    byte type;
    int posX;
    int posY;
    byte hits;
    byte active;
    byte team;
    byte marked;
    int minX;
    int maxX;
    int minY;
    int maxY;
    int startTime;
    int endTime;
}
