package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** Suggestion tests on a real folder: [write] puts files in [root] and lists them in [files]. */
abstract class SuggestionTest {
    @TempDir
    lateinit var tmp: Path
    protected open val root: Path get() = tmp
    protected val files = mutableListOf<String>()
    protected val ctx get() = ProjectContext(root, files)

    /**
     * Writes the files; a path ending in `/` is a folder and is not listed; `*` at the end marks an
     * executable; `%P` stands for `$PROJECT_DIR$`.
     */
    protected fun write(vararg entries: Pair<String, String>) = entries.forEach { (entry, text) ->
        val name = entry.removeSuffix("*")
        val file = root.resolve(name)
        if (name.endsWith("/")) file.createDirectories() else {
            file.parent.createDirectories()
            file.writeText(text.replace("%P", "\$PROJECT_DIR\$"))
            if (entry.endsWith("*")) file.toFile().setExecutable(true)
            if (name !in files) files += name
        }
    }

    /** Writes [entries] and returns what the IDE lists, after saving [saved] when given. */
    protected fun found(vararg entries: Pair<String, String>, saved: RunConfigurationRequest? = null): List<RunSuggestionResponse> =
        runBlocking {
            write(*entries)
            RunManager().use { m ->
                saved?.let { m.saveConfiguration(root, it, null) }
                m.suggestOptions(root, files)
            }
        }

    protected fun tests(vararg changed: String): List<TestCommand> =
        RunSuggestionEngine.createDefault().buildTestCommands(ctx, changed.toList())
}
