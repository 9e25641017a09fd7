package ru.renritec.rutubeapi.network.vast

/**
 * Запрос VAST по адресу.
 *
 * @property url адрес VAST с подставленными параметрами
 * @property groupId группа запросов для RtNetworkExecutor.cancelRequestGroup
 */
class VastRequest(val url: String, val groupId: String)
