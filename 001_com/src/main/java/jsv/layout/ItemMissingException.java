/*
 * Checked exception whose message is "no item " followed by the key.
 */
package jsv.layout;

/**
 * A DomainPreferences store holds no item under the key.
 */
public class ItemMissingException extends Exception {
    public ItemMissingException(String key) {
        super("no item " + key);
    }
}
