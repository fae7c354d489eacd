// Stand-in for the IDE host: file chooser settings.
package com.intellij.openapi.fileChooser

class FileChooserDescriptor {
  var title: String? = null
    private set

  fun withTitle(title: String) = apply { this.title = title }
}

object FileChooserDescriptorFactory {
  fun createSingleFileDescriptor() = FileChooserDescriptor()
}
