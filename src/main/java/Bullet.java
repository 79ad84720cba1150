// Projectile / bullet state
public final class Bullet {
    /**
     * All fields are package-private and have no initializers, so a new Bullet starts with every
     * value zero.
     */
    byte facesRight;
    int posX;
    int posY;
    byte enemyKind;
    byte actionState;
    byte actionFrame;
    byte element;
    int hitPoints;
    int experienceReward;
    int maxHitPoints;
    int moneyReward;
    int attackPower;
    int attackCooldown;
}
