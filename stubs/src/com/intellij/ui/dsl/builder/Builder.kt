// Stand-in for the IDE host: a form builder over GridBagLayout.
package com.intellij.ui.dsl.builder

import com.intellij.ui.components.JBCheckBox
import java.awt.*
import javax.swing.*
import javax.swing.border.Border

/**
 * Only FILL exists in this stub, whereas the real UI DSL's AlignX also offers LEFT, CENTER and
 * RIGHT.
 */
enum class AlignX { FILL }

/** Rows of a form: a row's title in the first column, its cell in the second, a comment below. */
class Panel internal constructor() : JPanel(GridBagLayout()) {
  private var lines = 0

  fun row(title: String? = null, init: Row.() -> Unit): Row {
    val line = lines
    lines += 2
    title?.let { add(JLabel(it), constraints(0, line)) }
    return Row(this, line).apply(init)
  }

  fun withBorder(border: Border): JComponent = apply { this.border = border }

  internal fun constraints(x: Int, y: Int) = GridBagConstraints().apply {
    gridx = x
    gridy = y
    anchor = GridBagConstraints.WEST
    insets = Insets(2, 4, 2, 4)
  }
}

fun panel(init: Panel.() -> Unit): Panel = Panel().apply(init)

class Row internal constructor(private val panel: Panel, private val line: Int) {
  fun <T : JComponent> cell(component: T): Cell<T> {
    // Every cell of a row goes into grid column 1 of the same line here, so a second cell in one
    // row lands on the first; the real DSL lays a row's cells side by side.
    panel.add(component, panel.constraints(1, line))
    return Cell(component, panel, line)
  }

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))
}

class Cell<out T : JComponent> internal constructor(val component: T, private val panel: Panel, private val line: Int) {
  fun comment(text: String): Cell<T> = apply {
    panel.add(JLabel(text).apply { foreground = Color.GRAY }, panel.constraints(1, line + 1))
  }

  fun align(align: AlignX): Cell<T> = apply {
    val layout = panel.layout as GridBagLayout
    layout.setConstraints(component, layout.getConstraints(component).apply {
      if (align == AlignX.FILL) {
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
      }
    })
  }
}

fun <T : JToggleButton> Cell<T>.selected(value: Boolean): Cell<T> = apply { component.isSelected = value }
