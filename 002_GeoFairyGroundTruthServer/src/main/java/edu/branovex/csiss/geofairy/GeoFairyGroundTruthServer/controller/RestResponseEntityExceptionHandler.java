package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.AlreadyExistsException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.NonPrivateException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UnauthorizedException;

import java.util.NoSuchElementException;

import javassist.NotFoundException;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.parser.ParseException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice // Global controller advice for all controllers
public class RestResponseEntityExceptionHandler extends ResponseEntityExceptionHandler {

	@ExceptionHandler({ NoSuchElementException.class, NotFoundException.class, NullPointerException.class})
	protected ResponseEntity<RestResponse> handleNoSuchElement(HttpServletRequest request) {
		/*
		 * NoSuchElementException: When a method failed to find a requested item
		 * NullPointerException: When a variable is not initialized
		 */
		RestResponse res = new RestResponse(HttpStatus.NOT_FOUND, "Requested element cannot be found.", request.getRequestURI());
		return new ResponseEntity<RestResponse>(res, HttpStatus.NOT_FOUND);
	}

	@ExceptionHandler(IllegalArgumentException.class)
	protected ResponseEntity<RestResponse> handleIllegalArgument(Exception ex, HttpServletRequest request) {
		/*
		 * IllegalArgumentException: When an argument is illegal. For example when argument doesn't have the right nature
		 */
		RestResponse res = new RestResponse(HttpStatus.BAD_REQUEST, "Illegal argument.", request.getRequestURI());
		return new ResponseEntity<RestResponse>(res, HttpStatus.BAD_REQUEST);
	}

	@ExceptionHandler(UnauthorizedException.class)
	protected ResponseEntity<RestResponse> handleUnauthorized(Exception ex, HttpServletRequest request) {
		/*
		 * UnauthorizedException: Custom unauthorized exception where users are imposing restrictions over the private resources.
		 */
		RestResponse res = new RestResponse(HttpStatus.UNAUTHORIZED, "Unauthorized.", request.getRequestURI());
		return new ResponseEntity<RestResponse>(res, HttpStatus.UNAUTHORIZED);
	}

	@ExceptionHandler(NonPrivateException.class)
	protected ResponseEntity<RestResponse> handleNonPrivate(Exception ex, HttpServletRequest request) {
		/*
		 * NonPrivateException: Custom exception for non-private projects being operated in a private manner.
		 */
		RestResponse res = new RestResponse(HttpStatus.NOT_ACCEPTABLE, "This project is not private.", request.getRequestURI());
		return new ResponseEntity<RestResponse>(res, HttpStatus.NOT_ACCEPTABLE);
	}

	@ExceptionHandler({ DataIntegrityViolationException.class, AlreadyExistsException.class })
	protected ResponseEntity<RestResponse> handleDuplicate(Exception ex, HttpServletRequest request) {
		/*
		 * DataIntegrityViolationException: A constraint violation by data access. Usually deals with duplicates when creating new entities.
		 * AlreadyExistsException: Custom exception for already existing entities.
		 */
		RestResponse res = new RestResponse(HttpStatus.CONFLICT, "This entity already exists.", request.getRequestURI());
		return new ResponseEntity<RestResponse>(res, HttpStatus.CONFLICT);
	}


	@Override
	protected ResponseEntity<Object> handleMissingServletRequestParameter(MissingServletRequestParameterException ex, HttpHeaders headers,
			HttpStatus status, WebRequest request) {
		RestResponse res = new RestResponse(HttpStatus.BAD_REQUEST, ex.getMessage(), ((ServletWebRequest) request).getRequest().getRequestURI());
		return new ResponseEntity<Object>(res, HttpStatus.BAD_REQUEST);
	}


	@ExceptionHandler(ParseException.class)
	protected ResponseEntity<RestResponse> handleJsonParseError(ParseException ex, HttpServletRequest request) {
		/*
		 * ParseException: The exception that indicates an error occurred while parsing JSON string.
		 */
		RestResponse res = new RestResponse(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage(), request.getRequestURI());
		return new ResponseEntity<RestResponse>(res, HttpStatus.INTERNAL_SERVER_ERROR);
	}

}
