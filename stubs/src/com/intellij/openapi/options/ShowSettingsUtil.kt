// Stand-in for the IDE host: opening settings, reported.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

class ShowSettingsUtil {
  /** The settings page asked for last, or null. */
  var lastShownConfigurable: Class<*>? = null
    private set

  /**
   * This stub only prints and records the page; the platform opens the settings dialog.
   */
  fun showSettingsDialog(project: Project, configurableClass: Class<*>) {
    println("Settings of ${project.name} opened at ${configurableClass.simpleName}")
    lastShownConfigurable = configurableClass
  }

  companion object {
    private val instance = ShowSettingsUtil()
    fun getInstance() = instance
  }
}
