package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

/**
 * Maven's answer to "which commands can I actually run here".
 *
 * Maven has no run goal of its own: the run happens through a plugin, so a pom is offered
 * the goals of the first known run plugin it mentions, next to the wrapper and environment
 * setup suggestions. Tests run through surefire's `-Dtest`.
 */
internal class MavenRunProvider : RunProvider {

    override val id = "maven"
    override val label = "Maven"

    override val configFiles: Set<String> = setOf("pom.xml")
    override val testedExtensions: Set<String> = setOf("kt", "java", "groovy", "scala")

    override fun suggestRuns(path: String, ctx: ProjectContext): List<RunSuggestion> {
        val pom = MavenPomReader(ctx).read(path) ?: return emptyList()
        if (pom.packaging == "pom") return emptyList() // a parent only collects its modules
        // Only artifactIds matter here: groupId and version play no part in picking a plugin.
        val ids = pom.mentioned.map { it.artifactId }.toSet()
        // The order of knownPlugins decides, not the order in the pom. A pom mentioning both
        // spring-boot-maven-plugin and exec-maven-plugin gets spring-boot:run.
        val (_, goals, note) = knownPlugins.firstOrNull { it.first in ids }
            ?: return emptyList() // no known run plugin: offer nothing
        val dir = ProjectContext.parentDir(path)
        val command = GradleVersionResolver.executableFor(dir, ctx)
        val project = dir.substringAfterLast('/').ifEmpty { ctx.projectName() }
        // For "compile exec:java" the name ends in "exec:java", and the args are ["compile",
        // "exec:java"].
        val suggestion = RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$project: ${goals.substringAfterLast(' ')}",
                launch = RunLaunch(executable = command, args = goals.split(' ')),
                cwd = ProjectContext.workingDir(dir),
            ),
            reason = note,
        )
        val wrapper = GradleVersionResolver.wrapperFor(dir, ctx)
        val chmod = wrapper?.let { EnvSuggestions.suggestChmod(project, it, "mvnw", ctx) }
        val env = EnvSuggestions.suggestCreateEnv(project, dir, ctx)
        // Setup suggestions come before the run. A missing wrapper or environment suggestion is
        // simply dropped.
        return listOfNotNull(chmod, env) + suggestion
    }

    override fun buildCommand(path: String, ctx: ProjectContext, args: List<String>): TestCommand? {
        // With no test files there is no command, rather than a plain `test` that runs everything.
        if (args.isEmpty()) return null
        val dir = ProjectContext.parentDir(path)
        val command = GradleVersionResolver.executableFor(dir, ctx)
        // -Dtest takes class names: drop directory and extension.
        val classes = args.map { it.substringAfterLast('/').substringBeforeLast('.') }
            .distinct().joinToString(",")
        // Example: "src/test/java/FooTest.java" and "FooTest.kt" both become "FooTest", giving
        // "-Dtest=FooTest".
        return TestCommand(
            toolchain = id,
            cwd = ProjectContext.workingDir(dir),
            args = listOf(command, "-Dtest=$classes", "test"),
        )
    }

    private companion object {
        /**
         * Run plugins by artifactId, with the goals that run the project and a note; the
         * first one the pom mentions wins.
         */
        private val knownPlugins = listOf(
            Triple("spring-boot-maven-plugin", "spring-boot:run", "Spring Boot plugin"),
            Triple("quarkus-maven-plugin", "quarkus:dev", "Quarkus plugin"),
            Triple("micronaut-maven-plugin", "mn:run", "Micronaut plugin"),
            Triple("javafx-maven-plugin", "javafx:run", "JavaFX plugin"),
            Triple(
                "jetty-maven-plugin", "jetty:run",
                "Jetty plugin: the web app in an embedded Jetty",
            ),
            Triple(
                "exec-maven-plugin", "compile exec:java",
                "exec plugin",
            ),
        )
    }
}
