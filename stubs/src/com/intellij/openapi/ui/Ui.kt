// Stand-in for the IDE host: balloons and a browse field.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.*
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

enum class MessageType { INFO, ERROR }

class Balloon(val message: String, val type: MessageType, private val listener: HyperlinkListener?) {
  /** Clicks the link in the message, as a user would. */
  fun activateLink() {
    listener?.hyperlinkUpdate(HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null))
  }
}

class TextFieldWithBrowseButton(textField: JTextField, browseListener: ActionListener?) : JPanel(BorderLayout()) {
  init {
    add(textField, BorderLayout.CENTER)
    add(JButton("...").apply { addActionListener(browseListener) }, BorderLayout.EAST)
  }
}
