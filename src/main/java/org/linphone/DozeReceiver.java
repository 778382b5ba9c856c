/*
 * On each broadcast, and only while LinphoneService is ready, turns on log collection and debug
 * mode. It then reads whether the device is in idle (Doze) mode and passes that flag to
 * LinphoneManager, skipping that step when no core is available.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.v2.africallshop.R;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.mediastream.Log;

public class DozeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (LinphoneService.isReady()) {
            LinphoneCoreFactory.instance().enableLogCollection(true);
            LinphoneCoreFactory.instance().setDebugMode(true, context.getString(R.string.app_name));

            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
                boolean dozeEnabled = pm.isDeviceIdleMode();
                Log.i("[DozeReceiver] Idle Mode: " + dozeEnabled);

                // The core is only checked for null; the flag goes to the manager instance.
                LinphoneManager.getInstance().setDozeModeEnabled(dozeEnabled);
            }
        }
    }
}
