package com.example.realtime_ai.util

/**
 * 语言管理器
 * 统一管理翻译语言的配置、显示名称和语言代码
 */
object LanguageManager {
    
    /**
     * 语言配置数据类
     * @param code ISO 639-1 语言代码
     * @param displayName UI 显示名（中英混合）
     * @param nativeName 原生名称
     */
    data class Language(
        val code: String,
        val displayName: String,
        val nativeName: String
    )
    
    /**
     * 支持的语言列表
     * 顺序：中文、英语、日语、韩语
     */
    val SUPPORTED_LANGUAGES = listOf(
        Language("zh", "中文 (zh)", "中文"),
        Language("en", "英语 (en)", "English"),
        Language("ja", "日语 (ja)", "日本語"),
        Language("ko", "韩语 (ko)", "한국어")
    )
    
    /**
     * 获取所有语言的显示名称列表
     */
    fun getDisplayNames(): Array<String> {
        /**
         * Keeps list order, so index i here matches index i of getLanguageCodes, e.g. index 2 is
         * "日语 (ja)" and "ja".
         */
        return SUPPORTED_LANGUAGES.map { it.displayName }.toTypedArray()
    }
    
    /**
     * 获取所有语言代码列表
     */
    fun getLanguageCodes(): Array<String> {
        return SUPPORTED_LANGUAGES.map { it.code }.toTypedArray()
    }
    
    /**
     * 根据语言代码获取显示名称
     * @param code ISO 639-1 语言代码
     * @return 显示名称，如果未找到则返回原代码
     */
    fun getDisplayName(code: String): String {
        // An unknown code comes back unchanged, so "fr" shows as "fr".
        return SUPPORTED_LANGUAGES.find { it.code == code }?.displayName ?: code
    }
    
    /**
     * 根据语言代码获取原生名称
     * @param code ISO 639-1 语言代码
     * @return 原生名称，如果未找到则返回原代码
     */
    fun getNativeName(code: String): String {
        return SUPPORTED_LANGUAGES.find { it.code == code }?.nativeName ?: code
    }
    
    /**
     * 根据显示名称获取语言代码
     * @param displayName 显示名称
     * @return ISO 639-1 语言代码，如果未找到则返回 null
     */
    fun getCodeByDisplayName(displayName: String): String? {
        // Needs the full display string: "英语 (en)" gives "en", but "英语" gives null.
        return SUPPORTED_LANGUAGES.find { it.displayName == displayName }?.code
    }
    
    /**
     * 验证语言代码是否有效
     * @param code ISO 639-1 语言代码
     * @return 是否为支持的语言代码
     */
    fun isSupported(code: String): Boolean {
        return SUPPORTED_LANGUAGES.any { it.code == code }
    }
    
    /**
     * 获取默认语言（中文）
     */
    fun getDefaultLanguage(): Language {
        // Throws NoSuchElementException if "zh" is ever removed from SUPPORTED_LANGUAGES, since
        // first has no fallback.
        return SUPPORTED_LANGUAGES.first { it.code == "zh" }
    }
}
