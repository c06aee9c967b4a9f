package com.evvanex.starpoint

import android.app.DownloadManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

/** Robolectric's DownloadManager with one part of Android's added: an enqueued download is pending. */
@Implements(DownloadManager::class)
class PendingDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long =
        super.enqueue(request).also { shadowOf(request).status = DownloadManager.STATUS_PENDING }
}
