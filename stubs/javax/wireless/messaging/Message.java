/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only what
 * SolvafenCanvas.sendSms uses. The emulator has no SMS handler, so no message is ever sent.
 */
package javax.wireless.messaging;

/**
 * A message to be sent over a MessageConnection.
 */
public interface Message {
}
