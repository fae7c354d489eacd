// Stand-in for the IDE host: process results.
package com.intellij.execution.process

class ProcessEvent(val exitCode: Int)

class ProcessOutput(val stdout: String, val exitCode: Int)
