/*
 * Stand-in for the WMA (JSR 120) type that the game calls; MicroEmulator does not ship WMA.
 */
package javax.wireless.messaging;

public interface Message
{
}
