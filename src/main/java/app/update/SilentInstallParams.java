package app.update;

import android.content.pm.PackageInstaller;

/**
 * Marks an install session as not requiring user action
 * (PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED).
 */
public abstract class SilentInstallParams {

    public static void configureSilentInstall(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
