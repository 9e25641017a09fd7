package ru.renritec.rutubeplayer.player.controller.exception

/**
 * Видео только для взрослых (18+), возраст не подтверждён.
 */
class AgeLimit18Exception : Exception()
