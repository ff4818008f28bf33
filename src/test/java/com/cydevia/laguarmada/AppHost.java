package com.cydevia.laguarmada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which runs none by itself: it
 * creates the two bound services and registers their binders for bindService, and hands each
 * started intent to its service (onStartCommand, or onHandleIntent on a new IntentService).
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start ids handed to onStartCommand rise with each delivery and begin at 1, per host.
     */
    private int startId;

    public AppHost() {
        bindable(AudioService.class, "com.cydevia.laguarmada.audio.action.START");
        bindable(AudioCacheService.class, "com.cydevia.laguarmada.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> cls, String action) {
        // Made through service(), so the binder registered for bindService belongs to the same
        // instance that service() later returns.
        Service service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }

    /**
     * The running instance of a service, created when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Runs what the main thread has posted and delivers every started intent, until none is left.
     */
    public void pump() {
        // The main looper is idled before each take, because delivering an intent can post work
        // that starts further services. The loop ends only when an idle pass leaves no started
        // intent.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    public void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // Each intent gets a new IntentService that is destroyed after its one intent.
                // getDeclaredMethod finds onHandleIntent only where cls itself declares it;
                // otherwise the lookup fails.
                IntentService service = (IntentService) Robolectric.buildIntentService(
                        cls.asSubclass(IntentService.class), intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException ex) {
            // Any reflective failure fails the test.
            throw new AssertionError(ex);
        }
    }
}
