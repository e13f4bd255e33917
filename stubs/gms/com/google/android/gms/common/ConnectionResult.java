/* Stand-in for Google Play services: why a client could not connect (never happens here). */
package com.google.android.gms.common;

public final class ConnectionResult {
}
