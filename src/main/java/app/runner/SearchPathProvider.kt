package app.runner

import java.nio.file.Path

/** Program folders that a process started outside a login shell usually misses from its PATH. */
object SearchPathProvider {
    fun searchPathsFor(home: Path, env: Map<String, String>): List<Path> = listOf(
        (env["CARGO_HOME"]?.let(Path::of) ?: home.resolve(".cargo")).resolve("bin"),
        (env["GOPATH"]?.let(Path::of) ?: home.resolve("go")).resolve("bin"),
        home.resolve(".local/bin"),
        home.resolve(".dotnet/tools"),
        home.resolve(".deno/bin"),
        home.resolve(".bun/bin"),
        home.resolve(".pub-cache/bin"),
        Path.of("/opt/homebrew/bin"),
        Path.of("/usr/local/bin"),
    )
}
