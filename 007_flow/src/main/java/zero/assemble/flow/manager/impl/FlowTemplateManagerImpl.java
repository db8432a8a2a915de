/*
 * Stores flow templates in GlobalContext through two steps. A flow URI maps to a template id under
 * /app/flow/uris, and that id maps to the template object under /app/flow/templates. Templates
 * without a file only go to /request/flow/template, so neither lookup method can find them.
 */
package zero.assemble.flow.manager.impl;

import zero.assemble.flow.core.FlowTemplate;
import zero.assemble.flow.manager.FlowTemplateManager;
import zero.core.context.GlobalContext;

public class FlowTemplateManagerImpl extends FlowTemplateManager {

    private static String getFlowTemplateIDURI(String flowURI) {
        // Drops the last character of the flow URI. For example, "/orders/" gives
        // "/app/flow/uris/orders/template". An empty flowURI makes substring throw.
        return "/app/flow/uris" + flowURI.substring(0, flowURI.length() - 1) + "/template";
    }

    private static String getFlowTemplateURI(String id) {
        return "/app/flow/templates/" + id;
    }

    @Override
    protected void registerFlowTemplate(String flowURI, FlowTemplate template) {
        if (template.getFile() != null) {
            GlobalContext.zput(getFlowTemplateIDURI(flowURI), template.getID());
            GlobalContext.zput(getFlowTemplateURI(template.getID()), template);
        } else {
            //template without a file: put it into request scope only
            GlobalContext.zput("/request/flow/template", template);
        }
    }

    @Override
    public FlowTemplate getFlowTemplate(String id) {
        FlowTemplate template = (FlowTemplate) GlobalContext.zget(getFlowTemplateURI(id));
        return template;
    }

    @Override
    public FlowTemplate getFlowTemplateByURI(String flowURI) {
        FlowTemplate template = null;
        String uri = getFlowTemplateIDURI(flowURI);
        // A flow URI with no registered id yields null without reading the templates area.
        if (GlobalContext.zcontains(uri)) {
            String id = (String) GlobalContext.zget(uri);
            template = (FlowTemplate) GlobalContext.zget(getFlowTemplateURI(id));
        }
        return template;
    }

}
