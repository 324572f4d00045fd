package app.store;

import android.content.Context;
import android.os.Handler;

import app.ble.gatt.bridge.FirmwareUpdatePresenter;
import app.device.sync.FirmwareUploader;
import app.store.api.ApiCallback;
import app.store.api.ApiRequest;
import app.store.memory.DataListener;
import app.store.memory.DataSource;
import app.store.memory.FullReply;
import app.vendor.sdk.FeatureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feature provisioning of a power meter: the meter is asked for its product id through the
 * driver, then the callback asks the portal for the meter's feature list (currentStep 9), and each
 * listed feature is checked against the features the meter reports (cachedFeatures). Nothing is
 * written to the meter here.
 */
public final class DeviceProvisioner implements ApiCallback, DataListener {

    public enum CheckMode {
        CHECK,
        NOT_SUPPORTED
    }

    public Context context = null;
    public ProvisionCallback callback = null;
    public FeatureListener listener = null;
    public FirmwareUploader driver = null;
    public CallbackDispatcher gatt = null;
    public ApiRequest portal = null;
    public String token = null;
    public String productKey = null;
    public int productId = -1;
    public int step = 0;
    public int currentStep = 0;
    public CheckMode checkMode = CheckMode.NOT_SUPPORTED;
    public boolean featureCheckSupported = false;
    public boolean checking = false;
    public int[] cachedFeatures = new int[0];
    public final ArrayList<Integer> activeRequests = new ArrayList<>();
    public final ArrayList<Integer> queuedFeatures = new ArrayList<>();

    public Handler timeoutHandler = null;
    public Runnable timeoutCallback = null;

    /**
     * The driver's replies come to this provisioner, and the portal's; the token goes with each
     * portal request.
     */
    public DeviceProvisioner(Context context, ProvisionCallback callback, String token) {
        this.context = context;
        this.callback = callback;
        this.token = token;
        this.driver = new FirmwareUploader();
        this.driver.listeners.add(this);
        this.portal = new ApiRequest(FirmwareUpdater.API_BASE_PRODUCTION, this);
    }

    /**
     * Step 1 starts a run: the meter is asked for its product id (command 8, as the firmware
     * updater asks it); its reply (onData) has the callback request the feature list.
     */
    public final void advanceStep() {
        switch (this.step) {
            case 1:
                this.step = 0;
                this.driver.onError();
                break;
            default:
                break;
        }
    }

    /**
     * The portal's reply to the feature-list request, {"features": {name: id, ...}}, goes to the
     * callback's feature list. Any other reply ends the run as failed (error 98).
     */
    public final void handleResponse(String response) {
        stopTimeout();
        int requestStep = this.currentStep;
        this.currentStep = 0;
        HashMap<String, Integer> features = new HashMap<>();
        try {
            JSONObject list = new JSONObject(response).getJSONObject("features");
            for (Iterator<String> names = list.keys(); names.hasNext(); ) {
                String name = names.next();
                features.put(name, list.getInt(name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            requestStep = 0;
        }
        FirmwareUpdatePresenter presenter = (FirmwareUpdatePresenter) this.callback;
        if (requestStep == 9) {
            presenter.setFeatures(features);
        } else {
            presenter.handleErrorCode(98);
        }
    }

    /**
     * Checks the first queued feature: it is active (status 1) only in CHECK mode and when the
     * meter lists it in cachedFeatures, else inactive (0). Then the callback goes on to the next,
     * once this check has returned.
     */
    public final void processNext() {
        if (this.queuedFeatures.isEmpty()) return;
        Integer featureId = this.queuedFeatures.remove(0);
        this.activeRequests.add(featureId);
        int status = 0;
        if (this.checkMode == CheckMode.CHECK) {
            for (int id : this.cachedFeatures) {
                if (id == featureId) {
                    status = 1;
                }
            }
        }
        FirmwareUpdatePresenter presenter = (FirmwareUpdatePresenter) this.callback;
        for (HashMap<String, Object> feature : presenter.features) {
            if (featureId.equals(feature.get("feature_id"))) {
                feature.put("feature_status", status);
            }
        }
        this.activeRequests.remove(featureId);
        this.checking = false;
        // The presenter counts this feature as taken once the check it started returns, so the
        // next one is taken up after that.
        new Handler().post(presenter::advanceFeatureCheck);
    }

    /**
     * Starts a 25-second timeout that ends the run and reports step 6 to the callback.
     */
    public final void startTimeout() {
        stopTimeout();
        this.timeoutCallback = new Runnable() {
            @Override
            public void run() {
                DeviceProvisioner.this.timeoutHandler = null;
                DeviceProvisioner.this.timeoutCallback = null;
                DeviceProvisioner.this.step = 0;
                DeviceProvisioner.this.currentStep = 0;
                DeviceProvisioner.this.queuedFeatures.clear();
                DeviceProvisioner.this.activeRequests.clear();
                DeviceProvisioner.this.checking = false;
                DeviceProvisioner.this.callback.onStepChanged(6);
            }
        };
        this.timeoutHandler = new Handler();
        this.timeoutHandler.postDelayed(this.timeoutCallback, 25000);
    }

    public final void stopTimeout() {
        if (this.timeoutHandler != null && this.timeoutCallback != null) {
            this.timeoutHandler.removeCallbacks(this.timeoutCallback);
        }
        this.timeoutHandler = null;
        this.timeoutCallback = null;
    }

    /**
     * The meter's product id: the feature list is requested for it. The meter's own features (its
     * reply to readFeatures, one feature id a byte): the check of the queued feature goes on.
     */
    @Override
    public void onData(DataSource source) {
        if (source.getKeys().contains("prodId")) {
            this.productId = (int) source.getLong("prodId");
            this.callback.onStepChanged(1);
        } else if (source instanceof FullReply && ((FullReply) source).opcode2Data != null) {
            byte[] data = ((FullReply) source).opcode2Data;
            this.cachedFeatures = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                this.cachedFeatures[i] = data[i] & 0xff;
            }
            processNext();
        }
    }

    @Override
    public void onResponse(String response) {
        handleResponse(response);
    }

    @Override
    public void onStepDone(String error) {
        handleResponse(error);
    }
}
