package zero.data.php;

import javax.sql.DataSource;

import zero.data.Manager;

/**
 * The Manager behind a data manager handle of PHP. Its commit and rollback end the transaction
 * themselves, so endTransaction ends only a transaction that is still open (one whose commit failed).
 */
class PHPManager {
    private final Manager manager;
    /**
     * Transactions begun here and not yet committed, rolled back or ended; endTransaction acts
     * only while this is above zero.
     */
    private int open;

    PHPManager(DataSource dataSource) {
        this(new Manager(dataSource));
    }

    PHPManager(Manager manager) {
        this.manager = manager;
    }

    Manager getManager() {
        return manager;
    }

    /** @param explicit true when the script itself begins, commits and rolls back */
    void beginTransaction(boolean explicit) {
        manager.beginTransaction();
        open++;
    }

    void commitTransaction() {
        manager.commitTransaction();
        // Counted down only after the commit returns, so a commit that throws leaves the
        // transaction for endTransaction to end.
        open--;
    }

    void rollbackTransaction() {
        manager.rollbackTransaction();
        open--;
    }

    void endTransaction() {
        if (open > 0 && manager.isInTransaction()) {
            manager.endTransaction();
            open--;
        }
    }
}
