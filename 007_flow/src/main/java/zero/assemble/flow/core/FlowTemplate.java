package zero.assemble.flow.core;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

/**
 * A parsed flow shared by all instances started from the same file version.
 */
public class FlowTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Flow flow;

	private final File file;

	private final String flowURI;

	private final long lastModified;

	/**
	 * Fresh for every parse, so two templates of the same file still differ.
	 */
	private final String id = UUID.randomUUID().toString();

	public FlowTemplate(Flow flow)
	{
		this(flow, null, null);
	}

	public FlowTemplate(Flow flow, File file, String flowURI)
	{
		this.flow = flow;
		this.file = file;
		this.flowURI = flowURI;
		// Captured once, when the template is built; a template without a file keeps 0.
		this.lastModified = file == null ? 0 : file.lastModified();
	}

	public Flow getFlow()
	{
		return flow;
	}

	public File getFile()
	{
		return file;
	}

	public String getFlowURI()
	{
		return flowURI;
	}

	public String getID()
	{
		return id;
	}

	/** True when the given file is another file or changed since this template was parsed. */
	public boolean isUpdated(File flowFile)
	{
		// Without a file this is always true; otherwise any change of path or of modification time
		// (e.g. 1000 then 2000) makes it true.
		return file == null || !file.getAbsoluteFile().equals(flowFile.getAbsoluteFile())
				|| flowFile.lastModified() != lastModified;
	}
}
