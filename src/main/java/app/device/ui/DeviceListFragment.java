package app.device.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.devices.DeviceManager;
import app.permissions.BasePermissionRequest;
import app.permissions.PermissionRationaleListener;

/**
 * Hosts the device list and builds its presenter and controller when the view is created.
 */
public class DeviceListFragment extends BasePermissionRequest {
    public static DeviceManager appManager = null;

    public DeviceScreen presenter = null;
    public ListController controller = null;
    public View rootView = null;

    /**
     * Fetches the DeviceManager singleton once and keeps it in a static field.
     */
    public static DeviceManager getAppManager() {
        if (appManager == null) {
            appManager = DeviceManager.getInstance();
        }

        return appManager;
    }

    @Override
    public void A() {
        p2 = true;
        rootView = null;

        // presenter is null until the view-creating method has run.
        if (presenter != null) {
            ((DeviceListPresenter) presenter).releaseViews();
        }
    }

    @Override
    public void B() {
        p2 = true;
    }

    @Override
    public void C() {
        p2 = true;
    }

    @Override
    public void D() {
        p2 = true;
    }

    @Override
    public void E() {
        p2 = true;

        // controller is null until the view has been created, so these callbacks do nothing before
        // that.
        if (controller != null) {
            this.controller.onRequestCancelled();
        }
    }

    @Override
    public void F() {
        p2 = true;

        if (controller != null) {
            this.controller.onRequestFinished();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle state) {
        presenter = new DeviceListPresenter();

        // The navigator is set only when the value from j() implements
        // PermissionRationaleListener.
        if (j() instanceof PermissionRationaleListener) {
            DeviceListPresenter dlp = (DeviceListPresenter) presenter;
            PermissionRationaleListener prl = (PermissionRationaleListener)j();
            dlp.navigator = prl;
        }

        // The view is built before the controller exists, so the presenter's listener is still
        // unset while createView runs.
        rootView = ((DeviceListPresenter) presenter).createView(inflater, container, state);
        controller = new DevicePairingPresenter(this, presenter);
        ((DeviceListPresenter) presenter).listener = (DevicePairingPresenter) controller;
        getAppManager().activity = j();

        return rootView;
    }

    @Override
    public void z() {
        p2 = true;

        if (controller != null) {
            this.controller.onRequestStarted();
        }
    }

    @Override
    public void a(Context ctx) {
        super.a(ctx);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent intent) {
        super.a(requestCode, resultCode, intent);
    }
}
