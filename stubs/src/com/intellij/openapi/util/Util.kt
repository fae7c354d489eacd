// Stand-in for the IDE host: versions and text markers.
package com.intellij.openapi.util

annotation class NlsSafe

/** A version of up to three numbers; a missing one is 0. */
data class Version(val major: Int, val minor: Int, val bugfix: Int) {
  override fun toString() = "$major.$minor.$bugfix"
}
