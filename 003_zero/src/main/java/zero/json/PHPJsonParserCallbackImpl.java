/*
 * Parser callback that builds JSON results directly as runtime arrays. Every JSON array and object
 * gets a fresh XAPIArray from the context, wrapped in the one inner callback class. Array elements
 * are appended in order, object members are stored under their names, and getObject hands back the
 * array itself.
 */
package zero.json;

import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.array.XAPIArray;

/**
 * Implementation of {@link JsonParserCallback}
 * to get JSON deserialized directly into XAPIArray's
 *
 *
 */
public class PHPJsonParserCallbackImpl implements JsonParserCallback
{
    private RuntimeContext ctx = null;

    public PHPJsonParserCallbackImpl (RuntimeContext ctx)
    {
        this.ctx = ctx;
    }

    /**
     * Reports false; the create methods ignore the name they receive anyway.
     */
    @Override
    public boolean requireNamedObjects() { return false; }

    @Override
    public JsonArrayCallback createJsonArray (String name)
    {
        XAPIArray arr = ctx.createArray ();
        return new PHPJsonCallbackImpl (arr);
    }

    public JsonObjectCallback createJsonObject (String name)
    {
        XAPIArray arr = ctx.createArray ();
        return new PHPJsonCallbackImpl (arr);
    } 

    /**
     * Serves as both array and object callback, so arrays and objects both end up as XAPIArrays.
     */
    public class PHPJsonCallbackImpl implements JsonArrayCallback, 
      JsonObjectCallback
    {
        private XAPIArray xapiArray;

        PHPJsonCallbackImpl(XAPIArray xArray)
        {
            this.xapiArray = xArray;
        }

        @Override
        public void add(Object o)
        {
            // Appends at the end, so elements 1 then 2 land in that order.
            xapiArray.putAtTail(o);
        }

        @Override
        public void put(String name, Object o) 
        {
            xapiArray.put(name, o);
        }

        @Override
        public Object getObject()
        {
            // Returns the live array rather than a copy, so parents store nested arrays directly.
            return xapiArray;
        }
    }
}
