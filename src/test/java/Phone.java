import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: plays the MIDlet in MicroEmulator without a window at 240x320, as the phone does.
 * The game's classes are loaded by the system class loader, so tests read Engine's state directly.
 * Each test class boots once (surefire gives every class its own JVM).
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static volatile MutableImage lastFrame;
    private static volatile int frames;

    private Phone() {
    }

    /** Starts the MIDlet GloftTO2007 with a record store in memory. */
    static void boot() {
        System.setProperty("java.awt.headless", "true");
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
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
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                lastFrame = image;
                frames++;
            }
        });
        Common emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        String[] given = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "GloftTO2007"};
        for (String a : given) {
            args.add(a);
        }
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Presses and releases a key, each held for more than one game frame. */
    static void press(int key) {
        hold(key, 150);
    }

    /** Holds a key down for millis, then releases it for more than one game frame. */
    static void hold(int key, long millis) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(key);
        sleep(millis);
        access.keyReleased(key);
        sleep(150);
    }

    /** Waits until Engine.screenId is the given screen; fails after the timeout. */
    static void waitForScreen(int screen, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (Engine.screenId != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached, still on " + Engine.screenId);
            }
            sleep(50);
        }
    }

    /** Boots and answers the sound prompt (sound off) and the title, up to the main menu. */
    static void toMainMenu() {
        boot();
        waitForScreen(3, 60000);
        press(RIGHT_SOFT);
        waitForScreen(4, 10000);
        press('5');
        waitForScreen(7, 10000);
    }

    /** The frame the game painted last, after a few more frames have been drawn. */
    static BufferedImage screen() {
        int seen = frames;
        long end = System.currentTimeMillis() + 5000;
        while (frames < seen + 3 && System.currentTimeMillis() < end) {
            sleep(50);
        }
        return (BufferedImage) ((J2SEMutableImage) lastFrame).getImage();
    }

    /** Moves the main menu cursor to row and chooses it. */
    static void choose(int row) {
        for (int i = 0; i < 10 && Engine.selectedIndex != row; i++) {
            press(DOWN);
        }
        org.junit.Assert.assertEquals(row, Engine.selectedIndex);
        press(LEFT_SOFT);
    }

    /** Record id of the game's store "_tennis"; null when it is empty. */
    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("_tennis", false);
        try {
            return store.getRecordSize(id) == 0 ? null : store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
