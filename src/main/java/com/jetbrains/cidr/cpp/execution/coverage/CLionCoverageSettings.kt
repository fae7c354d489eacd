package com.jetbrains.cidr.cpp.execution.coverage

/**
 * Application-wide paths of the coverage tools, edited on the coverage settings page. A null or
 * empty path means the tool is looked up by its name.
 */
class CLionCoverageSettings {
  var gcovExecutablePath: String? = null
  var llvmCovExecutablePath: String? = null
  var llvmProfdataExecutablePath: String? = null

  companion object {
    /**
     * One instance for the whole JVM, so paths set by one caller are seen by all others.
     */
    private val instance = CLionCoverageSettings()

    @JvmStatic
    fun getInstance(): CLionCoverageSettings = instance
  }
}
