/*
 * Runnable that ends a failed zero-offset attempt: it clears the presenter's pendingResults, hides
 * the progress dialog and shows the zerooffset_error_unstable message as a toast.
 */
package app.device.ui;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

public class ZeroOffsetErrorTask implements Runnable {
    public final DevicePairingPresenter fragment;

    public ZeroOffsetErrorTask(DevicePairingPresenter devicePairingFragment) {
        this.fragment = devicePairingFragment;
    }

    @Override
    public void run() {
        // Cleared before the view check, so pending results are dropped even when the screen is
        // gone.
        this.fragment.pendingResults.clear();
        DeviceScreen view = this.fragment.view;
        // The view is cast to DeviceListPresenter, so any view stored on the presenter must be
        // that type.
        if (view != null) {
            ((DeviceListPresenter) view).hideProgress();
            Fragment fragment = this.fragment.fragment;
            // The message is read through fragment.getActivity(), so it is only shown when both are
            // non-null.
            if (!(fragment == null || fragment.getActivity() == null)) {
                DevicePairingPresenter devicePairingFragment = this.fragment;
                ((DeviceListPresenter) devicePairingFragment.view).showError(devicePairingFragment.fragment.getActivity().getString(R.string.zerooffset_error_unstable));
            }
        }
    }
}
