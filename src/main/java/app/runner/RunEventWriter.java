package app.runner;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Being AutoCloseable, a writer can be used in try-with-resources.
 */
public interface RunEventWriter extends AutoCloseable {

    /**
     * Each method here is a Kotlin suspend function: it returns Unit or COROUTINE_SUSPENDED.
     */
    Object setPosition(String key, double x, double y, Continuation<? super Unit> continuation);

    Object setRegion(double x, double y, double w, double h, Continuation<? super Unit> continuation);

    Object setEnabled(boolean enabled, String reason, Continuation<? super Unit> continuation);

    Object sendMessage(String message, Continuation<? super Unit> continuation);

    Object logEvent(int level, int source, String code, String message, String data, Continuation<? super Unit> continuation);

    Object flush(Continuation<? super Unit> continuation);
}
