/*
 * Registers event handlers from configuration and fires events to them. loadHandlers reads each
 * /config/handlers entry, parses its condition, and calls register, which stores a HandlerInfo
 * under /tmp/_handlers/ plus the event name. fire swaps the event zone to the event's data,
 * getMatchingHandlers evaluates each stored condition, and the dispatcher reorders or filters the
 * matches. dispatch then runs them in turn, each in a fresh event zone built from the event data
 * plus per-handler data. The event zone held before firing is put back in a finally block, so a
 * fire from inside a handler leaves the outer event's zone in place afterwards.
 */
package zero.core.events;

import antlr.MismatchedCharException;
import antlr.MismatchedTokenException;
import antlr.NoViableAltException;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.config.antlr.ConfigLexer;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.DeferredInitCommand;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.context.zones.EventZoneHandler;
import zero.core.context.zones.ZoneHandler;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;
import zero.core.logging.LogHelper;

public class EventEngine
{
    private static final String CLASS_NAME = EventEngine.class.getCanonicalName();

    private static final Logger logger =
        Logger.getLogger(
            CLASS_NAME,
            "zero.kernel.messages"
        );

    public static final String URI = "_uri";

    public static final String EVENT_URI = "/event/" + URI;

    /**
     * Config key holding the list of handler entries read by loadHandlers; its indexed form, such
     * as /config/handlers#2, locates an entry's source for error messages.
     */
    public static final String CONFIG_HANDLERS = "/config/handlers";


    //
    // Event firing methods
    //
    public static Map<String,Object> fire(String eventName, Map<String,? extends Object> eventData)
        throws FileNotFoundException, NoSuchMethodException
    {

        // A fresh default dispatcher is built per call, so no dispatcher instance is shared
        // between events fired this way.
        return fire(eventName, eventData, new EventDispatcher());

    }

    public static Map<String,Object> fire(String eventName, Map<String,? extends Object> eventData, EventDispatcher dispatcher)
        throws FileNotFoundException, NoSuchMethodException
    {

        if(logger.isLoggable(Level.FINE))
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "fire",
                            "Firing event: " + eventName + " with " + eventData);

        // The event zone is swapped rather than written to: deactivating with RETURN hands back
        // the current map so the finally block below can restore it.
        final EventZoneHandler eventZoneHandler =
            (EventZoneHandler)GlobalContext.getContext().getZoneRegistry().getZoneHandler("event");

        Map<String,Object> previousEventZoneMap;
        previousEventZoneMap = eventZoneHandler.deactivate(ZoneHandler.DataSettlement.RETURN);

        // The caller's event data becomes the event zone content while conditions are matched,
        // with /event/_name added next.
        eventZoneHandler.activate((Map<String,Object>)eventData);

        GlobalContext.zput("/event/_name", eventName);

        try
        {
            // Conditions are tested against this zone; the dispatcher may then change which
            // matched handlers run and in what order.
            List<HandlerData> handlers = getMatchingHandlers(eventName);
            handlers = dispatcher.resolveHandlers(handlers, eventData);

            if(logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "fire",
                                "merged handlers: " + handlers);

            return dispatch(eventName, eventData, handlers, dispatcher);
        }
        finally
        {
            // This also runs when a handler throws, so a failed or nested fire still leaves the
            // outer event zone restored.
            eventZoneHandler.activate(previousEventZoneMap);
        }
    }

    /**
     * Looks up the handlers registered under exactly this event name and keeps those whose
     * condition matches now; a name with no registrations yields an empty list.
     */
    public static List<HandlerData> getMatchingHandlers(String eventName)
    {

        List<HandlerInfo> handlerInfos = (List<HandlerInfo>)GlobalContext.zget("/tmp/_handlers/" + eventName); // may return null
        return collectHandlers(handlerInfos);

    }

    /**
     * Registers each entry in turn; a malformed entry stops startup with a RuntimeException naming
     * its config source, and entries processed before it stay registered.
     */
    public static void loadHandlers()
    {

        final List<Map<String,Object>> handlers =
            (List<Map<String,Object>>)GlobalContext.zget(CONFIG_HANDLERS);

        if(handlers != null)
        {

            for(int i = 0; i < handlers.size(); i++)
            {

                final Map<String,Object> handlerNode = handlers.get(i);
                final String handler = (String)handlerNode.get("handler");

                if(handler == null)
                {
                    // The source is looked up by the key /config/handlers#i, for example
                    // /config/handlers#0 for the first entry, so the message points at the
                    // offending entry.
                    String src = (String)ConfigLoader.getConfigSource(CONFIG_HANDLERS + "#" + i);
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "MISSING_ATTRIBUTE", new Object[] {"handler", src});
                    throw new RuntimeException("Failed to start because of missing attribute handler at" + src);
                }

                final Object conditionString = handlerNode.get("conditions");

                Condition condition = null;
                // Absent conditions get a TrueCondition. Only a string is parsed, and any other
                // type fails startup.
                if (conditionString == null)
                {
                    condition = new TrueCondition();
                }
                else if (conditionString instanceof String)
                {
                    try
                    {
                        condition = ConditionFactory.parse((String)conditionString);
                    }
                    catch (final TokenStreamRecognitionException x)
                    {

                        final String src = (String)ConfigLoader.getConfigSource(CONFIG_HANDLERS + "#" + i);
                        logInvalidCondition(x.recog, (String)conditionString, src);
                        throw new RuntimeException("Failed to start because condition string at " + src + " could not be parsed");

                    }
                    catch (final RecognitionException x)
                    {

                        final String src = (String)ConfigLoader.getConfigSource(CONFIG_HANDLERS + "#" + i);
                        logInvalidCondition(x, (String)conditionString, src);
                        throw new RuntimeException("Failed to start because condition string at " + src + " could not be parsed");

                    }
                    catch (final TokenStreamException x)
                    {

                        // Other token stream failures carry no position, so only a generic parse
                        // error is logged.
                        final String src = (String)ConfigLoader.getConfigSource(CONFIG_HANDLERS + "#" + i);
                        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "PARSE_ERROR", new Object[] {conditionString, src});
                        throw new RuntimeException("Failed to start because condition string at " + src + " could not be parsed");

                    }
                }
                else
                {
                    final String src = (String)ConfigLoader.getConfigSource(CONFIG_HANDLERS + "#" + i);
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "MISSING_ATTRIBUTE", new Object[] {"conditions (must be a string)", src});
                    throw new RuntimeException("Failed to start because condition attribute must be a string at " + src);
                }

                // Passed to register unchanged; dispatch later merges it over the event data for
                // this handler.
                final Map<String,Object> instanceData = (Map<String,Object>)handlerNode.get("instanceData");


                // remove known keys from a copy of the handlerNode map and if there are
                // any attributes left, they were unrecognized and startup fails
                final Map<String,Object> copy = new HashMap<String,Object>(handlerNode);
                copy.remove("events");
                copy.remove("handler");
                copy.remove("conditions");
                copy.remove("instanceData");
                // Conditions were already parsed above, so a bad condition is reported before an
                // unknown key. For example, an entry with events, handler and priority leaves
                // {priority} and fails; listed names follow HashMap order.
                if (copy.size() != 0)
                {
                    final String src = (String)ConfigLoader.getConfigSource(CONFIG_HANDLERS + "#" + i);
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "INVALID_HANDLER_PARMS", new Object[] {copy.toString(), src});
                    final StringBuilder sb = new StringBuilder();
                    for (final Iterator<String> it = copy.keySet().iterator(); it.hasNext(); )
                    {
                        sb.append(it.next());
                        if (it.hasNext())
                        {
                            sb.append(", ");
                        }
                    }
                    throw new RuntimeException("Failed to start because there were unrecognized " +
                                               "handler attributes (" + sb.toString() + ") at " + src);
                }

                // A String registers one event, while a List registers the same condition, handler
                // and instance data once per name; for example, [a, b] gives two registrations.
                final Object events = handlerNode.get("events");
                if (events instanceof String)
                {

                    register((String)events, condition, handler, instanceData);

                }
                else if (events instanceof List)
                {

                    for (final String event : (List<String>)events)
                    {

                        register(event, condition, handler, instanceData);

                    }
                }
                else if (events == null)
                {
                    final String src = (String)ConfigLoader.getConfigSource(CONFIG_HANDLERS + "#" + i);
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "MISSING_ATTRIBUTE", new Object[] {"events", src});
                    throw new RuntimeException("Failed to start because the event attribute was missing at " + src);
                }
                else
                {
                    final String src = (String)ConfigLoader.getConfigSource(CONFIG_HANDLERS + "#" + i);
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "INVALID_HANDLER_REG_EVENTS", src);
                    throw new RuntimeException("Failed to start because the event attribute " +
                                               "must a String or a List of strings " + src);
                }

            }

        }

    }

    /**
     * Chooses a message key by the concrete recognition error, passing the column, the condition
     * text and its source. Any other subtype only prints the stack trace.
     */
    static void logInvalidCondition(RecognitionException x, String conditionString, String src)
    {

        if (x instanceof MismatchedCharException)
        {

            final MismatchedCharException e = (MismatchedCharException)x;
            // expecting and foundChar hold character codes; casting them to char shows the
            // characters themselves in the message.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInvalidCondition",
                          "INVALID_CONDITION_MISMATCHED_CHAR",
                          new Object[] {Character.toString((char)e.expecting), Character.toString((char)e.foundChar), x.column, conditionString, src},
                          x);

        }

        else if (x instanceof NoViableAltForCharException)
        {

            final NoViableAltForCharException e = (NoViableAltForCharException)x;
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInvalidCondition",
                          "INVALID_CONDITION_NO_VIABLE_ALT",
                          new Object[] {e.foundChar, x.column, conditionString, src},
                          x);

        }

        else if (x instanceof NoViableAltException)
        {

            final NoViableAltException e = (NoViableAltException)x;
            // Here the offending item is a token, so its text is reported instead of a character.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInvalidCondition",
                          "INVALID_CONDITION_NO_VIABLE_ALT",
                          new Object[] {e.token.getText(), x.column, conditionString, src},
                          x);

        }

        else if (x instanceof MismatchedTokenException)
        {

            final MismatchedTokenException e = (MismatchedTokenException)x;
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInvalidCondition",
                          "INVALID_CONDITION",
                          new Object[] {x.column, conditionString, src},
                          x);

        }

        else
        {

            x.printStackTrace();

        }

    }

    /**
     * Runs handlers in list order, each against its own event zone, and returns the zone data left
     * by the last handler invoked. With no handlers, it returns eventData itself.
     */
    static Map<String,Object> dispatch(String eventName, Map<String,? extends Object> eventData, List<HandlerData> handlers, EventDispatcher dispatcher)
        throws FileNotFoundException, NoSuchMethodException
    {
        Map<String,Object> eventZoneData = (Map<String,Object>)eventData;

        final EventZoneHandler eventZoneHandler =
            (EventZoneHandler)GlobalContext.getContext().getZoneRegistry().getZoneHandler("event");

        for(HandlerData handler : handlers)
        {
            // Each handler starts from a fresh copy of the event data, so changes one handler
            // makes to the zone do not reach the next.
            if (eventData != null)
            {
                eventZoneData = new HashMap<String,Object>(eventData);
            } else
            {
                eventZoneData = new HashMap<String,Object>();
            }           

            // Later puts win: instance data overrides condition data, which overrides event data.
            // For example, event {x:1} with condition data {x:2} gives x=2 unless instance data
            // sets x. _name is set last so it always names the fired event.
            if (handler.conditionData != null)
            {
                eventZoneData.putAll(handler.conditionData);
            }

            if (handler.handlerInfo.instanceData != null)
            {
                eventZoneData.putAll(handler.handlerInfo.instanceData);
            }

            eventZoneData.put("_name", eventName);
            if(logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "dispatch",
                                "Invoking " + handler.handlerInfo);

            // The handler works on this map through the event zone; deactivating with RETURN takes
            // back what it left, which becomes the result if the loop ends here.
            eventZoneHandler.activate(eventZoneData);

            boolean shouldContinue = dispatcher.invoke(handler.handlerInfo);
            eventZoneData = eventZoneHandler.deactivate(ZoneHandler.DataSettlement.RETURN);

            // A false result from the dispatcher ends dispatch, and the remaining handlers are
            // skipped.
            if(!shouldContinue)
            {
                break;
            }
        }

        return eventZoneData;
    }

    /**
     * Builds a HandlerInfo, prepares any gcMiss target, creates the handler's interpreter, and
     * posts the info under /tmp/_handlers/ plus the event name, where getMatchingHandlers looks it
     * up.
     */
    public static void register(String eventName, Condition condition, String handler, Map<String,Object> instanceData)
    {

        final HandlerInfo handlerData = new HandlerInfo();
        handlerData.handler = handler;
        handlerData.instanceData = instanceData;
        handlerData.condition = condition;

        if(logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "register", "Registering event {0} for {1}",
                        new Object[] {eventName, handlerData.handler});

        //
        // If 'gcMiss' event then detect the zone handler for a specified GC miss uri in conditions
        // and create a DeferredInitCommand for the given zone uri path
        //
        if(eventName.equals("gcMiss"))
        {
            // A gcMiss condition must be a selector on /event/uri whose value is a single GC key
            // without '#'; anything else fails registration.
            if(!isValidGcMissCondition(condition))
            {
                throw new RuntimeException("Invalid gcMiss event condition");

            }
            else
            {
                final String gcUri = ((SelectorCondition)condition).getValue();
                // The selector value is split into a zone name, used to find the zone handler, and
                // a path within that zone.
                final ParsedURI parsedUri = URIParser.parse(gcUri);

                final ZoneHandler zh = GlobalContext
                                       .getContext()
                                       .getZoneRegistry()
                                       .getZoneHandler(parsedUri.getZone());

                if(zh != null)
                {
                    final String path = parsedUri.getPath();
                    //
                    // Check first and only add the deferred command if the path isn't already assigned
                    //
                    final Object value = zh.get(path);
                     
                    if(value == Context.NO_VALUE)
                    {
                        // When the zone is not available, the placeholder goes in through addData
                        // rather than put.
                        if(zh.isAvailable())
                        {
                            zh.put(path,new DeferredInitCommand());
                        }
                        else
                        {
                            Map<String,Object> map = new HashMap<String,Object>(1);
                            map.put(path,new DeferredInitCommand());
                            zh.addData(map);
                        } 
                    }
                    else
                    {
                        if(logger.isLoggable(Level.CONFIG))
                            logger.logp(Level.CONFIG, CLASS_NAME, "register",
                                        gcUri+" is already in use");
                    }
                }
                else
                {
                    if(logger.isLoggable(Level.WARNING))
                        logger.logp(Level.WARNING, CLASS_NAME, "register", "NULL_ZONE_HANDLER",
                                    new Object[] {parsedUri.getZone()});
                }

            }

        }

        try
        {

            // The interpreter is created first, so a handler that cannot be resolved fails here,
            // before anything is posted for the event.
            final Interpreter interpreter = InterpreterFactory.create(handlerData.handler);
            handlerData.interpreter = interpreter;

            // The list is created only on the first registration for this name; later
            // registrations post to the same key, which getMatchingHandlers reads as a List of
            // HandlerInfo.
            if (!GlobalContext.zcontains("/tmp/_handlers/" + eventName))
            {

                GlobalContext.zpost("/tmp/_handlers/" + eventName, new ArrayList<HandlerInfo>());

            }

            GlobalContext.zpost("/tmp/_handlers/" + eventName, handlerData);

        }
        catch (RuntimeException e)
        {
            // The failure is logged with the handler and event name and then rethrown, so
            // loadHandlers stops startup.
            logger.logp(Level.SEVERE, CLASS_NAME, "register", "HANDLER_NOT_FOUND",
                        new Object[] {handlerData.handler, eventName});
            throw e;

        }

    }


    /**
     * Builds a HandlerInfo as register does and tests list membership through HandlerInfo.equals.
     * It reads /config/handlers/ plus the event name and returns false when that key holds no
     * list.
     */
    public static boolean contains(String eventName, Condition condition, String handler, Map<String,Object> instanceData)
    {

        final List<HandlerInfo> handlerDatas = (List<HandlerInfo>)GlobalContext.zget("/config/handlers/" + eventName);
        if (handlerDatas == null)
        {
            return false;
        }

        final Interpreter interpreter = InterpreterFactory.create(handler);
        final HandlerInfo handlerData = new HandlerInfo();
        handlerData.handler = handler;
        handlerData.instanceData = instanceData;
        handlerData.condition = condition;
        handlerData.interpreter = interpreter;
        return handlerDatas.contains(handlerData);

    }

    /**
     * Evaluates each condition with its own empty results map. A matching condition may fill that
     * map, which travels with the handler as conditionData and is merged into its event zone by
     * dispatch.
     */
    private static List<HandlerData> collectHandlers(List<HandlerInfo> handlerInfos)
    {

        final List<HandlerData> result = new ArrayList<HandlerData>(3);
        if (handlerInfos != null)
        {
            for (HandlerInfo handlerInfo : handlerInfos)
            {
                final Map<String,Object> data = new HashMap<String,Object>();
                final boolean matched = handlerInfo.condition.match(data);

                if(logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "collectHandlers",
                                    "Condition " + matched + " : " + handlerInfo.handler + " with " + data);

                if (matched)
                {
                    result.add(new HandlerData(handlerInfo, data));
                }

            }

        } else
        {
            if(logger.isLoggable(Level.FINER))
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "collectHandlers",
                                "No handlers collected");
        }

        return result;

    }

    private static boolean isValidGcMissCondition(Condition condition)
    {
        // All three checks must hold; the casts after instanceof are reached only when the first
        // check passes, because && short-circuits.
        return condition instanceof SelectorCondition &&
               ((SelectorCondition)condition).getGcKey().equals("/event/uri") &&
               isValidGcMissConditionPath(((SelectorCondition)condition).getValue());
    }

    private static boolean isValidGcMissConditionPath(String path)
    {
        // '#' is rejected before lexing, and the rest must lex as exactly one GC key token.
        if (path.indexOf("#") != -1)
        {
            return false;
        }
        return isGcKey(path);
    }


    private static boolean isGcKey(String s)
    {
        try
        {
            final ConfigLexer lexer = new ConfigLexer(new StringReader(s));
            Token t = lexer.nextToken();
            // 8 is the config lexer's GC key token type
            if (t.getType() != 8)
            {
                if(logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "isGcKey",
                                    "Wrong type.");
                return false;
            }

            // A second token means more text follows the key, so only end of input is accepted.
            t = lexer.nextToken();
            if (t.getType() == lexer.EOF)
            {
                return true;
            } else
            {
                if(logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "isGcKey",
                                    "Additional token found.");
                return false;
            }
        }
        catch (final TokenStreamException e)
        {
            // Text the lexer cannot tokenize is treated as not a GC key rather than as an error.
            if(logger.isLoggable(Level.FINER))
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "isGcKey",
                                "Invalid token", e);
            return false;
        }
    }

}
