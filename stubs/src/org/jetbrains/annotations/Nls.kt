// Stand-in for the IDE host: user-visible text.
package org.jetbrains.annotations

annotation class Nls
