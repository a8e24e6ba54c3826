/*
 * Stand-in for the phone's launcher, run in Robolectric with the manifest's application: starts
 * StubServer, points the app's addresses at it, launches the manifest's LAUNCHER activity, runs
 * the main looper until registration and the version check are answered, prints what the screen
 * shows and writes target/start.png. Run it with: mvn -q test -Dtest=Start
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblalor.android.bat.application.BatchGJApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        try {
            server.pointApp();
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            BatchGJApplication batch = (BatchGJApplication) app;
            long end = System.currentTimeMillis() + 20000;
            while ((batch.store == null || batch.userId == null) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();

            WebView webView = findWebView(activity.getWindow().getDecorView());
            ShadowWebView page = shadowOf(webView);
            String url = page.getLastLoadedUrl();
            // Robolectric's WebView fetches nothing: the page's progress and finish are reported
            // through the clients the activity set, as a WebView does once the page has loaded.
            if (url != null) {
                page.getWebChromeClient().onProgressChanged(webView, 100);
                page.getWebViewClient().onPageFinished(webView, url);
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("== " + launcher.getSimpleName() + " (" + app.getClass().getSimpleName() + ")");
            print(activity.getWindow().getDecorView(), "");
            System.out.println("WebView URL: " + url);
            System.out.println("Cookie for it: " + (url == null ? null : CookieManager.getInstance().getCookie(url)));
            System.out.println("Registered user id: " + batch.userId);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                ShadowAlertDialog d = shadowOf(dialog);
                System.out.println("Dialog: title=" + d.getTitle() + " message=" + d.getMessage());
            }
            writePng(activity, dialog, new File("target/start.png"));
            System.out.println("Screen written to target/start.png");
        } finally {
            server.stop();
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView || view instanceof WebView) {
            line.append(view.isEnabled() ? " enabled" : " disabled");
        }
        line.append(" ").append(view.getWidth()).append('x').append(view.getHeight());
        System.out.println(line);
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void writePng(Activity activity, AlertDialog dialog, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
