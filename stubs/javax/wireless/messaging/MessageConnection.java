/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only what
 * SolvafenCanvas.sendSms uses. The emulator has no SMS handler, so no message is ever sent.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The connection that Connector.open returns for an "sms://" address.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
