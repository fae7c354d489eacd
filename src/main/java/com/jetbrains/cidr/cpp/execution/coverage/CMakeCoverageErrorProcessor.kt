/*
 * Handles coverage failures for CMake application run configurations by offering to add the
 * missing coverage compiler flags, then rerunning coverage. When coverage data is missing, or an
 * ExecutionException occurs for a CTest configuration built with the LLVM coverage switches, it
 * asks the build-options installer factory for an installer. If one can install, an error
 * balloon's link runs it, and the installer's callback tries to rerun the configuration with the
 * "Coverage" executor. Otherwise it falls back to the base processor, or for other
 * ExecutionExceptions to a balloon linking to the coverage settings.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageOptionsConfigurable
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.ExecutorRegistry
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageErrorProcessor
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration

import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

import org.jetbrains.annotations.Nls

class CMakeCoverageErrorProcessor : CidrCoverageErrorProcessor() {
  /**
   * Restricts this processor to CMakeAppRunConfiguration instances.
   */
  override fun isAvailable(configuration: RunConfiguration) = configuration is CMakeAppRunConfiguration

  override fun onCodeCoverageNotFound(configuration: RunConfigurationBase<*>, project: Project) {
    // The message is chosen before the installer check so that the balloon names the
    // CTest-specific fix when that case applies.
    val fixSuggestion = getFixMessageOnCoverageNotFound(configuration)
    // A shown install balloon replaces the base not-found handling; the base behaviour runs only
    // when no installer can act.
    if (tryInstallCoverageOptions(fixSuggestion, configuration, project)) return

    super.onCodeCoverageNotFound(configuration, project)
  }

  override fun onException(exception: Exception, configuration: RunConfigurationBase<*>, project: Project) {
    // Only ExecutionException gets the CMake-specific handling; every other exception goes
    // straight to the base class.
    if (exception is ExecutionException) {
      // CTest configuration built with LLVM coverage flags: try to install the required options first
      if (isCTestWithLLVMCodeCoverageExecution(configuration)) {
        val fixSuggestion = CidrCoverageBundle.message("coverage.not.found.ctest.fix")
        if (tryInstallCoverageOptions(fixSuggestion, configuration, project)) return
      }

      cidrCoverageLog.warn("Coverage failed with error", exception)
      // The balloon embeds the exception text, and its link opens the coverage options page; only
      // ACTIVATED events react, so hovering over the link does nothing.
      CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.message.with.configure", exception.message), MessageType.ERROR, HyperlinkListener { e ->
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
          ShowSettingsUtil.getInstance().showSettingsDialog(project, CoverageOptionsConfigurable::class.java)
        }
      }, project)
    }
    else super.onException(exception, configuration, project)
  }

  /**
   * Returns true as soon as the balloon is shown, not when installation succeeds, because
   * installing happens later and only if the user clicks the link.
   */
  private fun tryInstallCoverageOptions(message: String, configuration: RunConfigurationBase<*>, project: Project): Boolean {
    val installer = CMakeCoverageBuildOptionsInstallerFactory().getInstaller(configuration)
    if (installer != null && installer.canInstall(configuration, project)) {
      CidrCoverageUtil.showBalloon(message, MessageType.ERROR, HyperlinkListener { event ->
        if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
          // The installer gets the rerun callback to call after it adds the flags; a false result
          // means it could not add them, so a second balloon reports the failure.
          if (!installer.install({ rerunCoverageCallback(configuration, project) }, configuration, project)) {
            cidrCoverageLog.warn("Failed to add required flags automatically")
            CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.auto.fix.failed"), MessageType.ERROR, null, project)
          }
        }
      }, project)
      return true
    }

    return false
  }

  @Nls
  private fun getFixMessageOnCoverageNotFound(configuration: RunConfigurationBase<*>): String {
    if (isCTestWithLLVMCodeCoverageExecution(configuration))
      return CidrCoverageBundle.message("coverage.not.found.ctest.fix")

    return CidrCoverageBundle.message("coverage.not.found.auto.fix")
  }

  /**
   * True only for configurations that CMakeCoverageUtil treats as CTest and that were compiled
   * with the LLVM coverage switches it lists.
   */
  private fun isCTestWithLLVMCodeCoverageExecution(configuration: RunConfigurationBase<*>): Boolean {
    if (CMakeCoverageUtil.isCTestConfiguration(configuration)) {
      if (CidrExecutionUtil.compiledWithCompilerSwitches(configuration as OCRunConfiguration<*, *>,
                                                         CMakeCoverageUtil.LLVM_COVERAGE_OPTIONS.toList()))
        return true
    }

    return false
  }

  private fun rerunCoverageCallback(configuration: RunConfiguration, project: Project) {
    // Short-circuits so configurations with the CTest type id are never rerun automatically; both
    // that case and a failed rerun setup end in the manual-run hint.
    if (isCTestExecution(configuration) || !doRerunCoverageCallback(configuration, project)) {
      //run it manually
      CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.auto.fix.manual.execution"), MessageType.INFO, null, project)
    }
  }

  private fun isCTestExecution(configuration: RunConfiguration) = configuration.type.id == "CTestRunConfiguration"

  private fun doRerunCoverageCallback(configuration: RunConfiguration, project: Project): Boolean {
    // Each missing piece (the "Coverage" executor, the settings found by this configuration's
    // name, or the built environment) returns false so the caller shows the manual-run hint.
    val executor = ExecutorRegistry.getInstance().getExecutorById("Coverage") ?: return false
    val target = ExecutionTargetManager.getInstance(project).activeTarget
    val configurationSettings = RunManager.getInstance(project).findConfigurationByName(configuration.name) ?: return false
    val environment = ExecutionUtil.createEnvironment(executor, configurationSettings)?.target(target)?.build() ?: return false
    // A fresh execution id comes from a throwaway environment, so the rerun is treated as a new
    // execution rather than reusing a previous id.
    environment.executionId = ExecutionEnvironment().assignNewExecutionId()

    // Execution is queued on the EDT, so true means only that the run was scheduled, not that it
    // started or succeeded.
    runInEdt { environment.runner.execute(environment) }
    return true
  }
}
