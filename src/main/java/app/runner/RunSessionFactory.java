/*
 * Creates a listener session for each configuration and run pair; factories are not silent unless
 * they override isSilent.
 */
package app.runner;

import com.altatix.client.response.RunConfigurationResponse;
import com.altatix.client.response.RunResponse;

public interface RunSessionFactory {

    RunListenerSession createSession(RunConfigurationResponse configuration, RunResponse run);

    default boolean isSilent() { return false; }
}
