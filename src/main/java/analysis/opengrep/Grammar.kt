package analysis.opengrep

/**
 * A compiled rule: decides whether a node matches, adding the metavariables it binds to the
 * bindings it is handed. A failed match leaves the bindings as they were.
 */
class Grammar private constructor(
    private val test: (MatchContext, SyntaxNode, MutableMap<String, SyntaxNode>) -> Boolean,
) {
    internal fun matches(context: MatchContext, node: SyntaxNode, bindings: MutableMap<String, SyntaxNode>): Boolean {
        val trial = HashMap(bindings)
        if (!test(context, node, trial)) return false
        bindings.putAll(trial)
        return true
    }

    /** Matches where this does not; binds nothing. */
    fun negate(): Grammar = Grammar { context, node, bindings -> !matches(context, node, HashMap(bindings)) }

    /** Matches when this does and each bound metavariable named in [constraints] matches its rule. */
    fun withConstraints(constraints: Map<String, Grammar>): Grammar = Grammar { context, node, bindings ->
        matches(context, node, bindings) &&
            constraints.all { (name, rule) ->
                val bound = bindings[name]
                bound == null || rule.matches(context, bound, HashMap())
            }
    }

    companion object {
        fun kind(kind: String): Grammar = Grammar { _, node, _ -> node.type == kind }

        fun regex(regex: Regex): Grammar = Grammar { context, node, _ -> regex.containsMatchIn(context.textOf(node)) }

        /** Some node below this one matches. */
        fun has(grammar: Grammar): Grammar = Grammar { context, node, bindings ->
            node.descendants().any { grammar.matches(context, it, bindings) }
        }

        /** Some ancestor, up to the root, matches. */
        fun inside(grammar: Grammar): Grammar = Grammar { context, node, bindings ->
            node.ancestors().any { grammar.matches(context, it, bindings) }
        }

        /** Some later sibling matches. */
        fun precedes(grammar: Grammar): Grammar = Grammar { context, node, bindings ->
            siblings(node).dropWhile { it !== node }.drop(1).any { grammar.matches(context, it, bindings) }
        }

        /** Some earlier sibling matches. */
        fun follows(grammar: Grammar): Grammar = Grammar { context, node, bindings ->
            siblings(node).takeWhile { it !== node }.any { grammar.matches(context, it, bindings) }
        }

        fun all(vararg grammars: Grammar): Grammar = Grammar { context, node, bindings ->
            grammars.all { it.matches(context, node, bindings) }
        }

        fun any(vararg grammars: Grammar): Grammar = Grammar { context, node, bindings ->
            grammars.any { it.matches(context, node, bindings) }
        }

        fun create(test: (MatchContext, SyntaxNode) -> Boolean): Grammar = Grammar { context, node, _ -> test(context, node) }

        internal fun binding(test: (MatchContext, SyntaxNode, MutableMap<String, SyntaxNode>) -> Boolean): Grammar =
            Grammar(test)

        private fun siblings(node: SyntaxNode): List<SyntaxNode> = node.parent?.children ?: emptyList()
    }
}
