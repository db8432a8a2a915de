package zero.data.groovy;

import groovy.lang.Closure;

import zero.data.LocalTransaction;

/**
 * Execute code within a transaction
 */
public class LocalTransactionClosure extends LocalTransaction {

    /** The closure to execute within a transaction. */
    protected Closure closure;

    /**
     * Initialize the LocalTransactionClosure instance with the closure to execute.
     */
    public LocalTransactionClosure(Closure closure) {
        // The closure is stored as given; a null closure only fails later, when execute is called.
        this.closure = closure;
    }
   
    /**
     * Execute the code to pass within a transaction.
     */
    @Override
    public void execute() {
        // The closure's return value is discarded.
        this.closure.call();
    }

}
