package ru.renritec.rutubeapi.network.common

/**
 * HTTP-метод запроса; [name] уходит в запрос как есть.
 */
enum class METHOD { GET, POST, PUT, DELETE }
