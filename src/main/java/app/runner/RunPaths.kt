package app.runner

import com.altatix.client.response.RunConfigurationResponse
import java.nio.file.Path

object RunPaths {
    /** The run's real working directory; its variables file resolves against it. */
    fun baseDirectory(configuration: RunConfigurationResponse): Path =
        RunConfigValidator.resolveWorkingDirectory(configuration)
}
