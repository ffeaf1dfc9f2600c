// Stand-in for the app host's runtime (io.dcloud.uts), which no registry serves: only the member
// that the modules call. The host hands its modules the running application's context.
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
    fun getAppContext(): Context? {
        return try {
            Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as Context?
        } catch (e: Throwable) {
            null
        }
    }
}
