// Stand-in for the IDE host: version parsing.
package com.intellij.util

import com.intellij.openapi.util.Version
import java.util.regex.Pattern

object VersionUtil {
  /** The first match of [pattern] anywhere in [text]: its group 1, split on dots. */
  fun parseVersion(text: String, pattern: Pattern): Version? {
    val matcher = pattern.matcher(text)
    if (!matcher.find()) return null
    val parts = matcher.group(1).split('.').map { it.toIntOrNull() ?: 0 }
    return Version(parts[0], parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
  }
}
