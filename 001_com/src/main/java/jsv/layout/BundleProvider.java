/*
 * Supplies the header Bundle, which is asked for again on every request.
 */
package jsv.layout;

import android.os.Bundle;

/**
 * Gives the extra headers sent with each request: each entry is one header.
 */
public interface BundleProvider {
    Bundle getBundle();
}
