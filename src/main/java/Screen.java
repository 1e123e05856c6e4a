/*
 * Full-screen canvas that runs the game loop: a background thread advances the purchase flow under
 * the Screen.class lock and repaints, paint draws the open purchase or else the key hint and
 * current message, and key presses are routed under the same lock, so a tick never interleaves
 * with a key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screen extends Canvas implements Runnable
{
    public static int width;
    public static int height;

    public Screen()
    {
        setFullScreenMode(true);
        // Static so other classes can lay out against the screen; they stay 0 until a Screen is
        // built.
        width = getWidth();
        height = getHeight();
    }

    // Ticks the game about ten times a second; ticks and keys take turns on Screen.class.
    public void run()
    {
        while (true)
        {
            synchronized (Screen.class)
            {
                SmsPurchase.update();
            }
            repaint();
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    protected void paint(Graphics g)
    {
        if (SmsPurchase.state != -1)
        {
            SmsPurchase.paint(g);
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setFont(Drawing.font);
        g.setColor(255, 255, 255);
        g.drawString("按数字键1-9打开计费点", 5, 5, Graphics.LEFT | Graphics.TOP);
        // The message box starts below the hint line: with fontHeight 20 and lineGap 2, top is 5 +
        // 20 + 4 = 29.
        int top = 5 + Drawing.fontHeight + Drawing.lineGap * 2;
        Dialogs.drawMessage(g, 5, top, width - 10, height - top - 5);
    }

    // Keys go to the open purchase; with none open, '1'..'9' open billing points 1-9.
    protected void keyPressed(int keyCode)
    {
        synchronized (Screen.class)
        {
            if (SmsPurchase.state != -1)
            {
                KeyState.keyPressed(keyCode, getGameAction(keyCode));
            }
            else if (keyCode >= '1' && keyCode <= '9')
            {
                SmsPurchase.requestPurchase(keyCode - '1');
            }
        }
    }
}
