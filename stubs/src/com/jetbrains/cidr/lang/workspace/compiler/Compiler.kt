// Stand-in for the IDE host: compilers.
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.util.regex.Pattern

interface OCCompilerKind

object GCCCompilerKind : OCCompilerKind
object ClangCompilerKind : OCCompilerKind
object AppleClangCompilerKind : OCCompilerKind
object ClangClCompilerKind : OCCompilerKind
object MSVCCompilerKind : OCCompilerKind

object TempFilesPool

class GCCCompiler(private val executable: File, private val workingDir: File,
                  private val environment: CidrToolEnvironment, tempFiles: TempFilesPool) {
  /** The output of `<compiler> --version` when [pattern] finds a version in it, else null. */
  fun readVersion(pattern: Pattern): String? {
    val commandLine = GeneralCommandLine(executable.path, "--version").apply { workDirectory = workingDir }
    return environment.hostMachine.runProcess(commandLine, 10_000).stdout.takeIf { pattern.matcher(it).find() }
  }
}
