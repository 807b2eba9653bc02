/*
 * Telecom Connection subclass that adds no members of its own.
 */
package quatezo.android.voip;

import android.telecom.Connection;

public class C5Connection extends Connection {
}
