// Sprite / entity data block
public final class Sprite {
    /**
     * Byte fields only hold values from -128 to 127, unlike posX and posY.
     */
    byte kind;
    byte frame;
    byte attackPower;
    byte lifetime;
    byte speedX;
    int posX;
    int posY;
    byte facing;
    byte speedY;
    byte animationLength;
}
