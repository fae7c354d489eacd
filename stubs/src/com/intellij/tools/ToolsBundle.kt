// Stand-in for the IDE host: the message bundle of the tools settings.
package com.intellij.tools

import com.intellij.DynamicBundle

object ToolsBundle : DynamicBundle("messages.ToolsBundle")
