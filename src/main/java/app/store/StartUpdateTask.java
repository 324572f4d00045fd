package app.store;

/**
 * Starts the firmware download / transfer state machine.
 */
public class StartUpdateTask implements Runnable {

    public final FirmwareUpdater updater;

    public StartUpdateTask(FirmwareUpdater fwViewPresenter) {
        this.updater = fwViewPresenter;
    }

    @Override
    public void run() {
        FirmwareUpdater fwVw = this.updater;
        fwVw.dlState = 2;
        fwVw.transport.resultListener = fwVw;
        fwVw.advanceDownloadStep();
    }
}
