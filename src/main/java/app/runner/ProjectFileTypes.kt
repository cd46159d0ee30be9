package app.runner

/** The .NET project files, as globs. */
object ProjectFileTypes {
    fun projectFileNames(): Set<String> = setOf("*.csproj", "*.fsproj", "*.vbproj")
}
