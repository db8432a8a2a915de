/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.sapi;

public interface SAPICallbacks {
	int readPostData(byte[] data, int offset, int length);

	void logError(byte[] errorMsg);

	String getEnv(String property);

	String getP8VersionInfo();
}
