package com.galmetix.app.gearconfig.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galmetix.app.gearconfig.main.MainActivity;
import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import app.auth.AuthManager;
import app.auth.RestClient;
import app.store.api.ApiRequest;
import standin.server.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's start, as its host does it: MainActivity under Robolectric with the manifest's
 * theme and the app's layouts, then the typed commands of Shell from standard input. start.sh runs
 * it with a plain java launch on the test class path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    @Test
    public void session() throws IOException {
        StandInServer server = pointClientsAt(StandInServer.start());
        try {
            hostServices(RuntimeEnvironment.getApplication());
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            new Shell(activity, System.out).run(new BufferedReader(new InputStreamReader(System.in)));
        } finally {
            stopServer(server);
        }
    }


    /**
     * The running monitor service, held as the system holds a bound service: its Messenger's
     * handler holds it only weakly.
     */
    public static FitnessDeviceMonitorService monitor;

    /** The services that the app started, as the system keeps them running: by component. */
    static final Map<ComponentName, ServiceController<? extends Service>> started = new HashMap<>();
    static int startId;

    /**
     * The system's part: the permissions that the manifest asks for are granted, binding to the
     * sensor monitor service reaches a running instance of it, and MediaStore answers Downloads.
     */
    public static void hostServices(Application app) {
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        monitor = Robolectric.setupService(FitnessDeviceMonitorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitnessDeviceMonitorService.class),
                monitor.onBind(new Intent(app, FitnessDeviceMonitorService.class)));
        MediaDownloads.register();
        started.clear();
    }

    /**
     * The system's part for started services: each service that the app started since the last
     * call is created once and given the start, and one that the app stopped is destroyed. Says
     * whether there was any.
     */
    public static boolean hostStartedServices(Application app) {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            ServiceController<? extends Service> service = started.get(intent.getComponent());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; any = true) {
            ServiceController<? extends Service> service = started.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
        return any;
    }

    /** Stops the stand-in server and sets each web client's base URL setting back to its own. */
    public static void stopServer(StandInServer server) {
        server.stop();
        AuthManager.baseUrlOverride = null;
        RestClient.googleApisUrlOverride = null;
        app.auth.ApiClient.baseUrlOverride = null;
        app.net.ApiClient.baseUrlOverride = null;
        ApiRequest.baseUrlOverride = null;
    }

    /** Points each web client's base URL setting at the stand-in server on this machine. */
    public static StandInServer pointClientsAt(StandInServer server) {
        AuthManager.baseUrlOverride = server.baseUrl() + "/";
        RestClient.googleApisUrlOverride = server.baseUrl();
        app.auth.ApiClient.baseUrlOverride = server.baseUrl();
        app.net.ApiClient.baseUrlOverride = server.baseUrl();
        ApiRequest.baseUrlOverride = server.baseUrl();
        return server;
    }
}
