/*
 * Receives how the shop dialog ended, and is called at most once per dialog.
 */
package unnamed;

/**
 * Hears what the shop dialog ended with: a chosen product, or none.
 */
public interface MoreSoundsCallback {
    void cancel();

    void onSelected(String sku);
}
