package zero.core.security.relying.party.util;

import java.net.URI;
import java.net.URISyntaxException;

import zero.core.security.relying.party.tokens.RPClaimType;

/**
 * A claim type named by its URI; the short name is the URI's last part (after the last '/' or '#').
 */
public class RPClaimTypeImpl implements RPClaimType {
    private final URI name;

    public RPClaimTypeImpl(String name) throws URISyntaxException {
        // A string that is not a valid URI throws URISyntaxException.
        this.name = new URI(name);
    }

    public URI getName() {
        return name;
    }

    public String getDisplayName() {
        return name.toString();
    }

    public String getShortName() {
        String s = name.toString();
        // "a/b#c" gives "c"; a name with no '/' or '#' is returned whole, since -1 + 1 is 0.
        return s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('#')) + 1);
    }
}
