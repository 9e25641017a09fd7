/*
 * Exception type that only passes its message to Exception, adding no fields.
 */
package ru.renritec.rutubeplayer.player.controller.exception

class MraidJsException(message: String): Exception(message)
