/*
 * Sends one broadcast with action code 4200 and an empty message from the background thread, using
 * a copy of the Config.INTENT_ACTION template; the string params are ignored.
 */
package org.linphone.asycntasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import org.linphone.utils.Config;

public class DisableProgessBar extends AsyncTask<String, Void, Boolean> {

    private final WeakReference<Context> contextRef;
    private final Intent broadcastIntent;

    public DisableProgessBar(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.broadcastIntent = new Intent(Config.INTENT_ACTION);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Returns false without broadcasting once the context has been collected. No onPostExecute
        // is defined, so the Boolean is not acted on here.
        Context context = contextRef.get();

        // Si le contexte n'existe plus, on n'envoie pas le broadcast
        if (context == null) return false;

        // Préparation et envoi de l'intent
        Intent intent = new Intent(broadcastIntent);
        intent.putExtra("action", 4200);
        intent.putExtra("message", "");

        context.sendBroadcast(intent);

        return true;
    }
}
