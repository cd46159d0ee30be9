package app.runner

internal class GradleProject(
    val topDirectory: String,
    val pathSegments: List<String>,
    val gradleCommand: String,
) {
    /**
     * Uses the last subproject segment, then the top directory name, then the default name at the
     * root.
     */
    fun resolveProjectName(projectFiles: ProjectContext): String =
        pathSegments.lastOrNull() ?: topDirectory.substringAfterLast('/').ifEmpty { projectFiles.projectName() }

    /**
     * Example: segments [app, core] with build gives :app:core:build; the top project uses the
     * bare task name.
     */
    fun formatTaskPath(taskName: String): String = when {
        pathSegments.isEmpty() -> taskName
        else -> pathSegments.joinToString(separator = ":", prefix = ":", postfix = ":$taskName")
    }

    companion object {
        /**
         * Settings file names that mark the top of a Gradle build.
         */
        private val settingsFileNames = listOf("settings.gradle", "settings.gradle.kts")

        val knownSettingsFiles get() = settingsFileNames

        /**
         * Finds the first entry for [path] that contains a Gradle settings file and
         * returns a [GradleProject] describing that project top and the requested
         * subproject path, together with whether such an entry was found.
         */
        fun findProject(path: String, projectFiles: ProjectContext): Pair<GradleProject, Boolean> {
            val requested = ProjectContext.parentDir(path)
            val found = projectFiles.dirAndAncestors(requested).firstOrNull { entry ->
                knownSettingsFiles.any { settingsFile ->
                    projectFiles.exists(ProjectContext.join(entry, settingsFile))
                }
            }
            // With no settings file found, requested becomes the top and the segment list is
            // empty.
            val topDir = found ?: requested

            // Example: requested a/b/c under top a gives segments [b, c].
            val segments = requested.removePrefix(topDir)
                .trim('/')
                .split('/')
                .filter { it.isNotEmpty() }

            val gradleCommand = GradleVersionResolver.resolve(topDir, projectFiles)
            val project = GradleProject(topDir, segments, gradleCommand)
            // True only when a settings file was found.
            val directMatch = found != null
            return project to directMatch
        }
    }
}
