package com.dortarix.app

/** Trạng thái gói Free. */
data class FreeStatus(
    val enabled: Boolean,                 // gói Free có bật hay không
    val minutes: Int,                     // số phút
    val adsRequired: Int,                 // số quảng cáo cần xem
    val adsWatched: Int,                  // số quảng cáo đã xem
    val unlocksLeft: Int,                 // số lần mở khóa còn lại
    val sessionSecondsLeft: Long?         // số giây còn lại của phiên (có thể null)
)
