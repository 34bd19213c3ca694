/*
 * Thrown when a resource to be created already exists; Spring answers an uncaught one with 409
 * Conflict.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT)
public class AlreadyExistsException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public AlreadyExistsException() {
    super();
  }

  public AlreadyExistsException(String exception) {
    super(exception);
  }
}
