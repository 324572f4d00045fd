/*
 * Empty marker type; the find fragment stores its FindView as one.
 */
package app.find.ui;

public interface FindDeviceView {
}
