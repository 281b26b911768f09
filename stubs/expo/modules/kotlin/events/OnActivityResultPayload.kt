// Stand-in for Expo modules core (expo.modules.kotlin): an activity result handed to a module.
package expo.modules.kotlin.events

import android.content.Intent

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
