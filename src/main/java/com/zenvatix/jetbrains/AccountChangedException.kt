package com.zenvatix.jetbrains

/**
 * Thrown when the account signed in changed while work waited for the appliance.
 */
class AccountChangedException(label: String)
    : Exception("Not sent: the account signed in here changed while it waited for the appliance ($label).")
