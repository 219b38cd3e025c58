/*
 * Validates a nine-digit UID typed into the register screen, then on a background thread either
 * confirms an existing registration with the server or registers the device anew. The input's
 * characters, length and checksum are checked on the UI thread before the button is disabled and
 * the stored UID and token are read from SecretStore. Server answers are turned into ApiResult
 * cases and passed back to the UI thread through view.post, where the new UID and token are saved
 * or an alert is shown. The button is restored after the labelled block ends.
 */
package app.register

import android.os.Build
import android.view.View
import app.core.SecretStore
import app.net.ApiResult
import app.net.ErrorWithResponse
import app.net.ExceptionFailure
import app.net.FailureMessage
import app.net.IoFailureWithException
import app.net.MessageFailure
import app.net.OfflineState
import app.net.NotRegistered
import app.net.PostRequest
import app.net.Registered
import app.net.SuccessResponse
import app.net.SuccessToken
import app.util.AlertDialogs
import app.util.Logger
import org.sybetra.androidmonitor.MainActivity
import org.sybetra.androidmonitor.ui.FragmentRegister
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * The fragment supplies the input, the button and the context. The view is used only to post work
 * back to the UI thread.
 */
class RegisterClickListener(private val fragment: FragmentRegister, private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The context is taken here on the UI thread, so later posts reuse it. requireContext
        // throws if the fragment is not attached.
        val context = fragment.requireContext()

        Logger.log("REGISTRATION FLOW", "onClickListener")
        val uidInput = fragment.binding.uidInput
        // Dashes anywhere in the input are dropped, so "123-456-786" and "123456786" are treated
        // the same.
        val uidWithoutDash = uidInput.text.toString().replace("-", "")
        // The pattern also accepts an empty string, which the length check below then rejects.
        // Without the UNICODE_CHARACTER_CLASS flag, \d matches only ASCII digits, so parseInt
        // below cannot fail.
        val numberRegex: Pattern = "^\\d*$".toPattern()
        if (!numberRegex.matcher(uidWithoutDash).matches()) {
            AlertDialogs.show(context,  "Error", "UID must only contain numbers")
            return
        }
        if (uidWithoutDash.length != 9) {
            AlertDialogs.show(context,  "Error", "UID must be 9 digits long")
            return
        }
        // sum of all digits up to the checksum digit, modulo 10 gives the checksum digit
        val checksum = (0..7).sumOf { Integer.parseInt(uidWithoutDash[it].toString()) }
        // Worked example: for "123456786", the first eight digits sum to 36, and 36 % 10 = 6,
        // which matches the ninth digit.
        val actualChecksum = Integer.parseInt(uidWithoutDash.substring(8))
        if (actualChecksum != checksum % 10) {
            AlertDialogs.show(context,  "Error", "You entered the UID wrong, try again.")
            return
        }

        val button = fragment.binding.buttonFirst
        // Disabled so repeated clicks cannot start a second registration. It is re-enabled when the
        // registration ends.
        button.isEnabled = false
        // The label is kept so it can be restored once the thread finishes.
        val originalText = button.text
        button.setText("Registering...")
        val secretStore = SecretStore.getInstance()
        // The stored values are read before the thread starts and are compared with the typed UID
        // below.
        val uid = secretStore.readEncrypted("UID")
        val token = secretStore.readEncrypted("TOKEN")
        // The server calls block, so they run on a thread of their own while the button shows
        // "Registering..."; what they lead to is posted back to the UI thread.
        Thread {
            // The labelled run lets every branch leave with return@registration and still reach the
            // button reset after it, instead of ending the thread with the button left disabled.
            run registration@{
                // The server is asked about an existing registration only when the typed UID
                // equals the stored one and a token exists. In every other case the code goes
                // straight to a fresh registration.
                if (uid == uidWithoutDash && token != null) {
                    val networkState = ApiResult.getNetworkState()
                    val registration = networkState.checkRegistration(token)
                    when (registration) {
                        is Registered -> {
                            view.post {
                                // Assumes the fragment is hosted by MainActivity, otherwise the
                                // cast throws.
                                val activity = fragment.context as MainActivity
                                activity.showRecordButton()
                            }
                            return@registration
                        }
                        is NotRegistered -> {
                            // not registered on the server: register again below
                        }
                        is OfflineState -> {
                            view.post {
                                AlertDialogs.show(context, "Error", "No network connection because " + registration.reason)
                            }
                            return@registration
                        }
                    }
                }
                // A fresh network state is fetched, because the branch above may have been
                // skipped.
                val state = ApiResult.getNetworkState()
                val headers = linkedMapOf(
                    "x-uid" to uidWithoutDash,
                    "x-client-api-key" to "YOUR_CLIENT_API_KEY",
                    "Content-Type" to "application/json",
                    "accept" to "application/json"
                )
                val body = mapOf(
                    "make" to Build.MANUFACTURER,
                    "model" to Build.MODEL
                )
                val finalResponse = state.execute(
                    PostRequest(
                        state.state.get().urlClientRegistrater,
                        headers,
                        body,
                        1
                    )
                )
                // Turns the raw outcome into a single ApiResult, so the UI post below only has to
                // branch on four cases.
                val finalResult: ApiResult = when (finalResponse) {
                    is ExceptionFailure -> {
                        val message = "IOError while trying to access " + state.state.get().urlInfo
                        IoFailureWithException(message, finalResponse.exception)
                    }

                    is MessageFailure -> {
                        val message =
                            "Failed to access " + state.state.get().urlInfo + " because " + finalResponse
                        FailureMessage(message)
                    }

                    is SuccessResponse -> {
                        val response = finalResponse.response
                        if (!response.isSuccessful) {
                            val message =
                                "Failed to access " + state.state.get().urlInfo + " because of " + response.body + ", code was " + response.code
                            // An invalid key is reported as a FailureMessage rather than a server
                            // error, so it gets the rejection alert.
                            if (response.body.contains("Invalid API key")) {
                                FailureMessage("Invalid API key")
                            } else {
                                ErrorWithResponse(message, response)
                            }
                        } else try {
                            val jsonObj = JSONObject(response.body)
                            // getBoolean throws JSONException if "ok" is missing or not a boolean,
                            // and that case falls to the catch below. A missing "token" is stored
                            // as "UNKNOWN_TOKEN".
                            if (jsonObj.getBoolean("ok")) {
                                val token = jsonObj.optString("token", "UNKNOWN_TOKEN")
                                SuccessToken(token)
                            } else {
                                val errorMessage = jsonObj.optString("error", "UNKNOWN ERROR")
                                FailureMessage(errorMessage)
                            }
                        } catch (e: JSONException) {
                            // A body that is not JSON, or has no "ok" field, is a server error.
                            ErrorWithResponse("Failed to read the answer of " + state.state.get().urlInfo + ": " + e.message, response)
                        }
                    }
                }
                // Saving and every alert happen on the UI thread. The UID and token are stored
                // only on SuccessToken, which replaces any earlier pair.
                view.post {
                    if (finalResult is SuccessToken) {
                        secretStore.saveEncrypted("UID", uidWithoutDash)
                        secretStore.saveEncrypted("TOKEN", finalResult.token)
                        (context as MainActivity).updateVersionLabel()
                        (fragment.context as MainActivity).showRecordButton()
                    } else if (finalResult is FailureMessage) {
                        AlertDialogs.show(context, "Error", "The server rejected the registration because the uid \"$uidWithoutDash\" has already been assigned, is invalid or has been revoked. Please register again.")
                    } else if (finalResult is ErrorWithResponse) {
                        AlertDialogs.show(context, "Error", "The server had an error processing the request: " + finalResult.message)
                    } else if (finalResult is IoFailureWithException) {
                        AlertDialogs.show(context, "Error", "No network connection because " + finalResult.exception)
                    }
                }
            }
            // This sits outside the labelled block, so it also runs after the Registered and
            // OfflineState early returns.
            view.post {
                button.setText(originalText)
                button.isEnabled = true
            }
        }.start()
    }
}
