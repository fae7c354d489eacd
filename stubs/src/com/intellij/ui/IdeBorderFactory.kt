// Stand-in for the IDE host: borders.
package com.intellij.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object IdeBorderFactory {
  /**
   * A plain Swing titled border, unlike the IDE, which draws its own title style.
   */
  fun createTitledBorder(title: String): Border = BorderFactory.createTitledBorder(title)
}
