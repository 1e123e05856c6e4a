import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Dialogs
{
    public static String[] messageLines = new String[0];

    private static final String[] SOFT_KEYS = { "确定", "返回" };
    private static final String[] GIFTS = { "极品火炮", "极品防具", "极品武器", "极品头盔", "极品浮游炮" };
    private static final int SCROLL_TICKS = 15;

    private static String messageText = "";
    static int scrollLine = 0;
    private static int scrollTicks = 0;
    private static int boxLines = 0;
    private static int experienceRate = 0;
    private static int giftCount = 0;

    // The resource "/" + name as UTF-8 text.
    public static String loadText(String name)
    {
        try
        {
            InputStream in = Dialogs.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
            {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        }
        catch (Exception e)
        {
            throw new RuntimeException("cannot read " + name + ": " + e);
        }
    }

    // Wraps text to lines that fit width pixels; '|' starts a new line. The message starts at its top.
    public static void showMessage(String text, int width)
    {
        messageText = text;
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++)
        {
            if (i == text.length() || text.charAt(i) == '|')
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }
            else if (i > start && Drawing.font.substringWidth(text, start, i - start + 1) > width)
            {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        messageLines = new String[lines.size()];
        lines.copyInto(messageLines);
        scrollLine = 0;
        scrollTicks = 0;
    }

    // Moves a message taller than its box on a line every SCROLL_TICKS ticks, back to the top after the last.
    public static void updateMessage()
    {
        if (messageLines.length <= boxLines)
        {
            return;
        }
        scrollTicks = scrollTicks + 1;
        if (scrollTicks >= SCROLL_TICKS)
        {
            scrollTicks = 0;
            scrollLine = scrollLine + 1;
            if (scrollLine > messageLines.length - boxLines)
            {
                scrollLine = 0;
            }
        }
    }

    public static void drawMessage(Graphics g, int x, int y, int w, int h)
    {
        int lineHeight = Drawing.fontHeight + Drawing.lineGap;
        boxLines = h / lineHeight;
        g.setClip(x, y, w, h);
        g.setFont(Drawing.font);
        g.setColor(255, 255, 255);
        for (int i = scrollLine; i < messageLines.length && i < scrollLine + boxLines; i++)
        {
            g.drawString(messageLines[i], x, y + (i - scrollLine) * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    // left and right index SOFT_KEYS, -1 for none; bar draws the strip behind them.
    public static void drawSoftKeys(Graphics g, int left, int right, boolean bar)
    {
        if (bar)
        {
            g.setColor(64, 40, 8);
            g.fillRect(0, Screen.height - Drawing.fontHeight - 2, Screen.width, Drawing.fontHeight + 2);
        }
        g.setFont(Drawing.font);
        g.setColor(255, 255, 255);
        if (left >= 0)
        {
            g.drawString(SOFT_KEYS[left], 2, Screen.height - 1, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right >= 0)
        {
            g.drawString(SOFT_KEYS[right], Screen.width - 2, Screen.height - 1, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    // Point 2 ends with the experience multiplier after this purchase, point 3 with this purchase's gift.
    public static String successText(int index)
    {
        String text = SmsPurchase.successMessages[index];
        if (index == 1)
        {
            experienceRate = Math.min(experienceRate + 3, 9);
            text = text + experienceRate;
        }
        else if (index == 2)
        {
            text = text + GIFTS[giftCount % GIFTS.length];
            giftCount = giftCount + 1;
        }
        return text;
    }

    public static void cancelPurchase(int index)
    {
        showMessage("计费点" + (index + 1) + "未开通", Screen.width - 10);
    }

    // After a tried send: the note also tells how many charged SMS were sent; the next offer counts them.
    public static void exitPurchase()
    {
        showMessage(messageText + "|已发送" + SmsPurchase.pendingCount + "条扣费短信", Screen.width - 10);
    }
}
