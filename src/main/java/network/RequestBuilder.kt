package network

import android.content.Context
import android.net.ConnectivityManager
import app.net.ApiResult
import app.net.ExceptionFailure
import app.net.FailureWithResponse
import app.net.IoErrorDetail
import app.net.MessageFailure
import app.net.NotRegistered
import app.net.OfflineState
import app.net.PostRequest
import app.net.Registered
import app.net.RegistrationState
import app.net.RequestResult
import app.net.Response
import app.net.SuccessMessage
import app.net.SuccessResponse
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

/** The server's addresses, all under the one base address (urlInfo). */
class ServerUrls(val urlInfo: String) {
    val urlClientRegistrater = "$urlInfo/register"
    val urlRegistered = "$urlInfo/registered"
    val urlLog = "$urlInfo/log"
}

/** HTTP calls to the server, over HttpURLConnection. */
class RequestBuilder(private val context: Context, serverUrl: String) {
    val state = AtomicReference(ServerUrls(serverUrl))

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Posts one batch of log text. */
    fun sendLog(url: String, text: String): ApiResult = try {
        val response = send("POST", url, mapOf("Content-Type" to "text/plain; charset=utf-8"), text)
        if (response.isSuccessful) SuccessMessage() else FailureWithResponse("code ${response.code}: ${response.body}")
    } catch (e: IOException) {
        IoErrorDetail(e)
    }

    /** Asks the server whether the token is registered. */
    fun checkRegistration(token: String): RegistrationState = try {
        val response = send("GET", state.get().urlRegistered, mapOf("x-token" to token), null)
        when {
            response.isSuccessful -> Registered
            response.code == HttpURLConnection.HTTP_NOT_FOUND -> NotRegistered
            else -> OfflineState("the server answered ${response.code}: ${response.body}")
        }
    } catch (e: IOException) {
        OfflineState(e.toString())
    }

    fun execute(request: PostRequest): RequestResult {
        var attempt = 1
        while (true) {
            try {
                return SuccessResponse(send("POST", request.url, request.headers, JSONObject(request.body).toString()))
            } catch (e: IOException) {
                if (attempt++ >= request.attempts) return ExceptionFailure(e)
            } catch (e: RuntimeException) {
                return MessageFailure(e.toString())
            }
        }
    }

    private fun send(method: String, url: String, headers: Map<String, String>, body: String?): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return Response(code, text)
        } finally {
            connection.disconnect()
        }
    }
}
