/*
 * Replaces the default Basic-auth challenge body with a JSON RestResponse, keeping the
 * WWW-Authenticate header so clients can still answer with Basic credentials.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller.RestResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/** Answers a call that needs a login with 401 and a RestResponse JSON body. */
@Component
public class MyBasicAuthenticationEntryPoint extends BasicAuthenticationEntryPoint {

	public MyBasicAuthenticationEntryPoint() {
		// set here, so that one made with new works as well as the bean
		setRealmName("GeoFairy");
	}

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException authException) throws IOException {
		// With the realm from the constructor the header reads Basic realm="GeoFairy".
		response.addHeader("WWW-Authenticate", "Basic realm=\"" + getRealmName() + "\"");
		response.setStatus(HttpStatus.UNAUTHORIZED.value());
		response.setContentType(MediaType.APPLICATION_JSON_VALUE);
		response.setCharacterEncoding("utf-8");
		// The body carries the authentication failure's message and the requested path, e.g.
		// {"status":401,"data":"...","path":"/x"} through RestResponse's getters.
		RestResponse res = new RestResponse(HttpStatus.UNAUTHORIZED, authException.getMessage(), request.getRequestURI());
		// Content type and encoding are set before getWriter, since the writer takes its encoding
		// when first obtained.
		response.getWriter().write(new ObjectMapper().writeValueAsString(res));
	}
}
