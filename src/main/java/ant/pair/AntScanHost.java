/*
 * Empty type that the settings fragment implements, so the presenter can keep that fragment as its
 * host.
 */
package ant.pair;

public interface AntScanHost {
}
