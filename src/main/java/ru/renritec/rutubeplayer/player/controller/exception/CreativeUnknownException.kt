package ru.renritec.rutubeplayer.player.controller.exception

/**
 * Креатив не показан по неизвестной причине.
 */
class CreativeUnknownException : Exception("Creative unknown error")
