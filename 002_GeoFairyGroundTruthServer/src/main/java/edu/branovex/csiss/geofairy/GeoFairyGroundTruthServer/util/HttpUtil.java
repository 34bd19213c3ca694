package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public class HttpUtil {

	/**
	 * The address of the portal page the call came from, its Referer; without one, this server's
	 * base URL followed by "portal/".
	 */
	public static String getSiteURL(HttpServletRequest request) {
		String referer = request.getHeader("Referer");
		if (referer != null && !referer.isEmpty())
			return referer;
		return ServletUriComponentsBuilder.fromContextPath(request).path("/portal/").toUriString();
	}
}
