/*
 * Shares the font and line spacing that text layout and drawing use, draws the two-line panel
 * border, and sends one text SMS through the messaging API, reporting success as a boolean.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Drawing
{
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static int fontHeight = font.getHeight();
    public static int lineGap = 2;

    // The panel's border: a dark outer line and a light inner line.
    public static void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(96, 64, 16);
        // drawRect covers w+1 by h+1 pixels, so w - 1 makes the outer line exactly w wide; the
        // inner line, inset one pixel on each side, uses w - 3.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(232, 208, 144);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public static boolean sendSms(String content, String number)
    {
        try
        {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(content);
            connection.send(message);
            connection.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
