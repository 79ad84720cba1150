/*
 * MIDlet entry point: the constructor builds the GameCanvas, passing itself, and shows it at once.
 * startApp and pauseApp do nothing, and destroyApp asks the canvas to save the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GGame extends MIDlet {
    private final GameCanvas screen;
    private final Display display;
    public GGame() {
        display = Display.getDisplay(this);
        screen = new GameCanvas(this);
        display.setCurrent(screen);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.saveGame();
        }
    }
}
