package app.device.host;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

/**
 * Keeps hostListener across view recreation, but builds a new DeviceScanView on every
 * a(LayoutInflater, ...) call.
 */
public class DeviceHostFragment extends Fragment {

    public HostPresenter hostPresenter = null;

    public DeviceScanListener hostListener = null;

    public View rootView = null;

    @Override
    public void A() {
        p2 = true;
        // The view reference is dropped before the presenter is told its view is gone.
        rootView = null;
        if (hostPresenter != null) {
            ((DeviceScanView) hostPresenter).onDestroyView();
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
        this.p2 = true;
    }

    @Override
    public void E() {
        this.p2 = true;
        DeviceScanListener deviceScanListener = this.hostListener;
        if (deviceScanListener != null) {
            // hostListener is null until the first view is created, so earlier calls forward
            // nothing.
            deviceScanListener.onRequestCancelled();
        }
    }

    @Override
    public void F() {
        this.p2 = true;
        DeviceScanListener deviceScanListener = this.hostListener;
        if (deviceScanListener != null) {
            deviceScanListener.onRequestFinished();
        }
    }

    @Override
    public void z() {
        this.p2 = true;
        DeviceScanListener deviceScanListener = this.hostListener;
        if (deviceScanListener != null) {
            deviceScanListener.onRequestStarted();
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    /**
     * titleSetter is assigned before onCreateView runs.
     */
    @Override
    public View a(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        hostPresenter = new DeviceScanView();
        // titleSetter is only set when j() returns a PermissionRationaleListener.
        if (j() instanceof PermissionRationaleListener) {
            ((DeviceScanView) hostPresenter).titleSetter = (PermissionRationaleListener) j();
        }

        this.rootView = ((DeviceScanView) hostPresenter).onCreateView(layoutInflater, viewGroup, bundle);

        // After either branch, the new view's listener points at the presenter bound here.
        if (this.hostListener == null || !(this.hostListener instanceof DeviceScanPresenter)) {
            // The presenter is created after the view, so its constructor receives the new
            // hostPresenter.
            this.hostListener = new DeviceScanPresenter(this, hostPresenter);
        } else {
            // reuse the existing presenter and bind it to the newly created view
            DeviceScanPresenter deviceScanPresenter = (DeviceScanPresenter) this.hostListener;

            deviceScanPresenter.view = this.hostPresenter;
            // These are cleared so the reused presenter keeps nothing tied to the previous view.
            deviceScanPresenter.bleScanClient = null;
            deviceScanPresenter.scanController = null;
            deviceScanPresenter.adapterObserver = null;
        }

        ((DeviceScanView) this.hostPresenter).listener = this.hostListener;
        return this.rootView;
    }
}
