/*
 * MIDlet entry point that keeps itself in a static field and, on start, shows a single GameScreen
 * that is reused across restarts, then logs platform properties.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MyMIDlet extends MIDlet {
    
    public static MIDlet midlet = null;
    public static GameScreen gameCanvas = null;
    
    
    /**
     * Stored statically so startApp and other code can reach the running MIDlet.
     */
    public MyMIDlet() { midlet = this; }
            
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException{ }
    public final void pauseApp() { }
    public final void startApp() throws MIDletStateChangeException {
        // startApp can run again after a pause, so the canvas is built only on the first call.
        if (gameCanvas == null) {
            gameCanvas = new GameScreen();
        }
        Display.getDisplay(midlet).setCurrent(gameCanvas);
        System.out.println("===========================");
        System.out.println(System.getProperty("microedition.profiles"));
        System.out.println(System.getProperty("microedition.configuration"));
        System.out.println(System.getProperty("microedition.locale"));
        System.out.println(System.getProperty("microedition.platform"));
        System.out.println(System.getProperty("microedition.encoding"));
        System.out.println("===========================");
    }
    
    /**
     * Ends the app by notifying the platform directly, without calling destroyApp.
     */
    public final void exitApp() { notifyDestroyed(); }
    
}
