/*
 * Inside one local transaction, creates the table and indexes of each model whose table the
 * database does not list yet, then loads the initial_data.json fixture for only those models.
 * Existing table names are read from the connection metadata first, and models that
 * getInstalledTypes reports or whose table is already listed are skipped.
 */
package zero.resource.backends.sql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import zero.data.LocalTransaction;
import zero.data.Manager;
import zero.resource.Type;
import zero.resource.TypeCollection;
import zero.resource.utils.Messages;
import zero.util.ListFactory;

/**
 * Creates the tables (and their indexes) of the models that have none yet, then loads the rows
 * of app/models/fixtures/initial_data.json for those models.
 */
public class SyncTransaction extends LocalTransaction {

	private final Manager data;
	private final DefaultGenerator generator;
	private final Logger logger;
	private final List<String> logs;

	public SyncTransaction(Manager data, DefaultGenerator generator, Logger logger, List<String> logs) {
		this.data = data;
		this.generator = generator;
		this.logger = logger;
		this.logs = logs;
	}

	@Override
	public void execute() throws Exception {
		List<String> tables = new ArrayList<String>();
		// Names are uppercased here and for each model, so a table stored in another case still
		// counts as existing.
		ResultSet rs = data.retrieveConnection().getMetaData().getTables(null, null, "%", new String[] { "TABLE" });
		try {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME").toUpperCase());
			}
		} finally {
			rs.close();
		}
		List<Type> installed = generator.getInstalledTypes(tables);
		List<String> created = new ArrayList<String>();
		for (Type type : TypeCollection.list()) {
			String table = type.getDbTable().toUpperCase();
			if (installed.contains(type) || tables.contains(table)) {
				continue;
			}
			data.update(generator.getSqlTypeCreate(type));
			List<String> indexes = generator.getSqlIndex(type);
			// A null index list counts as no indexes.
			for (String index : indexes == null ? new ArrayList<String>() : indexes) {
				data.update(index);
			}
			// Recording the new table stops a second model with the same table from creating it
			// again in this pass.
			tables.add(table);
			created.add(type.getTypeName());
			String message = Messages.___2("CREATED_TABLE", type.getDbTable(), type.getTypeName());
			logs.add(message);
			logger.fine(message);
		}
		// Fixtures are loaded only after all creation statements have run.
		for (String typeName : created) {
			generator.loadTypeData(typeName, ListFactory.create("initial_data.json"));
		}
	}
}
