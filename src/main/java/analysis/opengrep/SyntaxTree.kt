package analysis.opengrep

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor

/**
 * One node of a parsed file. Each call into the native tree is slow, so a node reads what it
 * is asked for once and keeps it. Rows are 1-based; [endRow] is the last line holding the
 * node's text.
 */
class SyntaxNode internal constructor(
    internal val owner: MatchContext,
    private val ts: TSNode,
    val parent: SyntaxNode?,
    /** The grammar field this node sits under in its parent, if any. */
    internal val field: String?,
) {
    val type: String by lazy { ts.type }
    val isNamed: Boolean by lazy { ts.isNamed }
    // Only an empty node can be one the parser inserted for missing syntax.
    val isMissing: Boolean by lazy { startByte == endByte && ts.isMissing }
    val hasError: Boolean by lazy { ts.hasError() }
    internal val startByte: Int by lazy { ts.startByte }
    internal val endByte: Int by lazy { ts.endByte }
    val startRow: Int get() = owner.rowOf(startByte)
    val endRow: Int get() = if (endByte > startByte) owner.rowOf(endByte - 1) else startRow
    val children: List<SyntaxNode> by lazy {
        val cursor = TSTreeCursor(ts)
        buildList {
            if (cursor.gotoFirstChild()) {
                do add(SyntaxNode(owner, cursor.currentNode(), this@SyntaxNode, cursor.currentFieldName()))
                while (cursor.gotoNextSibling())
            }
        }
    }

    /** Parent, grandparent and so on up to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** Every node below this one in document order, this one excluded. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        val stack = ArrayDeque<SyntaxNode>()
        for (i in children.indices.reversed()) stack.addLast(children[i])
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
        }
    }

    /** The first child under the grammar [field], or null. */
    fun child(field: String): SyntaxNode? = children.firstOrNull { it.field == field }
}

/** A file parsed with its language's grammar, and the place rules are matched against it. */
class MatchContext(val language: String, val content: String) {
    private val bytes = content.toByteArray(Charsets.UTF_8)

    /** Byte offset at which each line starts. */
    private val lineStarts: IntArray = run {
        val starts = mutableListOf(0)
        bytes.forEachIndexed { i, b -> if (b == '\n'.code.toByte()) starts += i + 1 }
        starts.toIntArray()
    }

    val root: SyntaxNode = run {
        val grammar = requireNotNull(TreeSitterLanguagePack.getLanguage(language)) {
            "No tree-sitter grammar for $language"
        }
        val parser = TSParser()
        check(parser.setLanguage(grammar)) { "The $language grammar does not load" }
        SyntaxNode(this, parser.parseString(null, content).rootNode, null, null)
    }

    val hasErrors: Boolean get() = root.hasError

    /** The 1-based line holding [byte]. */
    internal fun rowOf(byte: Int): Int = lineStarts.binarySearch(byte).let { if (it >= 0) it + 1 else -it - 1 }

    /** The node's source text, cut from the UTF-8 bytes the parser saw. */
    fun textOf(node: SyntaxNode): String =
        String(node.owner.bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    /** The metavariables [grammar] bound when it matches [node], or null when it does not. */
    fun match(node: SyntaxNode, grammar: Grammar): Map<String, SyntaxNode>? {
        val bindings = HashMap<String, SyntaxNode>()
        return if (grammar.matches(this, node, bindings)) bindings else null
    }
}
