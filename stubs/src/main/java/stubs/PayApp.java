// Stand-in for the pay app (another program, billing) on the Robolectric device: its "lnt_pay" screen pays nothing and answers unpaid.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PayApp extends Activity {

    public static final String PACKAGE = "com.lingnanpass.pay";
    public static final String ACTION = "lnt_pay";
    /** The result of a payment that did not go through (the SDK's PAY_FAIL). */
    public static final int UNPAID = 1;

    /** Installs the pay app in the given version (e.g. "2.0") with its lnt_pay screen. */
    public static void install(Application app, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        ComponentName screen = new ComponentName(PACKAGE, PayApp.class.getName());
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, new IntentFilter(ACTION));
    }

    /** Runs the pay screen that caller started for a result, and hands its answer back to caller. */
    public static void answer(Activity caller) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(caller).getNextStartedActivityForResult();
        } while (started != null && !ACTION.equals(started.intent.getAction()));
        ResolveInfo resolved = started == null ? null : caller.getPackageManager().resolveActivity(started.intent, 0);
        if (resolved == null || !PACKAGE.equals(resolved.activityInfo.packageName)) {
            throw new IllegalStateException("no pay app answers the caller");
        }
        ActivityController<PayApp> screen = ActivityController.of(new PayApp(), new Intent(started.intent)).create();
        ShadowActivity shadow = shadowOf(screen.get());
        shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        screen.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(UNPAID);
        finish();
    }
}
