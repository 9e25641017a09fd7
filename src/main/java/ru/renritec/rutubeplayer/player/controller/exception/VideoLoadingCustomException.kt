package ru.renritec.rutubeplayer.player.controller.exception

/**
 * Видео нельзя проиграть по причине, которую прислал сервер в options (например, ограничение).
 */
class VideoLoadingCustomException : Exception()
