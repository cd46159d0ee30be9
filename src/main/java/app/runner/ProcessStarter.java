/*
 * Starts a process for a run configuration within a coroutine scope, suspending until a
 * RunningProcess is ready.
 */
package app.runner;

import com.altatix.client.response.RunConfigurationResponse;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;

public interface ProcessStarter {
    Object startProcess(RunConfigurationResponse run, CoroutineScope scope, Continuation<? super RunningProcess> continuation);
}
