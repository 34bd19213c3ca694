/*
 * Unchecked exception that carries a message; when it escapes a Spring MVC handler,
 * @ResponseStatus makes the response 400 Bad Request.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST)
public class SampleNotValidException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SampleNotValidException(String exception) {
		super(exception);
	}
}
