// Stand-in for Openpay's mx.openpay.android.DeviceCollectorDefaultImpl (the Openpay Android SDK isn't
// served), written from this project's callers: setup starts a fraud-prevention device session and
// returns its id. Nothing is collected or sent here; each call makes a fresh session id.
// As in the SDK, setup takes an Activity.
package mx.openpay.android

import android.app.Activity
import java.util.UUID

class DeviceCollectorDefaultImpl internal constructor() {

    fun setup(activity: Activity): String = UUID.randomUUID().toString().replace("-", "")
}
