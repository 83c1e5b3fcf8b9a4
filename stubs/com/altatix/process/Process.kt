package com.altatix.process

import java.nio.file.Path
import kotlin.time.Duration

// SKELETON: filled by the "Data flow" issue.
class ProcessSpec(val command: List<String>, val workDir: Path)
class ProcessResult(val exitCode: Int, val errors: String)
open class ProcessException(message: String) : Exception(message) {
    class ProcessTimeoutException(message: String) : ProcessException(message)
}
interface ProcessRunner { fun run(spec: ProcessSpec, timeout: Duration): ProcessResult }
class DefaultProcessRunner : ProcessRunner { override fun run(spec: ProcessSpec, timeout: Duration): ProcessResult = TODO() }
