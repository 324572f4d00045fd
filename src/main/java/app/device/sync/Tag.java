/*
 * Empty marker interface; BaseSession holds an instance in its marker field.
 */
package app.device.sync;

public interface Tag {

}
