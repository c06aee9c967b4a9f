/*
 * Holds the service's latest download status, engine status and message, and any pending unbind
 * request. The fields are volatile so other threads read current values, and only the publish
 * methods can set the first three.
 */
package com.evvanex.starpoint

/**
 * 服务把状态交给界面的地方：最近一次下载进度、引擎状态与说明，以及星核待应答的解绑请求。
 */
object StarPointBus {
    @Volatile var download: ModelDownloader.Status? = null
        private set
    @Volatile var engineStatus = "idle"
        private set
    @Volatile var engineMessage = ""
        private set
    /** 星核发来、尚未应答的解绑请求 ID（由 StarPointWorker 写入）。 */
    @Volatile var unbindRequest: String? = null

    fun publishDownload(status: ModelDownloader.Status) { download = status }

    fun publishEngine(status: String, message: String) {
        engineStatus = status; engineMessage = message
    }
}
