/*
 * User record; every field has a default, so it builds with no arguments.
 */
package it.lordetia.echovisual

data class AppUser(
    val id: Int = 0,
    val email: String = "",
    val role: String = "utente"
)
