/*
 * Runs every bundled YAML syntax rule over its own flag and pass examples through the full
 * analyzer. It then compiles hand-written rules with RuleCompiler and matches them node by node
 * through MatchContext, which pins down metavariables, strictness and relational clauses. The last
 * test checks the notes given for unparsed reviewed lines and for oversized files.
 */
package analysis.opengrep

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.dataformat.yaml.YAMLMapper

class SyntaxRuleAnalyzerTest {
    private val yaml = YAMLMapper.builder().build()
    private val analyzer = RuleRegistry.builtinRules().filterIsInstance<SyntaxRuleAnalyzer>().single()
    private val extensions = mapOf(
        "java" to "java", "kotlin" to "kt", "python" to "py", "go" to "go", "rust" to "rs",
        "javascript" to "js", "typescript" to "ts", "tsx" to "tsx", "php" to "php", "c" to "c",
        "cpp" to "cpp", "swift" to "swift", "ruby" to "rb",
    )

    /**
     * The code is split on newlines into lines; when lines is null, every line counts as reviewed.
     */
    private fun scan(path: String, code: String, lines: Set<Int>? = null, a: SyntaxRuleAnalyzer = analyzer) =
        code.split("\n").let { a.analyze(ScanConfig(listOf(SourceLines(path, it, lines ?: (1..it.size).toSet())))) { false } }

    @Test
    fun `every bundled rule flags its flag examples and passes its pass examples`() {
        val packs = File(javaClass.getResource("/syntax/rules")!!.toURI()).listFiles()!!
        assertEquals(9, packs.size)
        for (rule in packs.flatMap { yaml.readTree(it).path("rules").values() }) {
            val id = rule.path("id").asString()
            // A rule either gives specs per comma-separated grammar list under byGrammar, or lists
            // its grammars and holds its examples itself.
            val specs = rule.get("byGrammar")?.properties()?.map { it.key to it.value }
                ?: rule.path("grammars").values().map { it.asString() to rule }
            for ((grammars, spec) in specs) for (grammar in grammars.split(",")) {
                val dir = if (rule.path("tests").asBoolean()) "src/test/" else "src/"
                // headerOnly rules get a header extension: h plus the source extension minus its
                // first letter, so c gives h and cpp gives hpp.
                val ext = if (rule.path("headerOnly").asBoolean()) "h" + extensions[grammar]!!.drop(1) else extensions[grammar]
                for (kind in listOf("flag", "pass")) for (code in spec.path("examples").path(kind).values()) {
                    val hits = scan("${dir}example.$ext", code.asString()).findings.filter { it.rule == id }
                    // Flag examples need at least one hit from this rule id and pass examples need
                    // none; the message names the failing case.
                    assertEquals(kind == "flag", hits.isNotEmpty(), "$id $grammar $kind: ${code.asString()}")
                }
            }
        }
    }

    private fun matches(language: String, code: String, rule: String, constraints: String? = null): List<String> {
        val grammar = RuleCompiler.compileWithConstraints(
            language, yaml.readTree(rule), constraints?.let { yaml.readTree(it) }, "test",
        )
        val ctx = MatchContext(language, code)
        return ctx.root.descendants().filter { it.isNamed && ctx.match(it, grammar) != null }.map { ctx.textOf(it) }.toList()
    }

    @Test
    fun `patterns bind metavariables, match runs and follow the strictness`() {
        val go = "package p\n\nfunc f() {\n\tg(a, a)\n\tg(a, b)\n\tg(a, b, c)\n\tg()\n}\n"
        // Repeating $X makes both arguments bind the same text, so g(a, b) fails.
        assertEquals(listOf("g(a, a)"), matches("go", go, "pattern: g(\$X, \$X)"))
        // $_ matches any one argument without binding, so only the calls with exactly two
        // arguments match.
        assertEquals(listOf("g(a, a)", "g(a, b)"), matches("go", go, "pattern: g(\$X, \$_)"))
        // $$$ matches a run of arguments, here those before c.
        assertEquals(listOf("g(a, b, c)"), matches("go", go, "pattern: g(\$\$\$, c)"))
        assertEquals(4, matches("go", go, "pattern: g(\$\$\$ARGS)").size)
        val js = "function a() {}\nasync function b() {}\nfunction c() { return 1 }\n"
        assertEquals(listOf("function a() {}", "async function b() {}"), matches("javascript", js, "pattern: function \$F() {}"))
        // cst strictness counts the async keyword, so b no longer matches.
        assertEquals(listOf("function a() {}"), matches("javascript", js, "pattern: {context: 'function \$F() {}', strictness: cst}"))
        // signature strictness compares node kinds, not text, so return 1 matches return 2 while
        // the empty bodies do not.
        assertEquals(listOf("function c() { return 1 }"), matches("javascript", js, "pattern: {context: 'function \$F() { return 2 }', strictness: signature}"))
        val selected = "pattern: {context: 'class A { \$F = 1 }', selector: field_definition, strictness: ast}"
        // selector picks the field_definition inside the context pattern, so the field matches
        // whatever class name surrounds it.
        assertEquals(listOf("x = 1"), matches("javascript", "class B { x = 1; y = 2 }", selected))
        // The constraint holds $T to the regex ^it$, which rules out Promise.
        assertEquals(listOf("it.only(1)"), matches("javascript", "it.only(1); Promise.only(1)", "pattern: \$T.only(\$\$\$)", "T: {regex: ^it\$}"))
    }

    @Test
    fun `relational and composite clauses`() {
        val go = "package p\n\nfunc f() {\n\tfor {\n\t\tdefer a()\n\t\tgo func() { defer b() }()\n\t}\n\tdefer c()\n}\n"
        assertEquals(listOf("defer a()", "defer b()"), matches("go", go, "{kind: defer_statement, inside: {kind: for_statement}}"))
        val stop = "{kind: defer_statement, inside: {kind: for_statement, stopAt: [func_literal]}}"
        // stopAt ends the upward search at a func_literal, so defer b() inside the goroutine no
        // longer counts as inside the for.
        assertEquals(listOf("defer a()"), matches("go", go, stop))
        assertEquals(listOf("defer b()", "defer c()"), matches("go", go, "{kind: defer_statement, not: {inside: {kind: for_statement, stopAt: [func_literal]}}}"))
        assertEquals(listOf("a()", "c()"), matches("go", go, "{kind: call_expression, field: {name: function, rule: {regex: '^[ac]\$'}}}"))
        assertEquals(listOf("a()", "c()"), matches("go", go, "any: [{pattern: a()}, {pattern: c()}]"))
        assertEquals(listOf("a()"), matches("go", go, "all: [{kind: call_expression}, {regex: ^a}]"))
        assertEquals(listOf("defer a()"), matches("go", go, "{kind: defer_statement, precedes: {kind: go_statement}}"))
        assertEquals(listOf("defer c()"), matches("go", go, "{kind: defer_statement, follows: {kind: for_statement}}"))
        assertEquals(listOf("defer b()"), matches("go", go, "{kind: defer_statement, hasChild: {pattern: b()}}"))
        assertEquals(listOf("go func() { defer b() }()"), matches("go", go, "{kind: go_statement, has: {pattern: b()}}"))
        // An unknown key, a stopAt outside a relational clause and an empty any are each rejected
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { matches("go", go, "{kind: call_expression, kinds: x}") }
        assertThrows(IllegalArgumentException::class.java) { matches("go", go, "{stopAt: [block]}") }
        assertThrows(IllegalArgumentException::class.java) { matches("go", go, "any: []") }
    }

    @Test
    fun `notes name unparsed reviewed lines and files over the size bound`() {
        val code = "package p\n\nfunc f() {\n\tx := 1 +\n}\n\nfunc g() {}\n"
        val note = scan("src/a.go", code, setOf(4)).notes.single()
        assertTrue(note.startsWith("src/a.go has code the Go grammar could not parse (lines 4"), note)
        assertEquals(emptyList<String>(), scan("src/a.go", code, setOf(7)).notes)
        // A 10-character bound is below this file's length, so the file is not parsed and a note
        // says so.
        val small = SyntaxRuleAnalyzer(maxFileChars = 10)
        assertTrue(scan("src/a.go", code, a = small).notes.single().contains("too large to parse"))
    }
}
