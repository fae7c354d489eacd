/*
 * Coverage hooks for CMake application runs that fan each lifecycle step out to every registered
 * coverage composer. Before launch, each composer can adjust the command line. After the process
 * ends, the coverage tool version is checked against the compiler in use, and a mismatch is
 * reported as an error balloon. Then each composer handles termination. Checking for and deleting
 * coverage data both go through the data-file provider that matches each composer's runner id.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.CidrDefaultCoverageComposerRunner
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageToolProvider
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageToolsProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind

class CMakeCoverageComposerRunner : CidrDefaultCoverageComposerRunner() {

    override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>) = configuration is CMakeAppRunConfiguration

    override suspend fun onBeforeProcessExecution(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment,
        cmdLine: GeneralCommandLine,
        context: ConfigurationExtensionContext
    ) {
        CidrCoverageComposer.getAllComposers().forEach {
          // A cancellation check between composers lets a cancelled launch stop before the
          // remaining composers touch the command line.
          checkCanceled()
          it.beforeProcessExecution(configuration, environment, cmdLine, context)
        }
    }

    override suspend fun onProcessTerminated(
        configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment,
        event: ProcessEvent,
        context: ConfigurationExtensionContext
    ) {
        // The version check runs before the composers handle termination. A mismatch only shows a
        // balloon; it does not stop the composers from running.
        matchVersions(configuration, environment)

        CidrCoverageComposer.getAllComposers().forEach {
            it.afterProcessTerminated(configuration, environment, event, context)
        }
    }

    /**
     * Returns true as soon as any composer's provider reports data. A composer with no provider
     * for this configuration counts as having no data, so with no composers or no providers the
     * result is false.
     */
    override fun isCoverageDataExist(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment): Boolean =
        CidrCoverageComposer.getAllComposers().any { composer ->
            val fileProvider =
                CidrCoverageDataFileProvider.getInstance(configuration, composer.getCoverageRunnerId()) ?: return@any false
            fileProvider.isCoverageDataExist(configuration, environment)
        }

    override fun deleteCoverageData(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment, indicator: ProgressIndicator) {
        CidrCoverageComposer.getAllComposers().forEach {
            indicator.checkCanceled()
            // Composers without a data-file provider for this configuration are skipped rather
            // than ending the loop.
            val dataFileProvider = CidrCoverageDataFileProvider.getInstance(configuration, it.getCoverageRunnerId()) ?: return@forEach
            dataFileProvider.deleteCoverageData(configuration, environment)
        }
    }

    private fun matchVersions(configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment) {
        val versionMatcher = CMakeCoverageToolVersionMatcher()
        val messageToShow = when {
            // GCC is tested first, so that branch wins even if a Clang kind would also match.
            CidrExecutionUtil.compilerUsed(configuration, GCCCompilerKind) -> {
                // A missing provider or command returns from the whole method, so no balloon is
                // shown.
                val toolsProvider = GCovCoverageToolProvider.getInstance(configuration) ?: return
                val toolCommandLine = toolsProvider.createCommandLine(configuration, environment) ?: return
                versionMatcher.match(toolsProvider.getToolName(configuration), toolCommandLine, configuration, environment)
            }
            CidrExecutionUtil.compilerUsed(configuration, ClangCompilerKind, AppleClangCompilerKind, ClangClCompilerKind) -> {
                LLVMCoverageToolsProvider.getInstance(configuration)
                    ?.let { toolProvider ->
                        var coverageToolVersionMessage: String? = null
                        // The llvm-cov result is computed first. If no cov command can be created,
                        // the message stays null.
                        toolProvider.createCovCommand(configuration, environment)
                            ?.let { coverageToolVersionMessage = versionMatcher.match("llvm-cov", it, configuration, environment) }
                        toolProvider.createProfdataCommand(configuration, environment)
                            ?.let { coverageToolVersionMessage = coverageToolVersionMessage ?: versionMatcher.match("llvm-profdata", it, configuration, environment) }
                        coverageToolVersionMessage
                    }
            }
            else -> null
        }
        // A null message, whether from matching versions, an unknown compiler or missing tools,
        // shows nothing.
        messageToShow?.let {
            CidrCoverageUtil.showBalloon(it, MessageType.ERROR, null, configuration.project)
        }
    }
}
