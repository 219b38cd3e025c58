package app.net

import network.RequestBuilder
import java.io.IOException

/** A final result of a server call: of sendLog, or of a registration. */
abstract class ApiResult {
    companion object {
        /** The one RequestBuilder, set by MainActivity at start. */
        @JvmField
        var networkState: RequestBuilder? = null

        @JvmStatic
        fun getNetworkState(): RequestBuilder = networkState!!
    }
}

// Results of sendLog
class SuccessMessage : ApiResult()
class FailureWithResponse(@JvmField val error: String) : ApiResult()
class IoErrorDetail(@JvmField val exception: IOException) : ApiResult()

// Results of a registration
class SuccessToken(val token: String) : ApiResult()
class FailureMessage(val message: String) : ApiResult()
class ErrorWithResponse(val message: String, val response: Response) : ApiResult()
class IoFailureWithException(val message: String, val exception: Exception) : ApiResult()

/** A POST of body, as a JSON object, with the headers; tried up to attempts times on an I/O error. */
class PostRequest(val url: String, val headers: Map<String, String>, val body: Map<String, String>, val attempts: Int)

/** A server's answer: its status code and its body as text. */
class Response(val code: Int, val body: String) {
    val isSuccessful: Boolean
        get() = code in 200..299
}

/** What RequestBuilder.execute gives. */
sealed class RequestResult
class ExceptionFailure(val exception: IOException) : RequestResult()
class MessageFailure(val message: String) : RequestResult() {
    override fun toString() = message
}
class SuccessResponse(val response: Response) : RequestResult()

/** What RequestBuilder.checkRegistration gives. */
sealed class RegistrationState
object Registered : RegistrationState()
object NotRegistered : RegistrationState()
class OfflineState(val reason: String) : RegistrationState()
