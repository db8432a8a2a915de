/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.resources;

import com.caucho.quercus.env.Env;
import com.ibm.phpj.streams.ConfigurationOptions;
import com.ibm.phpj.streams.FileStream;
import com.ibm.phpj.streams.FileStreamTypeBaseImpl;
import com.ibm.phpj.xapi.RuntimeServices;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ResourceService {
	private final RuntimeServices services;
	private final Map<String, ResourceType> types = new HashMap<String, ResourceType>();
	private final Map<String, FileStreamTypeBaseImpl> streamTypes = new HashMap<String, FileStreamTypeBaseImpl>();

	public ResourceService(RuntimeServices services) { this.services = services; }

	public synchronized ResourceType registerResourceType(String name) {
		ResourceType t = types.get(name);
		if (t == null) types.put(name, t = new ResourceType(name));
		return t;
	}

	public ResourceType getResourceType(String name) { return registerResourceType(name); }

	public void registerFileStreamType(FileStreamTypeBaseImpl type) { streamTypes.put(type.getSchemeName(), type); }

	/**
	 * php://input: the body the "php" stream type opens is read once, as the script starts, and
	 * given to the engine (requests with a body only).
	 */
	public void readInput(Env env) throws Exception {
		FileStreamTypeBaseImpl php = streamTypes.get("php");
		String method = String.valueOf((Object) zero.core.context.GlobalContext.zget("/request/method", null));
		String type = String.valueOf((Object) zero.core.context.GlobalContext.zget("/request/headers/in/Content-Type", ""));
		if (php == null || !(method.equals("POST") || method.equals("PUT")) || type.startsWith("application/x-www-form-urlencoded")
				|| type.startsWith("multipart/")) return;
		Resource r = php.open(new ConfigurationOptions(false), null, "php://input", "rb");
		InputStream in = ((FileStream) r.getImplementation()).getInputStream();
		if (in == null) return;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		env.setInputData(env.createBinaryBuilder(body.toByteArray()));
		zero.core.context.GlobalContext.zput("/request/input", new java.io.ByteArrayInputStream(body.toByteArray()));
	}
}
