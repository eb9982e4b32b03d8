/*
 * Immutable pair of a key and its stored value. Neither is checked, so either may be null.
 */
package jsv.layout;

/**
 * One key and its value in a DomainPreferences store.
 */
public class PreferenceItem {
    private final String key;
    private final String value;

    public PreferenceItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
