// The example plays the IDE host: it runs coverage of a CMake application through the plug-in. The
// argument names the compiler (gcc by default); "settings" shows the coverage settings page.
package example

import com.intellij.coverage.*
import com.intellij.execution.*
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.*
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.coverage.*
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.*
import com.jetbrains.cidr.lang.workspace.compiler.*
import java.awt.BorderLayout
import java.io.File
import java.nio.file.Files
import javax.swing.*

fun main(args: Array<String>) {
  // With no argument the run uses "gcc"; any first argument other than "settings" is taken as the
  // compiler command, for example "clang" or "/usr/bin/gcc-12".
  if (args.firstOrNull() == "settings") showSettingsPage() else CoverageRun(args.firstOrNull() ?: "gcc").start()
}

private class CoverageRun(private val compiler: String) {
  private val project = Project("example")
  private val directory = Files.createTempDirectory("cmake-coverage").toFile()
  /**
   * The kind is picked by substring: "clang", "clang-15" or "/usr/bin/clang" give the Clang kind,
   * and any other name, even "cc", gives the GCC kind. The settings start with no switches, so the
   * first build has no coverage flags.
   */
  private val compilerSettings = OCCompilerSettings(OCLanguageKind.C, if ("clang" in compiler) ClangCompilerKind else GCCCompilerKind,
                                                    File(compiler), directory)
  /**
   * The configuration's working directory is the temporary directory, so the build, the program
   * and its coverage data all share it.
   */
  private val configuration = CMakeAppRunConfiguration(project, "app", directory, listOf(compilerSettings))
  private val environment = CidrToolEnvironment()
  private val engine = CMakeCoverageEngine()
  private val hooks = CMakeCoverageComposerRunner()

  fun start() {
    File(directory, "main.c").writeText("#include <stdio.h>\nint main(void) { puts(\"hello\"); }\n")
    RunManager.getInstance(project).addConfiguration(configuration)
    // The not-found balloon's link reruns coverage through the executor registered as "Coverage";
    // this one sends that rerun back into run with firstRun false.
    ExecutorRegistry.getInstance().executors["Coverage"] = Executor {
      println("Coverage executor: run #${it.executionId} of ${it.runnerAndConfigurationSettings.configuration.name}")
      run(firstRun = false)
    }
    // This prints false for a compiler kind outside GCC and the Clang family; the run goes ahead
    // anyway.
    println("${engine.getPresentableText()} applies to ${configuration.name} built by $compiler: ${engine.isApplicableTo(configuration)}")
    run(firstRun = true)
    SwingUtilities.invokeAndWait {} // waits for the rerun, which starts on the Swing event thread
  }

  private fun run(firstRun: Boolean) {
    // The switches are read on each run because the balloon's link installs the coverage flags
    // into this same settings object before the rerun.
    val build = GeneralCommandLine(compiler, *compilerSettings.compilerSwitches.toTypedArray(), "main.c", "-o", "app")
    println("Build in $directory: ${build.command}")
    // A failed build throws IllegalStateException here; on the rerun, that happens inside the
    // executor on the Swing thread.
    check(environment.hostMachine.runProcess(build.apply { workDirectory = directory }, 60_000).exitCode == 0) { "the build failed" }
    // Old data is deleted first, so the check below sees only this run's data.
    hooks.deleteCoverageData(configuration, environment, ProgressIndicator())
    val app = GeneralCommandLine(File(directory, "app").path)
    // The same context is passed to both hooks below, so what the first one stores can reach the
    // second.
    val context = ConfigurationExtensionContext()
    try {
      // The hook may add variables to app's environment, such as LLVM_PROFILE_FILE, before the
      // program starts.
      runBlockingCancellable { hooks.onBeforeProcessExecution(configuration, environment, app, context) }
      println("Before the run, the command line's environment: ${app.environment}")
      val output = environment.hostMachine.runProcess(app, 10_000)
      print("The program printed: ${output.stdout}")
      println("Compiler version: ${CMakeCoverageToolVersionMatcher().getCompilerVersion(configuration, environment)}")
      // If onProcessTerminated adds a balloon, the count changes; that balloon is a
      // version-mismatch report.
      val shown = project.balloons.size
      runBlockingCancellable { hooks.onProcessTerminated(configuration, environment, ProcessEvent(output.exitCode), context) }
      if (project.balloons.size == shown) println("Version check: the coverage tools match the compiler, or are unknown")
    }
    catch (e: ExecutionException) {
      // An ExecutionException from a hook becomes a balloon that links to the coverage settings.
      return CMakeCoverageErrorProcessor().onException(e, configuration, project)
    }
    if (hooks.isCoverageDataExist(configuration, environment)) {
      // When there is an LLVM profile, the runner loads it ahead of gcov data and reports it as
      // the data file; otherwise it reports gcov with the directory given here.
      val result = engine.getCoverageRunner()
        .loadCoverageData(directory.toPath(), BaseCoverageSuite(configuration, environment), object : CoverageLoadErrorReporter {})
      return println("Coverage data loaded by the ${result.runnerId} runner from ${result.dataFile}")
    }
    println("No coverage data")
    CMakeCoverageErrorProcessor().onCodeCoverageNotFound(configuration, project)
    // Only the first run follows the link. A rerun that still finds no data stops here instead of
    // asking for another rerun.
    if (firstRun) {
      println("Following the balloon's link")
      project.balloons.last().activateLink()
    }
  }
}

private fun showSettingsPage() {
  val settings = CLionCoverageSettings.getInstance()
  // The page reads the stored values when it is created, so this path shows up in the gcov field.
  settings.gcovExecutablePath = "/usr/bin/gcov" // as if stored by an earlier session
  val options = CLionCoverageOptions()
  // Each button prints the stored values after its action. This shows that Apply writes the fields
  // into the settings and Reset reads the settings back into the fields.
  fun button(text: String, action: () -> Unit) = JButton(text).apply {
    addActionListener {
      action()
      println("Stored: ${settings.gcovExecutablePath}, ${settings.llvmCovExecutablePath}, ${settings.llvmProfdataExecutablePath}, " +
              "branch coverage ${CidrCoverageSettings.getInstance().branchCoverage}")
    }
  }
  JDialog(null as JFrame?, "Coverage settings", true).apply { // modal: returns once closed
    add(options.createComponent())
    add(JPanel().apply { add(button("Apply", options::apply)); add(button("Reset", options::reset)) }, BorderLayout.SOUTH)
    defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    pack()
    isVisible = true
  }
}
