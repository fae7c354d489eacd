/*
 * Coverage engine for CMake run configurations that pairs the CMake coverage runner with an
 * applicability check delegated to CMakeCoverageUtil. It also supplies the gcov/LLVM display name
 * from the coverage bundle.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageRunner
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageEngine

class CMakeCoverageEngine : CidrCoverageEngine() {
    override fun getCoverageRunner(): CoverageRunner =
        CoverageRunner.getInstance(CMakeCoverageRunner::class.java)

    /**
     * Editor highlighting is offered for every PSI file, with no language or project filter.
     */
    override fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile): Boolean = true

    override fun isApplicableTo(configuration: RunConfigurationBase<*>): Boolean =
        CMakeCoverageUtil.isCoverageApplicableTo(configuration)

    override fun getPresentableText(): String =
        CidrCoverageBundle.message("gcov.llvm.name")
}
