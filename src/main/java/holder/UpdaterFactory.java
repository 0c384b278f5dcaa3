package holder;

import android.content.Context;

import app.update.BootstrapUpdater;

/** Hands out the one updater, made from the application context, kept in BootstrapUpdater.instance. */
public final class UpdaterFactory {

    public BootstrapUpdater getInstance(Context context) {
        synchronized (UpdaterFactory.class) {
            BootstrapUpdater u = BootstrapUpdater.instance;
            if (u == null) {
                u = new BootstrapUpdater(context.getApplicationContext());
                BootstrapUpdater.instance = u;
            }
            return u;
        }
    }
}
