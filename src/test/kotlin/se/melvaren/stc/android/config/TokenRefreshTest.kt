/*
 * Tests the token handling that server calls rest on, against the stub server that AppHost starts.
 * setUp signs in a staff user and stores the bearer form of its access token and its refresh token
 * in spManager. Most tests then have the server expire tokens and run a call wrapped in
 * applyTokenRefreshForUser or applyTokenRefresh. They check the retried result, the replaced
 * stored token or the mapped error kind. The last test checks getErrorByCode's code-to-Error
 * mapping and the kind an IOException gets.
 */
package se.melvaren.stc.android.config

import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.stubs.StcServer

/** The token rules every server call rests on: bearer form, refresh on 401, the error kinds. */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {

    private lateinit var server: StcServer
    /**
     * A getter, so each access reads the locator as the current test's AppHost.start left it.
     */
    private val spManager get() = AppHost.locator.spManager
    private val api get() = AppHost.locator.api

    @Before
    fun setUp() {
        server = AppHost.start()
        val auth = api.authenticateUser("staff@stc.example", "Staff#2024").blockingFirst()
        // me() reads this token. The refresh token stored next is needed by the tests that expire
        // tokens.
        spManager.userToken = generateToken(auth.accessToken)
        spManager.refreshToken = auth.refreshToken
    }

    /**
     * defer makes each subscription read spManager.userToken anew, including the retry after a
     * refresh. Without it the retried call would carry the expired token captured when the chain
     * was built.
     */
    private fun me() = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { api.me(it) }
            .applyTokenRefreshForUser(api, spManager)

    @Test
    fun anExpiredUserTokenIsRefreshedAndTheCallRetried() {
        val old = spManager.userToken
        server.expireTokens()
        // This passes only if the 401 from the expired token led to a refresh and a second call.
        assertEquals("U-1", me().blockingFirst().userId)
        assertNotEquals(old, spManager.userToken)
        assert(spManager.userToken!!.startsWith("Bearer "))
    }

    @Test
    fun aRefusedRefreshEndsInUnauthorized() {
        server.expireTokens(refreshTokensToo = true)
        val error = runCatching { me().blockingFirst() }.exceptionOrNull()
        // A failure that is not an HTTP error is rethrown so the test fails with it. If the call
        // succeeded, error is null and error!! throws.
        if (error !is HttpException) throw error!!
        assertEquals(Error.UNAUTHORIZED, error.type())
    }

    @Test
    fun anExpiredAppTokenIsRenewedBeforeTheRetry() {
        // The app token comes from authenticateCall, apart from the user token, and is what
        // applyTokenRefresh works on.
        spManager.token = generateToken(api.authenticateCall().execute().body()!!.accessToken)
        server.expireTokens()
        val actorId = Observable.defer { Observable.just(spManager.token) }
                .flatMap { api.validateActor(it, "654321", "123-456") }
                .applyTokenRefresh(api, spManager)
                .blockingFirst()
        assertEquals("A-100", actorId)
    }

    @Test
    fun serverCodesMapToTheAppsErrors() {
        // The code is the assertion message, so a mismatch names the code that failed. 495 and 499
        // both map to INVALID_CREDENTIALS.
        mapOf(401 to Error.UNAUTHORIZED, 403 to Error.FORBIDDEN, 404 to Error.NOT_FOUND, 422 to Error.UN_PROCESSABLE,
                470 to Error.INVALID_STATE, 488 to Error.CANCELLED, 489 to Error.EXPIRED, 495 to Error.INVALID_CREDENTIALS,
                499 to Error.INVALID_CREDENTIALS, 500 to Error.UNKNOWN_ERROR).forEach { (code, error) ->
            assertEquals("$code", error, getErrorByCode(code))
        }
        // An IOException has no HTTP code and is classed as a network error.
        assertEquals(Error.NETWORK_ERROR, java.io.IOException().type())
    }
}
