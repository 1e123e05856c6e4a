import javax.microedition.lcdui.Canvas;

public final class KeyState
{
    private static boolean confirm = false;
    private static boolean cancel = false;

    // Confirm: left soft key or FIRE; back: right soft key.
    public static void keyPressed(int keyCode, int gameAction)
    {
        if (keyCode == -6 || gameAction == Canvas.FIRE)
        {
            confirm = true;
        }
        else if (keyCode == -7)
        {
            cancel = true;
        }
    }

    // True once for each press, so that one press sends one SMS.
    public static boolean confirmPressed()
    {
        boolean pressed = confirm;
        confirm = false;
        return pressed;
    }

    public static boolean cancelPressed()
    {
        boolean pressed = cancel;
        cancel = false;
        return pressed;
    }
}
