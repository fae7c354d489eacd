package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.*
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File
import kotlin.io.path.*

val environment = CidrToolEnvironment()

/** A CMake application named "app" in a fresh working directory, in a project of its own. */
fun cmakeConfiguration(kind: OCCompilerKind, compiler: File? = null, vararg switches: String,
                       typeId: String = "CMakeRunConfiguration"): CMakeAppRunConfiguration {
  // Each configuration gets a fresh directory, so data files from one test are never seen by
  // another.
  val directory = createTempDirectory("coverage").toFile()
  // C++ settings are what getMostRelevantCompilerSettings prefers. The switches go into a mutable
  // list because installers replace them.
  val settings = OCCompilerSettings(OCLanguageKind.CPP, kind, compiler, directory, switches.toMutableList())
  return CMakeAppRunConfiguration(Project("test"), "app", directory, listOf(settings), typeId)
}

/**
 * Fixture configurations always have exactly one settings entry.
 */
fun CMakeAppRunConfiguration.switches() = compilerSettings.single().compilerSwitches

/** A script that prints [output], as a tool or a compiler does when asked for its version. */
fun versionScript(output: String): File =
  createTempFile(suffix = ".sh").toFile().apply { writeText("#!/bin/sh\necho '$output'\n"); setExecutable(true) }
