package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind

object CMakeCoverageUtil {
  /** The flags that make GCC write gcov data. */
  @JvmField
  val GCC_COVERAGE_OPTIONS = arrayOf("--coverage")

  /** The flags that make a Clang-family compiler write LLVM profile data. */
  @JvmField
  val LLVM_COVERAGE_OPTIONS = arrayOf("-fprofile-instr-generate", "-fcoverage-mapping")

  /**
   * Only the type id is compared, so any configuration whose id is "CTestRunConfiguration" counts
   * as CTest, whatever its class.
   */
  fun isCTestConfiguration(configuration: RunConfiguration): Boolean = configuration.type.id == "CTestRunConfiguration"

  /**
   * Coverage is offered for CMake application configurations built by GCC or a Clang-family
   * compiler, the compilers whose coverage flags and tools this plug-in knows.
   */
  fun isCoverageApplicableTo(configuration: RunConfigurationBase<*>): Boolean =
    configuration is CMakeAppRunConfiguration &&
    CidrExecutionUtil.compilerUsed(configuration, GCCCompilerKind, ClangCompilerKind, AppleClangCompilerKind, ClangClCompilerKind)

  /**
   * The C++ compiler settings of the configuration, else its first ones; null when it has none or
   * is not a C/C++ configuration.
   */
  fun getMostRelevantCompilerSettings(configuration: RunConfiguration): OCCompilerSettings? {
    val allSettings = (configuration as? OCRunConfiguration<*, *>)?.compilerSettings ?: return null
    // For a C-only configuration there are no C++ settings, so the first ones, which are C
    // settings, are returned.
    return allSettings.find { it.languageKind == OCLanguageKind.CPP } ?: allSettings.firstOrNull()
  }
}
