import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts GGame in MicroEmulator's headless phone and drives it one frame at a time.
 * Each frame is one paint of the canvas into the screen image, which is also what the game's
 * own loop asks the phone for.
 */
final class Phone {
    final GGame game;
    final GameCanvas canvas;
    final DisplayAccess display;
    final Image screen;

    Phone() throws Exception {
        Common emulator = new Common(new Host());
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "GGame")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        game = (GGame) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The emulator shows the canvas from its own event thread, so wait for it.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas) display.getCurrent();
        // The game seeds randomRange from the clock; one fixed seed gives every run the same path.
        set("randomSeed", 1L);
        screen = Image.createImage(240, 320);
    }

    /**
     * The headless phone: MicroEmulator's own parts, except that the game's repaint requests are
     * not painted, so the game moves only when a test paints a frame, and a platform request only
     * records its URL.
     */
    private static final class Host implements EmulatorContext {
        static volatile String requested;
        private final DisplayComponent component = new NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int width, int height) {
            }
        };
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return component;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            requested = url;
            return false;
        }
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            display.paint(screen.getGraphics());
        }
    }

    /** Presses and releases a key, then lets the given number of frames pass. */
    void key(int code, int frames) throws InterruptedException {
        hold(code);
        release(code);
        frames(frames);
    }

    /** Keys reach the canvas on the emulator's event thread; each call waits until it has. */
    void hold(int code) throws InterruptedException {
        display.keyPressed(code);
        settle();
    }

    void release(int code) throws InterruptedException {
        display.keyReleased(code);
        settle();
    }

    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** Lets frames pass until the screen is the given one, for at most max frames. */
    void until(int screenId, int max) throws Exception {
        for (int i = 0; i < max && num("screenId") != screenId; i++) {
            frames(1);
        }
    }

    /** The launch path: the sound choice, the countdown, then the title; ends on the main menu. */
    void launch(int soundKey) throws Exception {
        frames(1);
        key(soundKey, 1);
        until(1, 200);
        key(-5, 3);
    }

    /**
     * A new game from the main menu: the 20 points spent, the first element, the story skipped
     * with #, the loading screen, then the intro dialog paged through; ends in stage 1 with the
     * hero under control.
     */
    void newGame() throws Exception {
        key(-5, 2);
        for (int row = 0; row < 4; row++) {
            for (int i = 0; i < 5; i++) {
                key(-3, 1);
            }
            key(-2, 1);
        }
        key(-5, 2);
        key(-5, 2);
        key('#', 2);
        until(17, 100);
        for (int i = 0; i < 100 && num("screenId") == 17; i++) {
            key(-5, 2);
        }
        for (int i = 0; i < 100 && num("bannerState") != -1; i++) {
            frames(1);
        }
    }

    GameState player() throws Exception {
        return (GameState) get("player");
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
