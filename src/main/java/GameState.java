// Central game state container
public final class GameState {
    /**
     * Only itemCounts gets an array at construction; every other field starts at zero until
     * assigned.
     */
    byte facesLeft;
    int posX;
    int posY;
    /**
     * Volatile, so a write to actionState from one thread is seen by reads in another.
     */
    volatile byte actionState;
    byte level;
    byte element;
    int money;
    byte actionFrame;

    // 38-byte buffer
    byte[] itemCounts = new byte[38];
    byte storyStep;
    byte rage;
    int experience = 0;
    int hitPoints;
    int magicPoints;
    byte statPoints;
    int experienceNeeded;
    int maxHitPoints;
    int maxMagicPoints;
    byte strength;
    byte intelligence;
    byte constitution;
    byte luck;
    byte hitStreak;
}
