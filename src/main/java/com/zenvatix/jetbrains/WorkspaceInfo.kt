/*
 * Mutable holder for root, active file and selection, each nullable.
 */
package com.zenvatix.jetbrains

class WorkspaceInfo {
    var root: String? = null
    var activeFile: String? = null
    var selection: String? = null
}
