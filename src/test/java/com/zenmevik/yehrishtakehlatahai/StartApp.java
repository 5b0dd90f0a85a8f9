package com.zenmevik.yehrishtakehlatahai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host: launches the manifest's launcher activity in Robolectric, lets it
 * settle and saves its window as target/start.png. Kept out of the plain test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The services the host runs, held here because their binders hold them weakly */
    private final List<Service> services = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        // The host binds the two bound services for real and runs each service the app starts
        for (Class<? extends Service> type : List.of(AudioService.class, AudioCacheService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            services.add(service);
            String action = type == AudioService.class ? "audio.action.START" : "AudioCache.action.START";
            Intent bind = new Intent("com.zenmevik.yehrishtakehlatahai." + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName(app, type), service.onBind(bind));
        }
        Activity activity = Robolectric.buildActivity(launcher,
                launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        for (int i = 0; i < 20; i++) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type =
                        Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), started)
                            .create().handleIntent().destroy();
                } else {
                    services.add(Robolectric.buildService(type, started).create().startCommand(0, i).get());
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
