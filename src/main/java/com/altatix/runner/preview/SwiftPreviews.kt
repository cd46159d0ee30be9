/*
 * Scans Swift source for preview definitions and returns them as numbered, named entries. When
 * neither marker text appears, the parse is skipped. Otherwise the source is parsed into a syntax
 * tree. A recursive walk collects classes that conform to PreviewProvider, and #Preview macros
 * written either as one token or as a "#" token directly followed by a Preview name. A shared set
 * of start bytes keeps a macro from being recorded twice. Titles come from the first unlabeled
 * string argument, found in the macro's call, in nearby siblings, or in enclosing nodes.
 */
package com.altatix.runner.preview

import com.altatix.client.response.SwiftPreviewEntryResponse
import app.runner.PythonParser
import app.runner.SyntaxNode
import app.runner.SyntaxTree

/** Finds SwiftUI preview definitions in a Swift source file. */
object SwiftPreviews {
    fun findPreviews(source: String): List<SwiftPreviewEntryResponse> {
        // A source containing neither marker is never parsed and yields an empty list.
        if ("#Preview" !in source && "PreviewProvider" !in source) return emptyList()
        val tree = PythonParser.parse("swift", source)
        val found = mutableListOf<RawEntry>()
        collectEntries(tree, tree.root(), found, mutableSetOf())
        // Entries are ordered by line through the StartByteTieBreaker wrapper, so the indices
        // assigned below follow that order.
        found.sortWith(StartByteTieBreaker(compareBy { it.line }))
        // Untitled macro names depend on this count: a lone macro becomes "Preview", while with
        // two macros an untitled second one becomes "Preview 2".
        val macroCount = found.count { it.kind == "macro" }
        var macroIndex = 0
        return found.mapIndexed { index, e ->
            val displayName = when (e.kind) {
                "macro" -> {
                    // Incremented before use and for every macro, titled or not, so numbering
                    // starts at 1 and reflects position among macros.
                    macroIndex++
                    e.title ?: if (macroCount == 1) "Preview" else "Preview $macroIndex"
                }
                else -> e.title ?: "Preview"
            }
            SwiftPreviewEntryResponse(index, displayName, e.line, e.kind)
        }
    }

    internal data class RawEntry(
        val title: String?,
        val line: Int,
        val startByte: Int,
        val kind: String
    )

    private fun collectEntries(
        tree: SyntaxTree,
        node: SyntaxNode,
        out: MutableList<RawEntry>,
        seen: MutableSet<Int>
    ) {
        /**
         * Missing nodes and string content are skipped at every depth, so "#Preview" inside a
         * string literal is not counted.
         */
        if (isStringOrMissing(node)) return
        if (node.type() == "class_declaration") {
            providerName(tree, node)?.let {
                out += RawEntry(it, node.line(), node.startByte(), "provider")
            }
        }
        val kids = node.children()
        var i = 0
        while (i < kids.size) {
            val c = kids[i]
            if (isStringOrMissing(c)) {
                i++
                continue
            }
            // Only leaf nodes produce a token, so the text of interior nodes is never compared
            // here.
            val token = if (c.children().isEmpty()) tree.text(c) else null
            when {
                // seen.add returns false for an already recorded start byte, which makes this
                // check also reject duplicates.
                token == "#Preview" && seen.add(c.startByte()) ->
                    out += RawEntry(
                        siblingTitle(tree, kids, i + 1) ?: findTitle(tree, node),
                        c.line(), c.startByte(), "macro"
                    )
                token == "#" && i + 1 < kids.size -> {
                    val name = kids[i + 1]
                    val nameText = tree.text(name).trim()
                    // The name must begin exactly at the end byte of "#". As a result, "# Preview"
                    // with a space between is rejected.
                    if (name.startByte() == c.endByte() &&
                        (nameText == "Preview" || nameText.startsWith("Preview(") ||
                            nameText.startsWith("Preview ")) &&
                        seen.add(c.startByte())
                    ) {
                        // Title lookup order: the name node's own arguments, then up to four
                        // following siblings, then the node and its nearest ancestors.
                        out += RawEntry(
                            titleFromCall(tree, name)
                                ?: siblingTitle(tree, kids, i + 2)
                                ?: findTitle(tree, node),
                            c.line(), c.startByte(), "macro"
                        )
                    }
                }
            }
            i++
        }
        /**
         * Children are visited after the sibling scan even if they were handled above, and seen
         * prevents them from being added twice.
         */
        for (c in kids) collectEntries(tree, c, out, seen)
    }

    private fun isStringOrMissing(node: SyntaxNode): Boolean =
        node.isMissing() || node.type().contains("string") || node.type() == "raw_str_part" ||
            node.type() == "line_str_text" || node.type() == "multi_line_str_text"

    private fun providerName(tree: SyntaxTree, node: SyntaxNode): String? {
        // Only the text after the last '.' and then the last ':' is compared. For example, ":
        // SwiftUI.PreviewProvider" reduces to "PreviewProvider".
        val conforms = node.children().any { c ->
            c.type() == "inheritance_specifier" &&
                tree.text(c).split('.').last().split(':').last().trim() == "PreviewProvider"
        }
        if (!conforms) return null
        val name = node.childByField("name") ?: node.findChild("type_identifier", "simple_identifier")
        // A blank name returns null, so no provider entry is added.
        return tree.text(name ?: return null).trim().ifEmpty { null }
    }

    private fun findTitle(tree: SyntaxTree, node: SyntaxNode): String? {
        var n: SyntaxNode? = node
        var depth = 0
        // Checks the node itself plus at most two parents.
        while (n != null && depth < 3) {
            titleFromCall(tree, n)?.let { return it }
            n = n.parent()
            depth++
        }
        return null
    }

    private fun siblingTitle(tree: SyntaxTree, nodes: List<SyntaxNode>, start: Int): String? {
        var i = start
        while (i < nodes.size && i < start + 4) {
            val s = nodes[i]
            // Stops at a lambda or an opening brace, so a title is never taken from inside a
            // preview body.
            if (s.type() == "lambda_literal" || tree.text(s) == "{") return null
            titleFromCall(tree, s)?.let { return it }
            i++
        }
        return null
    }

    private fun titleFromCall(tree: SyntaxTree, node: SyntaxNode): String? {
        val args =
            if (node.type() == "value_arguments") node
            else node.children().firstOrNull { c ->
                c.type() == "value_arguments" || c.type() == "call_suffix"
            } ?: return firstArgumentTitle(tree, node)
        // A call_suffix without value_arguments returns null instead of using the token fallback.
        val argsNode = if (args.type() == "call_suffix") args.findChild("value_arguments") ?: return null else args
        val first = argsNode.children().firstOrNull { it.type() == "value_argument" } ?: return null
        // A labeled first argument (e.g. `label: "Title"`) is not a positional title.
        if (first.children().any { it.type() == "value_argument_label" || tree.text(it) == ":" }) return null
        return stringLiteralValue(tree, first)
    }

    private fun firstArgumentTitle(tree: SyntaxTree, node: SyntaxNode): String? {
        val kids = node.children()
        val open = kids.indexOfFirst { tree.text(it) == "(" }
        if (open < 0 || open + 1 >= kids.size) return null
        // For children "(", label, ":", the argument is labeled and yields null.
        if (open + 2 < kids.size && tree.text(kids[open + 2]) == ":") return null
        return stringLiteralValue(tree, kids[open + 1])
    }

    private fun stringLiteralValue(tree: SyntaxTree, node: SyntaxNode): String? {
        if (node.type() == "line_string_literal") {
            val parts = node.children().filter { it.type() == "line_str_text" }
            // Only line_str_text children are joined. Any other children of the literal are
            // dropped.
            if (parts.isNotEmpty()) return parts.joinToString("") { tree.text(it) }
            val t = tree.text(node)
            // With no text parts, the surrounding quotes are stripped from the raw text, so
            // "\"Dark\"" gives Dark.
            if (t.length >= 2 && t.startsWith("\"") && t.endsWith("\"")) return t.substring(1, t.length - 1)
        }
        // A depth-first search over descendants that skips closures and returns the first literal
        // found.
        for (c in node.children()) {
            if (c.type() == "lambda_literal") continue
            stringLiteralValue(tree, c)?.let { return it }
        }
        return null
    }
}
