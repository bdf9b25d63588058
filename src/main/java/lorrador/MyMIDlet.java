/*
 * MIDlet entry point. The constructor builds the GameScreen2 canvas and starts the game, startApp
 * displays it, and the static quit ends the application through the stored instance.
 */
package lorrador;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet {

    GameScreen canvas;

    static MyMIDlet instance;

    public MyMIDlet() {
        instance = this;
        canvas = new GameScreen2(this);
        canvas.startGame();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
