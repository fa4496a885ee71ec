/*
 * Serves the user's quota to callers by fetching it from the server through ApiClient and keeping
 * the last good response in memory for 60 seconds. getQuota, hasEnoughQuota and updateCachedQuota
 * all share cachedQuota and lastFetchTime, and clearCache resets both so the next getQuota call
 * goes to the server. Values parsed by extractQuotaFromHeaders can be passed to updateCachedQuota
 * to refresh the cache without a request.
 */
package com.example.realtime_ai.quota

import com.example.realtime_ai.model.QuotaInfo
import com.example.realtime_ai.model.QuotaResponse
import com.example.realtime_ai.network.ApiClient
import okhttp3.Headers

/**
 * 配额管理器
 * 负责查询和缓存用户配额信息
 */
class QuotaManager(private val apiClient: ApiClient) {

    private var cachedQuota: QuotaResponse? = null
    private var lastFetchTime: Long = 0
    private val cacheValidDuration = 60_000L // 缓存 1 分钟

    /**
     * 获取配额信息（带缓存）
     */
    suspend fun getQuota(forceRefresh: Boolean = false): Result<QuotaResponse> {
        val now = System.currentTimeMillis()

        // 如果有缓存且未过期，直接返回缓存
        if (!forceRefresh && cachedQuota != null && (now - lastFetchTime) < cacheValidDuration) {
            // For example, after a fetch at t=10000 ms, a call at t=69999 is served from the
            // cache, while at t=70000 the age equals the duration and a new request is made.
            return Result.success(cachedQuota!!)
        }

        // 从服务器获取最新配额
        val result = apiClient.get("/api/user/quota", QuotaResponse::class.java)

        // A failed request leaves the earlier cache and timestamp as they were and returns the
        // failure, so the next call tries the server again.
        if (result.isSuccess) {
            cachedQuota = result.getOrNull()
            // The cache age counts from when the request started, not from when the response
            // arrived.
            lastFetchTime = now
        }

        return result
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        cachedQuota = null
        lastFetchTime = 0
    }

    /**
     * 检查配额是否充足
     * @param requiredQuota 需要的配额数量
     */
    suspend fun hasEnoughQuota(requiredQuota: Int): Boolean {
        val result = getQuota()
        return if (result.isSuccess) {
            // Any failure from getQuota gives false, so a network error reads the same as too
            // little quota.
            val remaining = result.getOrThrow().quota.remaining
            remaining >= requiredQuota
        } else {
            false
        }
    }

    /**
     * 从响应头提取配额信息
     */
    fun extractQuotaFromHeaders(headers: Headers): QuotaInfo? {
        val daily = headers["X-Quota-Daily"]?.toIntOrNull()
        val used = headers["X-Quota-Used"]?.toIntOrNull()
        val remaining = headers["X-Quota-Remaining"]?.toIntOrNull()

        // All three headers must be present and parse as integers, so a missing header or a value
        // such as "abc" gives null.
        return if (daily != null && used != null && remaining != null) {
            QuotaInfo(daily, used, remaining)
        } else {
            null
        }
    }

    /**
     * 更新本地缓存的配额信息
     */
    fun updateCachedQuota(quotaInfo: QuotaInfo) {
        // 没有缓存或缓存中无重置时间时，使用默认重置时间
        val resetTime = cachedQuota?.resetTime ?: "00:00"
        cachedQuota = QuotaResponse(
            quota = quotaInfo,
            resetTime = resetTime
        )
        // Restarting the 60-second window lets getQuota serve this header-derived value without a
        // request.
        lastFetchTime = System.currentTimeMillis()
    }
}
