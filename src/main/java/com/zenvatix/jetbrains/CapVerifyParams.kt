/*
 * Holds the inputs for one capability verification as mutable nullable fields, filled one at a
 * time before use.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject

/** Parameters for a capability verification, set field by field. */
class CapVerifyParams {
    var pubPem: String? = null
    var keyId: String? = null
    var tool: String? = null
    var args: JsonObject? = null
    var requestId: String? = null
    var callId: String? = null
    var seenNonces: MutableSet<String>? = null
}
