/*
 * Starts the app's web bridge with its native plugins and sets up two SDKs across the activity
 * lifecycle. Radar is set up with a key from resources before the bridge starts. Push messaging is
 * enabled through mParticle each time the activity starts.
 */
package rbi.android.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.ionicframework.capacitor.mparticle.CapacitorMparticleIntegration;
import com.mparticle.MParticle;

import io.radar.capacitor.RadarPlugin;
import io.radar.sdk.Radar;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Radar.initialize(getString(R.string.radar_publishable_key));

    // Initializes the Bridge
    this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
          add(AppPermissions.class);
          add(LegacyImport.class);
          add(CapacitorMparticleIntegration.class);
          add(MParticleSessionManagerPlugin.class);
          add(RadarPlugin.class);
          add(GooglePayPlugin.class);
          add(SentryPlugin.class);
    }});
  }

  @Override
  public void onStart() {
    super.onStart();
    String senderId = getString(R.string.gcm_defaultSenderId);
    MParticle mparticle = MParticle.getInstance();
    // If getInstance returns null, push setup is skipped rather than failing.
    if (mparticle != null) {
      mparticle.Messaging().enablePushNotifications(senderId);
    }
  }
}
