/*
 * Spring answers an uncaught one with 404 Not Found, the same status that
 * ResourceNotFoundException gives.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND)
public class UnauthorizedException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UnauthorizedException() {
    super();
  }

  public UnauthorizedException(String exception) {
    super(exception);
  }
}
