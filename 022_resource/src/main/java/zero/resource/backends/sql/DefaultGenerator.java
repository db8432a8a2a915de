/*
 * Builds SQL DDL for every registered type, loads JSON fixture files into those types, runs sync
 * and reset transactions against the configured database, and dumps type data back to JSON files.
 * The database is chosen by the key at /config/resource/dbKey, and its settings are read from
 * /config/db/<key>. A connection stored at /config/test/db/connection is reused and never closed
 * here; otherwise one is opened and closed around the work. getDataManager caches one Manager per
 * key under /request/db/<key>/manager, so sync and resetData activate the request zone first. The
 * logs list is shared: fixture loading, addLog and the sync transaction append to it.
 */
package zero.resource.backends.sql;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.core.context.GlobalContext;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.logging.LogHelper;
import zero.data.Manager;
import zero.data.factory.GlobalContextManagerResolver;
import zero.json.Json;
import zero.resource.Member;
import zero.resource.Type;
import zero.resource.TypeCollection;
import zero.resource.exceptions.DataFormatException;
import zero.resource.exceptions.DataParseException;
import zero.resource.exceptions.DataStreamException;
import zero.resource.exceptions.FieldCreationException;
import zero.resource.exceptions.ValidationException;
import zero.resource.fields.Field;
import zero.resource.utils.Messages;
import zero.resource.utils.StringUtils;
import zero.resource.utils.Truth;
import zero.util.ListFactory;
import zero.util.MapFactory;

/**
 * All of the logic for loading fixtures and ddl generation.
 */
public class DefaultGenerator implements Generator {

    final static String CLASS_NAME = DefaultGenerator.class.getCanonicalName();
	final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
	/**
	 * Progress lines for callers, read back through getLogs. The list is only ever appended to, so
	 * entries pile up across every load and sync done by this instance.
	 */
	final List<String> logs = new ArrayList<String>();

	/**
	 * Root used to find app/models/fixtures. The no-argument constructor sets it to the working
	 * directory.
	 */
	File appHome = null;
	
	public DefaultGenerator() {
		appHome = new File(".");
	}
	
	public DefaultGenerator(File appHome) {
		this.appHome = appHome;
	}

	@Override
	public List<String> getLogs() {
		return logs;
	}
	
	/**
	 * Activates the request zone so that the /request/db/... cache that getDataManager reads and
	 * writes is available outside a real request.
	 */
	void ensureRequestZone() {
		RequestZoneHandler requestZoneHandler = (RequestZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
        requestZoneHandler.activate();
	}
	
	/**
	 * Runs a SyncTransaction inside the manager's transaction and turns each expected failure into
	 * log output, so none of the listed exception types reaches the caller. A DataRuntimeException
	 * is read as a failure to build the manager. It is reported as a missing dbKey, a missing
	 * config block, or else the config itself, printed one entry per line and indented by 8.
	 */
	public void sync(Manager data) throws Exception {
        final String METHOD_NAME = "sync";
        
    	if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME, data);
    	}

    	try {
            SyncTransaction sync = new SyncTransaction(data, this, logger, logs);

            data.inTransaction(sync);
        } catch (SQLException e) {
        	logger.severe(Messages.__("DB_METADATA_FAILED"));
        } catch (DataRuntimeException e) {
			// The lookup is done again here because the exception carries no detail about which
			// config step failed.
			String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
			String dbKeyPath = "/config/db/" + dbKey;
			
			Map<String, Object> config = (Map<String, Object>) GlobalContext.zget(dbKeyPath);
			// With a null dbKey the path becomes "/config/db/null", so the message names the dbKey
			// setting instead of that path.
			if(config == null && dbKey == null){
				logger.severe(Messages.___2("DBKEY_NULL",  "/config/resource/dbKey"));
			} else if( config == null && dbKey != null){
				logger.severe(Messages.___2("CONFIG_NULL", dbKeyPath));
			} else {
				logger.severe(Messages.___2("MANAGER_CREATE_FAILED", 
						StringUtils.padLines(extractConfig(config), 
								StringUtils.getLineSeperator(), 8)));
				
				// An embedded Derby source gets one more hint about the default setup.
				if(isEmbeddedDerby(config)){
					logger.severe(Messages.___2("DEFAULT_CONFIG_ERROR", "model sync"));
				}
			}
        } catch (DataFormatException e) {
        	LogHelper.log(logger,Level.SEVERE,CLASS_NAME,METHOD_NAME,e.getMessage(),e);
        } catch (DataParseException e) {
        	LogHelper.log(logger,Level.SEVERE,CLASS_NAME,METHOD_NAME,e.getMessage(),e);
        } catch (FieldCreationException e) {
        	LogHelper.log(logger,Level.SEVERE,CLASS_NAME,METHOD_NAME,e.getMessage(),e);
        } catch (ValidationException e) {
            // Validation errors come as field name to message list and are logged as a FIELD line
            // followed by one ERROR line per message.
            Map<String, List<String>> messages = e.getMessages();

            for (String fieldName : messages.keySet()) {
                List<String> errors = messages.get(fieldName);

                logger.severe(Messages.___2("FIELD", fieldName));

                for (String error : errors) {
                	logger.severe(Messages.___2("ERROR", error));
                }
            }
        }
    }

    /**
     * Prepares the request zone, logs whether the default database is in use, picks or opens a
     * connection, builds a Manager and syncs. If no Manager can be built, nothing is synced and
     * the method just returns.
     */
    public void sync() throws Exception {
        final String METHOD_NAME = "sync";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}

        ensureRequestZone();
		logDatabase();
		
        Connection connection = (Connection) GlobalContext.zget("/config/test/db/connection");
        // A test connection belongs to whoever stored it, so only a connection opened here is
        // closed in the finally block.
        final boolean shouldClose = null == connection;
        if (shouldClose) {
            // openConnection can return null; getDataManager then tries the data source again
            // itself, or reuses a cached manager.
            connection = openConnection();
        }
        Manager data = getDataManager(connection);

        if (null != data) {
            try {
                sync(data);
            } finally {
                if (null != connection && shouldClose) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        throw new DataRuntimeException(e);
                    }
                }
            }
        }
        
   		if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME);
    	}
    }

	/**
	 * Opens a connection from the data source for the configured dbKey. A DataRuntimeException is
	 * logged at info level and turned into null, so callers must allow for a missing connection.
	 */
	private Connection openConnection() throws SQLException {
		try {
			String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
			return GlobalContextManagerResolver.getDataSourceByKey(dbKey).getConnection();
		} catch (DataRuntimeException e) {
			logger.info(e.getLocalizedMessage());
			return null;
		}
	}

	boolean isEmbeddedDerby(Map<String, Object> config){
		return "org.apache.derby.jdbc.EmbeddedDataSource".equals(config.get("class"));
	}
	
	/**
	 * True only for an exact match of these three entries. Any extra or changed key, for example
	 * an added user entry, makes the config count as non-default.
	 */
	private boolean isDefaultDatabase(Map<String, Object> config){
		Map<String,Object> defaultConfig = MapFactory.<String,Object>create( 
				"class","org.apache.derby.jdbc.EmbeddedDataSource", 
				"databaseName", "db/resource",
				"createDatabase", "create");
		return config.equals(defaultConfig);
	}
	
	/**
	 * Logs an info message naming the database when the configured source equals the built-in
	 * default. It does nothing when the config block is missing.
	 */
	void logDatabase(){
		String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
		String dbKeyPath = "/config/db/"+dbKey;
		Map<String,Object> config =  (Map<String, Object>) GlobalContext.zget(dbKeyPath);
		
		if(null != config && isDefaultDatabase(config)){
			logger.info(Messages.___2("DEFAULT_CONFIG", config.get("databaseName")));
		}
	}
	

	/**
	 * Turns a config map into one "key=value" per line for the error log. For example, {class=X,
	 * databaseName=db/resource} becomes "class=X" and "databaseName=db/resource" on separate
	 * lines. A null map gives the text "null". Braces or ", " inside a value are changed too.
	 */
	String extractConfig(Map<String, Object> config){
		String data;
		
		if(null != config){
			data = config.toString(); 
			data = data.replace("{", "");
			data = data.replace("}", "");
			data = data.replace(", ", StringUtils.getLineSeperator());
		} else {
			data = "null";
		}

		return data; 
	}
	
    /**
     * Get the most appropriate file for the data fixture. It checks the current
     * directory first, then app/models/fixtures within the application, then
     * app/models/fixtures within each dependency. The first file found is returned.
     */
    public File getFixtureFile(String fixtureName){
    	// A relative name resolves against the process working directory, not appHome.
    	File file = new File(fixtureName);

    	if(!file.isFile()){
    		File appFixtureFile = new File(this.appHome.getPath()+"/app/models/fixtures/"+fixtureName);
    		
    		if(!appFixtureFile.isFile()){
    			file = null;
    	 		// Dependencies are read as a list of names. Each name is looked up under
    	 		// /config/dependencies/<name> to get its root directory.
    	 		List<String> dependencies =  (List<String>) GlobalContext.zget("/config/dependencies");
    	 		
    	 		// The first dependency, in list order, that has the file wins.
    	 		for (String dependency : dependencies) {
    				String dependency_root = (String) GlobalContext.zget("/config/dependencies/"+dependency);
    				File potentialFile = new File(dependency_root+"/app/models/fixtures/"+fixtureName);
    				
    				if(potentialFile.isFile()){
    					file = potentialFile;
    					break;
    				}
    			} 
    			
    			if(null == file){
    				throw new DataParseException(Messages.___2("FIXTURE_PARSE_ERROR",fixtureName,"Could not find file"));
    			}
    			
    		} else {
    			file = appFixtureFile;
    		}
    		
    	}
    	
    	return file;
    }
    
	/**
	 * Reads each fixture as a JSON array of {"type": name, "fields": {...}} objects and creates
	 * one member per row through Type.create. With a null typeName every row is loaded; otherwise
	 * only rows whose type equals typeName are loaded. When failEarly is false, a fixture that
	 * cannot be found is skipped and the next one is tried. When it is true, the lookup error is
	 * rethrown and the rest of the list is not processed.
	 */
	public void loadTypeData(String typeName, List<String> fixtures, boolean failEarly){
	    final String METHOD_NAME = "loadTypeData";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName,fixtures,failEarly});
    	}

		try {
			// Fixtures are processed in list order, so rows in later files can rely on rows
			// created from earlier ones.
			for (String fixture : fixtures) {
				File fixture_file = null;
				
				try {
					fixture_file = getFixtureFile(fixture);
				} catch (DataParseException e) {
					if(failEarly) {
						throw e;
					}
				}
	
				// fixture_file stays null only when the lookup failed and failEarly is false.
				if(null != fixture_file){
		            logs.add("File -> "+fixture_file.getAbsolutePath());
		            
		            try {
						List<Map<String,Object>> json = (List<Map<String,Object>>) Json.decode(DefaultGroovyMethods.getText(fixture_file));
	
						for (Iterator<Map<String,Object>> i = json.iterator(); i.hasNext(); ) {
							Map<String,Object> row = i.next();
	
							// Rows of other types in the same file are left alone. This lets one
							// shared fixture file feed per-type loads.
							if(null == typeName || (null != typeName && row.get("type").equals(typeName))) {
								Type type = TypeCollection.retrieve(row.get("type").toString());
								Map<String, Object> values = (Map<String, Object>) row.get("fields");
	
								type.create(values);
		
								logs.add(Messages.___2("CREATED_TYPE_DATA",type.getTypeName(),values));
							}
						}
					}catch (IOException e) {
						// Read errors are wrapped with the absolute path so the log shows which
						// file failed.
						throw new DataParseException(Messages.___2("FIXTURE_PARSE_ERROR",fixture_file.getAbsolutePath(), e.getLocalizedMessage()),e);
					}
				}
			}
		} catch (DataRuntimeException e) {
			logger.info(e.getLocalizedMessage());
		}
		
   		if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME);
    	}
	}
	
	
    /**
     * Loads fixtures for one type, skipping any fixture that cannot be found.
     */
    public void loadTypeData(String typeName, List<String> fixtures) {
        final String METHOD_NAME = "loadTypeData";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName,fixtures});
    	}

        loadTypeData(typeName, fixtures, false);

   		if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME);
    	}
    }
    
    
    /**
     * Load the data for the application fixtures, failing on the first fixture
     * file that cannot be found.
     * <p/>
     * It first looks for fixtures within the working directory. Then it looks at
     * the models/fixtures directory and loads the files in order.
     */
    public void loadData(List<String> fixtures) {
        final String METHOD_NAME = "loadData";
        // Runs before the FINER entry trace, so the default-database notice is logged even when
        // tracing is off.
        logDatabase();
		if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME, fixtures);
    	}

        // A null typeName loads every row, and failEarly stops at the first missing file.
        loadTypeData(null, fixtures, true);

   		if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME);
    	}
    }

    /**
     * Returns the Manager cached for the current dbKey in the request zone, or builds one on the
     * given connection. If that connection is null, a new one is opened from the data source. A
     * cached manager is reused and the passed connection is then ignored. The result is stored
     * back under the same path, so later calls in the same request share it. A
     * DataRuntimeException leaves the result null.
     */
    Manager getDataManager(Connection connection) throws SQLException {
        final String METHOD_NAME = "getDataManager";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME, connection);
    	}

        String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
        Manager cachedData = (Manager) GlobalContext.zget("/request/db/"+dbKey+"/manager");
        Manager data = null;
        
        try {
            if (null == cachedData) {
                if(null == connection) {
                    DataSource dataSource = GlobalContextManagerResolver.getDataSourceByKey(dbKey);
                    connection = dataSource.getConnection();
                }

                data = new Manager(connection);
            } else {
                data = cachedData;
            }

            GlobalContext.zput("/request/db/"+dbKey+"/manager", data);
        } catch (DataRuntimeException e) {
        	logger.info(e.getLocalizedMessage());
        }
        
   		if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, data);
    	}
        return data;
    }

    
    /**
     * Reset the data for the given fixture files inside a transaction.
     */
    public void resetData(List<String> fixtures) throws Exception {
        final String METHOD_NAME = "resetData";
        
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME, fixtures);
    	}
    	
        ensureRequestZone();
        
        Connection connection = (Connection) GlobalContext.zget("/config/test/db/connection");
        final boolean shouldClose = null == connection;
        
        try {
	        if (shouldClose) {
	            connection = openConnection();
	        }
	        Manager data = getDataManager(connection);
	
	        if (null != data) {
	            ResetTransaction reset = new ResetTransaction(data, this, logger);
	
	            data.inTransaction(reset);
	        }
        } catch (DataRuntimeException e) {
			String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
			String dbKeyPath = "/config/db/" + dbKey;
			
			Map<String, Object> config = (Map<String, Object>) GlobalContext.zget(dbKeyPath);
			if(config == null && dbKey == null){
				logger.severe(Messages.___2("DBKEY_NULL",  "/config/resource/dbKey"));
			} else if( config == null && dbKey != null){
				logger.severe(Messages.___2("CONFIG_NULL", dbKeyPath));
			} else {
				logger.severe(Messages.___2("MANAGER_CREATE_FAILED", 
						StringUtils.padLines(extractConfig(config), 
								StringUtils.getLineSeperator(), 8)));
				
				// Same diagnostics as in sync, except the hint names the model reset step.
				if(isEmbeddedDerby(config)){
					logger.severe(Messages.___2("DEFAULT_CONFIG_ERROR", "model reset"));
				}
			}
        } catch (DataFormatException e) {
        	LogHelper.log(logger,Level.SEVERE,CLASS_NAME,METHOD_NAME,e.getMessage(),e);
        } catch (DataParseException e) {
        	LogHelper.log(logger,Level.SEVERE,CLASS_NAME,METHOD_NAME,e.getMessage(),e);
        } catch (FieldCreationException e) {
        	LogHelper.log(logger,Level.SEVERE,CLASS_NAME,METHOD_NAME,e.getMessage(),e);
        } finally {
            if (null != connection && shouldClose) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new DataRuntimeException(e);
                }
            }
        }
        
    	if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME);
    	}
    }
    
	/**
	 * Loads app/models/fixtures/initial_data.json (or a file of that name found by getFixtureFile)
	 * for every type, stopping if it cannot be found.
	 */
	public void loadInitialData(){
        final String METHOD_NAME = "loadInitialData";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME, appHome);
    	}

    	this.loadData(
	        (List<String>) ListFactory.create("initial_data.json")
        );
    	
    	if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME);
    	}
    }
    
    @Override
    public void resetInitialData() throws Exception {
        final String METHOD_NAME = "resetInitialData";
        logDatabase();
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}

    	this.resetData(
	        (List<String>) ListFactory.create("initial_data.json")
        );
    	
    	if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME);
    	}
    }
    
	/**
	 * Lists all CREATE TABLE statements first, then the index and auto-increment statements, so
	 * each table exists before its index SQL runs.
	 */
	public List<String> getSqlAll(){
        final String METHOD_NAME = "getSqlAll";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}

    	List<String> result = new ArrayList<String>();
    	
    	result.addAll(DefaultGroovyMethods.plus(getSqlCreate(), getSqlIndexes()));
    	
        if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}

    	return result;
    }
    
    /**
     * Gives drop statements, then create statements, then index statements, so the tables are
     * rebuilt from scratch in one ordered list.
     */
    public List<String> getSqlReset(){
        final String METHOD_NAME = "getSqlReset";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}
    	List<String> result = new ArrayList<String>();
    	
    	result.addAll(DefaultGroovyMethods.plus(DefaultGroovyMethods.plus(getSqlDelete(),getSqlCreate()),getSqlIndexes()));
    	
        if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    	return result;
    }

    /**
     * Gives one CREATE TABLE per distinct table, with table names compared in upper case. If types
     * "a" and "b" both map to "person"/"PERSON", only a's statement is kept. The LinkedHashMap
     * keeps the order of TypeCollection.list().
     */
    public List<String> getSqlCreate() {
        final String METHOD_NAME = "getSqlCreate";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}
        Map<String, String> statements = new LinkedHashMap<String, String>();

        for (Type type : TypeCollection.list()) {
            String raw_table_name = type.getDbTable().toUpperCase();

            if (!statements.containsKey(raw_table_name)) {
                String statement = getSqlTypeCreate(type);

                statements.put(raw_table_name, statement);
            }
        }

        List<String> result = DefaultGroovyMethods.asList(statements.values());
        if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
        return result;
    }

    /**
     * Collects the auto-increment SQL of the first type seen for each upper-cased table name and
     * flattens the per-table lists into one list. Tables whose list is rejected by Truth.check add
     * nothing.
     */
    public List<String> getSqlIndexes() {
        final String METHOD_NAME = "getSqlIndexes";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}
        Map<String, List<String>> statements = new LinkedHashMap<String, List<String>>();

        for (Type type : TypeCollection.list()) {
            String raw_table_name = type.getDbTable().toUpperCase();

            if (!statements.containsKey(raw_table_name)) {
            	List<String> statement = getSqlIndex(type);

                // A table whose first type is rejected here is still marked as unseen, so a later
                // type with the same table can still add its statements.
                if (Truth.check(statement)) {
                    statements.put(raw_table_name, statement);
                }
            }
        }

        List<String> result = (List<String>) DefaultGroovyMethods.flatten(DefaultGroovyMethods.asList((Iterable<? extends List>) statements.values()));
    	if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    	return result;
    }

    /**
     * Delegates to the active Database dialect, so the statements depend on the configured
     * database.
     */
    public List<String> getSqlIndex(Type type) {
        final String METHOD_NAME = "getSqlIndex";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}
        List<String> result = Database.getDatabase().getAutoIncrementSql(type);
    	if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    	return result;
    }

    /**
     * Builds the CREATE TABLE text with one column per field in type.getFields() key order.
     * Required non-meta fields get NOT NULL, and meta fields are appended after them. Example with
     * a required field NAME and one meta field ID: "CREATE TABLE T (", "    NAME <type> NOT
     * NULL,", "    ID <type> NOT NULL", ")", joined by the platform line separator.
     */
    public String getSqlTypeCreate(Type type) {
    	final String METHOD_NAME = "getSqlTypeCreate";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}
        List<String> table_output = new ArrayList<String>(20);
        List<String> meta_fields = Type.getMetaFields();

        for (String field_name : type.getFields().keySet()) {
            Field field_spec = type.getField(field_name);

            // Meta fields are skipped here and added in the second loop instead, so that they are
            // never written twice.
            if (!meta_fields.contains(field_name)) {
                List<String> field_output = ListFactory.create(field_spec.column_name, field_spec.dbType());

                if (field_spec.required) {
                    field_output.add("NOT NULL");
                }

                table_output.add(DefaultGroovyMethods.join(field_output, " "));
            }
        }

        // meta fields always go last and are never nullable
        for (String field_name : meta_fields) {
            // Every name in getMetaFields() must be a field of the type, because getField is used
            // without a null check.
            Field field_spec = type.getField(field_name);
            String field = DefaultGroovyMethods.join(ListFactory.create(field_spec.column_name, field_spec.dbType(), "NOT NULL"), " ");

            table_output.add(field);
        }

        List<String> full_statement = ListFactory.create("CREATE TABLE " + type.getDbTable() + " (");

        for (int i = 0; i < table_output.size(); i++) {
            String line = table_output.get(i);
            // The comma is left off the last column only. For 3 columns, indices 0 and 1 end in
            // "," and index 2 does not.
            String line_end = (i < table_output.size() - 1) ? "," : "";

            full_statement.add("    " + line + line_end);
        }

        full_statement.add(")");

        String result = DefaultGroovyMethods.join(full_statement, StringUtils.getLineSeperator());


    	if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    	return result;
    }

    /**
     * Starts from the index-drop statements and appends one DROP TABLE per registered type. Index
     * objects are therefore removed before their tables. Unlike the create path, this loop does
     * not merge types by table, so two types sharing a table each add a DROP.
     */
    public List<String> getSqlDelete() {
        final String METHOD_NAME = "getSqlDelete";
        
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}
        List<String> result = getSqlDeleteIndexes();

        for (Type type : TypeCollection.list()) {
            String raw_table_name = type.getDbTable();

            result.add("DROP TABLE " + raw_table_name);
        }

    	if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
        return result;
    }

    public List<String> getSqlDeleteIndexes() {
        final String METHOD_NAME = "getSqlDeleteIndexes";
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}
    	
        Map<String, List<String>> statements = new LinkedHashMap<String, List<String>>();

        for (Type type : TypeCollection.list()) {
            String raw_table_name = type.getDbTable().toUpperCase();

            if (!statements.containsKey(raw_table_name)) {
                // Like getSqlIndexes, but asks the dialect for drop SQL, and the same
                // first-type-per-table rule applies.
                List<String> statement = Database.getDatabase().getAutoIncrementDropSql(type);

                if (Truth.check(statement)) {
                    statements.put(raw_table_name, statement);
                }
            }
        }

        List<String> result = (List<String>) DefaultGroovyMethods.flatten(DefaultGroovyMethods.asList((Iterable<? extends List>) statements.values()));
        if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
        
        return result;
    }


    @SuppressWarnings("unchecked")
	public List<Type> getInstalledTypes(List<String> tables)  {
        final String METHOD_NAME = "getInstalledTypes";
        
        if(logger.isLoggable(Level.FINER)){
    		logger.entering(CLASS_NAME, METHOD_NAME);
    	}
        List<Type> result = new ArrayList<Type>();

        for (Type type : TypeCollection.list()) {
            if (tables.contains(type.getDbTable().toUpperCase())) {
                result.add(type);
            }
        }
        if(logger.isLoggable(Level.FINER)){
    		logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
        return result;
    }

    /**
     * Lets other classes add to the same log list that fixture loading writes to.
     */
    public void addLog(String message)
    {
        logs.add(message);
    }
    
    /**
     * Writes one JSON file per type, named directory + prefix + "_" + typeName + ".json". For
     * prefix "bk" and type "employee" the name ends in "bk_employee.json". A type with no members
     * produces no file. Only one directory level is created when it is missing.
     */
    public void dumpData(String prefixValue,String directory) {
        List<Type> types = TypeCollection.list();
        File dir = new File(directory);
        
        if(!dir.exists()){
        	dir.mkdir();
        }
        
        Map<Type,File> files = new HashMap<Type,File>(types.size());

        // First Sweep makes sure none of these files exists
        for(Type type:types){
            // The first pass only checks and records the paths, so an existing file aborts before
            // anything is written and no partial dump is left behind.
            File file = new File(StringUtils.sanitizeDirectory(directory)+ prefixValue+"_"+type.getTypeName()+".json");
            
            if(file.exists()){
                throw new DataStreamException("File already exists -> "+file.getAbsolutePath());
            }
            
            files.put(type, file);
        }

        // Second Sweep for writing the Types to the files
        for(Type type:types){
            List<Map<String, Object>> results = createRootObject();
            buildJsonResults(type, results);
            File file = files.get(type);
            if(results.size() > 0){
                writeToJson(results,file);
            }
        }        
    }

    /**
     * Writes the members of the type named by filter to one file. The file is overwritten without
     * the existence check done by the prefix variant.
     */
    public void dumpData(File file,String filter) {
        List<Map<String, Object>> results = createRootObject();
        Type type = TypeCollection.retrieve(filter);
        buildJsonResults(type,results);
        writeToJson(results, file);
    }
    
    /**
     * Writes every type's members into a single JSON array in TypeCollection order. The output
     * uses the same row shape that loadTypeData reads.
     */
    public void dumpData(File file) {
        List<Map<String, Object>> results = createRootObject();
        List<Type> types = TypeCollection.list();  
        for(Type type:types){
        	buildJsonResults(type, results);
        }
        writeToJson(results,file);  
    }

    protected List<Map<String, Object>> createRootObject(){
    	return new ArrayList<Map<String, Object>>();
	}
	
	/**
	 * Appends one {"type": name, "fields": member} entry per member. The LinkedHashMap keeps
	 * "type" before "fields" in the output, and this shape is what loadTypeData reads back.
	 */
	protected void buildJsonResults(Type type,List<Map<String, Object>> results){
		for (Member member: type.list()) {
			Map<String,Object> result = new LinkedHashMap<String,Object>(2);
			result.put("type", type.getTypeName());
			result.put("fields", member);
			results.add(result);
		}
	}
	
	/**
	 * Encodes the rows through the Json encoder with its boolean argument set to true. Every
	 * listed exception is logged as severe and not rethrown, so callers get no signal that the
	 * write failed.
	 */
	protected void writeToJson(List<Map<String, Object>> results,File file){
		try {
	        FileWriter writer = new FileWriter(file);
	        Json.encode(results,writer,true);
			writer.close();	
		} catch (IOException e) {
			this.logger.severe(e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			this.logger.severe(e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			this.logger.severe(e.getLocalizedMessage());
		} catch (IntrospectionException e) {
			this.logger.severe(e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			this.logger.severe(e.getLocalizedMessage());
		}
	}
}
