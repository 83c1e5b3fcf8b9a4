package analysis.opengrep

import com.altatix.staticanalysis.pattern.PatternRule

/**
 * The built-in pattern rules, followed by the credential rules.
 */
object BuiltInPatterns {

    /** Shell scripts, CI and build files. */
    private val SHELL_FILES = setOf(".sh", ".bash", ".zsh", ".yml", ".yaml", "dockerfile", ".mk", "makefile")

    /** Source files checked for empty catch blocks. */
    private val SOURCE_FILES = setOf(".cs", ".dart", ".scala", ".groovy", ".vue", ".svelte")

    val BUILT_IN_RULES: List<PatternRule> = listOf(
        // Seven marker characters at the start of a line, as git writes them.
        PatternRule(
            id = "conflict-marker",
            title = "Merge conflict marker",
            severity = "blocker",
            pattern = Regex("^(<{7}|>{7})( |$)|^={7}$"),
            message = "This line is a merge conflict marker: the conflict was not resolved.",
        ),

        // A data statement deletes or rewrites every row when there is no WHERE clause.
        PatternRule(
            id = "delete-without-where",
            title = "DELETE without WHERE",
            severity = "blocker",
            pattern = Regex("(?is)^\\s*DELETE\\s+FROM\\s+[\\w.\"`\\[\\]]+\\s*(;|$)"),
            message = "This DELETE has no WHERE clause and removes every row of the table.",
            statement = true,
        ),
        PatternRule(
            id = "update-without-where",
            title = "UPDATE without WHERE",
            severity = "blocker",
            pattern = Regex("(?is)^\\s*UPDATE\\s+[\\w.\"`\\[\\]]+\\s+SET\\s+(?!.*\\bWHERE\\b).*"),
            message = "This UPDATE has no WHERE clause and rewrites every row of the table.",
            statement = true,
        ),

        // Statements that drop or truncate data.
        PatternRule(
            id = "destructive-sql",
            title = "Destructive SQL",
            severity = "concern",
            pattern = Regex("(?i)\\b(DROP\\s+(TABLE|COLUMN|DATABASE|SCHEMA)|TRUNCATE\\s+TABLE|ALTER\\s+TABLE\\s+\\S+\\s+DROP)\\b"),
            message = "This statement destroys data. Check it is intended, that it runs after the code that stops using it is deployed, and how it is rolled back.",
        ),

        // A download piped straight into a shell.
        PatternRule(
            id = "curl-pipe-shell",
            title = "curl piped to a shell",
            severity = "concern",
            pattern = Regex("\\b(curl|wget)\\b[^|#]*\\|\\s*(sudo\\s+)?(ba|z)?sh\\b"),
            message = "Piping a download straight into a shell runs whatever the server returns. Download, verify a checksum, then run.",
            extensions = SHELL_FILES,
        ),

        // A recursive rm on a path that starts with a variable.
        PatternRule(
            id = "rm-rf-variable",
            title = "rm -rf on a variable",
            severity = "concern",
            pattern = Regex("\\brm\\s+-[a-zA-Z]*[rR][a-zA-Z]*\\s+[\"']?\\$\\{?\\w+\\}?/"),
            message = "If this variable is ever empty the command removes from `/`. Guard it with `\${VAR:?}` or check it first.",
            extensions = SHELL_FILES,
        ),

        // TODO markers in comments.
        PatternRule(
            id = "todo",
            title = "TODO",
            severity = "nit",
            pattern = Regex("(#|//|/\\*|--|<!--|\\*)\\s*.*\\b(TODO|FIXME|XXX|HACK)\\b"),
            message = "A TODO left in the change. Link it to an issue, or do it now.",
            syntaxless = true,
        ),

        // Checks and warnings switched off in the code.
        PatternRule(
            id = "suppressed-check",
            title = "Check suppressed",
            severity = "question",
            pattern = Regex(
                "eslint-disable|@ts-(ignore|nocheck)|shellcheck\\s+disable|#\\s*noqa|NOSONAR|" +
                    "#pragma\\s+warning\\s+disable|@Suppress|@SuppressWarnings|\\[SuppressMessage",
            ),
            message = "A check is switched off here. Say why beside it, or fix what it flagged.",
            syntaxless = true,
        ),

        // A catch whose body holds nothing but whitespace.
        PatternRule(
            id = "empty-catch",
            title = "Empty catch",
            severity = "concern",
            pattern = Regex("catch\\s*(\\([^)]*\\))?\\s*\\{\\s*\\}"),
            message = "This swallows the error silently. Handle it, log it with context, or let it propagate; " +
                "if ignoring it is right, say why in a comment.",
            extensions = SOURCE_FILES,
        ),

        // C# async void methods.
        PatternRule(
            id = "csharp-async-void",
            title = "async void",
            severity = "concern",
            pattern = Regex("\\basync\\s+void\\s+\\w+\\s*\\("),
            message = "An `async void` method's exceptions cannot be caught by its caller and can crash the process. Return `Task` unless it is an event handler.",
            extensions = setOf(".cs"),
        ),
    ) + CredentialRules.rules
}
