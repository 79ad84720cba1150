// Central game state container
public final class GameState {
    byte phase;
    int score;
    int lives;
    /**
     * Volatile, so a write from one thread is seen by reads in another.
     */
    volatile byte paused;
    byte level;
    byte sound;
    int counter;
    byte option;

    // 38-byte buffer
    byte[] saveBuffer = new byte[38];
    byte mode;
    byte slot;
    int tick = 0;
    int bonus;
    int combo;
    byte flash;
    int scrollX;
    int scrollY;
    int shakeTime;
    byte soundOn;
    byte musicOn;
    byte vibrate;
    byte hintShown;
    byte tutorial;
}
