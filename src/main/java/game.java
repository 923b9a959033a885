/*
 * MIDlet entry point: startApp shows a new GameView, whose loop thread calls exit to end the
 * application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class game extends MIDlet {
		
    public final void startApp() {
        GameView view = new GameView(this);
        Display.getDisplay(this).setCurrent(view);
    }

    public final void pauseApp() { }

    public final void destroyApp(boolean unconditional) { }
               
    //! Function to exit to native app manager
    public final void exit() {
        notifyDestroyed();
    }
}
