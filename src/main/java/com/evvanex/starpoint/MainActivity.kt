/*
 * Launcher activity that starts StarPointService with metered downloads disallowed, then closes
 * itself at once.
 */
package com.evvanex.starpoint

import android.app.Activity
import android.os.Bundle

/** 启动入口：拉起 StarPointService 后即退出。 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StarPointService.start(this, false)
        finish()
    }
}
