// Stand-in for the gitleaks secret-scanning library (which can't be had): its rules and config,
// with a small default rule set and a reader for the plainest form of `.gitleaks.toml`.
package com.altatix.gitleaks

import java.nio.file.Files
import java.nio.file.Path
import java.util.regex.PatternSyntaxException
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * One detection rule: [regex] is looked for in a file's content, in files whose path matches [path]
 * when both are set. A rule with only [path] matches the file itself. A rule with an [entropy] floor
 * is a catch-all: its match must be at least that random, must not look like a placeholder, and
 * gives way to another rule's match on the same text.
 */
class Rule(
    val id: String,
    val description: String = "",
    val regex: Regex? = null,
    val path: Regex? = null,
    val entropy: Double = 0.0,
)

/** A config file that was read but cannot be used. */
class ConfigException(message: String) : Exception(message)

/** A set of rules, in order, with unique ids. */
class GitleaksConfig(private val rules: List<Rule>) {
    fun allRules(): List<Rule> = rules

    fun rulesById(): Map<String, Rule> = rules.associateBy { it.id }

    /** A parsed `.gitleaks.toml`, not yet checked. */
    class Loaded(private val tree: JsonNode) {
        /** Checks the rules and builds the config; [name] names the file in error messages. */
        fun build(name: String): GitleaksConfig {
            val byId = LinkedHashMap<String, Rule>()
            if (tree.path("extend").path("useDefault").asBoolean(false)) {
                DEFAULT.rules.forEach { byId[it.id] = it }
            }
            val rules = tree.path("rules")
            if (!rules.isMissingNode && !rules.isArray) throw ConfigException("$name: rules must be [[rules]] tables")
            rules.values().forEachIndexed { index, node ->
                val id = node.path("id").asString("").trim()
                if (id.isEmpty()) throw ConfigException("$name: rule ${index + 1} has no id")
                val regex = compile(name, id, node.path("regex"))
                val path = compile(name, id, node.path("path"))
                if (regex == null && path == null) throw ConfigException("$name: rule $id has neither regex nor path")
                byId[id] = Rule(id, node.path("description").asString(""), regex, path)
            }
            return GitleaksConfig(byId.values.toList())
        }

        private fun compile(name: String, id: String, node: JsonNode): Regex? {
            if (node.isMissingNode) return null
            return try {
                Regex(node.asString())
            } catch (e: PatternSyntaxException) {
                throw ConfigException("$name: rule $id has a bad regex: ${e.description}")
            }
        }
    }

    companion object {
        private val DEFAULT = GitleaksConfig(
            listOf(
                Rule(
                    "aws-access-token",
                    "An AWS access key id.",
                    Regex("""\b(?:A3T[A-Z0-9]|AKIA|ASIA|ABIA|ACCA)[A-Z0-9]{16}\b"""),
                ),
                Rule(
                    "github-token",
                    "A GitHub token.",
                    Regex("""\b(?:gh[pousr]_[0-9A-Za-z]{36}|github_pat_[0-9A-Za-z_]{82})\b"""),
                ),
                Rule(
                    "private-key",
                    "A private key.",
                    Regex("""-----BEGIN[ A-Z0-9]*PRIVATE KEY-----[\s\S]{32,}?-----END[ A-Z0-9]*PRIVATE KEY-----"""),
                ),
                Rule(
                    "generic-api-key",
                    "A value assigned to a key, secret, token or password that looks random.",
                    Regex(
                        """(?i)\b\w*(?:api[_-]?key|secret|token|passw(?:or)?d|pwd|access[_-]?key|auth[_-]?key)\w*""" +
                            """["']?\s*[:=]\s*["'`]?([\w\-+/=.~]{8,})(?=[\s"'`;,]|$)""",
                    ),
                    entropy = 3.5,
                ),
                Rule("pkcs12-file", "A PKCS#12 key store file.", path = Regex("""(?i)\.(?:p12|pfx)$""")),
            ),
        )

        fun defaultConfig(): GitleaksConfig = DEFAULT

        /**
         * Reads and parses [file]; [root] and [base] are where the scan runs and where paths in the file
         * would be resolved, unused here since this stand-in reads no file the config names.
         *
         * @throws java.io.IOException when the file cannot be read
         * @throws ConfigException when it is not TOML
         */
        fun load(file: Path, root: Path, base: Path): Loaded {
            val text = Files.readString(file)
            return try {
                Loaded(TomlMapper().readTree(text))
            } catch (e: JacksonException) {
                val line = e.location?.lineNr?.let { " at line $it" } ?: ""
                throw ConfigException("${file.fileName}: not valid TOML$line")
            }
        }
    }
}
