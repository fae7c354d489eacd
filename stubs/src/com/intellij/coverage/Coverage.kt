// Stand-in for the IDE host: the coverage platform.
package com.intellij.coverage

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.nio.file.Path
import javax.swing.JComponent

interface CoverageOptions {
  fun createComponent(): JComponent
  fun isModified(): Boolean
  fun apply()
  fun reset()
}

/** The settings page that holds every [CoverageOptions]; the host opens it by this class. */
class CoverageOptionsConfigurable

abstract class CoverageEngine {
  abstract fun isApplicableTo(configuration: RunConfigurationBase<*>): Boolean
  abstract fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile): Boolean
  abstract fun getPresentableText(): String
}

interface CoverageSuite

/** The suite of one coverage run: its configuration, and the environment it ran in when known. */
open class BaseCoverageSuite(val configuration: RunConfigurationBase<*>?,
                             val environment: CidrToolEnvironment? = null) : CoverageSuite

interface CoverageLoadErrorReporter

/** What a runner loaded: the runner's id and the data file it was given. */
data class CoverageLoadingResult(val runnerId: String, val dataFile: Path)

abstract class CoverageRunner {
  abstract fun getId(): String
  open fun getPresentableName(): String = getId()
  open fun getDataFileExtension(): String = ""
  open fun acceptsCoverageEngine(engine: CoverageEngine): Boolean = false
  abstract fun loadCoverageData(sessionDataFile: Path, baseCoverageSuite: CoverageSuite?,
                                reporter: CoverageLoadErrorReporter): CoverageLoadingResult

  companion object {
    private val runners = HashMap<Class<*>, CoverageRunner>()

    /** The one runner of that class, made on the first request. */
    fun getInstance(runnerClass: Class<out CoverageRunner>): CoverageRunner = synchronized(runners) {
      // Here the runner is made by reflection; the platform returns the one registered as an
      // extension.
      runners.getOrPut(runnerClass) { runnerClass.getDeclaredConstructor().newInstance() }
    }
  }
}
