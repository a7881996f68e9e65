/*
 * Immutable point with an lwid and boxed coordinates; EventPayload.toJson sends it only when lwid
 * is non-null.
 */
package io.selvedex.sdk.domain.payload;

public final class Location {

    public final String lwid;
    public final Double lat;
    public final Double lng;

    public Location(String lwid, Double lat, Double lng) {
        this.lwid = lwid;
        this.lat = lat;
        this.lng = lng;
    }
}
