// Stand-in for the IDE host: Swing components.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Graphics
import javax.swing.JCheckBox
import javax.swing.JTextField

class JBCheckBox(text: String) : JCheckBox(text)

/** The text a component paints in place of its content while it is empty. */
class StatusText {
  var text = ""
}

class JBTextField(text: String?) : JTextField(text) {
  val emptyText = StatusText()

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isEmpty()) {
      g.color = Color.GRAY
      g.drawString(emptyText.text, insets.left + 2, insets.top + g.fontMetrics.ascent)
    }
  }
}
