package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller;

import org.springframework.http.HttpStatus;

/**
 * The JSON body of the REST answers: the status code, the data or message, and the path that was
 * called.
 */
public class RestResponse {

	private int status;
	private Object data;
	private String path;

	public RestResponse(HttpStatus status, Object data, String path) {
		this.status = status.value();
		this.data = data;
		this.path = path;
	}

	public int getStatus() {
		return status;
	}

	public Object getData() {
		return data;
	}

	public String getPath() {
		return path;
	}
}
