package app.runner

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/** Which JavaScript package manager a package uses, and where its workspace starts. */
object ManagerDetector {
    private val managers = setOf("npm", "pnpm", "yarn", "bun")

    // Lock files in the order they are trusted within one folder.
    private val lockFiles = listOf(
        "pnpm-lock.yaml" to "pnpm",
        "yarn.lock" to "yarn",
        "bun.lock" to "bun",
        "bun.lockb" to "bun",
        "package-lock.json" to "npm",
    )

    /**
     * npm, pnpm, yarn or bun. Walking from [dir] up to the root, the first folder with a signal
     * decides: package.json's `packageManager`, then the lock files. Without any, npm.
     */
    fun detect(dir: String, ctx: ProjectContext): String {
        for (folder in ctx.dirAndAncestors(dir)) {
            val declared = readPackage(folder, ctx)?.get("packageManager")
                ?.takeIf { it.isString }?.asString()?.substringBefore('@')?.trim()
            if (declared in managers) return declared!!
            lockFiles.firstOrNull { ctx.exists(ProjectContext.join(folder, it.first)) }?.let { return it.second }
        }
        return "npm"
    }

    /**
     * The nearest folder, [dir] included, whose package.json declares `workspaces` or which holds
     * a pnpm-workspace.yaml; [dir] itself when there is none.
     */
    fun findWorkspaceRoot(dir: String, ctx: ProjectContext): String =
        ctx.dirAndAncestors(dir).firstOrNull { folder ->
            ctx.exists(ProjectContext.join(folder, "pnpm-workspace.yaml")) ||
                readPackage(folder, ctx)?.has("workspaces") == true
        } ?: dir

    private fun readPackage(folder: String, ctx: ProjectContext): JsonNode? =
        ctx.readText(ProjectContext.join(folder, "package.json"))
            ?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
}
