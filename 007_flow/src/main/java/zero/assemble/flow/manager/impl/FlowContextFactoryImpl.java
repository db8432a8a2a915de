/*
 * Creates and looks up flow instance contexts whose data lives in GlobalContext under
 * /app/flow/instances. New contexts are built as SpliceFlowContext objects from a template. The
 * lookup methods only build a context when SpliceFlowContext.isExisted reports the instance URI,
 * and otherwise return null. findInstancesByState lists the child names under the instances root
 * and filters them by their stored flow-state entry. deleteInstance removes the whole instance
 * subtree.
 */
package zero.assemble.flow.manager.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.FlowTemplate;
import zero.assemble.flow.manager.FlowContextFactory;
import zero.assemble.flow.splice.SpliceFlowContext;
import zero.core.context.GlobalContext;

public class FlowContextFactoryImpl implements FlowContextFactory {
    private static final String CLASS_NAME = FlowContextFactoryImpl.class.getCanonicalName();

    public FlowContext createFlowContext(String flowURI, String flowID, FlowTemplate template) {
        return new SpliceFlowContext(flowURI, flowID, template);
    }

    public FlowContext createFlowContext(FlowTemplate template) {
        return new SpliceFlowContext(template);
    }

    /**
     * Takes a full instance URI, unlike findInstance, which takes a bare flow id and builds the
     * URI itself.
     */
    public FlowContext findFlowContext(String instanceUri) {
        FlowContext result = null;
        if (SpliceFlowContext.isExisted(instanceUri)) {
            result = new SpliceFlowContext(instanceUri);
        }
        return result;
    }

    public List<String> findInstancesByState(FlowState state) {
        //all running instances
        List<String> resultList = GlobalContext.zlist("/app/flow/instances", false);
        // With no instances, the method returns a fresh empty list at the else branch and no state
        // lookups are made.
        if (resultList.size() > 0) {
            // Collecting into a HashSet drops repeated ids, so the returned list has no fixed
            // order.
            Set<String> resultSet = new HashSet<String>();//remove duplicate
            Iterator<String> it = resultList.iterator();
            while (it.hasNext()) {
                String id = it.next();
                // Each instance's state is read from /app/flow/instances/{id}/flow-state.
                FlowState flowState = (FlowState) GlobalContext.zget("/app/flow/instances/" + id + "/" + "flow-state");

                // A null state argument matches every instance, so findInstancesByState(null)
                // returns all instance ids.
                if (state == flowState || state == null) {
                    //add to result here if in state
                    resultSet.add(id);
                }
            }
            List<String> finalResult = new ArrayList<String>(resultSet.size());
            finalResult.addAll(resultSet);
            return finalResult;
        } else {
            return new ArrayList<String>();//An empty List for no instance
        }

    }

    /**
     * For example, flow id "42" gives "/app/flow/instances/42", the URI shared by findInstance and
     * deleteInstance.
     */
    private String getInstanceURI(String flowID) {
        return "/app/flow/instances/" + flowID;
    }

    public FlowContext findInstance(String flowID) {
        FlowContext result = null;
        String instanceUri = getInstanceURI(flowID);
        if (SpliceFlowContext.isExisted(instanceUri)) {
            result = new SpliceFlowContext(instanceUri);
        }
        return result;
    }
    /**
     * Delete the flow context for the given flowID
     * @param flowID
     */
    public void deleteInstance(String flowID) {
        //TODO: implement the locking for instance deletion, race conditions might happen
        GlobalContext.zdelete(getInstanceURI(flowID), true);
    }
}
