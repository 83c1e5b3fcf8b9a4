package analysis.opengrep

import java.io.Closeable
import java.nio.file.Path

// SKELETON: filled by the "Data flow" issue.
class GitRepository : Closeable {
    class Revision(val id: String, val isWorktree: Boolean)
    fun resolveRevision(label: String): Revision? = TODO()
    fun worktreeFiles(): List<String> = TODO()
    fun filesAt(revision: Revision): List<String> = TODO()
    fun readFile(revision: Revision, path: String): String? = TODO()
    override fun close() {}
    companion object { fun open(root: Path, languageTag: String): GitRepository? = TODO() }
}
