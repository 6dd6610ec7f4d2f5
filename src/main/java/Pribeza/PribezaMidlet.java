package Pribeza;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash, builds the navigator for the screen size, then the main menu or
 * the message of a failed start.
 */
public final class PribezaMidlet extends MIDlet {

    AppNavigator navigator = null;

    protected final void startApp() {
        if (this.navigator != null) return;
        ImageCanvas splash = new ImageCanvas();
        splash.loadImage();
        Display.getDisplay(this).setCurrent(splash);
        this.navigator = new AppNavigator(this, splash.getWidth(), splash.getHeight());
        if (this.navigator.state > 0) {
            this.navigator.showMessage();
        } else {
            this.navigator.showState(null);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // notifyDestroyed makes the host call destroyApp again; the second call finds nothing left.
        if (this.navigator == null) return;
        this.navigator.shutdown();
        this.navigator = null;
        this.notifyDestroyed();
    }
}
