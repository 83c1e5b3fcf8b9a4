/*
 * Turns a JSON rule tree into one Grammar matcher, checking the input before any matching starts
 * and reporting each error with a dotted path such as "$.rule.any[1].kind". compileWithConstraints
 * is the entry point, and compileRuleObject calls itself for every nested rule object. Most
 * structural clauses become closures made with Grammar.create that hand sub-grammars back to
 * MatchContext.match during matching, so a nested match goes through the same context. The only
 * state is the three constant name sets, so nothing changes between compilations.
 */
package analysis.opengrep

import com.altatix.astgrep.Strictness
import tools.jackson.databind.JsonNode

/**
 * Compiles JSON rule objects into [Grammar] matchers.
 *
 * Every key of a rule object adds one clause. A rule with a single clause
 * compiles to that clause; several clauses are combined with `all`.
 *
 * - `field`: `{"name": ..., "rule": ...}`, checked against the child stored
 *   under that grammar field
 * - `hasChild`, `lastNamedChild`, `singleNamedChild`, `namedChildCount`:
 *   checked against the named, non-missing direct children
 * - `parent`: checked against the direct parent
 * - `inside`: checked against the ancestors, stopping at any kind listed in
 *   its `stopAt` array
 */
object RuleCompiler {
    /**
     * Each metavariable in the constraints object gets its own compiled rule. A missing
     * constraints node, a JSON null or an empty object all return the main rule unchanged.
     */
    fun compileWithConstraints(
        language: String,
        rule: JsonNode,
        constraints: JsonNode?,
        path: String,
    ): Grammar {
        // Compiling the main rule first means its errors are reported before any error in the
        // constraints.
        val compiledRule = compileRuleObject(language, rule, "$path.rule")
        if (constraints == null || constraints.isNull) return compiledRule

        require(constraints.isObject) { "$path.constraints must be an object" }

        val compiledConstraints = buildMap {
            constraints.properties().forEach { (metavar, rule) ->
                put(metavar, compileRuleObject(language, rule, "$path.constraints.$metavar"))
            }
        }
        return if (compiledConstraints.isEmpty()) {
            compiledRule
        } else {
            compiledRule.withConstraints(compiledConstraints)
        }
    }

    /**
     * Every key is checked before any clause is built, so an unknown key fails even when the other
     * keys are valid. Clauses are built in the order of the statements below, not in JSON key
     * order. For example, {"not": {...}, "kind": "call"} gives all(kind, negated rule).
     */
    private fun compileRuleObject(language: String, rule: JsonNode, path: String): Grammar {
        require(rule.isObject) { "$path must be a rule object" }
        rule.propertyNames().forEach { key ->
            require(key in RULE_KEYS) { "$path has unknown key '$key'" }
        }

        val clauseGrammars = mutableListOf<Grammar>()

        rule.get("pattern")?.let { clauseGrammars += compilePattern(language, it, "$path.pattern") }
        rule.get("kind")?.let { clauseGrammars += Grammar.kind(requireText(it, "$path.kind")) }
        rule.get("regex")?.let { clauseGrammars += Grammar.regex(Regex(requireText(it, "$path.regex"))) }
        rule.get("token")?.let { clauseGrammars += tokenRule(requireText(it, "$path.token")) }
        // The value is read with asBoolean and is not checked first the way text values are.
        rule.get("plainString")?.let { clauseGrammars += plainStringRule(it.asBoolean()) }
        rule.get("field")?.let { clauseGrammars += fieldRule(language, it, "$path.field") }
        rule.get("hasChild")?.let { clauseGrammars += hasChildRule(language, it, "$path.hasChild") }
        rule.get("lastNamedChild")?.let {
            clauseGrammars += lastNamedChildRule(language, it, "$path.lastNamedChild")
        }
        rule.get("singleNamedChild")?.let {
            clauseGrammars += singleNamedChildRule(language, it, "$path.singleNamedChild")
        }
        rule.get("namedChildCount")?.let {
            // The count is read with asInt and is not checked first.
            clauseGrammars += namedChildCountRule(it.asInt())
        }
        rule.get("parent")?.let { clauseGrammars += parentRule(language, it, "$path.parent") }
        rule.get("inside")?.let { clauseGrammars += insideRule(language, it, "$path.inside") }

        // has, precedes and follows each wrap a fully compiled nested rule object in the matching
        // Grammar combinator.
        rule.get("has")?.let { clauseGrammars += Grammar.has(compileRuleObject(language, it, "$path.has")) }
        rule.get("precedes")?.let {
            clauseGrammars += Grammar.precedes(compileRuleObject(language, it, "$path.precedes"))
        }
        rule.get("follows")?.let {
            clauseGrammars += Grammar.follows(compileRuleObject(language, it, "$path.follows"))
        }

        // compileRuleList rejects a non-array or empty array before all or any is built.
        rule.get("all")?.let {
            val grammars = compileRuleList(language, it, "$path.all")
            clauseGrammars += Grammar.all(*grammars.toTypedArray())
        }
        rule.get("any")?.let {
            val grammars = compileRuleList(language, it, "$path.any")
            clauseGrammars += Grammar.any(*grammars.toTypedArray())
        }
        rule.get("not")?.let {
            clauseGrammars += compileRuleObject(language, it, "$path.not").negate()
        }

        // A rule object with no keys, or with only stopAt, ends up here with no clauses and fails.
        require(clauseGrammars.isNotEmpty()) {
            "$path must declare at least one matcher clause"
        }

        // A single clause is returned as it is, with no all wrapper around it.
        return clauseGrammars.singleOrNull() ?: Grammar.all(*clauseGrammars.toTypedArray())
    }

    /**
     * A pattern is either plain source text or an object whose context is required. Strictness
     * defaults to SMART when absent, and the selector is optional.
     */
    private fun compilePattern(language: String, rule: JsonNode, path: String): Grammar {
        return when {
            rule.isString -> PatternSource.PatternFactory.create(language, rule.asString())
            rule.isObject -> {
                val context = requireText(rule.get("context"), "$path.context")
                val strictness = rule.get("strictness")?.let {
                    parseStrictness(requireText(it, "$path.strictness"), "$path.strictness")
                } ?: Strictness.SMART
                val selector = rule.get("selector")?.let { requireText(it, "$path.selector") }
                PatternSource.PatternFactory.create(language, context, strictness, selector)
            }
            else -> throw IllegalArgumentException(
                "$path must be a string or {context, selector, strictness}",
            )
        }
    }

    /**
     * Only direct children are checked, so a token nested deeper does not satisfy the rule.
     */
    private fun tokenRule(token: String): Grammar {
        return Grammar.create { _, candidate -> kindMatches(token, candidate) }
    }

    // A token is an unnamed direct child of the given kind.
    private fun kindMatches(token: String, candidate: SyntaxNode): Boolean {
        return candidate.children.any { child -> !child.isNamed && child.type == token }
    }

    private fun plainStringRule(expectPlain: Boolean): Grammar {
        return Grammar.create { _, candidate -> plainStringCheck(expectPlain, candidate) }
    }

    // A plain string is a string literal without any interpolated part.
    private fun plainStringCheck(expectPlain: Boolean, candidate: SyntaxNode): Boolean {
        // Any interpolation node anywhere below the literal makes it not plain. For example, a
        // template_string with a template_substitution descendant gives isPlain false.
        val isPlain = candidate.type in STRING_KINDS &&
            candidate.descendants().none { descendant -> descendant.type in INTERPOLATION_KINDS }
        // A node whose kind is not a string kind is never plain, so plainString false also matches
        // every non-string node.
        return isPlain == expectPlain
    }

    /**
     * The field rule object needs a non-blank name and a nested rule, and the nested rule is
     * compiled once, up front.
     */
    private fun fieldRule(language: String, rule: JsonNode, path: String): Grammar {
        val fieldName = requireText(rule.get("name"), "$path.name")
        val valueRule = rule.get("rule")
        val valueGrammar = compileRuleObject(language, valueRule, "$path.rule")

        return Grammar.create { context, candidate ->
            fieldMatches(fieldName, valueGrammar, context, candidate)
        }
    }

    private fun fieldMatches(
        fieldName: String,
        valueGrammar: Grammar,
        context: MatchContext,
        candidate: SyntaxNode,
    ): Boolean {
        // If the candidate has no child stored under that field, the check is false.
        return candidate.child(fieldName)?.let { child ->
            context.match(child, valueGrammar) != null
        } ?: false
    }

    private fun hasChildRule(language: String, rule: JsonNode, path: String): Grammar {
        val child = compileRuleObject(language, rule, path)
        return Grammar.create { context, candidate ->
            hasChildMatches(child, context, candidate)
        }
    }

    private fun hasChildMatches(
        child: Grammar,
        context: MatchContext,
        candidate: SyntaxNode,
    ): Boolean {
        // Unnamed children, such as punctuation, and missing children never count. Matching stops
        // at the first child that matches.
        return candidate.children.any { sub ->
            sub.isNamed && !sub.isMissing && context.match(sub, child) != null
        }
    }

    private fun lastNamedChildRule(language: String, rule: JsonNode, path: String): Grammar {
        val child = compileRuleObject(language, rule, path)
        return Grammar.create { context, candidate ->
            lastNamedChildMatches(child, context, candidate)
        }
    }

    private fun lastNamedChildMatches(
        child: Grammar,
        context: MatchContext,
        candidate: SyntaxNode,
    ): Boolean {
        // Trailing unnamed children, such as a closing bracket, are skipped, so the last named
        // real child is the one tested.
        val last = candidate.children.lastOrNull { sub -> sub.isNamed && !sub.isMissing }
        return last != null && context.match(last, child) != null
    }

    private fun singleNamedChildRule(language: String, rule: JsonNode, path: String): Grammar {
        val child = compileRuleObject(language, rule, path)
        return Grammar.create { context, candidate ->
            singleNamedChildMatches(child, context, candidate)
        }
    }

    private fun singleNamedChildMatches(
        child: Grammar,
        context: MatchContext,
        candidate: SyntaxNode,
    ): Boolean {
        val namedChildren = candidate.children.filter { sub -> sub.isNamed && !sub.isMissing }
        // The rule needs exactly one named, non-missing child. Zero or two named children fail
        // before any matching is tried.
        return namedChildren.size == 1 && context.match(namedChildren[0], child) != null
    }

    private fun namedChildCountRule(count: Int): Grammar {
        return Grammar.create { _, candidate -> namedChildCountMatches(count, candidate) }
    }

    private fun namedChildCountMatches(count: Int, candidate: SyntaxNode): Boolean {
        // The count must be exactly equal. A node with two named children matches 2 but not 1 or
        // 3.
        return candidate.children.count { child -> child.isNamed && !child.isMissing } == count
    }

    private fun parentRule(language: String, rule: JsonNode, path: String): Grammar {
        val parent = compileRuleObject(language, rule, path)
        return Grammar.create { context, candidate ->
            parentMatches(parent, context, candidate)
        }
    }

    private fun parentMatches(
        parent: Grammar,
        context: MatchContext,
        candidate: SyntaxNode,
    ): Boolean {
        // A root node has no parent, so the rule is false for it.
        return candidate.parent?.let { parentNode ->
            context.match(parentNode, parent) != null
        } ?: false
    }

    private fun insideRule(language: String, rule: JsonNode, path: String): Grammar {
        // stopAt is read from the same object that is compiled as the ancestor rule, and
        // compileRuleObject accepts that key. With no stop kinds, the library's inside combinator
        // is used.
        val stopKinds = rule.get("stopAt")?.values()?.map { it.asString() }?.toSet() ?: emptySet()
        val ancestor = compileRuleObject(language, rule, path)

        return if (stopKinds.isEmpty()) {
            Grammar.inside(ancestor)
        } else {
            Grammar.create { context, candidate ->
                insideMatches(ancestor, stopKinds, context, candidate)
            }
        }
    }

    private fun insideMatches(
        ancestor: Grammar,
        stopKinds: Set<String>,
        context: MatchContext,
        candidate: SyntaxNode,
    ): Boolean {
        // The walk starts at the parent, so the candidate itself is never tested as its own
        // ancestor.
        var current = candidate.parent
        while (current != null) {
            // The match check runs before the stop check, so an ancestor of a stop kind that
            // matches still counts. For example, with stopAt ["function"], the walk goes block,
            // then function: a matching function returns true, otherwise the walk stops there and
            // the class above it is never checked.
            if (context.match(current, ancestor) != null) return true
            if (current.type in stopKinds) return false
            current = current.parent
        }
        return false
    }

    private fun compileRuleList(language: String, rule: JsonNode, path: String): List<Grammar> {
        // Each element is compiled as a full rule object, with its index added to the error path.
        require(rule.isArray && !rule.isEmpty) { "$path must be a non-empty list" }

        return rule.values().mapIndexed { index, item ->
            compileRuleObject(language, item, "$path[$index]")
        }
    }

    private fun parseStrictness(value: String, path: String): Strictness {
        // Names are compared ignoring case, so "Smart" and "SMART" both give SMART. The error
        // message lists the accepted names in lowercase.
        return Strictness.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
            ?: throw IllegalArgumentException(
                "$path must be one of ${Strictness.entries.joinToString { it.name.lowercase() }}",
            )
    }

    /**
     * A missing node or a non-string node gives null, and that null fails the same blank check as
     * empty or whitespace-only text.
     */
    private fun requireText(node: JsonNode?, path: String): String {
        val value = node
            ?.takeIf { it.isString }
            ?.asString()
        require(!value.isNullOrBlank()) { "$path must be non-blank text" }
        return value
    }

    /**
     * String literal kinds across several grammars are gathered in one set and compared against
     * the node type name only.
     */
    private val STRING_KINDS = setOf(
        "string", "string_literal", "interpolated_string_literal", "raw_string_literal",
        "encapsed_string", "line_string_literal", "multi_line_string_literal", "template_string",
        "concatenated_string", "text_block", "char_literal",
    )

    /**
     * If any descendant of a string literal has one of these types, the literal is not plain.
     */
    private val INTERPOLATION_KINDS = setOf(
        "interpolation", "template_substitution", "interpolated_expression",
        "interpolated_identifier", "variable_name", "string_interpolation",
        "simple_interpolation",
    )

    /**
     * stopAt is accepted in every rule object, but only insideRule reads it.
     */
    private val RULE_KEYS = setOf(
        "pattern", "kind", "regex", "token", "plainString", "field",
        "hasChild", "lastNamedChild", "singleNamedChild", "namedChildCount",
        "parent", "inside", "has", "precedes", "follows", "stopAt",
        "all", "any", "not",
    )
}
