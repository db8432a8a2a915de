package zero.io;

import com.ibm.phpj.resources.Resource;
import com.ibm.phpj.resources.ResourceService;
import com.ibm.phpj.resources.ResourceType;
import com.ibm.phpj.resources.ResourceTypeNames;
import com.ibm.phpj.streams.ConfigurationOptions;
import com.ibm.phpj.streams.FileStream;
import com.ibm.phpj.streams.FileStreamTypeBaseImpl;
import com.ibm.phpj.streams.FileStreamTypeFeatures;
import com.ibm.phpj.streams.StreamContext;
import com.ibm.phpj.streams.StreamFactory;
import com.ibm.phpj.streams.StreamFeatures;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.XAPIException;
import com.ibm.phpj.xapi.XAPIExceptionCode;

import java.io.InputStream;

public class PHPInputStreamType extends FileStreamTypeBaseImpl {

	private static final String PHP_FILE_STREAM_SCHEME_NAME = "php"; //$NON-NLS-1$;
	/**
	 * One stream shared by every resource that open creates, until setInputStream replaces it.
	 */
	private InputStream is;
	private RuntimeServices runtimeServices;

	/**
	 * Creates the stream type that serves "php://input" from a supplied
	 * input stream.
	 * 
	 * @param runtimeServices
	 *            The RuntimeServices for this PHP runtime.
	 */
	public PHPInputStreamType(RuntimeServices runtimeServices) {
		this.runtimeServices = runtimeServices;
		this.setSchemeName(PHP_FILE_STREAM_SCHEME_NAME);
		FileStreamTypeFeatures typeFeatures = new FileStreamTypeFeatures();
		this.setFileStreamTypeFeatures(typeFeatures);
		StreamFeatures streamFeatures = new StreamFeatures();
		streamFeatures.setRead(true).setSeek(true).setWrite(true);
		setStreamFeatures(streamFeatures);
	}

	public void setInputStream(InputStream is) {
		this.is = is;
	}

	@Override
	public Resource open(ConfigurationOptions configurationOptions,
			StreamContext streamContext, String fileName, String mode) {
		// The persistent option picks the resource type name, which is then looked up before the
		// name is checked.
		boolean persistent = configurationOptions.getPersistent();
		String resourceTypeName = ResourceTypeNames
				.getResourceTypeName(persistent);
		ResourceService resourceService = runtimeServices
				.getResourceService();
		ResourceType resourceType = resourceService
				.getResourceType(resourceTypeName);
		if( !fileName.equalsIgnoreCase("php://input")) //$NON-NLS-1$
		{
			throw new XAPIException(XAPIExceptionCode.InvalidArgument);
		}
		
		// Wraps whatever stream was last set; this instance is passed as the stream's type.
		FileStream fileStream = StreamFactory.createInputStreamFileStream(
				runtimeServices, is, fileName, configurationOptions, mode,
				streamContext, this);
		return resourceType.createResource(fileName, false, fileStream, null);
	}
}
