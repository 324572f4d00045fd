/*
 * Holds the CatalogItem type that StoreApiClient builds from catalog JSON. The constructor accepts
 * sku, imgUrl and thumbUrl but stores none of them. It keeps the features list by reference rather
 * than copying it.
 */
package app.store;

import java.util.ArrayList;

public interface Catalog {
    public static final class CatalogItem {
        final public int id;
        final public String name;
        final public String description;
        final public float price;
        final public ArrayList<Integer> featureIds;

        public CatalogItem(int id, String sku, String name, String description, String imgUrl, String thumbUrl, float price, ArrayList<Integer> features) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.price = price;
            this.featureIds = features;
        }
    }
}
