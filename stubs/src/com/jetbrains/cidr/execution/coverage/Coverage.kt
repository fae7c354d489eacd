// Stand-in for the IDE host: its C/C++ coverage support, which the plug-in extends.
package com.jetbrains.cidr.execution.coverage

import com.intellij.DynamicBundle
import com.intellij.coverage.BaseCoverageSuite
import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Balloon
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageComposer
import com.jetbrains.cidr.execution.coverage.gcov.GCovDataFileProvider
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageComposer
import com.jetbrains.cidr.execution.coverage.llvm.LLVMDataFileProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import java.io.File
import javax.swing.event.HyperlinkListener

object CidrCoverageBundle : DynamicBundle("messages.CidrCoverageBundle")

val cidrCoverageLog = Logger("cidr.coverage")

class CidrCoverageSettings {
  var branchCoverage = false

  companion object {
    private val instance = CidrCoverageSettings()
    fun getInstance() = instance
  }
}

/** Prepares a run for one kind of coverage data and handles it after the run. */
abstract class CidrCoverageComposer {
  abstract fun getCoverageRunnerId(): String

  open fun beforeProcessExecution(configuration: CidrRunConfiguration<*, *>, environment: CidrToolEnvironment,
                                  cmdLine: GeneralCommandLine, context: ConfigurationExtensionContext) {}

  open fun afterProcessTerminated(configuration: OCRunConfiguration<*, *>, environment: CidrToolEnvironment,
                                  event: ProcessEvent, context: ConfigurationExtensionContext) {
    println("${getCoverageRunnerId()} composer: ${configuration.name} exited with code ${event.exitCode}")
  }

  companion object {
    /** The registered composers, in order. */
    val composers = mutableListOf(GCovCoverageComposer(), LLVMCoverageComposer())
    fun getAllComposers(): List<CidrCoverageComposer> = composers
  }
}

/** The coverage data files of one runner for a C/C++ configuration. */
abstract class CidrCoverageDataFileProvider {
  abstract fun getLocalCoverageDataPath(configuration: RunConfiguration): String?

  /** The existing data files. */
  protected abstract fun dataFiles(configuration: RunConfiguration): List<File>

  protected fun workingDirectory(configuration: RunConfiguration) = (configuration as OCRunConfiguration<*, *>).workingDirectory

  fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment) = dataFiles(configuration).isNotEmpty()

  fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment) {
    dataFiles(configuration).forEach { it.delete() }
  }

  companion object {
    fun getInstance(configuration: RunConfiguration, coverageRunnerId: String): CidrCoverageDataFileProvider? = when {
      configuration !is OCRunConfiguration<*, *> -> null
      coverageRunnerId == "gcov" -> GCovDataFileProvider
      coverageRunnerId == "llvm-cov" -> LLVMDataFileProvider
      else -> null
    }
  }
}

object CidrCoverageUtil {
  /** Prints the balloon and keeps it, with its link listener, on the project. */
  fun showBalloon(message: String, type: MessageType, listener: HyperlinkListener?, project: Project) {
    println("$type balloon: $message")
    project.balloons += Balloon(message, type, listener)
  }

  fun getEnvironment(suite: CoverageSuite?): CidrToolEnvironment? = (suite as? BaseCoverageSuite)?.environment
}

/** The command line of a tool: the path set for it, or its bare name when none is set. */
internal fun toolCommandLine(path: String?, toolName: String) = GeneralCommandLine(if (path.isNullOrEmpty()) toolName else path)

abstract class CidrDefaultCoverageComposerRunner {
  abstract fun isApplicableFor(configuration: CidrRunConfiguration<*, *>): Boolean

  abstract suspend fun onBeforeProcessExecution(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                                environment: CidrToolEnvironment, cmdLine: GeneralCommandLine,
                                                context: ConfigurationExtensionContext)

  abstract suspend fun onProcessTerminated(configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
                                           environment: CidrToolEnvironment, event: ProcessEvent,
                                           context: ConfigurationExtensionContext)

  abstract fun isCoverageDataExist(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                   environment: CidrToolEnvironment): Boolean

  abstract fun deleteCoverageData(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                  environment: CidrToolEnvironment, indicator: ProgressIndicator)
}

abstract class CidrCoverageEngine : CoverageEngine() {
  abstract fun getCoverageRunner(): CoverageRunner
}

abstract class CidrCoverageErrorProcessor {
  abstract fun isAvailable(configuration: RunConfiguration): Boolean

  open fun onCodeCoverageNotFound(configuration: RunConfigurationBase<*>, project: Project) {
    CidrCoverageUtil.showBalloon("No coverage data was found for ${configuration.name}", MessageType.ERROR, null, project)
  }

  open fun onException(exception: Exception, configuration: RunConfigurationBase<*>, project: Project) {
    CidrCoverageUtil.showBalloon("Coverage of ${configuration.name} failed: ${exception.message}", MessageType.ERROR, null, project)
  }
}
