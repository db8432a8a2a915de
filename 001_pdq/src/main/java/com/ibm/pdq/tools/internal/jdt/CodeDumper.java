package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.tools.exception.GenerationException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 
 * This class is responsible for getting the generated class code and writing out
 * to a file.
 *
 */
public class CodeDumper {
	String rootPath_;
	ClassInfo classInfo_;
	
	public CodeDumper(String rootPath, ClassInfo classInfo) {
		rootPath_ = rootPath;
		classInfo_ = classInfo;
	}
	
	/**
	 * Outputs the code to be output based on output type
	 * @param code Code to be output
	 */
	public void outputCode(String code) {	
		dumpOutputToFile(code);
	}
	
	/**
	 * The target is rootPath/package-as-directories/TypeNameImpl.java. For example, root "/out",
	 * package "a.b" and type "Foo" give "/out/a/b/FooImpl.java" with '/' as separator. A null or
	 * empty package writes directly under the root. A null root means the current directory.
	 */
	private void dumpOutputToFile(String code) {
		try {
			String packageName = classInfo_.getPackageName();
			String dirName = (rootPath_ != null) ? rootPath_ : "."; //$NON-NLS-1$
			if (packageName != null && !"".equals(packageName)) {
				dirName += File.separator + packageName.replace('.', File.separatorChar);
			}
			
			File dir = new File(dirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			String filename = dirName + File.separator + classInfo_.getTypeName() + "Impl.java"; //$NON-NLS-1$			
			FileWriter writer = new FileWriter(filename);
			writer.write(code);
			writer.flush();
			writer.close();
		} catch (IOException ioe) {
			// outputCode declares no throws clause, so GenerationException must be unchecked. The
			// cause is kept for callers.
			throw new GenerationException("Unable to write to the file. Reason : " + ioe.getMessage(), ioe, null, null);
		}
	}
}
