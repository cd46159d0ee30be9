package app.runner

/** Picks a JVM build's command: the project's wrapper when there is one, else the installed tool. */
object GradleVersionResolver {
    /** `./gradlew` when [topDir] holds the Gradle wrapper, else `gradle`. */
    fun resolve(topDir: String, ctx: ProjectContext): String =
        if (ctx.exists(ProjectContext.join(topDir, "gradlew"))) "./gradlew" else "gradle"

    /** The nearest folder, [dir] included, that holds the Maven wrapper `mvnw`. */
    fun wrapperFor(dir: String, ctx: ProjectContext): String? =
        ctx.dirAndAncestors(dir).firstOrNull { ctx.exists(ProjectContext.join(it, "mvnw")) }

    /** The Maven command as seen from [dir]: `./mvnw`, `../mvnw` and so on, or `mvn` without a wrapper. */
    fun executableFor(dir: String, ctx: ProjectContext): String {
        val wrapper = wrapperFor(dir, ctx) ?: return "mvn"
        val up = ctx.dirAndAncestors(dir).indexOf(wrapper)
        return if (up == 0) "./mvnw" else "../".repeat(up) + "mvnw"
    }
}
