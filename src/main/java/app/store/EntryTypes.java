/*
 * Groups a plain mutable Entry holder with a name and a long timestamp.
 */
package app.store;

public interface EntryTypes {
    class Entry {
        public String name;
        public long timestamp;
    }
}
