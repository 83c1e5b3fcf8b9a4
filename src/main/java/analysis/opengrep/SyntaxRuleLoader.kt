/*
 * Reads each listed YAML pack from the classpath, turns every entry under its rules array into a
 * LanguageConfig with per-grammar specs, and then checks IDs across all packs together. Parsing
 * fails fast: a missing resource, required field, rule body or grammar list throws
 * IllegalArgumentException naming the pack and rule, so one bad entry stops the whole load.
 */
package analysis.opengrep

import com.altatix.staticanalysis.syntax.GrammarRuleSpec
import com.altatix.staticanalysis.syntax.SyntaxRuleExamples
import java.io.InputStream
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Loads the built-in syntax rule packs bundled as YAML resources and
 * rejects packs whose rule IDs collide.
 */
object SyntaxRuleLoader {
    private val yamlMapper: YAMLMapper = YAMLMapper.builder().build()

    /**
     * Packs are read in this order, which is also the order of the returned rules.
     */
    private val rulePackFiles: List<String> = listOf(
        "jvm.yaml",
        "python.yaml",
        "go.yaml",
        "rust.yaml",
        "javascript.yaml",
        "php.yaml",
        "c.yaml",
        "swift.yaml",
        "ruby.yaml",
    )

    fun loadBuiltinRules(): List<LanguageConfig> =
        rulePackFiles.flatMap { file ->
            val stream = SyntaxRuleLoader::class.java.getResourceAsStream("/syntax/rules/$file")
                ?: throw IllegalArgumentException("Missing built-in syntax rule pack: /syntax/rules/$file")
            // use closes the stream even when readTree throws.
            val root = stream.use<InputStream, JsonNode>(yamlMapper::readTree)
            // A pack without a rules array yields no rules, since path returns a missing node
            // whose values are empty.
            root.path("rules").values().map { parseRule(it, file) }
        }.let { rules ->
            val duplicateIds = rules.groupingBy { it.id }.eachCount().filterValues { it > 1 }.keys
            // IDs are counted across all packs, so the same id in jvm.yaml and go.yaml fails with
            // that id listed.
            require(duplicateIds.isEmpty()) { "Duplicate syntax rule IDs: $duplicateIds" }
            rules
        }

    private fun parseRule(node: JsonNode, pack: String): LanguageConfig {
        val id = node.requireString("id", pack)
        val title = node.requireString("title", "$pack/$id")
        val severity = node.requireString("severity", "$pack/$id")
        val message = node.requireString("message", "$pack/$id")
        val source = node.requireString("source", "$pack/$id")
        // Tri-state: null when tests is absent or JSON null, otherwise its boolean value.
        val tests: Boolean? = node.get("tests")?.takeIf { !(it.isNull) }?.asBoolean()
        val headerOnly = node.get("headerOnly")?.asBoolean() ?: false
        val notSafetyCommented = node.get("notSafetyCommented")?.asBoolean() ?: false

        val byGrammarSpecs = linkedMapOf<String, GrammarRuleSpec>()
        val byGrammarNode = node.get("byGrammar")?.takeIf { it.isObject }
        if (byGrammarNode != null) {
            // A key like "java, kotlin" splits into two trimmed grammars that share one spec;
            // blank parts are dropped.
            byGrammarNode.properties().forEach { (grammarKey, body) ->
                val grammars = grammarKey.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                val spec = GrammarRuleSpec(
                    rule = body.get("rule") ?: throw IllegalArgumentException("$pack/$id.byGrammar.$grammarKey missing rule"),
                    constraints = body.get("constraints"),
                    examples = parseExamples(body.get("examples")),
                )
                // A grammar named again in a later key is overwritten, and the linked map keeps
                // first-insertion order.
                grammars.forEach { byGrammarSpecs[it] = spec }
            }
        } else {
            // Without an object byGrammar, one rule body serves every name in the grammars array.
            val grammars = node.path("grammars").values().map { it.asString() }
            if (grammars.isEmpty()) {
                throw IllegalArgumentException("$pack/$id must declare grammars or byGrammar")
            }
            val spec = GrammarRuleSpec(
                rule = node.get("rule") ?: throw IllegalArgumentException("$pack/$id missing rule"),
                constraints = node.get("constraints"),
                examples = parseExamples(node.get("examples")),
            )
            grammars.forEach { byGrammarSpecs[it] = spec }
        }

        return LanguageConfig(
            id = id,
            title = title,
            severity = severity,
            message = message,
            source = source,
            grammarRules = byGrammarSpecs,
            tests = tests,
            headerOnly = headerOnly,
            notSafetyCommented = notSafetyCommented,
        )
    }

    private fun parseExamples(node: JsonNode?): SyntaxRuleExamples {
        // Absent or non-object examples give an empty default; missing flag or pass arrays become
        // empty lists.
        if (node == null || !node.isObject) return SyntaxRuleExamples()
        return SyntaxRuleExamples(
            flag = node.path("flag").values().map { it.asString() },
            pass = node.path("pass").values().map { it.asString() },
        )
    }

    /**
     * Rejects absent, non-string and blank values; the context, such as pack/id, locates the
     * failure.
     */
    private fun JsonNode.requireString(field: String, context: String): String =
        get(field)?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("$context missing required field '$field'")
}
