// Stand-in for the IDE host: its C/C++ coverage support.
package com.jetbrains.cidr.execution.coverage

import com.intellij.DynamicBundle
import com.intellij.coverage.*
import com.intellij.execution.configurations.*
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.*
import com.jetbrains.cidr.execution.*
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import java.io.File
import java.nio.file.Path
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

/** Prepares a run for one runner's data: the LLVM one names the profile file in LLVM_PROFILE_FILE. */
class CidrCoverageComposer private constructor(private val coverageRunnerId: String) {
  fun getCoverageRunnerId() = coverageRunnerId

  fun beforeProcessExecution(configuration: CidrRunConfiguration<*, *>, environment: CidrToolEnvironment,
                             cmdLine: GeneralCommandLine, context: ConfigurationExtensionContext) {
    if (coverageRunnerId != "llvm-cov") return
    val provider = CidrCoverageDataFileProvider.getInstance(configuration, coverageRunnerId)!!
    cmdLine.environment["LLVM_PROFILE_FILE"] = provider.getLocalCoverageDataPath(configuration)!!
  }

  fun afterProcessTerminated(configuration: OCRunConfiguration<*, *>, environment: CidrToolEnvironment,
                             event: ProcessEvent, context: ConfigurationExtensionContext) {
    println("$coverageRunnerId composer: ${configuration.name} exited with code ${event.exitCode}")
  }

  companion object {
    private val composers = listOf(CidrCoverageComposer("gcov"), CidrCoverageComposer("llvm-cov"))
    fun getAllComposers() = composers
  }
}

/** A runner's data files in the working directory: `*.gcda` for gcov, `<name>.profraw` for LLVM. */
class CidrCoverageDataFileProvider private constructor(private val llvm: Boolean) {
  fun getLocalCoverageDataPath(configuration: RunConfiguration): String? =
    (configuration as OCRunConfiguration<*, *>).workingDirectory.let { if (llvm) File(it, configuration.name + ".profraw").path else it.path }

  private fun dataFiles(configuration: RunConfiguration): List<File> = File(getLocalCoverageDataPath(configuration)!!).let {
    if (llvm) listOf(it).filter(File::exists) else it.listFiles { file -> file.name.endsWith(".gcda") }.orEmpty().toList()
  }

  fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment) = dataFiles(configuration).isNotEmpty()

  fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment) {
    dataFiles(configuration).forEach { it.delete() }
  }

  companion object {
    private val gcov = CidrCoverageDataFileProvider(false)
    private val llvm = CidrCoverageDataFileProvider(true)

    fun getInstance(configuration: RunConfiguration, coverageRunnerId: String): CidrCoverageDataFileProvider? = when {
      configuration !is OCRunConfiguration<*, *> -> null
      coverageRunnerId == "gcov" -> gcov
      coverageRunnerId == "llvm-cov" -> llvm
      else -> null
    }
  }
}

/** The gcov or LLVM runner: its result names the runner and the file it was given. */
abstract class CidrCoverageRunner(private val id: String) : CoverageRunner() {
  override fun getId() = id

  /**
   * Nothing is read from the session file in this stub, unlike a real coverage runner, which loads
   * the file's coverage data.
   */
  override fun loadCoverageData(sessionDataFile: Path, baseCoverageSuite: CoverageSuite?, reporter: CoverageLoadErrorReporter) =
    CoverageLoadingResult(id, sessionDataFile)
}

object CidrCoverageUtil {
  /** Prints the balloon and keeps it, with its link listener, on the project. */
  fun showBalloon(message: String, type: MessageType, listener: HyperlinkListener?, project: Project) {
    // Nothing is shown on screen in this stub, whereas the IDE displays such a balloon to the
    // user.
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
