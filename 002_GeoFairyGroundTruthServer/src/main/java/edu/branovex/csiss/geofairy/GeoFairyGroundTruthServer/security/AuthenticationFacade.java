/*
 * Returns the current request's Authentication by reading Spring Security's thread-bound context,
 * so callers can inject this component instead of calling the static holder.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationFacade implements IAuthenticationFacade {

	@Override
	public Authentication getAuthentication() {
		return SecurityContextHolder.getContext().getAuthentication();
	}
}
