package app.runner

/** The SCons build file names. */
object DefaultTargets {
    /** In the order SCons searches for them. */
    fun all(): LinkedHashSet<String> =
        linkedSetOf("SConstruct", "Sconstruct", "sconstruct", "SConstruct.py", "Sconstruct.py", "sconstruct.py")
}
