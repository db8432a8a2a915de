package zero.core.security;

import java.security.Principal;

/**
 * Marks a principal that stands for a group of users (the users' groups and the application's roles).
 */
public interface Group extends Principal {
}
