package com.ixtato.player.data

/**
 * 品牌配置。
 */
data class BrandConfig(
    val accentColor: String? = null,
    val appName: String = "M3UTool",
    val logoUrl: String? = null,
)
