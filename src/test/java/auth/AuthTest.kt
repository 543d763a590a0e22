package auth

import app.dispatch.RunnableTask
import app.dispatch2.CallbackDispatcher
import appevents.*
import callbacks.ResultCallback
import crashshield.CrashGuard
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import ml.Model
import ml.ModelFiles
import ml.ModelTask
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import signin.SignInError
import signin.SignInErrorType

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val mgr = TokenManager.getInstance()
    private val pair = AppIdPair("app", "tok")

    @After
    fun reset() {
        mgr.setCurrentToken(null, false)
        EventQueue.scheduledFlush?.cancel(false)
        EventQueue.scheduledFlush = null
        EventQueue.store.pairs.clear()
        EventQueue.sent.clear()
        FlushSettings.behavior = 1
        CrashGuard.crashing.clear()
    }

    private fun token(user: String) =
        AuthToken("old", "app", user, setOf("email"), setOf(), setOf(), "src", Date(1_000_000), Date(0), null, "fb")

    /** Kind 24 refreshing [user]'s token while u1's is current. */
    private fun refresh(user: String, ok: Boolean = false, cbs: ArrayList<Any> = arrayListOf(), fill: RefreshResult.() -> Unit): AuthToken {
        mgr.setCurrentToken(token("u1"), false)
        mgr.refreshInProgress.set(true)
        val rc = RefreshCallback(mgr, token(user), RefreshResult().apply(fill), AtomicBoolean(ok), mutableSetOf("x"), mutableSetOf(), mutableSetOf())
        RunnableTask(24, cbs, RequestBatch(listOf(rc))).run()
        assertFalse(mgr.refreshInProgress.get())
        return mgr.currentToken!!
    }

    @Test
    fun refreshesToken() {
        val res = RequestResult()
        val seen = ArrayList<RequestResult>()
        val t = refresh("u1", cbs = arrayListOf(android.util.Pair(BatchCallback { seen += it }, res))) {
            accessToken = "new"; expiresIn = 3600; graphDomain = "gaming"; dataAccessExpirationTime = 1_900_000_000
        }
        assertEquals(listOf(res), seen)
        assertEquals(listOf("new", "u1", "src", "gaming"), listOf(t.token, t.userId, t.source, t.graphDomain))
        assertEquals(Date().time + 3_600_000.0, t.expires.time.toDouble(), 5000.0)
        assertEquals(setOf("email"), t.permissions)
        assertEquals(Date(1_900_000_000_000), t.dataAccessExpirationTime)
    }

    @Test
    fun refreshRules() {
        assertEquals("old", refresh("u2") { accessToken = "new" }.token)
        assertEquals("new", refresh(String("u1".toCharArray())) { accessToken = "new" }.token)
        val t = refresh("u1", true) { expiresAt = 2_000_000_000; expiresIn = 5 }
        assertEquals(Date(2_000_000_000_000), t.expires)
        assertEquals(setOf("x"), t.permissions)
    }

    private fun log(n: Int) = repeat(n) { RunnableTask(99, pair, LoggedEvent("e$it")).run() }

    @Test
    fun logsEvent() {
        log(1)
        assertEquals(1, EventQueue.store.eventCount())
        assertEquals(15L, EventQueue.scheduledFlush!!.getDelay(TimeUnit.SECONDS) + 1)
        assertTrue(EventQueue.sent.isEmpty())
    }

    @Test
    fun flushRules() {
        log(101)
        assertEquals(0, EventQueue.store.eventCount())
        assertEquals(101, EventQueue.sent.single().second.size)
        EventQueue.sent.clear()
        FlushSettings.behavior = 2
        log(101)
        EventQueue.flushRunnable.run()
        assertEquals(101, EventQueue.store.eventCount())
        assertTrue(EventQueue.sent.isEmpty())
        FlushSettings.behavior = 1
        EventQueue.flushRunnable.run()
        assertNull(EventQueue.scheduledFlush)
        assertEquals(0, EventQueue.store.eventCount())
        assertEquals(pair to List(101) { "e$it" }, EventQueue.sent.single().let { (p, l) -> p to l.map { it.name } })
        CrashGuard.handleThrowable(EventQueue::class.java, Exception())
        log(1)
        assertEquals(0, EventQueue.store.eventCount())
    }

    private fun weights(header: String, vararg f: Float): File {
        val h = header.toByteArray()
        val b = ByteBuffer.allocate(4 + h.size + 4 * f.size).order(ByteOrder.LITTLE_ENDIAN).putInt(h.size).put(h)
        f.forEach { b.putFloat(it) }
        return tmp(b.array())
    }

    private fun tmp(b: ByteArray) = File.createTempFile("auth", null).apply { deleteOnExit(); writeBytes(b) }

    private fun rule(name: String) = File(ModelFiles.directory(), "${name}_2_rule").apply { delete() }

    private fun import(w: File, url: String? = null) =
        ModelTask("t", 2, url).also { CallbackDispatcher(0, arrayListOf(it)).importFile(w) }

    @Test
    fun importsModel() {
        val r = rule("t").apply { writeText("r") }
        val task = import(weights("""{"b":[1],"a":[2]}""", 1f, 2f, 3f))
        val w = task.model!!.weights
        assertArrayEquals(floatArrayOf(1f, 2f), w["a"]!!.data, 0f)
        assertArrayEquals(floatArrayOf(3f), w["b"]!!.data, 0f)
        assertEquals(r, task.ruleFile)
    }

    @Test
    fun importRules() {
        val url = tmp("rule".toByteArray()).toURI().toString()
        val r = rule("t")
        for (w in listOf(weights("""{"w":[3]}""", 1f, 2f), tmp(ByteArray(3)))) {
            assertNull(import(w, url).model)
        }
        CrashGuard.report(Model::class.java, Exception())
        try { assertNull(import(weights("""{"w":[1]}""", 1f), url).model) } finally { CrashGuard.crashing.remove(Model::class.java) }
        assertFalse(r.exists())
        val task = import(weights("""{"w":[2]}""", 1f, 2f), url)
        assertEquals("rule", r.readText())
        assertEquals(r, task.ruleFile)
        assertNotNull(task.model)
    }

    @Test
    fun authorizeFailure() {
        var got: Throwable? = null
        CallbackDispatcher(5, object : ResultCallback {
            override fun success(result: Any?) = fail()
            override fun error(error: Throwable) { got = error }
        }).onAuthorizeFailure(Exception("denied"))
        val e = got as SignInError
        assertEquals(SignInErrorType.AUTHORIZE_FAILURE, e.type)
        assertEquals("denied", e.message)
    }
}
