/*
 * Callback with one method that takes and returns nothing.
 */
package quatezo.android.util;

public interface GenericListener {
    void invoke();
}
