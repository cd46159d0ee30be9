package app.runner

/** The file names that make a Julia project; in each pair Julia prefers the first. */
object JuliaFiles {
    fun projectFiles(): Set<String> = setOf("JuliaProject.toml", "Project.toml")

    fun manifestFiles(): List<String> = listOf("JuliaManifest.toml", "Manifest.toml")
}
