package analysis.opengrep

// SKELETON: filled by the "Syntax rules" issue.
class SyntaxNode {
    val type: String get() = TODO()
    val isNamed: Boolean get() = TODO()
    val isMissing: Boolean get() = TODO()
    val hasError: Boolean get() = TODO()
    val startRow: Int get() = TODO()
    val endRow: Int get() = TODO()
    val children: List<SyntaxNode> get() = TODO()
    val parent: SyntaxNode? get() = TODO()
    val kind: String get() = type
    val line: Int get() = startRow
    fun children(): List<SyntaxNode> = children
    fun parent(): SyntaxNode? = parent
    fun ancestors(): Sequence<SyntaxNode> = TODO()
    fun descendants(): Sequence<SyntaxNode> = TODO()
    fun child(field: String): SyntaxNode? = TODO()
    fun childByField(field: String): SyntaxNode? = child(field)
}

typealias TreeNode = SyntaxNode
typealias SyntaxTree = MatchContext
typealias SyntaxParser = MatchContext

class MatchContext(val language: String, val content: String) {
    val root: SyntaxNode get() = TODO()
    val hasErrors: Boolean get() = TODO()
    fun textOf(node: SyntaxNode): String = TODO()
    fun match(node: SyntaxNode, grammar: Grammar): Map<String, SyntaxNode>? = TODO()
    fun matchQuery(node: SyntaxNode, grammar: Grammar): Map<String, SyntaxNode>? = match(node, grammar)

    companion object {
        fun parse(language: String, content: String): MatchContext = MatchContext(language, content)
    }
}

class Grammar {
    fun negate(): Grammar = TODO()
    fun withConstraints(constraints: Map<String, Grammar>): Grammar = TODO()

    companion object {
        fun kind(kind: String): Grammar = TODO()
        fun regex(regex: Regex): Grammar = TODO()
        fun has(grammar: Grammar): Grammar = TODO()
        fun inside(grammar: Grammar): Grammar = TODO()
        fun precedes(grammar: Grammar): Grammar = TODO()
        fun follows(grammar: Grammar): Grammar = TODO()
        fun all(vararg grammars: Grammar): Grammar = TODO()
        fun any(vararg grammars: Grammar): Grammar = TODO()
        fun create(test: (MatchContext, SyntaxNode) -> Boolean): Grammar = TODO()
    }
}

object PatternSource {
    object PatternFactory {
        fun create(language: String, pattern: String): Grammar = TODO()
        fun create(language: String, context: String, strictness: com.altatix.astgrep.Strictness, selector: String?): Grammar = TODO()
    }
}
