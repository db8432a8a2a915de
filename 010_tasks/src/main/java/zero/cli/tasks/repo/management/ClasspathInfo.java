/*
 * Records one module's path together with two separate lists of files (a classpath and a CLI
 * classpath), an included flag and one of four kinds. Both lists start empty and grow through the
 * add methods.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClasspathInfo {

	public enum Type {
		unknown, zero, lib, project;
	}

	private File modulePath;
	/**
	 * The setters replace a list with the caller's own list, and later adds go into that list; the
	 * getters return the live list, not a copy.
	 */
	private List<File> classpath = new ArrayList<File>();
	private List<File> cliClasspath = new ArrayList<File>();
	private boolean included;
	private Type type;

	/**
	 * Leaves modulePath and type null and included false.
	 */
	public ClasspathInfo() {
		super();
	}

	public ClasspathInfo(File path, boolean included, Type type) {
		this();
		this.modulePath = path;
		this.included = included;
		this.type = type;
	}

	public File getModulePath() {
		return modulePath;
	}

	public void setModulePath(File path) {
		this.modulePath = path;
	}

	public boolean isIncluded() {
		return included;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void addClassPath(File path) {
		classpath.add(path);
	}

	public List<File> getClasspath() {
		return classpath;
	}

	public void setClasspath(List<File> classpath) {
		this.classpath = classpath;
	}

	public void addCliClassPath(File path) {
		cliClasspath.add(path);
	}

	public List<File> getCliClasspath() {
		return cliClasspath;
	}

	public void setCliClasspath(List<File> classpath) {
		this.cliClasspath = classpath;
	}
}
