package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class WebController {

	@Autowired
	private Environment springEnv;

	@GetMapping({"/portal", "/error", "/portal/reset_password"})
	public String getMainPage() {
		return "forward:/portal/index.html";
	}

	// a browser asks for text/html, which Boot's own error page answers unless this is more specific
	@GetMapping(value = "/error", produces = MediaType.TEXT_HTML_VALUE)
	public String getMainPageForBrowser() {
		return getMainPage();
	}

}
