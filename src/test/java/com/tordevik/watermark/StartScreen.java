/*
 * Resolves which activity to start and builds it with Robolectric's setup. For thirty rounds it
 * then idles the main looper and starts each service the app has asked for, before drawing the
 * window's decor view to a bitmap. The content server runs only through that start and those
 * rounds, and is stopped before the screen is drawn.
 */
package com.tordevik.watermark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import contentserver.ContentServer;

/**
 * The start command (README): starts the content server of stubs/, runs an activity of the app in
 * Robolectric as Android would start it (with the services it starts), then saves its screen as a
 * PNG under target/screens. -Dactivity names the activity class; without it, the manifest's
 * launcher starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty value means the launcher activity. A name starting with a dot is read relative
        // to the package, such as .activity.HomeActivity.
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        if (intent == null) {
            System.out.println("The manifest names no launcher activity yet: pass -Dactivity=<class>.");
            return;
        }
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ContentServer server = TestSupport.startContentServer();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Each round gives 100 ms of looper time plus a 50 ms sleep so background threads can post
        // results, and takes at most one started service.
        for (int i = 0; i < 30; i++) {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        server.stop();
        View root = controller.get().getWindow().getDecorView();
        // A window that was never laid out has size 0, so the 1x1 minimum keeps createBitmap from
        // throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screens", "target/screens"), type.getSimpleName() + ".png");
        // Creates the screens folder when it is missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + type.getName() + "; screen saved to " + out.getAbsolutePath());
    }
}
