package ru.renritec.rutubeapi.network.vast

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.simpleframework.xml.core.Persister
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.vast.model.VastRoot

/**
 * Загружает VAST и идёт по обёрткам (Wrapper → VASTAdTagURI), не больше [MAX_HOPS] запросов.
 * Запросы идут через клиент [networkExecutor] с меткой группы, поэтому их отменяет
 * cancelRequestGroup; после отмены слушатель не вызывается.
 */
class VastRequester(val networkExecutor: RtNetworkExecutor) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Загрузить цепочку VAST; слушатель вызывается в главном потоке.
     *
     * @param timeoutMillis время ожидания каждого запроса цепочки
     */
    fun loadAd(request: VastRequest, listener: VastReqListener, timeoutMillis: Int) {
        load(request, request.url, listener, timeoutMillis, arrayListOf(), System.currentTimeMillis())
    }

    private fun load(
        request: VastRequest, url: String, listener: VastReqListener, timeoutMillis: Int,
        responses: ArrayList<VastResponse>, startMillis: Long
    ) {
        val finish = { error: Exception? ->
            val stats = VastReqStats(error, System.currentTimeMillis() - startMillis)
            mainHandler.post { listener.onVastLoaded(responses, stats) }
            Unit
        }
        val httpRequest = try {
            Request.Builder().url(url).tag(request.groupId)
                .apply { networkExecutor.userAgent?.let { header("User-Agent", it) } }.build()
        } catch (e: IllegalArgumentException) {
            return finish(e)
        }
        val call = networkExecutor.client.newCall(httpRequest)
        if (timeoutMillis > 0) call.timeout().timeout(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!isGroupCancelled(call, e)) finish(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val vast = try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("VAST $url answered ${it.code()}")
                        Persister().read(VastRoot::class.java, it.body()!!.string(), false)
                    }
                } catch (e: Exception) {
                    if (!isGroupCancelled(call, e)) finish(e)
                    return
                }
                responses.add(VastResponse(vast))
                val next = vast.ad?.firstOrNull()?.wrapper?.vastAdTagUri?.trim()
                when {
                    call.isCanceled -> Unit
                    !vast.containWrappers() || next.isNullOrEmpty() -> finish(null)
                    responses.size >= MAX_HOPS -> finish(IOException("VAST wrapper chain longer than $MAX_HOPS"))
                    else -> load(request, next, listener, timeoutMillis, responses, startMillis)
                }
            }
        })
    }

    /**
     * Вызов отменён через cancelRequestGroup (истечение таймаута тоже отменяет вызов, но даёт
     * InterruptedIOException)
     */
    private fun isGroupCancelled(call: Call, e: Exception) = call.isCanceled && e !is InterruptedIOException

    /**
     * Слушатель загрузки VAST
     */
    interface VastReqListener {
        /**
         * @param responses ответы по шагам цепочки (последний - финальный); пусто, если первый
         * запрос не удался
         */
        fun onVastLoaded(responses: List<VastResponse>, stats: VastReqStats)
    }

    /**
     * Итог загрузки цепочки VAST.
     *
     * @property exception ошибка загрузки или разбора (null - цепочка загружена)
     * @property loadTimeMillis сколько шла загрузка, мс
     */
    class VastReqStats(val exception: Exception?, val loadTimeMillis: Long)

    companion object {
        /** Сколько запросов VAST (с обёртками) делается за один показ */
        const val MAX_HOPS = 5
    }
}
