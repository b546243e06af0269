// Stand-in for Mapbox's GeoJSON Point, shipped with the Maps SDK whose native GL renderer can't load here.
package com.mapbox.services.commons.geojson;

public class Point {
    private final Position coordinates;

    private Point(Position coordinates) {
        this.coordinates = coordinates;
    }

    /** {longitude, latitude} */
    public static Point fromCoordinates(double[] coordinates) {
        return new Point(new Position(coordinates[0], coordinates[1]));
    }

    public Position getCoordinates() { return coordinates; }

    public static class Position {
        private final double longitude, latitude;

        Position(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        public double getLongitude() { return longitude; }

        public double getLatitude() { return latitude; }
    }
}
