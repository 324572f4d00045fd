/*
 * Hosts the device scan screen. onCreateView builds a new DeviceScanView as hostPresenter,
 * inflates its layout, and pairs it with a DeviceScanPresenter held in hostListener, which the
 * view then receives as its listener. hostListener outlives the view, so a later onCreateView
 * rebinds the same presenter instead of making a new one. Later lifecycle callbacks go to
 * hostListener, or to the view object for view teardown, each only when the field is non-null.
 */
package app.device.host;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

public class DeviceHostFragment extends Fragment {

    public HostPresenter hostPresenter = null;

    public DeviceScanListener hostListener = null;

    public View rootView = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView is cleared but hostPresenter is not, so the old view object stays in the field
        // until the next onCreateView replaces it.
        rootView = null;
        if (hostPresenter != null) {
            ((DeviceScanView) hostPresenter).onDestroyView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is read once into a local, so the null check and the call see the same object;
        // before the first onCreateView it is null and nothing is sent.
        DeviceScanListener deviceScanListener = this.hostListener;
        if (deviceScanListener != null) {
            deviceScanListener.onRequestCancelled();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceScanListener deviceScanListener = this.hostListener;
        if (deviceScanListener != null) {
            deviceScanListener.onRequestFinished();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceScanListener deviceScanListener = this.hostListener;
        if (deviceScanListener != null) {
            deviceScanListener.onRequestStarted();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A fresh view object is made on every call, so the one from an earlier view lifecycle is
        // dropped here.
        hostPresenter = new DeviceScanView();
        // titleSetter is only set when getActivity() returns a PermissionRationaleListener.
        if (getActivity() instanceof PermissionRationaleListener) {
            ((DeviceScanView) hostPresenter).titleSetter = (PermissionRationaleListener) getActivity();
        }

        this.rootView = ((DeviceScanView) hostPresenter).onCreateView(layoutInflater, viewGroup, bundle);

        // A new presenter is built on first creation, or when hostListener holds some other
        // DeviceScanListener type; otherwise the cast below is valid.
        if (this.hostListener == null || !(this.hostListener instanceof DeviceScanPresenter)) {
            this.hostListener = new DeviceScanPresenter(this, hostPresenter);
        } else {
            // reuse the existing presenter and bind it to the newly created view
            DeviceScanPresenter deviceScanPresenter = (DeviceScanPresenter) this.hostListener;

            deviceScanPresenter.view = this.hostPresenter;
            // Clearing these three references drops what the presenter held from the previous view
            // before the new one is used.
            deviceScanPresenter.bleScanClient = null;
            deviceScanPresenter.scanController = null;
            deviceScanPresenter.adapterObserver = null;
        }

        ((DeviceScanView) this.hostPresenter).listener = this.hostListener;
        // Returns the layout made by the view object's onCreateView, also kept in rootView until
        // onDestroyView clears it.
        return this.rootView;
    }
}
