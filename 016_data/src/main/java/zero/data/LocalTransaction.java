package zero.data;

/**
 * Execute code within a transaction
 *
 */
public abstract class LocalTransaction {

    /**
     * Execute the code to pass within a transaction.
     */
    public abstract void execute() throws Exception;

}
