package ru.renritec.rutubeapi.network.common

/**
 * Схема адреса; имена в нижнем регистре, т.к. [name] подставляется в url.
 */
enum class SCHEME { http, https }
