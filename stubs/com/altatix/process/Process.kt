// Replaces the com.altatix.process library (a process runner), which can't be had here: a small
// working version of the members this project calls, written from its callers.
package com.altatix.process

import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** A command and the folder it runs in. */
class ProcessSpec(val command: List<String>, val workDir: Path)

/** How a finished process ended: its exit code, its error output and its standard output. */
class ProcessResult(val exitCode: Int, val errors: String, val output: String = "")

/** The command could not be started. */
open class ProcessException(message: String) : Exception(message) {
    /** The command ran past its time and was ended. */
    class ProcessTimeoutException(message: String) : ProcessException(message)
}

fun interface ProcessRunner { fun run(spec: ProcessSpec, timeout: Duration): ProcessResult }

/**
 * Runs the command in its folder with no input. Past the timeout the process and its children are
 * ended and [ProcessException.ProcessTimeoutException] is thrown; an interrupted wait ends them too.
 */
class DefaultProcessRunner : ProcessRunner {
    override fun run(spec: ProcessSpec, timeout: Duration): ProcessResult {
        // Both outputs go to files, so a chatty process never blocks on a full pipe.
        val out = File.createTempFile("process-", ".out")
        val err = File.createTempFile("process-", ".err")
        try {
            val process =
                try {
                    ProcessBuilder(spec.command).directory(spec.workDir.toFile())
                        .redirectOutput(out).redirectError(err).start()
                } catch (e: IOException) {
                    throw ProcessException("${spec.command.firstOrNull()}: ${e.message}")
                }
            process.outputStream.close()
            val done =
                try {
                    process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
                } finally {
                    if (process.isAlive) end(process)
                }
            if (!done) throw ProcessException.ProcessTimeoutException("${spec.command.first()} ran past $timeout")
            return ProcessResult(process.exitValue(), err.readText(), out.readText())
        } finally {
            out.delete()
            err.delete()
        }
    }

    private fun end(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly().waitFor()
    }
}
