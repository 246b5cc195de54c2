/*
 * Runs the app once as a launcher and a user would. It resolves the launch activity from the
 * manifest, answers any permission request with a grant, and waits for the first report before
 * printing and drawing the screen. Native graphics mode makes the drawing produce real pixels, and
 * the qualifiers fix the window at 411 by 891 dp at xhdpi.
 */
package cn.almedex.romrisk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import keystore.AndroidKeyStoreProvider;
import site.RiskApiServer;

/**
 * The app's start here (README: mvn -B test -Dtest=RunApp): does the host's part, as a phone
 * would, against the stand-in site, prints what the screen says and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RunApp {

    @Test public void start() throws Exception {
        // The server must start before the activity is built, so that the romrisk.base property is
        // already set when the app reports.
        System.out.println("site stand-in: " + RiskApiServer.shared().base);
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry decides the class. The cast below then requires it to be
        // MainActivity, otherwise a ClassCastException ends the run.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        MainActivity a = (MainActivity) Robolectric.buildActivity(cls, launch).setup().get();

        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Null when the activity asked for nothing. In that case detection has already started
        // without any help from this method.
        if (req != null) {
            shadowOf(app).grantPermissions(req.requestedPermissions);
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Screen.waitForReport(a);
        System.out.println("status: " + Screen.text(a, "statusView"));
        System.out.println(Screen.text(a, "detailView"));

        View screen = a.getWindow().getDecorView();
        // The decor view's size comes from the Config qualifiers; ARGB_8888 keeps full colour for
        // the PNG.
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        // FileOutputStream throws if target/ does not exist, so this expects Maven's output
        // folder.
        try (OutputStream os = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: target/screen.png");
    }
}
