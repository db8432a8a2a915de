/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.sapi;

import com.caucho.quercus.QuercusContext;
import com.caucho.quercus.QuercusExitException;
import com.caucho.quercus.env.Env;
import com.caucho.quercus.page.QuercusPage;
import com.caucho.vfs.Vfs;
import com.caucho.vfs.WriteStream;
import com.ibm.phpj.xapi.ConfigurationService;
import com.ibm.phpj.xapi.RuntimeServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One PHP runtime: a Quercus environment is made for each script run on the one engine of this
 * program, given the runtime's ini settings, include path, extensions, classes, superglobals and
 * session handler, and closed at the end of the request.
 */
public class RuntimeManager {
	private static final ThreadLocal<RuntimeManager> CURRENT = new ThreadLocal<RuntimeManager>();
	private static QuercusContext engine;

	private final ConfigurationService configuration;
	private final RuntimeServices services;
	private final FileLoadingStrategy fileLoadingStrategy;
	private final List<UploadedFile> uploads = new ArrayList<UploadedFile>();
	private SAPICallbacks callbacks;
	private Env env;
	private WriteStream out;

	RuntimeManager(ConfigurationService configuration) {
		this.configuration = configuration;
		this.services = new RuntimeServices(this, configuration);
		this.fileLoadingStrategy = new FileLoadingStrategy(configuration.getString("include_path"));
	}

	static synchronized QuercusContext engine() {
		if (engine == null) {
			QuercusContext q = new QuercusContext();
			q.init();
			q.start();
			engine = q;
		}
		return engine;
	}

	public static RuntimeManager current() {
		return CURRENT.get();
	}

	public FileLoadingStrategy getFileLoadingStrategy() { return fileLoadingStrategy; }

	public RuntimeServices getRuntimeServices() { return services; }

	public void switchTo() { CURRENT.set(this); }

	public void setSAPICallbacks(SAPICallbacks callbacks) { this.callbacks = callbacks; }

	public SAPICallbacks getSAPICallbacks() { return callbacks; }

	public List<UploadedFile> getUploadedFiles() { return uploads; }

	public void setUploadedFile(UploadedFile file) { uploads.add(file); }

	/** The environment of the script run in progress, null outside one. */
	public Env getEnv() { return env; }

	public void startRequest() throws SAPIException {
		close();
		services.startRequest();
	}

	public void debugExecuteScript(String path, String debugProperties) throws SAPIException {
		executeScript(path);
	}

	public void executeScript(String path) throws SAPIException {
		close();
		try {
			QuercusPage page = engine().parse(Vfs.lookup(new File(path).getAbsolutePath()));
			out = Vfs.openWrite(services.getOutputService().getStream());
			env = new Env(engine(), page, out, new HostRequest(), new HostResponse(services));
			env.start();
			configuration.applyTo(env);
			env.setIni("include_path", fileLoadingStrategy.getIncludePaths());
			if (fileLoadingStrategy.getCurrentWorkingDirectory() != null) {
				env.setPwd(Vfs.lookup(fileLoadingStrategy.getCurrentWorkingDirectory()));
			}
			services.bind(env);
			env.executeTop();
		} catch (QuercusExitException e) {
			// exit() ends the script normally
		} catch (Exception e) {
			if (callbacks != null) {
				java.io.StringWriter trace = new java.io.StringWriter();
				e.printStackTrace(new java.io.PrintWriter(trace));
				callbacks.logError(trace.toString().getBytes());
			}
			throw new SAPIException(e);
		}
	}

	public void endRequest() throws SAPIException {
		close();
		uploads.clear();
	}

	public void dispose() {
		close();
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}

	public void flush() {
		try {
			if (env != null) {
				env.getOut().flush();
			}
			if (out != null) {
				out.flush();
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private void close() {
		if (env != null) {
			try {
				env.close();
			} catch (RuntimeException e) {
				if (callbacks != null) {
					callbacks.logError(String.valueOf(e).getBytes());
				}
			}
			flush();
			env = null;
			out = null;
		}
	}
}
