/*
 * Empty marker interface, used as the type of DeviceBundle's source field.
 */
package app.device;

public interface DeviceEvents {}
