// Stand-in for the IDE host: a browse action.
package com.intellij.ide.util

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JFileChooser
import javax.swing.JTextField

class BrowseFilesListener(private val textField: JTextField, private val descriptor: FileChooserDescriptor) : ActionListener {
  override fun actionPerformed(e: ActionEvent?) {
    // Only the descriptor's title reaches this Swing chooser; the platform listener applies the
    // whole descriptor.
    val chooser = JFileChooser(textField.text.ifEmpty { null })
    chooser.dialogTitle = descriptor.title
    if (chooser.showOpenDialog(textField) == JFileChooser.APPROVE_OPTION) {
      textField.text = chooser.selectedFile.path
    }
  }
}
