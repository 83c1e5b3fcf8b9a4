package analysis.opengrep

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack

/**
 * Detects programming language from file extension.
 *
 * Supports C/C++ header detection using a lightweight content pattern:
 * - `.h` files are analyzed for C++ constructs (class, template, namespace, etc.)
 * - If C++ markers are found, the file is treated as C++; otherwise C
 * - Other C++ extensions (.hpp, .hxx, etc.) always map to C++
 */
object LanguageDetector {

    private val extensionToLanguage: Map<String, String> = mapOf(
        // JVM languages
        "java" to "java",
        "kt" to "kotlin",
        "kts" to "kotlin",
        // Python
        "py" to "python",
        "pyi" to "python",
        // Go
        "go" to "go",
        // Rust
        "rs" to "rust",
        // Web - TypeScript variants
        "ts" to "typescript",
        "mts" to "typescript",
        "cts" to "typescript",
        "tsx" to "tsx",
        // Web - JavaScript
        "js" to "javascript",
        "jsx" to "javascript",
        "mjs" to "javascript",
        "cjs" to "javascript",
        // PHP
        "php" to "php",
        // C/C++
        "c" to "c",
        "h" to "c",  // May be C++ - checked dynamically in detectLanguage
        "cc" to "cpp",
        "cpp" to "cpp",
        "cxx" to "cpp",
        "c++" to "cpp",
        "hpp" to "cpp",
        "hh" to "cpp",
        "hxx" to "cpp",
        "h++" to "cpp",
        "ipp" to "cpp",
        "tpp" to "cpp",
        // Swift
        "swift" to "swift",
        // Ruby
        "rb" to "ruby",
        "rake" to "ruby",
        "gemspec" to "ruby",
        "ru" to "ruby",
        // HTML — excluded from getSupportedLanguages()
        "html" to "html",
        "htm" to "html",
        "xhtml" to "html"
    )

    /**
     * Every value in extensionToLanguage needs an entry here for a display name to be found.
     */
    private val languageDisplayNames: Map<String, String> = mapOf(
        "java" to "Java",
        "kotlin" to "Kotlin",
        "python" to "Python",
        "go" to "Go",
        "rust" to "Rust",
        "typescript" to "TypeScript",
        "tsx" to "TSX",
        "javascript" to "JavaScript",
        "php" to "PHP",
        "c" to "C",
        "cpp" to "C++",
        "swift" to "Swift",
        "ruby" to "Ruby",
        "html" to "HTML"
    )

    /**
     * JS family: javascript, typescript, tsx.
     */
    private val JS_FAMILY: Set<String> = setOf("javascript", "typescript", "tsx")

    /**
     * TypeScript dialects: typescript and tsx.
     */
    private val TYPESCRIPT_FAMILY: Set<String> = setOf("typescript", "tsx")

    /**
     * C/C++ family: c and cpp.
     * Headers (.h) can be either C or C++, requiring content-based detection.
     */
    private val C_FAMILY: Set<String> = setOf("c", "cpp")

    // All mapped languages except "html"
    private val supportedLanguages: Set<String> = extensionToLanguage.values.toSet() - "html"

    fun getDisplayNames(): Map<String, String> = languageDisplayNames

    fun getSupportedLanguages(): Set<String> {
        return supportedLanguages
    }

    /**
     * Lightweight pattern to detect C++ content in files.
     * Matches C++-specific keywords, scope operator, and class/namespace declarations.
     */
    private val cppHeaderPattern = Regex(
        """^\s*(class\b|namespace\b|template\s*<|public:|private:|protected:)|::|\bstd::""",
        RegexOption.MULTILINE
    )

    /**
     * Detect language from file extension, with optional content-based detection for C/C++.
     *
     * For C/C++ header files (.h), checks if the file contains C++ constructs.
     * The content provider is only called when needed (for .h files).
     *
     * @param path File path (relative or absolute)
     * @param contentProvider Lazy content provider, only called for .h files
     * @return Detected language, or null if not supported
     */
    fun detectLanguage(path: String, contentProvider: () -> String): String? {
        // Only the last path segment is used, so dots in directory names are ignored; a name with
        // no dot yields "" and so null. For example, "src/a.b/Foo.TSX" gives "tsx".
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        val language = extensionToLanguage[ext] ?: return null

        // For .h files, check content to distinguish C from C++
        if (ext == "h") {
            // The provider is only invoked for ".h" files. Only the first 16384 characters are
            // scanned, so C++ markers that appear only after that leave the header as "c".
            val sampleContent = contentProvider().take(16384) // First 16K characters
            // Any "::" anywhere in the sample, even inside a comment or string, is enough to
            // return "cpp".
            return if (cppHeaderPattern.containsMatchIn(sampleContent)) "cpp" else language
        }

        return language
    }

    /**
     * Check if a file has a C/C++ header extension.
     */
    fun isHeaderExtension(fileName: String): Boolean {
        val headerExtensions = setOf("h", "hh", "hpp", "hxx", "h++")
        // The full name is not split on '/' first, so a dot in a directory name with none in the
        // file name yields a non-extension string and false.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return ext in headerExtensions
    }

    fun getDownloadedLanguages(): Set<String> {
        // Any Throwable, including Errors, yields an empty set, so a lookup failure reads the same
        // as no downloaded languages.
        return try {
            TreeSitterLanguagePack.downloadedLanguages().toSet()
        } catch (e: Throwable) {
            emptySet()
        }
    }
}
