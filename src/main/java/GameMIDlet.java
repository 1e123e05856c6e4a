/*
 * Each startApp call makes a new full-screen Screen, shows it, and starts a thread running its
 * tick loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    protected void startApp()
    {
        Screen screen = new Screen();
        Display.getDisplay(this).setCurrent(screen);
        new Thread(screen).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
