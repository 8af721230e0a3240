package com.calbelix.band.pharis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android host's part for the app under Robolectric, and no more: one instance of each
 * service, the activity's binds answered with the real services' binders, every intent the app
 * starts delivered to the real service it names, and the main looper idled in between. AsyncTasks
 * run on the main looper, so that idling it finishes them.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, since start() finds a service by its component's class name.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Intent[] bindIntents;
    /**
     * Counts up across starts, so each onStartCommand gets a new start id, as on a device.
     */
    private int startId;

    AppHost() {
        // A new process: the broadcast manager starts with no receivers and the app's shared
        // state is empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "waitingService", null);
        Audio520445_PlaylistManager.setCurrentPlaylist(null);
        Handler main = new Handler(Looper.getMainLooper());
        // Each task's work is posted to the main looper, so idling it in deliver() runs the tasks.
        ShadowPausedAsyncTask.overrideExecutor(main::post);

        // The activity binds AudioService with its START intent (or a PLAY one while unbound) and
        // AudioCacheService with a plain intent.
        Intent audioIntent = new Intent("com.calbelix.band.pharis.audio.action.START", null, app, AudioService.class);
        // Keyed by component, so any bind to AudioService, START or PLAY, gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(),
                service(AudioService.class).onBind(audioIntent));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // The cache binder is tied to this exact intent as well as to the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
        // Kept so deliver() can tell binds apart from starts.
        bindIntents = new Intent[]{audioIntent, cacheIntent};
    }

    /**
     * Robolectric lists a bind among the started services; Android hands a bind to no
     * onStartCommand.
     */
    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, component and categories, but not extras.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** The one instance of that service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());

        if (controller == null) {
            // Created once and reused, so state carries across calls as within one process.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /** Starts the launcher activity through its lifecycle, then delivers what it starts. */
    ActivityController<Audio520445> launch() {
        ActivityController<Audio520445> controller =
                Robolectric.buildActivity(Audio520445.class).create().start().postCreate(null).resume().visible();
        deliver();
        return controller;
    }

    /** Delivers every started intent to its service until none is left. */
    void deliver() {
        // Idled first, so work the activity posted can start services before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent;
        // A delivery may start further services, so the loop runs until the list is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!isBind(intent)) {
                start(intent);
                // Idled after each start, so what the service posted runs before the next intent.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * Hands one intent to its service's onStartCommand. An IntentService handles it on its own
     * worker thread; this waits until the worker is done.
     */
    void start(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service;

        try {
            service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service " + component, e);
        }
        // A fresh start id each time, with no flags.
        services.get(component.getClassName()).withIntent(intent).startCommand(0, ++startId);

        if (service instanceof IntentService) {
            // The IntentService's own worker looper; idling it runs onHandleIntent for the intent
            // just queued.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
    }
}
