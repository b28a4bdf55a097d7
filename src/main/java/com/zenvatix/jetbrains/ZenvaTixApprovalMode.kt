/*
 * Two approval modes, while LoopRequest carries its own approval mode as a string that defaults to
 * "ask".
 */
package com.zenvatix.jetbrains

enum class ZenvaTixApprovalMode {
    Ask,
    Auto,
}
