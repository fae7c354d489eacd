// Stand-in for the IDE host: a source file.
package com.intellij.psi

interface PsiFile
