/* Stand-in for the IntelliJ Platform's credential store names: an entry is named by its service name. */
package com.intellij.credentialStore

class CredentialAttributes(val serviceName: String)

/** The service name the platform builds from a subsystem and a key. */
fun generateServiceName(subsystem: String, key: String): String = "IntelliJ Platform $subsystem — $key"
