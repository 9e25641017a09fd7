/*
 * Runs JSON requests against endpoint through one OkHttpClient. buildRequest assembles the url,
 * the encoded query, the auth header and the User-Agent. execute sends the request with at most
 * one retry, and parse turns the body into the response type that responseType finds. executeList
 * runs a batch on a daemon pool under a shared deadline and posts the outcome to the main thread.
 * pending lets cancelRequestGroup drop such batches and cancel calls whose tag equals the group
 * id. PixelRequest calls go out asynchronously, and their answers are only logged.
 */
package ru.renritec.rutubeapi.network.executor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.endpoint.Endpoint
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode
import ru.renritec.rutubeapi.network.utils.Source
import ru.renritec.rutubeapi.network.vast.PixelRequest

/**
 * Исполнитель запросов к серверу [endpoint]: строит url и заголовки, повторяет по правилам запроса,
 * разбирает JSON-ответ (и при ошибке HTTP) в тип ответа запроса.
 *
 * @param logEnabled писать запросы и ответы в лог
 * @param tokenSource токен авторизации ("Authorization: Token <t>")
 * @param userAgent заголовок User-Agent
 */
class RtNetworkExecutor(
    context: Context,
    val endpoint: Endpoint,
    private val logEnabled: Boolean,
    private val tokenSource: Source<String?>?,
    val userAgent: String?
) {
    /** Все вызовы помечены группой запроса (tag) */
    val client: OkHttpClient = OkHttpClient.Builder().build()

    private val gson = Gson()
    /**
     * executeList posts its listener callbacks here so they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A cached pool adds threads as needed, so the coordinator task in executeList can block on
     * futures from the same pool without starving them; daemon threads don't keep the process
     * alive.
     */
    private val pool = Executors.newCachedThreadPool { Thread(it, "RtNetworkExecutor").apply { isDaemon = true } }

    /** Пакеты executeList, ещё не отданные слушателю */
    private val pending = mutableListOf<Batch>()

    /**
     * Holds the groups of one executeList call; cancelled is written by cancelRequestGroup on the
     * caller's thread and read on the main thread, hence volatile.
     */
    private class Batch(val groups: Set<String>) {
        @Volatile var cancelled = false
    }

    /**
     * Синхронный запрос. Ответ с кодом ошибки тоже возвращается (с [BaseJsonResponse.httpCode]),
     * если его тело разбирается.
     */
    @Throws(IOException::class)
    fun <T : BaseJsonResponse> execute(request: BaseJsonRequest<T>): T = execute(request, client)

    /**
     * Takes the client as a parameter so executeList can pass its timed client. Both retry reasons
     * share the retried flag, so a request is sent at most twice: a network failure followed by a
     * 503 ends with the 503 response being parsed.
     */
    private fun <T : BaseJsonResponse> execute(request: BaseJsonRequest<T>, client: OkHttpClient): T {
        val httpRequest = buildRequest(request)
        var retried = false
        while (true) {
            val call = client.newCall(httpRequest)
            val response = try {
                call.execute()
            } catch (e: IOException) {
                // A cancelled call is never retried, so cancelRequestGroup stops the request at
                // once.
                if (retried || call.isCanceled || request.retryType != RetryType.NoInternet) throw e
                log("${httpRequest.url()} failed: $e, retrying")
                retried = true
                // Blocks the calling thread; the same Request is then sent on a new Call.
                Thread.sleep(RETRY_DELAY_MILLIS)
                continue
            }
            if (!retried && request.tryLaterAllowed && response.code() in TRY_LATER_CODES) {
                // The body is closed before the retry so its connection is released.
                response.close()
                log("${httpRequest.url()} answered ${response.code()}, retrying")
                retried = true
                Thread.sleep(RETRY_DELAY_MILLIS)
                continue
            }
            // use closes the response even if parse throws.
            return response.use { parse(request, it) }
        }
    }

    private fun buildRequest(request: BaseJsonRequest<*>): Request {
        // An invalid url throws IllegalArgumentException here, not IOException.
        val url = HttpUrl.get(request.getUrl(endpoint)).newBuilder()
        // Names and values are added without further encoding, so getParamsToMap must supply them
        // already encoded; HashMap gives no fixed parameter order.
        request.params().forEach { (name, value) -> url.addEncodedQueryParameter(name, value) }
        // cancelRequestGroup matches on this tag; a null groupId means no group cancel reaches the
        // call.
        val builder = Request.Builder().url(url.build()).tag(request.groupId)
            .method(request.requestMethod().name, request.getBody() ?: emptyBodyFor(request.requestMethod()))
        userAgent?.let { builder.header("User-Agent", it) }
        val mode = request.getAuthorizationMode()
        // ALLOWED without a token sends no Authorization header; REQUIRED without one throws
        // IOException before anything is sent.
        if (mode != RtRequestAuthMode.NONE) {
            val token = tokenSource?.get()
            if (token != null) {
                builder.header("Authorization", "Token $token")
            } else if (mode == RtRequestAuthMode.REQUIRED) {
                throw IOException("Authorization required: ${request.javaClass.simpleName}")
            }
        }
        return builder.build()
    }

    /** POST и PUT без тела уходят с пустым телом (OkHttp требует тело у этих методов) */
    private fun emptyBodyFor(method: METHOD): RequestBody? =
        if (method == METHOD.POST || method == METHOD.PUT) RequestBody.create(null, ByteArray(0)) else null

    private fun <T : BaseJsonResponse> parse(request: BaseJsonRequest<T>, response: Response): T {
        // A missing body is treated as empty text.
        val body = response.body()?.string().orEmpty()
        log("${request.requestMethod()} ${response.request().url()} -> ${response.code()}" +
                if (request.needLogResponseBody()) "\n$body" else "")
        val result = try {
            // Gson returns null for an empty body, so "{}" is parsed instead, giving a response
            // with default fields; an error status with an empty body still yields an object
            // carrying its httpCode.
            gson.fromJson<T>(body, responseType(request)) ?: gson.fromJson<T>("{}", responseType(request))
        } catch (e: JsonParseException) {
            // A non-JSON body, such as an HTML error page, becomes an IOException, and the status
            // survives only in the message.
            throw IOException("Bad response ${response.code()} from ${response.request().url()}", e)
        }
        // Set after parsing because httpCode is @Transient and never read from JSON.
        result.httpCode = response.code()
        return result
    }

    /** Тип T из `BaseJsonRequest<T>` в цепочке суперклассов запроса */
    private fun responseType(request: BaseJsonRequest<*>): Type {
        // Walks up the superclasses until it finds BaseJsonRequest<...>. For RtPlayOptionsRequest
        // the first step already yields RtOptionsResponse; for a plain subclass of it, the loop
        // passes through the raw Class and continues.
        var type: Type? = request.javaClass.genericSuperclass
        while (type != null) {
            if (type is ParameterizedType && type.rawType == BaseJsonRequest::class.java) {
                return type.actualTypeArguments[0]
            }
            // Moves from a parameterized type through its raw class, or from a plain class
            // directly, to the next generic superclass.
            type = ((type as? ParameterizedType)?.rawType as? Class<*> ?: type as? Class<*>)?.genericSuperclass
        }
        // Fallback when no parameterization of BaseJsonRequest is found.
        return BaseJsonResponse::class.java
    }

    /**
     * Запросы выполняются параллельно; слушатель получает все ответы или первую ошибку
     * (в том числе по истечении [timeoutMillis]) в главном потоке.
     */
    fun executeList(requests: List<BaseJsonRequest<*>>, listener: RtRequestListListener, timeoutMillis: Int) {
        // Null group ids are skipped; a batch with none cannot be dropped by cancelRequestGroup.
        val batch = Batch(requests.mapNotNull { it.groupId }.toSet())
        synchronized(pending) { pending.add(batch) }
        // newBuilder shares client's dispatcher, so cancelRequestGroup still finds these calls;
        // callTimeout bounds each single call.
        val timedClient = client.newBuilder().callTimeout(timeoutMillis.toLong(), TimeUnit.MILLISECONDS).build()
        pool.execute {
            // There is one future per request, in request order, so the loaded list matches the
            // requests; an empty list yields an empty result.
            val futures = requests.map { request -> pool.submit<BaseJsonResponse> { execute(request, timedClient) } }
            val deadline = System.currentTimeMillis() + timeoutMillis
            val result: Any = try {
                // Each get waits only for the time left before the shared deadline, and at least 1
                // ms. With 3000 ms and a first answer after 2000 ms, the second get waits up to
                // about 1000 ms. A TimeoutException falls into the generic catch and becomes the
                // failure.
                futures.map { it.get(maxOf(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS) }
            } catch (e: ExecutionException) {
                // The first failing request in list order decides the error; its own exception is
                // passed on unwrapped.
                e.cause as? Exception ?: e
            } catch (e: Exception) {
                e
            }
            mainHandler.post {
                // Removal runs before the cancelled check, so a batch leaves pending whether or
                // not it is delivered.
                synchronized(pending) { pending.remove(batch) }
                if (batch.cancelled) return@post
                @Suppress("UNCHECKED_CAST")
                if (result is Exception) listener.onRequestsFailed(result)
                else listener.onRequestsLoaded(result as List<BaseJsonResponse>)
            }
        }
    }

    /** Отменяет запросы группы (в очереди и идущие); пакеты этой группы слушателю не отдаются */
    fun cancelRequestGroup(groupId: String) {
        // Batches are flagged before their calls are cancelled, so the failures caused by the
        // cancel find the batch already flagged and are not reported.
        synchronized(pending) { pending.filter { groupId in it.groups }.forEach { it.cancelled = true } }
        // Tags are compared with equals; PixelRequest calls carry no tag and are never cancelled
        // here.
        val dispatcher = client.dispatcher()
        (dispatcher.queuedCalls() + dispatcher.runningCalls())
            .filter { it.request().tag() == groupId }
            .forEach { it.cancel() }
    }

    /** Запрос без разбора ответа, асинхронно */
    fun execute(request: PixelRequest) {
        // url and method throw IllegalArgumentException synchronously for a bad url or a POST
        // without a body; VastEventTracker catches it.
        val httpRequest = Request.Builder().url(request.url).method(request.method, request.body)
        userAgent?.let { httpRequest.header("User-Agent", it) }
        client.newCall(httpRequest.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = log("${request.url} failed: $e")

            override fun onResponse(call: Call, response: Response) {
                // Closed without reading so the connection goes back to the pool.
                response.close()
                log("${request.method} ${request.url} -> ${response.code()}")
            }
        })
    }

    private fun log(message: String) {
        if (logEnabled) Log.d(TAG, message)
    }

    companion object {
        private const val TAG = "RtNetworkExecutor"
        /**
         * A single pause of 1000 ms before the one retry; 429 and 503 count as "try later" only
         * when the request allows it.
         */
        private const val RETRY_DELAY_MILLIS = 1000L
        private val TRY_LATER_CODES = setOf(429, 503)
    }
}
