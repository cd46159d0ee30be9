package app.runner

/** Failure carrying a code, a source and an optional [detail] and [hint]. */
class RunFailure(
    val code: Int,
    message: String,
    val source: String = "RUNNER",
    val detail: String? = null,
    val hint: String? = null,
    val errorCode: String? = null,
    val missingToolId: String? = null,
    val installerName: String? = null,
) : RuntimeException(message) {
    /**
     * The empty companion lets extension functions be declared on it and called as
     * RunFailure.name(...).
     */
    companion object
}
