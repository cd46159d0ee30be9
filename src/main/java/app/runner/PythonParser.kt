/*
 * Parses Python or Swift source with tree-sitter and wraps the result so callers can read node
 * types, positions, fields and text. parse picks a lazily built grammar, streams the UTF-8 bytes
 * into a new parser through a read callback, and gives SyntaxTree the tree together with those
 * same bytes. text() then slices those bytes by a node's byte offsets. SyntaxNode wraps a TSNode
 * and builds fresh wrappers on every navigation call.
 */
package app.runner

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTree
import org.treesitter.TreeSitterPython
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Tree-sitter parsing for Python and Swift. A parser is created per call, since parsers are not
 * thread-safe. The Swift grammar is the shared library the build makes from the npm sources.
 */
object PythonParser {
    private val python by lazy { TreeSitterPython() }
    /**
     * Built on the first Swift parse, so a missing grammar makes only Swift calls fail, with
     * loadSwift's IllegalStateException.
     */
    private val swift by lazy { loadSwift() }

    fun parse(language: String, source: String): SyntaxTree {
        val lang = when (language) {
            "python" -> python
            "swift" -> swift
            else -> throw IllegalArgumentException("Unsupported language: $language")
        }
        val bytes = source.toByteArray(Charsets.UTF_8)
        TSParser().use { parser ->
            parser.setLanguage(lang)
            // The callback copies up to buf.size bytes starting at the requested offset and
            // returns the count; returning 0 at the end stops the input. A 100-byte source is read
            // as 100 bytes, then 0.
            val tree = parser.parse(ByteArray(64 * 1024), null, { buf, offset, _ ->
                val n = (bytes.size - offset).coerceIn(0, buf.size)
                System.arraycopy(bytes, offset, buf, 0, n)
                n
            }, TSInputEncoding.TSInputEncodingUTF8) ?: throw IllegalStateException("Failed to parse $language source")
            return SyntaxTree(tree, bytes)
        }
    }

    private fun loadSwift(): TSLanguage {
        val path = System.getProperty("runner.swiftGrammar")?.takeIf { it.isNotBlank() } ?: run {
            // The bundled grammar is chosen by OS name and architecture and copied to a temp file,
            // because TSLanguage.load takes a path; the copy is deleted when the JVM exits.
            val resource = "/native/${System.getProperty("os.name")}-${System.getProperty("os.arch")}/libtree-sitter-swift.so"
            val input = PythonParser::class.java.getResourceAsStream(resource)
                ?: throw IllegalStateException("Swift grammar not found: set runner.swiftGrammar or build $resource")
            val file = Files.createTempFile("tree-sitter-swift", ".so")
            file.toFile().deleteOnExit()
            input.use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
            file.toString()
        }
        return TSLanguage.load(path, "tree_sitter_swift")
    }
}

class SyntaxTree(private val tree: TSTree, private val bytes: ByteArray) {
    fun root(): SyntaxNode = SyntaxNode(tree.rootNode, this)

    fun text(node: SyntaxNode): String {
        // Offsets are clamped so the end never comes before the start; an inverted range gives an
        // empty string.
        val start = node.startByte().coerceIn(0, bytes.size)
        return String(bytes, start, node.endByte().coerceIn(start, bytes.size) - start, Charsets.UTF_8)
    }
}

class SyntaxNode(private val node: TSNode, private val tree: SyntaxTree) {
    fun type(): String = node.type
    /**
     * Tree-sitter rows count from 0.
     */
    fun line(): Int = node.startPoint.row + 1
    fun startByte(): Int = node.startByte
    fun endByte(): Int = node.endByte
    fun children(): List<SyntaxNode> = (0 until node.childCount).map { SyntaxNode(node.getChild(it), tree) }
    fun parent(): SyntaxNode? = wrap(node.parent)
    fun isMissing(): Boolean = node.isMissing
    fun childByField(name: String): SyntaxNode? = wrap(node.getChildByFieldName(name))
    fun findChild(vararg types: String): SyntaxNode? = children().firstOrNull { it.type() in types }

    private fun wrap(n: TSNode?): SyntaxNode? = if (n == null || n.isNull) null else SyntaxNode(n, tree)
}
