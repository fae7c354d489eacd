// Stand-in for the IDE host: the tools bundle.
package com.intellij.tools

import com.intellij.DynamicBundle

object ToolsBundle : DynamicBundle("messages.ToolsBundle")
