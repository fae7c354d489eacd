// Stand-in for the IDE host: a log on standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun info(message: String) = System.err.println("INFO [$category] $message")

  fun warn(message: String, t: Throwable? = null) =
    System.err.println("WARN [$category] $message" + (t?.let { ": $it" } ?: ""))
}
