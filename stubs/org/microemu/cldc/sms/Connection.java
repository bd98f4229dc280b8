/*
 * Stand-in SMS gateway: MicroEmulator opens this class for "sms://" addresses. There is no
 * operator behind it, so every message is answered unpaid: send fails with an IOException. Only a
 * test sets paid, to see what a paid purchase does.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
    /** Set by tests alone. */
    public static boolean paid;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
    {
        return this;
    }

    public Message newMessage(String type)
    {
        return new TextMessage() {
            public void setPayloadText(String payload)
            {
            }
        };
    }

    public void send(Message message) throws IOException
    {
        if(!paid)
            throw new IOException("unpaid");
    }

    public void close()
    {
    }
}
