/*
 * Answers a connection request by firing the "transmit" event instead of doing any I/O itself.
 * connect clears the previous response in the global context and fires the event through a
 * TransmitEventDispatcher. That dispatcher records the last handler it invoked and, after each
 * handler, tells the engine whether /connection/response is still empty. When no handler ran or
 * dispatch threw, connect stores a ConnectionException or the thrown exception as the response
 * body. respond and discard only log, so all the work happens in connect.
 */
package zero.core.connection.transports.impl;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.transports.Transport;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.logging.LogHelper;

public class EventTransport implements Transport{

    private static final String CLASS_NAME = EventTransport.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME,Connection.class.getPackage().getName()
                    + ".messages");

    public static final String EVENT_KEY = "event";

    public static final String TRANSMIT = "transmit";


    /**
     * Dispatcher that remembers whether any transmit handler ran and reports, after each one,
     * whether a response is still missing.
     */
    protected static class TransmitEventDispatcher extends EventDispatcher {
        /**
         * Stays null until invoke completes once, so handlerDiscovered tells connect whether any
         * handler was found.
         */
        private String lastHandler = null;


        public boolean handlerDiscovered () {
            return lastHandler!=null;
        }


        @Override
        public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException,NoSuchMethodException {
            final String METHOD = "invoke";

            // The base dispatcher runs the handler first; if it throws, lastHandler keeps its
            // earlier value.
            super.invoke(handlerInfo);

            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD, "this:{0} handlerInfo:{1}",  new Object[] { this, handlerInfo});
            }

            lastHandler = handlerInfo.handler;

            // The response subtree is non-empty once a handler has stored any response value, and
            // invoke then returns false.
            boolean responseSet = GlobalContext.zlist("/connection/response").size()>0;

            return !responseSet;
        }

    }



    public void connect() {
        final String METHOD="connect";

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ENTRY "+METHOD, "this:{0}", new Object[]{this});
        }

        final Object target = GlobalContext.zget("/connection/request/target",null);
        Object operation = GlobalContext.zget("/connection/request/operation",null);

        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD, "this:{0} target:{1} operation:{2}",  new Object[] { this, target, operation });
        }

        try {
            // Clear any existing response before firing the event
            GlobalContext.zdelete("/connection/response",true);

            // The event carries an empty data map; target and operation are read here only for
            // logging and the error message.
            Map<String,Object> eventData = new HashMap<String,Object>();


            TransmitEventDispatcher dispatcher = new TransmitEventDispatcher();

            EventEngine.fire(TRANSMIT,eventData,dispatcher);


            // With no handler invoked, the response body becomes a ConnectionException naming
            // target and operation, so callers see a failure rather than an empty response.
            if (!dispatcher.handlerDiscovered()) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD, "CWPZC1156" , new Object[] {TRANSMIT,target,operation });
                setException(new ConnectionException("No transmit event handler: "+target+", "+operation));
            }

        } catch (FileNotFoundException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD, "CWPZC1155" , new Object[] { e,TRANSMIT }, e);
            setException(e);
        } catch (NoSuchMethodException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD, "CWPZC1155" , new Object[] { e,TRANSMIT }, e);
            setException(e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "EXIT this:{0} target:{1} operation:{2} response:{3}",  new Object[] { this, target, operation, GlobalContext.zget("/connection/response/body",null) });
        }

    }


    /**
     * Nothing to do: connect has already placed any response in the global context.
     */
    public void respond() {
        final String METHOD="respond";

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "this:{0}", new Object[]{this});
        }

    }


    public void discard() {
        final String METHOD="discard";

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "this:{0}", new Object[]{this});
        }


    }

    /**
     * Errors are reported by storing the exception itself as the response body, not by throwing.
     */
    private final void setException (Exception e) {
    	GlobalContext.zput("/connection/response/body",e);
    }

}
