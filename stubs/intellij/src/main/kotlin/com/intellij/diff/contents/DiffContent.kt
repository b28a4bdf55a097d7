/* Stand-in for the IntelliJ Platform's DiffContent: one side's text and file type. */
package com.intellij.diff.contents

import com.intellij.openapi.fileTypes.FileType

class DiffContent(val text: String, val contentType: FileType?)
