package analysis.opengrep

import com.altatix.astgrep.Strictness

/**
 * Structural code patterns in ast-grep's manner. The pattern is parsed with the language's
 * grammar and compared node by node: `$NAME` matches one node and binds it (a name used twice
 * must match the same text), `$_` matches one node unbound, and `$$$` / `$$$NAME` match any run
 * of sibling nodes (a run is not bound, so constraints see only single-node metavariables).
 */
object PatternSource {
    /** Grammars whose names may hold `$`; the others read the metavariable mark as `µ`. */
    private val DOLLAR_GRAMMARS = setOf("javascript", "typescript", "tsx", "java", "php")
    private val METAVARIABLE = Regex("""\$\$\$([A-Z_][A-Z0-9_]*)?|\$([A-Z_][A-Z0-9_]*)""")

    object PatternFactory {
        fun create(language: String, pattern: String): Grammar =
            create(language, pattern, Strictness.SMART, null)

        /** With a [selector], the pattern is the first node of that kind in [context]. */
        fun create(language: String, context: String, strictness: Strictness, selector: String?): Grammar {
            val mark = if (language in DOLLAR_GRAMMARS) "$" else "µ"
            val source = METAVARIABLE.replace(context.trim()) { it.value.replace("$", mark) }
            val parsed = MatchContext(language, if (language == "php") "<?php $source" else source)
            val root = if (selector != null) {
                requireNotNull(parsed.root.descendants().firstOrNull { it.type == selector }) {
                    "Pattern context has no $selector node: $context"
                }
            } else {
                effectiveNode(parsed.root)
            }
            // Pattern texts are cut once, so matching never decodes the pattern again.
            val texts = (sequenceOf(root) + root.descendants()).associateWith { parsed.textOf(it) }
            val matcher = PatternMatcher(strictness, Regex.escape(mark), texts)
            return Grammar.binding { ctx, node, bindings -> matcher.matchNode(root, node, ctx, bindings) }
        }

        /** Steps down through wrappers (the file root, a bare expression statement) to the node written. */
        private fun effectiveNode(root: SyntaxNode): SyntaxNode {
            var node = root
            while (true) {
                val named = node.children.filter { it.isNamed && it.type != "php_tag" }
                val only = named.singleOrNull() ?: return node
                if (node !== root && (only.startByte != node.startByte || only.endByte != node.endByte)) return node
                node = only
            }
        }
    }

    private class PatternMatcher(
        private val strictness: Strictness,
        mark: String,
        private val texts: Map<SyntaxNode, String>,
    ) {
        private val single = Regex("""^$mark([A-Z_][A-Z0-9_]*)$""")
        private val multi = Regex("""^$mark$mark$mark([A-Z_][A-Z0-9_]*)?$""")

        fun matchNode(
            pattern: SyntaxNode,
            node: SyntaxNode,
            ctx: MatchContext,
            bindings: MutableMap<String, SyntaxNode>,
        ): Boolean {
            val patternText = texts.getValue(pattern)
            single.find(patternText)?.let { found ->
                val name = found.groupValues[1]
                // Like ast-grep's `$NAME`, a metavariable stands for a named node only.
                if (!node.isNamed) return false
                if (name == "_") return true
                val bound = bindings[name] ?: run { bindings[name] = node; return true }
                return ctx.textOf(bound) == ctx.textOf(node)
            }
            if (pattern.type != node.type) return false
            if (pattern.children.isEmpty()) {
                return strictness == Strictness.SIGNATURE || patternText == ctx.textOf(node)
            }
            return matchList(kept(pattern.children), kept(node.children), 0, 0, ctx, bindings)
        }

        private fun kept(nodes: List<SyntaxNode>): List<SyntaxNode> = when (strictness) {
            Strictness.CST, Strictness.SMART -> nodes
            Strictness.AST -> nodes.filter { it.isNamed }
            Strictness.RELAXED, Strictness.SIGNATURE -> nodes.filter { it.isNamed && "comment" !in it.type }
        }

        /** SMART passes over unnamed nodes of the code that the pattern does not spell out. */
        private fun skippable(node: SyntaxNode) = strictness == Strictness.SMART && !node.isNamed

        private fun isMulti(pattern: SyntaxNode) = multi.matches(texts.getValue(pattern))

        private fun matchList(
            patterns: List<SyntaxNode>,
            nodes: List<SyntaxNode>,
            p: Int,
            n: Int,
            ctx: MatchContext,
            bindings: MutableMap<String, SyntaxNode>,
        ): Boolean {
            if (p == patterns.size) return (n until nodes.size).all { skippable(nodes[it]) }
            if (isMulti(patterns[p])) {
                // The run takes as few nodes as lets the rest of the pattern match.
                return (n..nodes.size).any { matchList(patterns, nodes, p + 1, it, ctx, bindings) }
            }
            if (n == nodes.size) return false
            val trial = HashMap(bindings)
            if (matchNode(patterns[p], nodes[n], ctx, trial) && matchList(patterns, nodes, p + 1, n + 1, ctx, trial)) {
                bindings.putAll(trial)
                return true
            }
            return skippable(nodes[n]) && matchList(patterns, nodes, p, n + 1, ctx, bindings)
        }
    }
}
