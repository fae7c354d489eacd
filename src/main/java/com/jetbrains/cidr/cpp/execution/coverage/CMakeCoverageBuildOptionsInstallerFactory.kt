/*
 * Picks the CMake build-options installer that adds a coverage profile for a run configuration. It
 * chooses the GCC option layout for GCC or CTest configurations and the LLVM layout for
 * Clang-family compilers. Both installers get the same profile name suffix. It returns null when
 * the configuration is not a CMake application configuration or uses none of the listed compilers.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.RunConfigurationBase
import com.jetbrains.cidr.cpp.cmake.CMakeBuildOptionsInstaller
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind

class CMakeCoverageBuildOptionsInstallerFactory {
  fun getInstaller(configuration: RunConfigurationBase<*>?): CMakeBuildOptionsInstaller? {
    // Any other configuration type, including null, gets no installer.
    if (configuration !is CMakeAppRunConfiguration) {
      return null
    }

    // The order of the branches matters. A CTest configuration always gets the GCC layout, even
    // when Clang is the compiler. The second list passed is the other toolchain's options.
    return when {
      // This matches if either holds, so a CTest configuration matches here before the Clang check
      // is reached.
      CidrExecutionUtil.compilerUsed(configuration, GCCCompilerKind) ||
      CMakeCoverageUtil.isCTestConfiguration(configuration) ->
        CMakeBuildOptionsInstaller(
          CidrCoverageBundle.message("coverage.profile.name.suffix"),
          CMakeCoverageUtil.GCC_COVERAGE_OPTIONS,
          CMakeCoverageUtil.LLVM_COVERAGE_OPTIONS)
      // Any of Clang, Apple Clang or clang-cl selects the LLVM layout.
      CidrExecutionUtil.compilerUsed(configuration, ClangCompilerKind, AppleClangCompilerKind, ClangClCompilerKind) ->
        CMakeBuildOptionsInstaller(
          CidrCoverageBundle.message("coverage.profile.name.suffix"),
          CMakeCoverageUtil.LLVM_COVERAGE_OPTIONS,
          CMakeCoverageUtil.GCC_COVERAGE_OPTIONS)
      else -> null
    }
  }
}
