/*
 * Holds the types of an access-token refresh: the token, the refresh response, the state one
 * refresh callback gathers and a batch of such callbacks. TokenManager is one shared instance. Its
 * current token is volatile and written only through setCurrentToken, so readers on any thread see
 * the latest token.
 */
package auth

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class AuthToken(
    val token: String, val applicationId: String, val userId: String, val permissions: Set<String>,
    val declinedPermissions: Set<String>, val expiredPermissions: Set<String>, val source: String?,
    val expires: Date, val lastRefresh: Date, val dataAccessExpirationTime: Date?, val graphDomain: String?
)

/** Refresh response: expiries in seconds, [expiresIn] from now; 0/null = not returned. */
class RefreshResult {
    var dataAccessExpirationTime: Long? = null
    var accessToken: String? = null
    /**
     * These are seconds, while Date counts milliseconds, so 3600 here is 3600000 ms.
     */
    var expiresAt = 0
    var expiresIn = 0
    var graphDomain: String? = null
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

    companion object {
        /**
         * Created when the companion is first loaded; getInstance always returns this one object.
         */
        private val shared = TokenManager()
        fun getInstance() = shared
    }
}
