// Stand-in wiring: puts the watch app (WatchService) on the Robolectric device, so the SDK's version check and bind reach it.
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import static org.robolectric.Shadows.shadowOf;

public class WatchApp {

    /** Installs the watch app in the given version (e.g. "2.3.0") and routes binds of its action to WatchService. */
    public static void install(Application app, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = WatchService.PACKAGE;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WatchService.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);

        Intent bind = new Intent(WatchService.ACTION).setPackage(WatchService.PACKAGE);
        ComponentName service = new ComponentName(WatchService.PACKAGE, WatchService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new WatchService().onBind(bind));
    }
}
