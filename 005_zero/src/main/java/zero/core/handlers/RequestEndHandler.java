/*
 * On requestEnd, delegates to the inherited defaultOnEvent method.
 */
package zero.core.handlers;

public class RequestEndHandler extends GenericHandler {

    public void onRequestEnd()
    {
        defaultOnEvent();
    }
}
