/*
 * Stand-in for the phone (the host) around the app under Robolectric: it does only the host's
 * part. It mounts external storage, fills the media store stand-in from a folder of audio files,
 * starts and binds the app's services as Android would (Robolectric records startService and
 * bindService calls but creates no service), starts activities from intents and runs the main
 * looper while the app's own threads work.
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.zendera.tcaudioaa.service.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    private static final Map<String, ServiceController<?>> services = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Storage mounted, the media store filled from the audio files under folder, AudioService ready to bind. */
    public static void boot(File folder) {
        services.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (folder != null) {
            addFolder(folder);
        }
        Intent bind = new Intent(app(), AudioService.class)
                .setAction("com.zendera.tcaudioaa.service.action.audioservice");
        // AudioService is created here at boot, before any bind or start, whereas Android creates
        // a service only when the first start or bind reaches it.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class, bind).create();
        services.put(AudioService.class.getName(), audio);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), audio.get().onBind(bind));
    }

    private static void addFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addFolder(file);
            } else {
                MediaStoreProvider.addMusic(file);
            }
        }
    }

    public static AudioService audioService() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    /** Starts the activity that the intent resolves to, as the launcher or another app would. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the app asked for last, if any. */
    public static Activity startNext() throws ClassNotFoundException {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** Runs every service start the app has asked for since the last call. */
    public static void runServices() throws ReflectiveOperationException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(name);
            if (controller == null) {
                Class<? extends android.app.Service> type =
                        Class.forName(name).asSubclass(android.app.Service.class);
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            }
            // The start id passed is the number of distinct services, whereas Android gives each
            // start request a new, increasing start id.
            controller.withIntent(intent).startCommand(0, services.size());
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
