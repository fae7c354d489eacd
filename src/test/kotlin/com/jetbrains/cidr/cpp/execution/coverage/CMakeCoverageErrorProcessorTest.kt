/*
 * Covers the balloons that CMakeCoverageErrorProcessor shows when coverage data is missing or a
 * run throws. A fresh "Coverage" executor is registered before each test; it records each rerun
 * instead of running it. Tests follow a balloon's link and then check three things: the compiler
 * switches installed for each compiler kind, whether a rerun was queued, and any manual-run
 * message. The processor, the executor registry and the balloons are shared state that the helpers
 * read.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageOptionsConfigurable
import com.intellij.execution.*
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.lang.workspace.compiler.*
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class CMakeCoverageErrorProcessorTest {
  private val processor = CMakeCoverageErrorProcessor()
  private val llvmFlags = CMakeCoverageUtil.LLVM_COVERAGE_OPTIONS
  private val manualRun = MessageType.INFO to CidrCoverageBundle.message("coverage.auto.fix.manual.execution")
  /** Each rerun: its configuration, execution id, and whether it ran on the Swing event thread. */
  private val reruns = mutableListOf<Triple<Any, Long, Boolean>>()

  @BeforeEach
  fun registerCoverageExecutor() {
    // The registry is application-wide, so each test replaces the entry. The entry one test
    // removes is back for the next.
    ExecutorRegistry.getInstance().executors["Coverage"] = Executor {
      reruns += Triple(it.runnerAndConfigurationSettings.configuration, it.executionId, SwingUtilities.isEventDispatchThread())
    }
  }

  /**
   * Tests whose link should rerun coverage register the configuration first, in its own project's
   * RunManager.
   */
  private fun registered(configuration: CMakeAppRunConfiguration) =
    configuration.also { RunManager.getInstance(it.project).addConfiguration(it) }

  private fun CMakeAppRunConfiguration.notFound() = apply { processor.onCodeCoverageNotFound(this, project) }

  /** Follows the link of the only balloon and returns the last balloon after it. */
  private fun CMakeAppRunConfiguration.followLink(): Pair<MessageType, String> {
    project.balloons.single().activateLink()
    // The rerun is queued on the Swing event thread. Waiting for an empty task lets it finish
    // before the balloons and reruns are read.
    SwingUtilities.invokeAndWait {}
    return project.balloons.last().let { it.type to it.message }
  }

  @Test
  fun `coverage not found offers the flags, and the link installs them and reruns coverage`() {
    val configuration = registered(cmakeConfiguration(GCCCompilerKind)).notFound()
    val offer = MessageType.ERROR to CidrCoverageBundle.message("coverage.not.found.auto.fix")
    // After a successful rerun, the last balloon is still the error offer itself: the link adds no
    // balloon of its own.
    assertEquals(offer, configuration.followLink())
    assertEquals(listOf("--coverage"), configuration.switches())
    val (rerunConfiguration, executionId, onEventThread) = reruns.single()
    assertSame(configuration, rerunConfiguration)
    // The stub counter starts at 0 and each new id is incremented first, so any assigned id is 1
    // or more.
    assertNotEquals(0L, executionId)
    assertTrue(onEventThread)
  }

  @Test
  fun `the installer takes GCC flags for GCC and CTest, LLVM flags for Clang, and none for MSVC`() {
    // For a compiler with no installer, such as MSVC, this gives null, and the switches are not
    // read.
    fun installed(configuration: CMakeAppRunConfiguration) = CMakeCoverageBuildOptionsInstallerFactory().getInstaller(configuration)
      ?.let { it.install({}, configuration, configuration.project); configuration.switches() }
    // The installer replaces the other family's flags. A GCC build that starts with the LLVM flags
    // ends with only "--coverage", and a Clang build does the reverse.
    assertEquals(listOf("--coverage"), installed(cmakeConfiguration(GCCCompilerKind, null, *llvmFlags)))
    assertEquals(llvmFlags.toList(), installed(cmakeConfiguration(ClangCompilerKind, null, "--coverage")))
    // A CTest configuration gets the GCC flag even when Clang builds it.
    assertEquals(listOf("--coverage"), installed(cmakeConfiguration(ClangCompilerKind, typeId = "CTestRunConfiguration")))
    assertNull(installed(cmakeConfiguration(MSVCCompilerKind)))
    val msvc = cmakeConfiguration(MSVCCompilerKind).notFound()
    // Without an installer, the message is plain text naming the configuration, with no fix
    // offered.
    assertEquals("No coverage data was found for app", msvc.project.balloons.single().message)
  }

  @Test
  fun `a CTest run built with the LLVM flags is offered the CTest fix, and it or a run without executor is rerun by hand`() {
    val ctestFix = CidrCoverageBundle.message("coverage.not.found.ctest.fix")
    fun ctest() = registered(cmakeConfiguration(ClangCompilerKind, null, *llvmFlags, typeId = "CTestRunConfiguration"))
    assertEquals(ctestFix, ctest().notFound().project.balloons.single().message)
    // A CTest configuration that failed with an ExecutionException gets the same CTest fix as one
    // with missing data.
    val failed = ctest()
    processor.onException(ExecutionException("llvm-cov failed"), failed, failed.project)
    assertEquals(ctestFix, failed.project.balloons.single().message)
    assertEquals(manualRun, failed.followLink())
    assertEquals(listOf("--coverage"), failed.switches())
    // The CTest fix installs "--coverage" but queues no rerun; the user is told to run coverage
    // again by hand.
    assertEquals(emptyList<Any>(), reruns)
    ExecutorRegistry.getInstance().executors.remove("Coverage")
    // With no "Coverage" executor registered, the GCC fix still installs its flags but can only
    // ask for a manual run.
    assertEquals(manualRun, registered(cmakeConfiguration(GCCCompilerKind)).notFound().followLink())
  }

  @Test
  fun `a failed run links to the coverage settings, and other exceptions go to the base processor`() {
    val configuration = cmakeConfiguration(GCCCompilerKind, null, "--coverage")
    processor.onException(ExecutionException("gcov not found"), configuration, configuration.project)
    val balloon = configuration.project.balloons.single()
    assertEquals(CidrCoverageBundle.message("coverage.message.with.configure", "gcov not found"), balloon.message)
    balloon.activateLink()
    assertEquals(CoverageOptionsConfigurable::class.java, ShowSettingsUtil.getInstance().lastShownConfigurable)
    // Any exception other than ExecutionException gets the base processor's message, "Coverage of
    // <name> failed: <message>".
    processor.onException(IllegalStateException("broken"), configuration, configuration.project)
    assertEquals("Coverage of app failed: broken", configuration.project.balloons.last().message)
  }
}
