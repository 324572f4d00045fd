/*
 * Empty type for the pairing view; callers cast it to AntPairFragment to use it.
 */
package ant.pair;

public interface AntUi {
}
