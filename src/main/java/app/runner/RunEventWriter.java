/*
 * Sends pointer, wheel, key and text input to a run, and configures or reloads it. Each call
 * follows the Kotlin suspending convention and completes with Unit.
 */
package app.runner;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Closing releases the writer once no more events will be sent.
 */
public interface RunEventWriter extends AutoCloseable {

    Object sendPointer(String kind, double x, double y, Continuation<? super Unit> continuation);

    Object sendWheel(double x, double y, double dx, double dy, Continuation<? super Unit> continuation);

    Object sendKey(boolean down, String key, Continuation<? super Unit> continuation);

    Object sendMessage(String text, Continuation<? super Unit> continuation);

    Object configure(int index, int line, String kind, String title, String appearance, Continuation<? super Unit> continuation);

    Object reload(Continuation<? super Unit> continuation);
}
