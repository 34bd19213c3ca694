/*
 * Contract for obtaining the current Authentication, implemented by AuthenticationFacade.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.security;

import org.springframework.security.core.Authentication;

public interface IAuthenticationFacade {
	Authentication getAuthentication();
}
