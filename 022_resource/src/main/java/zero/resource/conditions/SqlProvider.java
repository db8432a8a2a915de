/*
 * Common contract of condition nodes: build SQL for a Type, or combine with another node.
 */
package zero.resource.conditions;

import java.util.Map;

import zero.resource.Type;

public interface SqlProvider {

    public Map<String, Object> getSql(final Type type);

    public SqlProvider and(final SqlProvider condition);

    public SqlProvider or(final SqlProvider condition);
}
