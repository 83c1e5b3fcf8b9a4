package analysis.opengrep

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor

/**
 * One node of a parsed file, copied out of the tree-sitter tree so it outlives the native
 * tree. Rows are 1-based; [endRow] is the last line holding the node's text.
 */
class SyntaxNode internal constructor(
    internal val owner: MatchContext,
    ts: TSNode,
    val parent: SyntaxNode?,
    /** The grammar field this node sits under in its parent, if any. */
    internal val field: String?,
) {
    val type: String = ts.type
    val isNamed: Boolean = ts.isNamed
    val isMissing: Boolean = ts.isMissing
    val hasError: Boolean = ts.hasError()
    internal val startByte: Int = ts.startByte
    internal val endByte: Int = ts.endByte
    val startRow: Int = ts.startPoint.row + 1
    val endRow: Int = ts.endPoint.let {
        // A node ending right after a newline ends on the line before.
        if (it.column == 0 && it.row + 1 > startRow) it.row else it.row + 1
    }
    internal val mutableChildren = ArrayList<SyntaxNode>()
    val children: List<SyntaxNode> get() = mutableChildren
    val kind: String get() = type
    val line: Int get() = startRow
    fun children(): List<SyntaxNode> = children
    fun parent(): SyntaxNode? = parent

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
    fun childByField(field: String): SyntaxNode? = child(field)
}

typealias TreeNode = SyntaxNode
typealias SyntaxTree = MatchContext
typealias SyntaxParser = MatchContext

/** A file parsed with its language's grammar, and the place rules are matched against it. */
class MatchContext(val language: String, val content: String) {
    private val bytes = content.toByteArray(Charsets.UTF_8)

    val root: SyntaxNode = run {
        val grammar = requireNotNull(TreeSitterLanguagePack.getLanguage(language)) {
            "No tree-sitter grammar for $language"
        }
        val parser = TSParser()
        check(parser.setLanguage(grammar)) { "The $language grammar does not load" }
        val cursor = TSTreeCursor(parser.parseString(null, content).rootNode)
        val top = SyntaxNode(this, cursor.currentNode(), null, null)
        // Iterative walk, so deep trees do not exhaust the stack.
        var current = top
        walk@ while (true) {
            if (cursor.gotoFirstChild()) {
                current = adopt(current, cursor)
                continue
            }
            while (!cursor.gotoNextSibling()) {
                if (!cursor.gotoParent()) break@walk
                current = current.parent!!
            }
            current = adopt(current.parent!!, cursor)
        }
        top
    }

    val hasErrors: Boolean get() = root.hasError

    private fun adopt(parent: SyntaxNode, cursor: TSTreeCursor): SyntaxNode =
        SyntaxNode(this, cursor.currentNode(), parent, cursor.currentFieldName())
            .also { parent.mutableChildren += it }

    /** The node's source text, cut from the UTF-8 bytes the parser saw. */
    fun textOf(node: SyntaxNode): String =
        String(node.owner.bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    /** The metavariables [grammar] bound when it matches [node], or null when it does not. */
    fun match(node: SyntaxNode, grammar: Grammar): Map<String, SyntaxNode>? {
        val bindings = HashMap<String, SyntaxNode>()
        return if (grammar.matches(this, node, bindings)) bindings else null
    }

    fun matchQuery(node: SyntaxNode, grammar: Grammar): Map<String, SyntaxNode>? = match(node, grammar)

    companion object {
        fun parse(language: String, content: String): MatchContext = MatchContext(language, content)
    }
}
