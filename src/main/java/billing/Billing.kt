/*
 * Carries billing data across a message channel. BillingConverters turn platform BillingResult and
 * Purchase objects into plain data messages. The codec in BillingCallbackApi turns messages into
 * JSON array bytes and back. ChannelReply turns the other side's decoded answer into a Result for
 * the caller's callback, and ResultAdapter passes such a Result on; ResultDispatch only ever
 * completes with success.
 */
package billing

import callbacks.ResultCallback
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import messaging.BinaryMessenger
import messaging.MessageCodec
import messaging.MessageReply
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import webview.ReplyError

typealias BillingCallback = ResultCallback

object ResultDispatch {
    fun complete(value: Any?, callback: ResultCallback) = callback.success(value)
}

data class BillingResultMessage(val responseCode: Int, val debugMessage: String)

data class PurchaseMessage(val purchaseToken: String, val products: List<String>)

object BillingConverters {
    fun fromResult(r: BillingResult) = BillingResultMessage(r.responseCode, r.debugMessage)
    fun fromPurchases(p: List<Purchase>) = p.map { PurchaseMessage(it.purchaseToken, it.products) }
}

data class AlternativeBillingTokenResponse(val result: BillingResultMessage, val externalTransactionToken: String)

data class BillingConfigResponse(val result: BillingResultMessage, val countryCode: String)

data class PurchasesResponse(val result: BillingResultMessage, val purchases: List<PurchaseMessage>)

enum class ProductType { INAPP, SUBS }

data class UserChoiceProductMessage(val id: String, val offerToken: String?, val type: ProductType)

data class UserChoiceDetailsMessage(val originalExternalTransactionId: String?, val externalTransactionToken: String,
    val products: List<UserChoiceProductMessage>)

/** Calls into the other side over [messenger]; messages are JSON arrays. */
class BillingCallbackApi(val messenger: BinaryMessenger) {
    companion object {
        val codec: Lazy<MessageCodec> = lazy {
            object : MessageCodec {
                /**
                 * Flattens recursively: null becomes JSONObject.NULL, lists become arrays, and the
                 * two user-choice classes become arrays of their fields in constructor order, with
                 * the product type as its enum name; other values pass unchanged. For example,
                 * UserChoiceProductMessage("p", null, INAPP) becomes ["p",null,"INAPP"].
                 */
                fun json(v: Any?): Any? = when (v) {
                    null -> JSONObject.NULL
                    is List<*> -> JSONArray(v.map(::json))
                    is UserChoiceDetailsMessage -> json(listOf(v.originalExternalTransactionId, v.externalTransactionToken, v.products))
                    is UserChoiceProductMessage -> json(listOf(v.id, v.offerToken, v.type.name))
                    else -> v
                }

                /**
                 * Undoes only the JSON layer: arrays come back as plain lists and JSONObject.NULL
                 * as null, never as message classes, so readers index fields by position.
                 */
                fun plain(v: Any?): Any? = when (v) {
                    is JSONArray -> List(v.length()) { plain(v.get(it)) }
                    JSONObject.NULL -> null
                    else -> v
                }

                override fun encodeMessage(message: Any?) = json(message).toString().toByteArray()
                /**
                 * Null bytes decode to null.
                 */
                override fun decodeMessage(bytes: ByteArray?) = bytes?.let { plain(JSONTokener(String(it)).nextValue()) }
            }
        }
    }
}

/** Completes [target] with the other side's reply on [channelName]. */
class ChannelReply(val target: Any?, val channelName: String, kind: Int) : MessageReply<Any?> {
    override fun handleMessage(o: Any?) {
        val cb = target as (Result<Unit>) -> Unit
        // Anything but a list means nothing answered on the channel. A list of more than one
        // element is an error made of code, message and details. An empty or one-element list is
        // success.
        cb(if (o !is List<*>) {
            Result.failure(ReplyError("channel-error", "Unable to establish connection on channel: '$channelName'.", ""))
        } else if (o.size > 1) {
            Result.failure(ReplyError(o[0] as String, o[1] as String?, o[2]))
        } else {
            Result.success(Unit)
        })
    }
}

/** Passes a reply on to [handler]. */
class ResultAdapter(val handler: Any?, kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) = (handler as (Result<Unit>) -> Unit)(result)
}
