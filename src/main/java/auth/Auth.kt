package auth

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class AuthToken(
    val token: String, val applicationId: String, val userId: String, val permissions: Set<String>,
    val declinedPermissions: Set<String>, val expiredPermissions: Set<String>, val source: String?,
    val expires: Date, val lastRefresh: Date, val dataAccessExpirationTime: Date?, val graphDomain: String?
)

/** Refresh response: a = data-access expiry (s), b = access token, c = absolute expiry (s), d = expiry from now (s), e = graph domain; 0/null = not returned. */
class RefreshResult {
    var a: Long? = null
    var b: String? = null
    var c = 0
    var d = 0
    var e: String? = null
}

class RefreshCallback(
    val manager: TokenManager, val token: AuthToken, val refreshResult: RefreshResult,
    val permissionsCallSucceeded: AtomicBoolean, val permissions: MutableSet<String>,
    val declinedPermissions: MutableSet<String>, val expiredPermissions: MutableSet<String>
)

class RequestBatch(val refreshCallbacks: List<RefreshCallback>)

class RequestResult

fun interface BatchCallback {
    fun onBatchCompleted(result: RequestResult)
}

class TokenManager {
    val refreshInProgress = AtomicBoolean()

    @Volatile
    var currentToken: AuthToken? = null
        private set

    /** There is no token cache, so [saveToCache] changes nothing. */
    fun setCurrentToken(token: AuthToken?, saveToCache: Boolean) {
        currentToken = token
    }

    companion object companion {
        private val shared = TokenManager()
        fun getInstance() = shared
    }
}
