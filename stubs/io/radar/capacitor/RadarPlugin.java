// Stand-in for the Capacitor Radar plug-in, not served for Capacitor 1.x: a plain registered plug-in.
package io.radar.capacitor;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin()
public class RadarPlugin extends Plugin {
}
