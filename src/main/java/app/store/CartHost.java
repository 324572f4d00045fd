package app.store;

/**
 * Marks the object StoreApiClient reports checkout and payment results to.
 */
public interface CartHost {
}
