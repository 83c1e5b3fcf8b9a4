package io.xberg.treesitterlanguagepack

// SKELETON
object TreeSitterLanguagePack {
    fun downloadedLanguages(): List<String> = TODO()
}
