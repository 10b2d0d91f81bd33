/*
 * Subclasses may override handle; the base version ignores every payload, null included.
 */
package task;

/**
 * Base of MainActivity.MainHandlerHolder. handle receives the payload of a DispatchRunnable; no
 * payload of the app asks for any work, so it has nothing to do.
 */
public class TaskExecutor {

    public void handle(Object payload) {
    }
}
