package ru.renritec.rutubeplayer.player.controller.exception

/**
 * Креатив не загрузился за отведённое время.
 */
class CreativeTimeoutException : Exception("Creative loading timeout")
