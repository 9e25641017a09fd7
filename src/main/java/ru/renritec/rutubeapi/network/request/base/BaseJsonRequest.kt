package ru.renritec.rutubeapi.network.request.base

import java.util.HashMap
import java.util.concurrent.atomic.AtomicLong

import okhttp3.RequestBody

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.endpoint.Endpoint
import ru.renritec.rutubeapi.network.executor.RetryType

/**
 * Запрос с ответом в JSON. Тип ответа [T] исполнитель берёт из объявления подкласса.
 *
 * @param groupId группа запросов для общей отмены
 */
abstract class BaseJsonRequest<T : BaseJsonResponse>(val groupId: String? = null) {

    /** Разрешён ли один повтор, когда сервер просит повторить позже (429, 503) */
    open val tryLaterAllowed: Boolean = false

    /** Повтор при обрыве сети */
    open val retryType: RetryType = RetryType.None

    open fun requestMethod(): METHOD = METHOD.GET

    /** Путь относительно адреса сервера */
    protected abstract fun getPath(): String

    open fun getUrl(endpoint: Endpoint): String = endpoint.baseUrl + getPath()

    /** Тело запроса; у GET его нет */
    open fun getBody(): RequestBody? = null

    /** Параметры строки запроса, уже закодированные */
    protected open fun getParamsToMap(map: HashMap<String, String>) = Unit

    open fun getAuthorizationMode(): RtRequestAuthMode = RtRequestAuthMode.NONE

    open fun needLogResponseBody(): Boolean = false

    internal fun params(): HashMap<String, String> = HashMap<String, String>().also { getParamsToMap(it) }
}

private val lastUniqueId = AtomicLong(System.currentTimeMillis())

/**
 * Новый уникальный в пределах процесса идентификатор.
 */
fun createUniqueId(): Long = lastUniqueId.incrementAndGet()
