/*
 * Compares the version a coverage tool reports for "--version" with the version of the compiler
 * behind a run configuration, and returns a localized mismatch message when the two differ. The
 * tool version comes from running its command line on the environment's host machine. The compiler
 * version comes from the configuration's most relevant compiler settings, read through GCCCompiler
 * for Clang, Apple Clang and GCC only. VERSION_PATTERN parses both outputs.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.util.Version
import com.intellij.util.VersionUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool

/**
 * Class is responsible for handling mismatch between tool and compiler version
 */
class CMakeCoverageToolVersionMatcher {
  /**
   * @return error message if versions mismatch, otherwise null
   */
  fun match(toolName: String,
            toolCommandLine: GeneralCommandLine,
            configuration: RunConfiguration,
            environment: CidrToolEnvironment): String? {
    // Each missing version is logged separately so the log shows which side failed; neither
    // missing version stops the other lookup.
    val coverageToolVersion = getToolVersion(toolCommandLine, environment)
    if (coverageToolVersion == null) {
      cidrCoverageLog.info("Cannot match tool/compiler versions: tool version is null")
    }
    val compilerVersion = getCompilerVersion(configuration, environment)
    if (compilerVersion == null) {
      cidrCoverageLog.info("Cannot match tool/compiler versions: compiler version is null")
    }

    // An unknown version on either side never counts as a mismatch; for example, a tool version of
    // 14.0.0 and a compiler version of 15.0.7 give the message, while a null tool version gives
    // null.
    if (coverageToolVersion != null && compilerVersion != null && coverageToolVersion != compilerVersion) {
      return CidrCoverageBundle.message("coverage.tool.version.mismatch",
                                        toolName,
                                        coverageToolVersion.toString(),
                                        compilerVersion.toString())
    }

    return null
  }

  private fun getToolVersion(toolCommandLine: GeneralCommandLine, environment: CidrToolEnvironment): Version? {
    val obtainCoverageToolVersionCommandLine = toolCommandLine.withParameters("--version")
    val versionOutput = environment.hostMachine.runProcess(obtainCoverageToolVersionCommandLine, 500)
    // The first version-like token in stdout is parsed; for example, "gcov (GCC) 12.2.0" yields
    // 12.2.0, and output with no token yields null.
    return VersionUtil.parseVersion(versionOutput.stdout, VERSION_PATTERN.toPattern())
  }

  fun getCompilerVersion(configuration: RunConfiguration,
                         environment: CidrToolEnvironment): Version? {
    // With no compiler settings for the configuration, the version is null and this method logs
    // nothing.
    val compilerSettings = CMakeCoverageUtil.getMostRelevantCompilerSettings(configuration) ?: return null
    val compilerKind = compilerSettings.compilerKind
    val compilerExecutable = compilerSettings.compilerExecutable
    val compilerWorkingDirectory = compilerSettings.compilerWorkingDir
    // Other compiler kinds, or a missing executable or working directory, fall through to the log
    // line and null.
    if ((compilerKind == ClangCompilerKind || compilerKind == AppleClangCompilerKind ||
         compilerKind == GCCCompilerKind) && compilerExecutable != null && compilerWorkingDirectory != null) {
      val compiler = GCCCompiler(compilerExecutable, compilerWorkingDirectory, environment, TempFilesPool)
      // The compiler output is filtered with the same pattern and then parsed again, so both sides
      // use identical version extraction.
      val versionOutput = compiler.readVersion(VERSION_PATTERN.toPattern())
      if (versionOutput != null) {
        return VersionUtil.parseVersion(versionOutput, VERSION_PATTERN.toPattern())
      }
    }
    cidrCoverageLog.info("Cannot get compiler version: compilerExecutable/compilerWorkingDirectory is not found or it's not clang/gcc")
    return null
  }

  companion object {
    @JvmField
    val VERSION_PATTERN: Regex = Regex("^.*?([\\d]+\\.[\\d]+\\.?[\\d]*).*", RegexOption.MULTILINE)
  }
}
