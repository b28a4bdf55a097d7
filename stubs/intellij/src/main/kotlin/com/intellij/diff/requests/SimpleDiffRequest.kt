/* Stand-in for the IntelliJ Platform's SimpleDiffRequest: two contents with a title each. */
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

class SimpleDiffRequest(val title: String?, content1: DiffContent, content2: DiffContent, title1: String?, title2: String?) {
    val contents = listOf(content1, content2)
    val contentTitles = listOf(title1, title2)
}
