/*
 * Checks the coverage settings page against the two application-wide settings objects. Its fields
 * and checkbox are filled from CLionCoverageSettings and CidrCoverageSettings when the page is
 * created, and editing them makes isModified true. apply writes the fields back, with a cleared
 * field stored as an empty string rather than null. reset reloads values that were changed behind
 * the page.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import java.awt.Component
import java.awt.Container
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CLionCoverageOptionsTest {
  /**
   * The walk is depth-first in layout order, so the three text fields come out as gcov, llvm-cov,
   * llvm-profdata; the indexes below depend on that order.
   */
  private fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  @Test
  fun `the settings page shows, applies and resets the stored settings`() {
    val paths = CLionCoverageSettings.getInstance()
    val common = CidrCoverageSettings.getInstance()
    paths.gcovExecutablePath = "/opt/gcov"
    paths.llvmCovExecutablePath = "/opt/llvm-cov"
    paths.llvmProfdataExecutablePath = "/opt/llvm-profdata"
    common.branchCoverage = false
    val options = CLionCoverageOptions()
    val page = options.createComponent() as Container
    val fields = page.all().filterIsInstance<JBTextField>()
    val checkBox = page.all().filterIsInstance<JBCheckBox>().single()
    assertEquals(listOf("/opt/gcov", "/opt/llvm-cov", "/opt/llvm-profdata"), fields.map { it.text })
    assertFalse(options.isModified())

    fields[0].text = ""
    fields[2].text = "/usr/bin/llvm-profdata"
    assertTrue(options.isModified())
    options.apply()
    assertEquals(listOf("", "/opt/llvm-cov", "/usr/bin/llvm-profdata"),
                 listOf(paths.gcovExecutablePath, paths.llvmCovExecutablePath, paths.llvmProfdataExecutablePath))
    assertFalse(options.isModified())
    // A cleared field shows the placeholder text in place of a path.
    assertEquals(CidrCoverageBundle.message("specify.tool.path.placeholder"), fields[0].emptyText.text)

    checkBox.isSelected = true
    assertTrue(options.isModified())
    options.apply()
    assertTrue(common.branchCoverage)

    // These values are changed behind the page, so only reset can bring them back into the fields.
    paths.gcovExecutablePath = "/opt/gcov"
    common.branchCoverage = false
    options.reset()
    assertEquals("/opt/gcov", fields[0].text)
    assertFalse(checkBox.isSelected)
    assertFalse(options.isModified())
  }
}
