package zero.resource.backends.sql;

import java.io.File;
import java.util.List;

/**
 * Makes the DDL of the models and loads and dumps their data (fixtures), as the model tasks use it.
 */
public interface Generator {

	List<String> getLogs();

	void resetInitialData() throws Exception;

	void dumpData(String prefixValue, String directory);

	void dumpData(File file, String filter);

	void dumpData(File file);

	File getFixtureFile(String fixtureName);

	void loadData(List<String> fixtures);

	List<String> getSqlAll();

	List<String> getSqlReset();

	List<String> getSqlDelete();
}
