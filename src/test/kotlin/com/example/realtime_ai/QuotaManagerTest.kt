/*
 * Tests QuotaManager against the shared test backend, where a signed-in user starts with 100
 * remaining and each synthesis through TTSService spends one. The tests cover caching until a
 * forced refresh, a cache that survives a failed refresh, the inclusive enough-quota check, header
 * parsing and a locally updated cache.
 */
package com.example.realtime_ai

import com.example.realtime_ai.model.HttpException
import com.example.realtime_ai.model.QuotaInfo
import com.example.realtime_ai.model.QuotaResponse
import com.example.realtime_ai.quota.QuotaManager
import com.example.realtime_ai.tts.TTSService
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuotaManagerTest : AppTestSupport() {

    private fun spendOne() = runBlocking {
        TTSService(apiClient()).synthesize("好", "zh_female_xiaoyun").getOrThrow()
    }

    @Test
    fun cachesForAMinuteUnlessForcedAndKeepsTheCacheOnFailure() = runBlocking {
        signIn()
        val quota = QuotaManager(apiClient())
        assertEquals(100, quota.getQuota().getOrThrow().quota.remaining)

        spendOne()
        // The synthesis above spent one unit, but this plain call is answered from the cache and
        // still shows 100; only the forced refresh sees 99.
        assertEquals(100, quota.getQuota().getOrThrow().quota.remaining)
        assertEquals(99, quota.getQuota(forceRefresh = true).getOrThrow().quota.remaining)

        backend.stop()
        // With the backend stopped the forced refresh fails, yet the next plain call still returns
        // the 99 fetched before, so a failed fetch leaves the cache as it was.
        assertTrue(quota.getQuota(forceRefresh = true).isFailure)
        assertEquals(99, quota.getQuota().getOrThrow().quota.remaining)
    }

    @Test
    fun hasEnoughQuotaCountsEqualityAndFailsClosed() = runBlocking {
        signIn()
        val quota = QuotaManager(apiClient())
        // 100 remaining is enough for exactly 100 units, so the comparison includes equality; 101
        // is not.
        assertTrue(quota.hasEnoughQuota(100))
        assertFalse(quota.hasEnoughQuota(101))

        backend.stop()
        // A fresh manager has no cache, so with the backend down the check cannot fetch and
        // answers false instead of throwing.
        assertFalse(QuotaManager(apiClient()).hasEnoughQuota(1))
    }

    @Test
    fun quotaFromHeadersNeedsAllThree() {
        val quota = QuotaManager(apiClient())
        val all = headersOf("X-Quota-Daily", "100", "X-Quota-Used", "7", "X-Quota-Remaining", "93")
        assertEquals(QuotaInfo(100, 7, 93), quota.extractQuotaFromHeaders(all))
        // A missing header gives null, and so does a value that is not a number ("seven"), instead
        // of a partial QuotaInfo.
        assertNull(quota.extractQuotaFromHeaders(headersOf("X-Quota-Daily", "100", "X-Quota-Used", "7")))
        assertNull(quota.extractQuotaFromHeaders(all.newBuilder().set("X-Quota-Used", "seven").build()))
    }

    @Test
    fun updatedCacheKeepsTheResetTimeAndIsServedWithoutAsking() = runBlocking {
        signIn()
        val quota = QuotaManager(apiClient())
        quota.getQuota().getOrThrow()
        backend.stop()

        // The backend is down, so the answer below can only come from the cache: the update
        // replaces the counts but keeps the reset time "00:00" from the earlier fetch.
        quota.updateCachedQuota(QuotaInfo(100, 40, 60))
        assertEquals(QuotaResponse(QuotaInfo(100, 40, 60), "00:00"), quota.getQuota().getOrThrow())
    }

    @Test
    fun apiClientFailsWithTheHttpCode() = runBlocking {
        // No signIn here, so the request carries no session; the 401 comes back as an
        // HttpException holding that code.
        val error = QuotaManager(apiClient()).getQuota().exceptionOrNull()
        assertEquals(401, (error as HttpException).code)
    }
}
