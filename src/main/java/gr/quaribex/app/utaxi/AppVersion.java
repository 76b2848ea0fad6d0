package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version code, sent as "version" in every request to the server.
 */
public class AppVersion {

    /**
     * Returns the versionCode of the installed package, or 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getVersion(Context context) {
        return getVersionCode(context);
    }

    /**
     * Returns the versionName of the installed package (shown in the feedback e-mail), or "" when
     * it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (NullPointerException e) {
            e.printStackTrace();
            return "";
        }
    }
}
