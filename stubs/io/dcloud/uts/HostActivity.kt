// Stand-in for the app host's main screen: the launcher activity that FloatWindow's "回到助播"
// brings forward. The real screen belongs to the host, which can't run here.
package io.dcloud.uts

import android.app.Activity

class HostActivity : Activity()
