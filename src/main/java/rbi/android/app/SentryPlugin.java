/*
 * A Capacitor plugin with an empty body that adds nothing to Plugin.
 */
package rbi.android.app;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin()
public class SentryPlugin extends Plugin {
}
