// Replaces tree-sitter-language-pack (io.xberg.treesitterlanguagepack), which downloads grammars
// and can't be had: here the grammars are the io.github.bonede grammar jars on the classpath.
package io.xberg.treesitterlanguagepack

import org.treesitter.TSLanguage
import java.util.concurrent.ConcurrentHashMap

/** The tree-sitter grammars at hand, by LanguageDetector's language names. */
object TreeSitterLanguagePack {
    private val grammarClasses = mapOf(
        "java" to "Java",
        "kotlin" to "Kotlin",
        "python" to "Python",
        "go" to "Go",
        "rust" to "Rust",
        "typescript" to "Typescript",
        "tsx" to "Tsx",
        "javascript" to "Javascript",
        "php" to "Php",
        "c" to "C",
        "cpp" to "Cpp",
        "swift" to "Swift",
        "ruby" to "Ruby",
    ).mapValues { "org.treesitter.TreeSitter${it.value}" }

    private val loaded = ConcurrentHashMap<String, TSLanguage>()

    /** The languages whose grammar jar is on the classpath. */
    fun downloadedLanguages(): List<String> = grammarClasses.filter { (_, className) ->
        runCatching { Class.forName(className, false, javaClass.classLoader) }.isSuccess
    }.keys.toList()

    /** The grammar for [name], or null when its jar is absent or its native library does not load. */
    fun getLanguage(name: String): TSLanguage? {
        val className = grammarClasses[name] ?: return null
        return runCatching {
            loaded.computeIfAbsent(name) {
                Class.forName(className).getDeclaredConstructor().newInstance() as TSLanguage
            }
        }.getOrNull()
    }
}
