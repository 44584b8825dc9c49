package it.lordetia.echovisual

/**
 * Missing services arrive as an empty list, never null.
 */
data class ServicesResponse(
    val success: Boolean = false,
    val services: List<ServiceItem> = emptyList()
)
