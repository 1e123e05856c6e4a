// Stand-in for the phone's messaging API (WMA, javax.wireless.messaging), which no registry serves.
package javax.wireless.messaging;

public interface Message
{
}
