package zero.core.interpreter;

import java.io.FileNotFoundException;

import zero.core.events.HandlerInfo;

/**
 * Runs an event handler. The implementation is chosen by InterpreterFactory from the handler's
 * file extension.
 */
public interface Interpreter {

    /**
     * Invokes the given handler.
     * 
     * @param handlerInfo
     * 
     * @throws FileNotFoundException
     * @throws NoSuchMethodException
     */
    public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException;

}
