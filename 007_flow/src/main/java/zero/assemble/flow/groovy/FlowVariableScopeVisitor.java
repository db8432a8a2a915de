package zero.assemble.flow.groovy;

import java.util.Collection;

import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.classgen.VariableScopeVisitor;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Collects the variable names read in a script's run() method into dataDependencies. Each name is
 * added once and "this" is skipped.
 */
public class FlowVariableScopeVisitor extends VariableScopeVisitor
{

    private boolean flag = true;

    private int blockDepth = 0;

    private Collection<String> dataDependencies;

    public FlowVariableScopeVisitor(SourceUnit su,
            Collection<String> dataDependencies)
    {
        super(su);
        this.dataDependencies = dataDependencies;
    }

    public void visitMethod(MethodNode node)
    {
        // Other methods are not visited, so their variables never become dependencies.
        if (node.getName().equals("run"))
        { // only handle run() method
            super.visitMethod(node);
        }
    }

    public void visitVariableExpression(VariableExpression expression)
    {
        if (flag)
        {
            String variable = expression.getText();
            if (!variable.equals("this") // "this" is not a data dependency
                    && !dataDependencies.contains(variable))
            {
                dataDependencies.add(variable);
            }
        }
    }

    public void visitBlockStatement(BlockStatement blockStatement)
    {
        // Recording is on while a block is visited, including after a nested block closes, and
        // off after the outermost block ends.
        flag = true;
        blockDepth++;
        super.visitBlockStatement(blockStatement);
        blockDepth--;
        flag = blockDepth > 0;
    }
}
