/*
 * Pops the top back-stack entry at once, but only when the fragment's activity exists, has window
 * focus, is neither finishing nor destroyed, the fragment is attached and the back stack is not
 * empty; otherwise it does nothing.
 */
package app.bike.sensor;

public class ActivityPoller implements Runnable {

    public final FirmwareUpgradeFragment owner;

    public ActivityPoller(final FirmwareUpgradeFragment owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.getActivity() != null &&
                owner.getActivity().hasWindowFocus() &&
                !owner.getActivity().isFinishing() &&
                !owner.getActivity().isDestroyed() &&
                owner.isAdded() &&
                owner.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {

            // Pop the top back stack entry
            owner.getActivity().getSupportFragmentManager().popBackStackImmediate();

        }
    }
}
