/*
 * Descriptor-write timeout step: it cancels and drops the pending timeout, counts a failure when
 * writes are still queued, then has the service process its descriptor queue again.
 */
package bluetooth.scan;

import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

public class MonitorResetTask implements Runnable {

    public final FitnessDeviceMonitorService service;

    public MonitorResetTask(FitnessDeviceMonitorService monitorService) {
        this.service = monitorService;
    }

    @Override
    public void run()
    {
        if (service.descriptorTimeoutHandler != null && service.descriptorTimeoutTask != null) {
            service.descriptorTimeoutHandler.removeCallbacks(service.descriptorTimeoutTask);
        }
        service.descriptorTimeoutHandler = null;
        service.descriptorTimeoutTask = null;
        if (!service.descriptorWriteQueue.isEmpty()) {
            service.descriptorFailures++;
        }
        // processDescriptorQueue runs even after a counted failure, so the queue keeps moving.
        service.processDescriptorQueue();
    }
}
