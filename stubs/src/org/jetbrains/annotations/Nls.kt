// Stand-in for the IDE host: marks text that is shown to the user.
package org.jetbrains.annotations

annotation class Nls
