/*
 * Authentication reply; user defaults to null, so callers must check it.
 */
package it.lordetia.echovisual

data class AuthResponse(
    val success: Boolean = false,
    val message: String = "",
    val user: AppUser? = null
)
