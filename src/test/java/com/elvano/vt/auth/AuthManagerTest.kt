/*
 * Checks how AuthManager turns the AuthCache saved in LocalStore into a State, and that a refused
 * verify leaves both the cache and that State as they were. Each case writes a fresh cache through
 * the cache helper and then reads stateNow.
 */
package com.elvano.vt.auth

import com.elvano.vt.Stub
import com.elvano.vt.store.LocalStore
import com.elvano.vt.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = LocalStore(app)
    private val auth = AuthManager(store)

    /**
     * Expiry is stored in epoch seconds; the last two fields are the verification time moved back
     * by verifiedAgoMs, once in seconds and once in milliseconds.
     */
    private fun cache(status: String, expireInSec: Long, verifiedAgoMs: Long = 0): LocalStore.AuthCache {
        val now = System.currentTimeMillis()
        val c = LocalStore.AuthCache("13800000000", status, "月卡", now / 1000 + expireInSec,
            (now - verifiedAgoMs) / 1000, now - verifiedAgoMs)
        store.saveAuth(c); return c
    }

    @Test fun stateBranches() {
        auth.stateNow().let { assertFalse(it.usable); assertEquals("none", it.status) }
        // 259190 s left still reports 3 days, so a part day counts as a whole one.
        cache("active", 3 * 86400L - 10).let { auth.stateNow().let { assertTrue(it.usable); assertEquals(3, it.remainDays) } }
        cache("active", -10)
        assertEquals(AuthManager.State(false, "套餐已到期，续费后立即恢复", 0, "expired"), auth.stateNow())
        cache("suspended", -10)
        assertEquals("suspended", auth.stateNow().status)
        // Thirty days of plan are left, but the last verification was 73 hours ago, so the state
        // is offline_lock anyway.
        cache("active", 30 * 86400L, verifiedAgoMs = 73 * 3600_000L)
        auth.stateNow().let { assertFalse(it.usable); assertEquals("offline_lock", it.status) }
    }

    /**
     * ApiStub answers vt_verify with 403, yet the callback still gets the cached, usable state.
     */
    @Test fun verifyRefusedByServerKeepsCachedState() {
        Stub.point(app)
        val c = cache("active", 5 * 86400L)
        var got: AuthManager.State? = null
        auth.verifyNow { got = it }
        waitFor { got != null }
        assertTrue(got!!.usable)
        assertEquals(c, store.loadAuth())
        assertEquals(got, auth.stateNow())
    }
}
