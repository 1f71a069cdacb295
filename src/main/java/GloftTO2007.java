/*
 * MIDlet lifecycle shell: the constructor builds a single Engine canvas and publishes it and
 * itself through static fields, startApp shows that canvas, and both quit paths clear
 * Engine.loopRunning before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTO2007 extends MIDlet {
    public static GloftTO2007 instance;
    public static Engine canvas;

    public GloftTO2007() {
        instance = this;
        canvas = new Engine();
    }

    public void destroyApp(boolean unconditional) {
        // Cleared before shutdown so the engine's run loop ends.
        Engine.loopRunning = false;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();

        instance = null;
        canvas = null;
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void startApp() {
        // Runs on every start, including resumes after pauseApp.
        Display.getDisplay(this).setCurrent(canvas);
    }

    public static void quit() {
        Engine.loopRunning = false;
        instance.notifyDestroyed();
        instance.destroyApp(true);
    }
}
