/*
 * Builds the settings panel for the coverage tools: a branch-coverage checkbox and path fields for
 * gcov, llvm-cov and llvm-profdata. It keeps the tool paths in CLionCoverageSettings and the
 * branch flag in the shared CidrCoverageSettings. createComponent must run first, because it
 * creates the fields that isModified, apply and reset dereference with !!. Those three methods
 * compare, write or reload values between the fields and the two settings objects.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageOptions
import com.intellij.ide.util.BrowseFilesListener
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.NlsSafe
import com.intellij.tools.ToolsBundle
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import javax.swing.JComponent
import org.jetbrains.annotations.Nls

class CLionCoverageOptions : CoverageOptions {
  /**
   * These stay null until createComponent runs. Calling any other override before it throws a
   * NullPointerException.
   */
  private var gcovExecutableTextField: JBTextField? = null
  private var llvmCovExecutableTextField: JBTextField? = null
  private var llvmProfdataExecutableTextField: JBTextField? = null
  private var branchCoverageCheckBox: JBCheckBox? = null
  /**
   * Both settings instances are looked up once, when the object is built, and reused by every
   * method.
   */
  private val commonCoverageSettings = CidrCoverageSettings.getInstance()
  private val clionCoverageSettings = CLionCoverageSettings.getInstance()

  override fun createComponent(): JComponent {
    // The fields are created before the panel because the rows below wrap these same instances.
    gcovExecutableTextField = createExecutableField(clionCoverageSettings.gcovExecutablePath)
    llvmCovExecutableTextField = createExecutableField(clionCoverageSettings.llvmCovExecutablePath)
    llvmProfdataExecutableTextField = createExecutableField(clionCoverageSettings.llvmProfdataExecutablePath)

    val panel = panel {
      row {
        // The checkbox starts from the stored flag, and .component keeps the raw checkbox for
        // later reads.
        branchCoverageCheckBox = checkBox(CidrCoverageBundle.message("show.branch.coverage.checkbox"))
          .selected(commonCoverageSettings.branchCoverage)
          .comment(CidrCoverageBundle.message("show.branch.coverage.hint"))
          .component
      }
      row(CidrCoverageBundle.message("gcov.binary.row.title")) {
        createTextFieldWithBrowseButton("gcov", gcovExecutableTextField!!)
      }
      row(CidrCoverageBundle.message("llvm.cov.binary.row.title")) {
        createTextFieldWithBrowseButton("llvm-cov", llvmCovExecutableTextField!!)
      }
      row(CidrCoverageBundle.message("llvm.profdata.binary.row.title")) {
        createTextFieldWithBrowseButton("llvm-profdata", llvmProfdataExecutableTextField!!)
      }
    }

    return panel.withBorder(IdeBorderFactory.createTitledBorder(ToolsBundle.message("tools.settings")))
  }

  override fun isModified(): Boolean {
    // orEmpty makes a null stored path equal an empty field. For example, stored null and field ""
    // gives "" != "" = false, so the form counts as unmodified.
    return gcovExecutableTextField!!.text != clionCoverageSettings.gcovExecutablePath.orEmpty()
           || llvmCovExecutableTextField!!.text != clionCoverageSettings.llvmCovExecutablePath.orEmpty()
           || llvmProfdataExecutableTextField!!.text != clionCoverageSettings.llvmProfdataExecutablePath.orEmpty()
           || branchCoverageCheckBox!!.isSelected != commonCoverageSettings.branchCoverage
  }

  override fun apply() {
    // A blank field is stored as "", so after apply a path that was null becomes an empty string.
    clionCoverageSettings.gcovExecutablePath = gcovExecutableTextField!!.text
    clionCoverageSettings.llvmCovExecutablePath = llvmCovExecutableTextField!!.text
    clionCoverageSettings.llvmProfdataExecutablePath = llvmProfdataExecutableTextField!!.text
    commonCoverageSettings.branchCoverage = branchCoverageCheckBox!!.isSelected
  }

  override fun reset() {
    // A null stored path leaves the field empty, which keeps it consistent with how isModified
    // treats null.
    gcovExecutableTextField!!.text = clionCoverageSettings.gcovExecutablePath
    llvmCovExecutableTextField!!.text = clionCoverageSettings.llvmCovExecutablePath
    llvmProfdataExecutableTextField!!.text = clionCoverageSettings.llvmProfdataExecutablePath
    branchCoverageCheckBox!!.isSelected = commonCoverageSettings.branchCoverage
  }

  /**
   * This is an extension on Row so it can call cell(). The browse button writes the chosen file
   * into the given field, which is the same instance isModified and apply read.
   */
  private fun Row.createTextFieldWithBrowseButton(@NlsSafe toolName: String,
                                                  textField: JBTextField): Cell<TextFieldWithBrowseButton> {
    return this.cell(
      TextFieldWithBrowseButton(
        textField,
        BrowseFilesListener(textField,
                            FileChooserDescriptorFactory.createSingleFileDescriptor()
                              .withTitle(CidrCoverageBundle.message("tool.executable.path", toolName)))))
      .align(AlignX.FILL)
  }

  /**
   * The placeholder text shows only while the field is empty, for example when the stored path is
   * null.
   */
  private fun createExecutableField(@Nls toolPath: String?): JBTextField {
    val textField = JBTextField(toolPath)
    textField.emptyText.text = CidrCoverageBundle.message("specify.tool.path.placeholder")
    return textField
  }
}
