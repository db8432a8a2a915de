/*
 * Builds a WhileActivity whose loop condition comes from the mandatory condition attribute, parsed
 * by the flow's expression parser.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.splice.WhileActivity;

public class WhileActivityParser extends CompositeActivityParser{

    @Override
    public Activity newActivity(
            SpliceFlow flow,
            QName activityQN,
            String name,
            XMLStreamReader reader) {
        WhileActivity whileActivity = new WhileActivity(name);
        String condition = reader.getAttributeValue("", "condition");
        // A missing condition fails at once. A condition that does not parse is rethrown with the
        // activity name added to the parser's message, keeping the original as cause.
        if (condition != null) {
            try {
                // The condition goes through createExpression, not the createAttributeExpression
                // used for the attributes of the other activity parsers.
                Expression expr =
                        ExpressionParserFactory.instance.getParser(flow).createExpression(condition);
                whileActivity.setCondition(expr);
            } catch (ParserException ex) {
                throw new ParserException(
                        "Invalid \"condition\" of <while> activity \"" + name + "\": " +
                                ex.getMessage(), ex);
            }
        } else {
            throw new ParserException("The \"condition\" of activity  \"" + name +
                    "\" is expected for the While activity");
        }
        return whileActivity;
    }

}
