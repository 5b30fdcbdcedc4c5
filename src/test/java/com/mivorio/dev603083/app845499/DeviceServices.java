/*
 * Runs the app's services inside Robolectric tests as a device would. Each instance keeps one
 * created service per class name: get creates a service on first use, and the constructor and
 * bindFor register that service's binder with the shadow application. run and runStarted then
 * deliver started intents, calling onHandleIntent directly for an IntentService. destroy ends
 * every service this instance created, so tests call it last.
 */
package com.mivorio.dev603083.app845499;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of running the app's services under Robolectric, which records but does not run them: it
 * creates the services the screens bind and hands every started service its intent, as a device would.
 */
public class DeviceServices {
    private final Application app;
    /**
     * Keyed by class name so get, which has a Class, and run, which has only the intent's class
     * name, share one instance per service.
     */
    private final Map<String, Service> services = new HashMap<>();

    /** boundService: the service whose binder every bindService of the screens gets. */
    public DeviceServices(Application app, Class<? extends Service> boundService) {
        this.app = app;
        // Sets the default binder for bindService calls that no intent-specific registration
        // matches; onBind gets null because no binding intent exists yet.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, boundService), get(boundService).onBind(null));
    }

    /** Gives the binder of the intent's service to the bindService calls made with that intent. */
    public void bindFor(Intent intent) {
        ComponentName name = intent.getComponent();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name.getClassName()).onBind(intent));
    }

    /**
     * The screen's saved state with what a device adds for the managed dialog it shows (the latest dialog);
     * Robolectric's showDialog keeps that dialog to itself.
     */
    public static Bundle savedStateShowingDialog(ActivityController<?> controller, int dialogId) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{dialogId});
        // Example: dialogId 3 stores the dialog's own state under android:dialog_3, the key form
        // Activity reads back when it restores managed dialogs.
        dialogs.putBundle("android:dialog_" + dialogId, ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        return state;
    }

    public <T extends Service> T get(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate only on the first request; every later call returns the same
            // instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** Hands one started intent to its service; an IntentService's work runs here at once. */
    private Service service(String className) {
        try {
            // An intent naming an unknown class fails as IllegalStateException rather than as a
            // checked exception.
            return get(Class.forName(className).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void run(Intent intent) {
        try {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called by reflection; the work runs on the
                // calling test thread, not on the IntentService's worker.
                Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Delivers what the service posted to the main looper, such as local broadcasts, before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the app started until nothing is left to run. */
    public void runStarted() {
        // Intents started while an earlier one runs join the same queue and are run by this loop
        // too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    public void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
