import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet {
    /**
     * Runs again on each resume after a pause, so midlet is set anew and a fresh MyCanvas is
     * shown.
     */
    public void startApp() {
        // MyCanvas's thread starts in its constructor, so midlet is assigned first.
        MyCanvas.midlet = this;
        Display.getDisplay(this).setCurrent(new MyCanvas());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
