/*
 * Holds the attributes of one panorama scene: an ID, two float coordinate pairs (lat/lon and
 * road_lat/road_lon), a separate LatLng, road and scene names, scene text, and heading, pitch,
 * roll, height and RFheading values. Most setters and several getters are protected. Code outside
 * the package and subclasses can use only the public accessors and the public panoramaID and
 * latLng fields. AMapPanoramaView hands one of these out through getAMapPanorama.
 */
package com.amap.panorama.api;

public class AMapPanorama {
	public String panoramaID;
	private float lat;
	private float lon;
	private float road_lat;
	private float road_lon;
    private String version;//版本
    private String name;
    private String roadname;//道路名称
    private float heading;//Heading
    private float pitch;//Pitch
    private float roll;//Roll
    private float height;
    private String scenename;
    private String sceneinfo;//场景属性
    private float RFheading;
	/**
	 * This field is kept apart from the lat and lon floats. setLat and setLon do not change it,
	 * and it is the only position toString prints.
	 */
	public LatLng latLng;

	/** Get AMapPanorama RFheading */
	public float getRFHeading() {
		return RFheading;
	}

	/** Set AMapPanorama RFheading */
	public void setRFHeading(float RFheading ) {
		this.RFheading = RFheading;
	}
	/** Get AMapPanorama panoramaID */
	public String getId() {
		// Reads the same public panoramaID field that callers may also write directly.
		return this.panoramaID;
	}

	/** Set AMapPanorama panoramaID */
	public void setId(String panoramaID) {
		this.panoramaID = panoramaID;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public float getRoad_lat() {
		return road_lat;
	}

	protected void setRoad_lat(float road_lat) {
		this.road_lat = road_lat;
	}

	public float getRoad_lon() {
		return road_lon;
	}

	protected void setRoad_lon(float road_lon) {
		this.road_lon = road_lon;
	}

	protected String getVersion() {
		return version;
	}

	protected void setVersion(String version) {
		this.version = version;
	}

	protected String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public String getRoadname() {
		return roadname;
	}

	protected void setRoadname(String roadname) {
		this.roadname = roadname;
	}

	protected float getHeading() {
		return heading;
	}

	protected void setHeading(float heading) {
		this.heading = heading;
	}

	protected float getPitch() {
		return pitch;
	}

	protected void setPitch(float pitch) {
		this.pitch = pitch;
	}

	protected float getRoll() {
		return roll;
	}

	protected void setRoll(float roll) {
		this.roll = roll;
	}

	protected float getHeight() {
		return height;
	}

	protected void setHeight(float height) {
		this.height = height;
	}

	public String getScenename() {
		return scenename;
	}

	protected void setScenename(String scenename) {
		this.scenename = scenename;
	}

	protected String getSceneinfo() {
		return sceneinfo;
	}

	protected void setSceneinfo(String sceneinfo) {
		this.sceneinfo = sceneinfo;
	}
	
	

	/**
	 * Sets only the ID and latLng. The float fields stay 0 and the other strings stay null until
	 * their setters run.
	 */
	public AMapPanorama(String id, LatLng latlng) {
		this.panoramaID = id;
		this.latLng = latlng;
	}
	/**
	 * Leaves every field at its default, including a null panoramaID and latLng.
	 */
	public AMapPanorama(){
	}

	public String toString() {

		// String concatenation prints a null ID or latLng as the text null, so this never throws.
		return "AMapPanorama [id=" + panoramaID + " " + latLng + "]";
	}
}
