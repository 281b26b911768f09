// Stand-in for the Capacitor mParticle plug-in, not served for Capacitor 1.x: a plain registered plug-in.
package com.ionicframework.capacitor.mparticle;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin()
public class CapacitorMparticleIntegration extends Plugin {
}
