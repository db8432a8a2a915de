package zero.core.security.relying.party.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zero.core.security.relying.party.tokens.RPClaim;
import zero.core.security.relying.party.tokens.RPClaimType;

/**
 * Mutable claim holder that starts with no values. Values are appended through addValue, and
 * metadata and serialized form are not kept.
 */
public class RPClaimImpl implements RPClaim {
    
    /**
     * @return always null; no meta information is kept
     */
    public String getMetadata() {
        return null;
    }
    
    /**
     * @return always null; no serialized form is kept
     */
    public String getSerialized() {
        return null;
    }

     
    RPClaimType _typ = null;
    List<Object> _vals = null;
    
    /* (non-Javadoc)
     * @see zero.core.security.relying.party.tokens.RPClaim#getType()
     */
    public RPClaimType getType() {
        return _typ;
    }

    /* (non-Javadoc)
     * @see zero.core.security.relying.party.tokens.RPClaim#getValues()
     */
    public Iterator<Object> getValues() {
        // The iterator is backed by the live list, so calling addValue while iterating causes a
        // ConcurrentModificationException on the next step.
        return _vals.listIterator();
    }

    public RPClaimImpl(RPClaimType t) {
        _typ = t;
        _vals = new ArrayList<Object>();
    }
    
    /**
     * Duplicates and nulls are kept as given, in insertion order.
     */
    public void addValue(Object o) {
        _vals.add(o);
    }
}
