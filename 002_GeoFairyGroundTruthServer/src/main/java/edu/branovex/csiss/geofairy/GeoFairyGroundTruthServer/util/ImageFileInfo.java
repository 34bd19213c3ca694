/*
 * Holds one photo's metadata and gives its distance in metres to a point, by the haversine formula
 * on a spherical Earth.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util;

import java.util.Date;

/** A photo: its file name, when it was made, where (degrees) and the sample and project it is in. */
public class ImageFileInfo {

	/**
	 * Mean Earth radius in metres; distances scale linearly with it.
	 */
	private static final double EARTH_RADIUS_METERS = 6371008.8;

	private String name;
	private Date createdAt;
	private double lat;
	private double lon;
	private String sampleId;
	private String projectId;

	/** The great-circle distance in metres from this photo to (lat, lon). */
	public double measureGeodesicDistanceMetersFloatCoords(float lat, float lon) {
		double phi1 = Math.toRadians(this.lat);
		double phi2 = Math.toRadians(lat);
		double dPhi = phi2 - phi1;
		double dLambda = Math.toRadians(lon - this.lon);
		// a is the haversine of the central angle, the squared half-chord between the two points.
		double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		// min(1, ...) keeps rounding from pushing asin past its domain and giving NaN; one degree
		// of latitude gives about 111195 m.
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * The float is widened to double with the float's exact value, e.g. 0.1f becomes
	 * 0.10000000149011612.
	 */
	public void setLatFromFloat(float lat) {
		this.lat = lat;
	}

	public void setLonFromFloat(float lon) {
		this.lon = lon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getSampleId() {
		return sampleId;
	}

	public void setSampleId(String sampleId) {
		this.sampleId = sampleId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
