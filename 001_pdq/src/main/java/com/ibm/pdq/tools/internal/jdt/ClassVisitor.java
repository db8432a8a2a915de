package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.tools.exception.GenerationException;

import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * The class that processes the interface to be bound. It sets up the info for the
 * generated class from those in the interface. It encapsulates info for the
 * generated class and the part of the interface used for that. Note that this
 * is different from a class visitor if we were visiting a source file.
 * 
 */

public class ClassVisitor extends ASTVisitor {
	private ClassInfo classInfo_;
	private Map<String, IBinding> bindingsMap_;
	private NodeProcessor nodeProcessor_;
	
	public ClassVisitor(ClassInfo classInfo, Map<String, IBinding> bindingsMap) {
		classInfo_ = classInfo;
		// Only the exact, case-sensitive value "true" selects the MDM node processor. A missing
		// property or any other value, such as "TRUE", falls back to the plain processor.
		if("true".equals(classInfo.generationProperties_.getProperty("allowMDMBeanRules"))){
			nodeProcessor_ = new NodeProcessorForMDM(bindingsMap, classInfo_);
		} else {
			nodeProcessor_ = new NodeProcessor(bindingsMap, classInfo_);
		}
		bindingsMap_ = bindingsMap;
	}
	
	/**
	 * The declared name of an on-demand import holds only the package or type, so ".*" is added
	 * back. For example, "import java.util.*;" is recorded as "java.util.*".
	 */
	public boolean visit(ImportDeclaration node) {
		if (node.isOnDemand()) {
			classInfo_.addImportDeclaration(node.getName().getFullyQualifiedName() + ".*");
		} else {		
			classInfo_.addImportDeclaration(node.getName().getFullyQualifiedName());
		}
		return true;
	}
	
	public boolean visit(PackageDeclaration node) {
		classInfo_.setPackageName(node.getName().getFullyQualifiedName());
		return true;
	}

	public boolean visit(TypeDeclaration node) {
		ITypeBinding binding = node.resolveBinding();
		// Generation needs resolved type information, so an unresolved declaration stops
		// generation here rather than producing a partial class.
		if (binding == null) {
			throw new GenerationException("Could not resolve binding for node " + node.toString(), null, node, null);
		}
		
		classInfo_.setInterface(node.isInterface());
		
		// The type name must be recorded before the interface check, because the error message
		// reads it back from classInfo_.
		classInfo_.setTypeName(node.getName().getFullyQualifiedName());	

		if (!classInfo_.isInterface()) {
			throw new GenerationException("Artifact " + classInfo_.getTypeName() + " is not an interface. ", null, node, null); //$NON-NLS-1$
		}

		// Methods are gathered only after the type is confirmed to be an interface, so no method
		// info is recorded for a rejected class.
		MethodVisitor methodVisitor = new MethodVisitor(classInfo_, bindingsMap_);		
		node.accept(methodVisitor);	
		
		classInfo_.setModifier(nodeProcessor_.getModifierAsString(node.modifiers()));
		
		return true;
	}
}
