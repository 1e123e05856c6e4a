// Stand-in for the phone's SMS sending: MicroEmulator's Connector opens "sms://<number>" through this class.
// It is a billing channel, so it answers unpaid (send throws an IOException) unless a test's own call to
// deliver(true) lets it deliver; delivered messages are kept in delivered as {number, text}.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    public static final Vector delivered = new Vector();
    private static boolean delivering = false;

    private String number;
    private boolean closed = false;

    public static void deliver(boolean on)
    {
        delivering = on;
    }

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        number = name.substring(name.indexOf("://") + 3);
        return this;
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message message) throws IOException
    {
        if (closed || !delivering)
        {
            throw new IOException("SMS to " + number + " not sent");
        }
        delivered.addElement(new String[] { number, ((Text) message).text });
    }

    public void close()
    {
        closed = true;
    }

    private static class Text implements TextMessage
    {
        String text;

        public void setPayloadText(String data)
        {
            text = data;
        }
    }
}
