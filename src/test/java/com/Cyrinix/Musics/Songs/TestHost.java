package com.Cyrinix.Musics.Songs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for the tests and the start, no more: Robolectric runs no started service
 * and connects a bound one only once its binder is registered. The host creates each service of
 * the app once (on first need), registers the binders that onBind of the two bound services
 * returns, delivers every started intent to its service's onStartCommand, and in {@link #pump()}
 * runs the main looper, the IntentServices' worker loopers and the AsyncTasks until nothing is
 * left to do. Make one in each test before the activity starts.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final PausedExecutorService tasks = new PausedExecutorService();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    TestHost() {
        // Each test is a new process: what the last one left in static fields goes
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCaches", null);
        Audio500526_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        bindable(AudioService.class, "com.Cyrinix.Musics.Songs.audio.action.START",
            "com.Cyrinix.Musics.Songs.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.Cyrinix.Musics.Songs.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name,
                service.onBind(intent));
        }
    }

    /** The one instance of a service, created on first need. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (null == service) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T)service;
    }

    /** Delivers started intents and runs loopers and tasks until all is quiet. */
    void pump() {
        Looper main = Looper.getMainLooper();
        for (int round = 0; round < 200; round++) {
            boolean busy = !shadowOf(main).isIdle();
            shadowOf(main).idle();
            busy |= tasks.runAll() > 0;
            Intent intent;
            while (null != (intent = shadowApp.getNextStartedService())) {
                try {
                    Service service = service(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class));
                    service.onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper((IntentService)service)).idle();
                }
            }
            if (!busy && shadowOf(main).isIdle()) {
                return;
            }
        }
    }

    /** Moves the clock on, running what falls due, then pumps. */
    void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        pump();
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper)field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's own managed dialogs, which an activity saves and restores when it is turned
     * (robolectric.properties gives it to every test).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, real).removeDialog(id);
        }

        @ForType(value = Activity.class, direct = true)
        interface Real {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }
    }
}
