package zero.resource.backends.sql;

import java.util.logging.Logger;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import zero.data.LocalTransaction;
import zero.data.Manager;
import zero.resource.exceptions.DataParseException;
import zero.resource.utils.Messages;

/**
 * Drops (where they exist) and creates the tables of all models, then loads
 * app/models/fixtures/initial_data.json when there is one.
 */
public class ResetTransaction extends LocalTransaction {

	private final Manager data;
	private final DefaultGenerator generator;
	private final Logger logger;

	public ResetTransaction(Manager data, DefaultGenerator generator, Logger logger) {
		this.data = data;
		this.generator = generator;
		this.logger = logger;
	}

	@Override
	public void execute() throws Exception {
		// A failing DROP is passed over; any other failing statement ends the reset with its
		// exception.
		for (String statement : generator.getSqlReset()) {
			try {
				data.update(statement);
				// Only statements that succeed are logged.
				generator.addLog(statement);
				logger.fine(Messages.___2("USING_SQL", statement));
			} catch (DataRuntimeException e) {
				// a table to drop that does not exist yet
				if (!statement.startsWith("DROP ")) {
					throw e;
				}
			}
		}
		// A DataParseException here means there is no initial_data.json, so the reset ends once
		// the tables are made.
		try {
			generator.getFixtureFile("initial_data.json");
		} catch (DataParseException e) {
			return;
		}
		generator.loadInitialData();
	}
}
