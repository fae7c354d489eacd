// Stand-in for the IDE host: compiler settings.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

enum class OCLanguageKind { C, CPP }

/** A compiler that builds the configuration's target, and the switches it is given. */
class OCCompilerSettings(val languageKind: OCLanguageKind, val compilerKind: OCCompilerKind, val compilerExecutable: File?,
                         val compilerWorkingDir: File?, val compilerSwitches: MutableList<String> = mutableListOf())

abstract class OCRunConfiguration<BC, TARGET : CidrBuildTarget<*>>(project: Project, name: String, typeId: String,
                                                                  val workingDirectory: File,
                                                                  val compilerSettings: List<OCCompilerSettings>)
  : CidrRunConfiguration<BC, TARGET>(project, name, typeId)
