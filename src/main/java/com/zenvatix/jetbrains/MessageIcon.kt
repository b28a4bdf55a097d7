/*
 * Four icon choices for messages; declaration order fixes each constant's ordinal.
 */
package com.zenvatix.jetbrains

/** The icon a message is shown with. */
enum class MessageIcon {
    Critical, Query, Warning, Info,
}
