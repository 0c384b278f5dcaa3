package app.update;

import android.content.pm.PackageInstaller;

/**
 * Marks an install session as not requiring user action
 * (PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED).
 */
public abstract class SilentInstallParams {

    public static void configureSilentInstall(PackageInstaller.SessionParams params) {
        // The value 2 is USER_ACTION_NOT_REQUIRED.
        params.setRequireUserAction(2);
    }
}
