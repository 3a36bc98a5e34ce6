package com.mivorio.dev453956.app913139;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for the app's services under Robolectric: takes each service the app
 * starts to one instance of its class, and answers the app's binds with the services' own binders.
 */
final class ServiceHost {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    /**
     * Counts up across every start, so each startCommand gets a new id.
     */
    private int startId;

    /**
     * The running instance of a service, created on first use; the app's binds with the given
     * actions reach it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass, String... bindActions) {
        // Bind actions are registered only when the instance is first created; later calls with
        // other actions add no bindings.
        ServiceController<? extends Service> controller = controllers.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            controllers.put(serviceClass, controller);
            for (String action : bindActions) {
                Intent intent = new Intent(action, null, application, serviceClass);
                // Binds with an intent of this action and class get the binder this instance
                // returned from onBind.
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(application, serviceClass), controller.get().onBind(intent));
            }
        }
        return (T) controller.get();
    }

    /** Delivers every service start the app has made so far. */
    void dispatch() throws ClassNotFoundException {
        // Drains the queue until empty, so services started while a start is handled are delivered
        // in the same call.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass, intent.getAction());
            ServiceController<? extends Service> controller = controllers.get(serviceClass);
            ShadowService shadow = shadowOf(controller.get());
            // Clears the flag left by an earlier stop, so only a stopSelf made during this start
            // counts.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            int stopId = shadow.getStopSelfId();
            controller.withIntent(intent).startCommand(0, ++startId);
            // A service that stops itself outright while taking a start is destroyed, as the system does.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopId) {
                controller.destroy();
                // Dropped so the next start or service() call creates a fresh instance.
                controllers.remove(serviceClass);
            }
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            dispatch();
            // The main looper's clock moves on as the host waits.
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}
