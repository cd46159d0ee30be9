/*
 * Handles one run: exposes its request definition, takes responses and stream text, and has a
 * finish step that may suspend.
 */
package app.runner;

import com.altatix.client.request.RunConfigurationRequest;
import com.altatix.client.response.RunResponse;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface RunListenerSession {
    RunConfigurationRequest getDefinition();

    void handleResponse(RunResponse response);

    void report(String stream, String text);

    default Object finishAsync(Continuation<? super Unit> continuation) {
        return defaultFinish(this, continuation);
    }

    /**
     * Returns Unit at once without suspending, so sessions that do not override the finish step do
     * no work there.
     */
    static Object defaultFinish(RunListenerSession session, Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }

}
