/*
 * Empty marker interface. DeviceController and DeviceInfo cast values of this type to
 * DeviceManager.
 */
package app.device;

public interface DeviceCallback {}
