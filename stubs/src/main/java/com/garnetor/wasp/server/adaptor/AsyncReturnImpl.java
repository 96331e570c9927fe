// Stand-in for the engine's result of an asynchronous service call: the service's setResult(value) (through the
// proxy of its AsyncReturn type) or an exception finishes it; the caller waits for that.
package com.garnetor.wasp.server.adaptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.InvocationTargetException;

import org.garnetor.wasp.types.AsyncReturn;

public class AsyncReturnImpl implements AsyncReturn, InvocationHandler {
    private boolean finished;
    private Object returnValue;
    private Exception exception;

    public synchronized void setResult(Object value) {
        returnValue = value;
        finished = true;
        notifyAll();
    }

    public synchronized void throwException(Exception exception) {
        this.exception = exception;
        finished = true;
        notifyAll();
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized void waitForFinish() throws InterruptedException {
        while (!finished) wait();
    }

    /** The result set by the service; the exception it finished with is thrown. */
    public synchronized Object getReturnValue() throws Exception {
        if (exception != null) throw exception;
        return returnValue;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("setResult") && args != null && args.length == 1) {
            setResult(args[0]);
            return null;
        }
        try {
            return method.invoke(this, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
