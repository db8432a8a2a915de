package zero.core.security;

import java.security.Principal;

/**
 * Identifies the component and domain which protects a resource. 
 */
public class CodePrincipal implements Principal {
    private static final long serialVersionUID = 0x01L;
    
    private final String domain;
    private final String component;

    /**
     * Creates a <code>CodePrincipal</code> instance with the specified domain and component.
     */
    public CodePrincipal(String domain, String component) {
        super();
        this.domain = domain;
        this.component = component;
    }

    /**
     * Returns the name of this principal, which is domain:component.
     */
    @Override
    public String getName() {
        // Example: domain "host" and component "/app" give "host:/app". Null parts appear as
        // "null".
        return domain + ":" + component;
    }
    
    /**
     * Returns the domain identity.
     * 
     * @return the domain identity.
     */
    public String getDomain() {
        return domain;
    }
    
    /**
     * Returns the component identity.
     * 
     * @return the component identity.
     */
    public String getComponent() {
        return component;
    }

    public String toString() {
        return "Code Principal name: " + getName();
    }
}
