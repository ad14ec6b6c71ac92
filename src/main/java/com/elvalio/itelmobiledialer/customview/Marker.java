/*
 * An empty interface that declares no methods for implementers to provide.
 */
package com.elvalio.itelmobiledialer.customview;

public interface Marker {
}
