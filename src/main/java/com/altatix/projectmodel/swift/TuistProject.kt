package com.altatix.projectmodel.swift

import app.runner.PythonParser
import app.runner.SyntaxNode
import app.runner.SyntaxTree

/** A light reading of a Tuist `Project.swift`: the project's name, debug configurations and targets. */
data class TuistProject(val name: String, val debugConfigurations: List<String>, val targets: List<Target>) {
    data class Target(val name: String, val product: String, val destinations: Set<String>, val minimumIos: String? = null)

    companion object {
        private val targetCalls = setOf("target", "Target", "Target.target")

        fun parse(text: String): TuistProject? {
            val manifest = TuistManifest(text)
            val project = manifest.calls.firstOrNull { manifest.callee(it) == "Project" } ?: return null
            val args = manifest.arguments(project)
            val name = args["name"]?.let(manifest::string) ?: return null
            // `.debug(name: "Beta")` gives "Beta", `.debug(name: .debug)` gives "Debug".
            val debug = args["settings"]?.let { settings ->
                manifest.calls(settings).filter { manifest.callee(it) == "debug" }.mapNotNull { call ->
                    manifest.arguments(call)["name"]?.let { manifest.string(it) ?: manifest.identifiers(it).firstOrNull()?.replaceFirstChar(Char::uppercase) }
                }
            }.orEmpty()
            val targets = manifest.calls.filter { manifest.callee(it) in targetCalls }.mapNotNull { call ->
                val targetArgs = manifest.arguments(call)
                val targetName = targetArgs["name"]?.let(manifest::string) ?: return@mapNotNull null
                val product = targetArgs["product"]?.let { manifest.identifiers(it).firstOrNull() } ?: return@mapNotNull null
                val destinations = (targetArgs["destinations"] ?: targetArgs["platform"])?.let(manifest::identifiers)?.toSet().orEmpty()
                Target(targetName, product, destinations, (targetArgs["deploymentTargets"] ?: targetArgs["deploymentTarget"])?.let { minimumIos(manifest, it) })
            }
            return TuistProject(name, debug, targets)
        }

        // `.iOS("17.0")`, `.iOS(targetVersion: "16.0", …)` or `.multiplatform(iOS: "17.0", …)`.
        private fun minimumIos(manifest: TuistManifest, value: SyntaxNode): String? {
            if (value.type() != "call_expression") return null
            val args = manifest.arguments(value)
            return when (manifest.callee(value)) {
                "iOS" -> (args["targetVersion"] ?: args[""])?.let(manifest::string)
                "multiplatform" -> args["iOS"]?.let(manifest::string)
                else -> null
            }
        }
    }
}

/** The `name:` of a Tuist `Workspace.swift`. */
data class TuistWorkspace(val name: String) {
    companion object {
        fun parse(text: String): TuistWorkspace? {
            val manifest = TuistManifest(text)
            val workspace = manifest.calls.firstOrNull { manifest.callee(it) == "Workspace" } ?: return null
            return manifest.arguments(workspace)["name"]?.let(manifest::string)?.let(::TuistWorkspace)
        }
    }
}

/** Call expressions of a Swift manifest and their arguments, read from its syntax tree. */
private class TuistManifest(text: String) {
    private val tree: SyntaxTree = PythonParser.parse("swift", text)

    /** Every call in source order. */
    val calls: List<SyntaxNode> = calls(tree.root())

    fun calls(node: SyntaxNode): List<SyntaxNode> = buildList {
        fun walk(n: SyntaxNode) {
            if (n.type() == "call_expression") add(n)
            n.children().forEach(::walk)
        }
        walk(node)
    }

    /** The called name without a leading dot: `.target` → "target", `Target.target` → "Target.target". */
    fun callee(call: SyntaxNode): String = tree.text(call.children().first()).filterNot(Char::isWhitespace).removePrefix(".")

    /** Argument values by label; the first unlabeled one under "". */
    fun arguments(call: SyntaxNode): Map<String, SyntaxNode> {
        val args = call.findChild("call_suffix")?.findChild("value_arguments") ?: return emptyMap()
        return args.children().filter { it.type() == "value_argument" }.reversed().associate { arg ->
            (arg.findChild("value_argument_label")?.let { tree.text(it).trim() } ?: "") to arg.children().last()
        }
    }

    /** The first string literal at or under [node], without its quotes. */
    fun string(node: SyntaxNode): String? {
        if (node.type() == "line_string_literal") {
            return node.children().filter { it.type() == "line_str_text" }.joinToString("") { tree.text(it) }
        }
        return node.children().firstNotNullOfOrNull(::string)
    }

    /** The names of the `.member` expressions at or under [node], e.g. `[.iPhone, .iPad]`. */
    fun identifiers(node: SyntaxNode): List<String> =
        if (node.type() == "prefix_expression" && tree.text(node).startsWith(".")) {
            listOfNotNull(node.findChild("simple_identifier")?.let(tree::text))
        } else {
            node.children().flatMap(::identifiers)
        }
}
