/*
 * Declares an empty class with no members or behavior.
 */
package it.lordetia.echovisual

class ServiceItemExternalSyntheticBackport0
