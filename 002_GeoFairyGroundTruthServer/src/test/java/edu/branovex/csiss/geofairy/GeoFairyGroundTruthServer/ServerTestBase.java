package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The started application, on a random port, with H2 in memory, a temporary data folder and GreenMail as the SMTP
 * server. All test classes share one context, so each test makes its own users and projects.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ServerTestBase {

	static final RequestPostProcessor ROOT = httpBasic("root-user@project.example", "CHANGE_ME_ADMIN_PASSWORD");
	static final RequestPostProcessor ADMIN = httpBasic("first-admin@project.example", "CHANGE_ME_ADMIN_PASSWORD");
	static final RequestPostProcessor ADMIN2 = httpBasic("second-admin@project.example", "CHANGE_ME_ADMIN_PASSWORD");
	static final RequestPostProcessor PUBLIC = httpBasic("public-user@project.example", "CHANGE_ME_PUBLIC_PASSWORD");

	static final Path DATA;

	static {
		try {
			DATA = Files.createTempDirectory("geofairy-test");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) {
		registry.add("geofairy.data.path", DATA::toString);
		registry.add("spring.datasource.url", () -> "jdbc:h2:mem:geofairy;DB_CLOSE_DELAY=-1");
		registry.add("spring.jpa.hibernate.ddl-auto", () -> "create");
		registry.add("spring.mail.port", () -> ServerSetupTest.SMTP.getPort());
	}

	static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	MockMvc mvc;

	JsonNode json(RequestBuilder request) throws Exception {
		return JSON.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
	}

	/** The data of a RestResponse answer, after checking its HTTP status. */
	JsonNode data(RequestBuilder request, int httpStatus) throws Exception {
		String body = mvc.perform(request).andExpect(status().is(httpStatus)).andReturn().getResponse().getContentAsString();
		return JSON.readTree(body).get("data");
	}

	/** Registers an active USER and returns its id. */
	int register(String email, String password) throws Exception {
		return data(post("/register").contentType(MediaType.APPLICATION_JSON)
				.content("{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"firstName\":\"F\"}"), 200).asInt();
	}

	static final String FORM = "[{\"label\":\"LABEL\",\"fieldType\":\"Text\",\"datatype\":\"String\",\"required\":\"True\"}]";

	/** Creates a project through POST /management/projects and returns its id. */
	String create(RequestPostProcessor by, String name, boolean confidential, String... userEmails) throws Exception {
		String body = "{\"name\":\"" + name + "\",\"region\":\"world\",\"isConfidential\":" + confidential
				+ ",\"fields\":" + FORM + ",\"userEmails\":" + JSON.writeValueAsString(userEmails) + "}";
		return data(post("/management/projects").with(by).contentType(MediaType.APPLICATION_JSON).content(body), 200).asText();
	}

	static Set<String> texts(JsonNode array) {
		Set<String> set = new HashSet<String>();
		array.forEach(node -> set.add(node.isObject() ? node.get("name").asText() : node.asText()));
		return set;
	}

	/** A small JPEG, with GPS EXIF when lat and lon are given. */
	static byte[] jpeg(Double lat, Double lon) throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", plain);
		if (lat == null)
			return plain.toByteArray();
		TiffOutputSet exif = new TiffOutputSet();
		exif.setGpsInDegrees(lon, lat);
		ByteArrayOutputStream tagged = new ByteArrayOutputStream();
		new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), tagged, exif);
		return tagged.toByteArray();
	}
}
