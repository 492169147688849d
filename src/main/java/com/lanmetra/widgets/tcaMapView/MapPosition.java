/*
 * Plain holder. A new instance is latitude 0, longitude 0 at zoom 0, and zoom may be fractional.
 */
package com.lanmetra.widgets.tcaMapView;

/**
 * The centre of a map and its zoom level (0 shows the whole world in 256 dp; each level doubles
 * the scale).
 */
public class MapPosition {
	public double latitude;
	public double longitude;
	public float zoom;
}
