/*
 * Runs the coverage engine, the composer hooks, the tool-version matcher and the runner against
 * CMake configurations built by the fixtures. Version scripts that only echo a line stand in for
 * the compilers and tools. One test builds and runs a real program with gcc from the path,
 * covering the whole cycle: preparing the environment, checking versions, detecting, loading and
 * deleting data. The tool paths live in an application-wide settings object, so they are reset to
 * null before each test, and the tests that set them rely on that reset.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.*
import com.intellij.execution.configurations.*
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version
import com.intellij.util.VersionUtil
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.lang.workspace.compiler.*
import java.io.File
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CoverageRunTest {
  private val reporter = object : CoverageLoadErrorReporter {}
  private val context = ConfigurationExtensionContext()
  private val settings = CLionCoverageSettings.getInstance()

  private fun mismatch(tool: String, toolVersion: String, compilerVersion: String) =
    CidrCoverageBundle.message("coverage.tool.version.mismatch", tool, toolVersion, compilerVersion)

  @BeforeEach
  fun useToolsOnPath() {
    // A null path means the tool is looked up by its name, so each test starts from the tools on
    // the path.
    settings.gcovExecutablePath = null
    settings.llvmCovExecutablePath = null
    settings.llvmProfdataExecutablePath = null
  }

  @Test
  fun `the engine applies to CMake applications built by GCC or Clang and hands out its runner`() {
    val engine = CMakeCoverageEngine()
    assertTrue(engine.isApplicableTo(cmakeConfiguration(ClangCompilerKind)))
    assertFalse(engine.isApplicableTo(cmakeConfiguration(MSVCCompilerKind)))
    assertFalse(engine.isApplicableTo(RunConfigurationBase<Any>(Project("test"), "app", "Application")))
    assertSame(CoverageRunner.getInstance(CMakeCoverageRunner::class.java), engine.getCoverageRunner())
    assertEquals("GCC/LLVM Coverage", engine.getPresentableText())
  }

  @Test
  fun `a coverage run of a gcc build checks versions, then finds, loads and deletes its gcov data`() {
    // The compiler is "gcc" from the path, so the version check compares the installed gcc with
    // the installed gcov.
    val configuration = cmakeConfiguration(GCCCompilerKind, File("gcc"))
    val directory = configuration.workingDirectory
    File(directory, "main.c").writeText("int main(void) { return 0; }\n")
    val build = GeneralCommandLine("gcc", "--coverage", "main.c", "-o", "app").apply { workDirectory = directory }
    assertEquals(0, environment.hostMachine.runProcess(build, 60_000).exitCode)
    val hooks = CMakeCoverageComposerRunner()
    val app = GeneralCommandLine(File(directory, "app").path)

    runBlockingCancellable { hooks.onBeforeProcessExecution(configuration, environment, app, context) }
    // The profile variable is set even for a GCC build, with the file named after the program in
    // the working directory.
    assertEquals(File(directory, "app.profraw").path, app.environment["LLVM_PROFILE_FILE"])
    val exitCode = environment.hostMachine.runProcess(app, 10_000).exitCode
    runBlockingCancellable { hooks.onProcessTerminated(configuration, environment, ProcessEvent(exitCode), context) }
    assertEquals(emptyList<Any>(), configuration.project.balloons) // gcc and gcov come in one version
    assertTrue(hooks.isCoverageDataExist(configuration, environment))
    val result = CMakeCoverageEngine().getCoverageRunner().loadCoverageData(directory.toPath(), BaseCoverageSuite(configuration), reporter)
    // The gcov result reports the session path it was handed, here the working directory.
    assertEquals(CoverageLoadingResult("gcov", directory.toPath()), result)
    hooks.deleteCoverageData(configuration, environment, ProgressIndicator())
    assertFalse(hooks.isCoverageDataExist(configuration, environment))
  }

  @Test
  fun `versions are read from any line, and a mismatch is reported only when both are known`() {
    val pattern = CMakeCoverageToolVersionMatcher.VERSION_PATTERN.toPattern()
    // The pattern finds the version on any line of the output, here the second line.
    assertEquals(Version(14, 0, 6), VersionUtil.parseVersion("LLVM (http://llvm.org/):\n  LLVM version 14.0.6\n", pattern))
    // A version with two parts, "12.2", is read as 12.2.0. This is why "gcov 12.2" matches a
    // 12.2.0 compiler below.
    assertEquals(Version(12, 2, 0), VersionUtil.parseVersion("gcc 12.2", pattern))
    val matcher = CMakeCoverageToolVersionMatcher()
    val gcc = cmakeConfiguration(GCCCompilerKind, versionScript("gcc (Fake) 12.2.0"))
    fun tool(output: String) = GeneralCommandLine(versionScript(output).path)
    assertEquals(mismatch("gcov", "11.1.0", "12.2.0"), matcher.match("gcov", tool("gcov 11.1.0"), gcc, environment))
    assertNull(matcher.match("gcov", tool("gcov 12.2"), gcc, environment))
    // Output with no version counts as unknown, and an unknown version gives no mismatch.
    assertNull(matcher.match("gcov", tool("gcov: no version"), gcc, environment))
    // A version is known on both sides here, yet the MSVC compiler kind gives no mismatch.
    assertNull(matcher.match("gcov", tool("gcov 11.1.0"), cmakeConfiguration(MSVCCompilerKind, versionScript("19.38.0")), environment))
  }

  @Test
  fun `after the run GCC takes the gcov check, Clang the LLVM checks, and MSVC none`() {
    val compiler = versionScript("version 12.2.0")
    settings.gcovExecutablePath = versionScript("gcov 11.1.0").path
    settings.llvmCovExecutablePath = versionScript("LLVM version 12.2.0").path
    settings.llvmProfdataExecutablePath = versionScript("LLVM version 14.0.6").path
    fun messagesAfterRun(kind: OCCompilerKind) = cmakeConfiguration(kind, compiler).let {
      runBlockingCancellable { CMakeCoverageComposerRunner().onProcessTerminated(it, environment, ProcessEvent(0), context) }
      it.project.balloons.map { balloon -> balloon.message }
    }
    assertEquals(listOf(mismatch("gcov", "11.1.0", "12.2.0")), messagesAfterRun(GCCCompilerKind))
    // Clang checks both LLVM tools: llvm-cov at 12.2.0 matches the 12.2.0 compiler, and only
    // llvm-profdata at 14.0.6 is reported.
    assertEquals(listOf(mismatch("llvm-profdata", "14.0.6", "12.2.0")), messagesAfterRun(ClangCompilerKind))
    assertEquals(emptyList<String>(), messagesAfterRun(MSVCCompilerKind))
  }

  @Test
  fun `LLVM data is loaded before gcov data`() {
    val configuration = cmakeConfiguration(ClangCompilerKind)
    File(configuration.workingDirectory, "main.gcda").createNewFile()
    val profile = File(configuration.workingDirectory, "app.profraw").apply { createNewFile() }
    val runner = CMakeCoverageEngine().getCoverageRunner()
    val session = File("session").toPath()
    val suite = BaseCoverageSuite(configuration)
    // With both kinds of data present, llvm-cov wins and reports the profile file as its data
    // file.
    assertEquals(CoverageLoadingResult("llvm-cov", profile.toPath()), runner.loadCoverageData(session, suite, reporter))
    profile.delete()
    // Once the profile is gone, gcov loads and reports the session path.
    assertEquals(CoverageLoadingResult("gcov", session), runner.loadCoverageData(session, suite, reporter))
  }

  @Test
  fun `deleting coverage data stops at the composer where it was cancelled`() {
    val configuration = cmakeConfiguration(GCCCompilerKind)
    val gcovData = File(configuration.workingDirectory, "main.gcda").apply { createNewFile() }
    val llvmData = File(configuration.workingDirectory, "app.profraw").apply { createNewFile() }
    val cancelledAtTheSecond = object : ProgressIndicator() {
      var checks = 0

      override fun checkCanceled() {
        // The first check passes, and the second cancels and then throws from the same call.
        if (++checks == 2) cancel()
        super.checkCanceled()
      }
    }
    assertThrows<ProcessCanceledException> { CMakeCoverageComposerRunner().deleteCoverageData(configuration, environment, cancelledAtTheSecond) }
    // The gcov data was deleted before the second check threw, so the LLVM profile was left in
    // place.
    assertFalse(gcovData.exists())
    assertTrue(llvmData.exists())
  }
}
