// Stand-in for the IDE host: a project.
package com.intellij.openapi.project

import com.intellij.openapi.ui.Balloon

class Project(val name: String) {
  /** Balloons shown in this project, the newest last. */
  val balloons = mutableListOf<Balloon>()
  private val services = HashMap<Class<*>, Any>()

  /**
   * Builds the service with create on first request; the IDE's getService takes no factory.
   */
  fun <T : Any> getService(serviceClass: Class<T>, create: () -> T): T =
    synchronized(services) { serviceClass.cast(services.getOrPut(serviceClass, create)) }
}
