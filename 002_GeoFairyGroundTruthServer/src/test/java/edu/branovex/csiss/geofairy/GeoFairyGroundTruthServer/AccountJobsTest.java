/*
 * Exercises the account side of the server end to end through MockMvc: start-up seeding,
 * registration, login, user CRUD, password checks, the forgotten-password mail flow, portal
 * forwarding and the mail notification service. Each test sends requests as ROOT, ADMIN, ADMIN2 or
 * PUBLIC, or with HTTP Basic credentials of a user it has just registered, and then reads the
 * state back through the API or straight from the repositories. Mails are caught by greenMail and
 * looked up by recipient address. Every test uses its own test.example address, so tests do not
 * clash on the same user rows whatever order they run in.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.ProjectRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.UserRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.email.EmailNotificationService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

public class AccountJobsTest extends ServerTestBase {

	@Autowired
	UserRepository userRepository;
	@Autowired
	ProjectRepository projectRepository;
	@Autowired
	ApplicationContext context;
	@Autowired
	EntityManager entityManager;
	@Autowired
	EmailNotificationService emailNotificationService;
	@LocalServerPort
	int port;

	@Test
	void startUpSeedsUsersAndProjectsOnceAndTurnsTheOsColumnToText() throws Exception {
		// Runs the seeding a second time on an already seeded database, so the counts checked
		// below prove it adds nothing on a repeat run.
		context.getBean("initDatabase", InitializingBean.class).afterPropertiesSet();
		// Each of the four seeded accounts must exist and be active, otherwise get() or the
		// assertion fails.
		for (String email : new String[] { "root-user@project.example", "public-user@project.example",
				"first-admin@project.example", "second-admin@project.example" })
			assertTrue(userRepository.findByEmail(email).get().isActive());
		assertEquals("ROOT", userRepository.findByEmail("root-user@project.example").get().getRole());
		String defaultId = projectRepository.findByName("Universal citizen science project").get().getId();
		// The static default project id must match the id the database gave the seeded default
		// project.
		assertEquals(defaultId, GeoFairyGroundTruthServerApplication.defaultProjectID);
		assertTrue(projectRepository.findByName("icimod_nepal_crop").get().getIsConfidential());
		// H2 takes TEXT as a character column without the 255 limit
		Number length = (Number) entityManager.createNativeQuery("SELECT CHARACTER_MAXIMUM_LENGTH FROM "
				+ "INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'GROUND_TRUTH_SAMPLE' AND COLUMN_NAME = 'OS'").getSingleResult();
		// 255 is the usual JPA default length for a string column, so a larger maximum shows the
		// OS column is no longer a plain VARCHAR(255).
		assertTrue(length.longValue() > 255);
		// Exactly 4 seeded users: if the second seeding run had added rows, this count would be 8.
		assertEquals(4, userRepository.findAll().stream().filter(u -> u.getEmail().endsWith("@project.example")).count());
		// Likewise, only one project of that name is owned by first-admin after two seeding runs.
		assertEquals(1, projectRepository.findByCreatedBy(userRepository.findByEmail("first-admin@project.example").get())
				.stream().filter(p -> p.getName().equals("icimod_nepal_crop")).count());
	}

	@Test
	void registerGivesAnIdAndRefusesAnActiveEmailAgain() throws Exception {
		int id = register("reg@test.example", "pw");
		assertTrue(id > 0);
		// The refusal is reported in the JSON body's status field (409), so the body is read
		// rather than the HTTP status.
		JsonNode again = json(post("/register").contentType(MediaType.APPLICATION_JSON)
				.content("{\"email\":\"reg@test.example\",\"password\":\"other\"}"));
		assertEquals(409, again.get("status").asInt());
	}

	@Test
	void loginAnswersWithTheUserAndRefusesAWrongPassword() throws Exception {
		register("login@test.example", "secret");
		// Form login takes username and password as request parameters; the session from that
		// request is reused so the next call runs as the signed-in user.
		MockHttpSession session = (MockHttpSession) mvc.perform(post("/login")
				.param("username", "login@test.example").param("password", "secret"))
				.andExpect(status().isOk()).andReturn().getRequest().getSession();
		JsonNode user = data(get("/loginContext").session(session), 200);
		assertEquals("login@test.example", user.get("email").asText());
		// The serialized user must not carry the password field.
		assertFalse(user.has("password"));
		// A wrong password gets a real 401 with this exact JSON body.
		mvc.perform(post("/login").param("username", "login@test.example").param("password", "wrong"))
				.andExpect(status().isUnauthorized())
				.andExpect(content().json("{\"status\":401,\"data\":\"Wrong credentials.\"}"));
		// a browser sends the session cookie back to this site alone
		HttpResponse<Void> login = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=login%40test.example&password=secret")).build(),
				HttpResponse.BodyHandlers.discarding());
		// This request goes to the running server on the real port, so the Set-Cookie header is
		// read as the container sends it.
		assertEquals(200, login.statusCode());
		assertTrue(login.headers().firstValue("Set-Cookie").get().contains("SameSite=Strict"));
	}

	@Test
	void usersAreListedCreatedReplacedPatchedAndDeleted() throws Exception {
		// At least four because the seeded users are always there and other tests may have added
		// more.
		assertTrue(data(get("/users").with(ROOT), 200).size() >= 4);
		int id = data(post("/users").with(ROOT).contentType(MediaType.APPLICATION_JSON)
				.content("{\"email\":\"crud@test.example\",\"password\":\"pw\"}"), 200).asInt();
		assertEquals(id, data(get("/users").param("email", "crud@test.example").with(ROOT), 200).get("id").asInt());
		// The empty password in this body is checked further down against the original "pw".
		mvc.perform(put("/users/" + id).with(ROOT).contentType(MediaType.APPLICATION_JSON)
				.content("{\"firstName\":\"Kim\",\"lastName\":\"Doe\",\"phoneNumber\":\"5\",\"password\":\"\"}"))
				.andExpect(status().isOk());
		// another user, or nobody signed in, may not replace or delete the account
		mvc.perform(put("/users/" + id).with(PUBLIC).contentType(MediaType.APPLICATION_JSON).content("{\"firstName\":\"X\",\"password\":\"\"}"))
				.andExpect(status().isUnauthorized());
		// With no credentials at all the answer is also 401.
		mvc.perform(put("/users/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"firstName\":\"X\",\"password\":\"\"}"))
				.andExpect(status().isUnauthorized());
		// Deletion addresses the user by email in the path, not by numeric id.
		mvc.perform(delete("/users/crud@test.example").with(PUBLIC)).andExpect(status().isUnauthorized());
		// The same PATCH endpoint takes a plain-text body: "ADMIN" set the role and "false"
		// cleared the active flag, as the read below shows.
		mvc.perform(patch("/users/" + id).with(ROOT).contentType(MediaType.TEXT_PLAIN).content("ADMIN"))
				.andExpect(status().isOk());
		mvc.perform(patch("/users/" + id).with(ROOT).contentType(MediaType.TEXT_PLAIN).content("false"))
				.andExpect(status().isOk());
		// only ROOT may patch
		mvc.perform(patch("/users/" + id).with(ADMIN).contentType(MediaType.TEXT_PLAIN).content("true"))
				.andExpect(status().isForbidden());
		// Looking up by the id parameter returns one user object, not a list.
		JsonNode user = data(get("/users").param("id", String.valueOf(id)).with(ROOT), 200);
		assertEquals("Kim", user.get("firstName").asText());
		assertEquals("ADMIN", user.get("role").asText());
		assertFalse(user.get("active").asBoolean());
		// an inactive user cannot log in
		mvc.perform(post("/login").param("username", "crud@test.example").param("password", "pw")).andExpect(status().isUnauthorized());
		// the empty password kept the old one
		assertTrue(data(post("/users/" + id + "/password").with(ROOT).contentType(MediaType.TEXT_PLAIN).content("pw"), 200).asBoolean());
		// After ROOT deletes the account, the repository confirms the row is gone.
		mvc.perform(delete("/users/crud@test.example").with(ROOT)).andExpect(status().isOk());
		assertFalse(userRepository.findByEmail("crud@test.example").isPresent());
	}

	@Test
	void passwordCheckAnswersTrueOrFalse() throws Exception {
		int id = register("check@test.example", "right");
		// The user checks their own password while signed in with it.
		JsonNode right = json(post("/users/" + id + "/password").with(httpBasic("check@test.example", "right"))
				.contentType(MediaType.TEXT_PLAIN).content("right"));
		assertTrue(right.get("data").asBoolean());
		JsonNode wrong = json(post("/users/" + id + "/password").with(httpBasic("check@test.example", "right"))
				.contentType(MediaType.TEXT_PLAIN).content("wrong"));
		// A wrong password still gets a readable body: data is false and the body's status is 409.
		assertFalse(wrong.get("data").asBoolean());
		assertEquals(409, wrong.get("status").asInt());
	}

	@Test
	void forgottenPasswordMailsALinkWhoseTokenSetsTheNewPasswordOnce() throws Exception {
		register("forgot@test.example", "old");
		// The email in the path is all the endpoint needs; it mails the reset link to that
		// address.
		mvc.perform(get("/forgotten_password/forgot@test.example")).andExpect(status().isOk());
		MimeMessage[] mails = greenMail.getReceivedMessagesForDomain("forgot@test.example");
		assertEquals(1, mails.length);
		// Captures the reset page URL and, as group 2, the token made of word characters after
		// "token=".
		Matcher link = Pattern.compile("(http://\\S+/portal/reset_password)\\?token=(\\w+)").matcher((String) mails[0].getContent());
		assertTrue(link.find());
		String token = link.group(2);
		// Opening the mailed link forwards to the portal's single page, which then posts the
		// token.
		mvc.perform(get("/portal/reset_password").param("token", token)).andExpect(forwardedUrl("/portal/index.html"));
		String reset = "{\"token\":\"" + token + "\",\"password\":\"new\"}";
		assertEquals(200, json(post("/reset_password").contentType(MediaType.APPLICATION_JSON).content(reset)).get("status").asInt());
		mvc.perform(post("/login").param("username", "forgot@test.example").param("password", "new")).andExpect(status().isOk());
		mvc.perform(post("/login").param("username", "forgot@test.example").param("password", "old")).andExpect(status().isUnauthorized());
		// Posting the same token a second time gets 404, so a token sets a password only once.
		mvc.perform(post("/reset_password").contentType(MediaType.APPLICATION_JSON).content(reset)).andExpect(status().isNotFound());
	}

	@Test
	void portalPagesAndTheH2ConsoleForRootOnly() throws Exception {
		// Both the portal root and /error forward to the portal index, with or without an HTML
		// Accept header.
		mvc.perform(get("/portal")).andExpect(forwardedUrl("/portal/index.html"));
		mvc.perform(get("/error")).andExpect(forwardedUrl("/portal/index.html"));
		mvc.perform(get("/error").accept(MediaType.TEXT_HTML)).andExpect(forwardedUrl("/portal/index.html"));
		mvc.perform(get("/portal/index.html")).andExpect(status().isOk());
		// An ADMIN is refused the H2 console; only ROOT gets past.
		mvc.perform(get("/h2_console/").with(ADMIN)).andExpect(status().isForbidden());
		// the console is a servlet of its own, outside MockMvc: ROOT passes the security rule
		int rootStatus = mvc.perform(get("/h2_console/").with(ROOT)).andReturn().getResponse().getStatus();
		// The exact status is left open; only the two security refusals would fail the check.
		assertTrue(rootStatus != 401 && rootStatus != 403);
		assertTrue(context.containsBean("h2Console"));
	}

	@Test
	void sendNotificationMailsTheAttachmentItsCodeNames() throws Exception {
		// The test writes a file at the path the notification code attaches, so that the
		// attachment branch runs.
		File attachment = new File("C:\\Users\\someuser\\OneDrive\\Desktop\\Books\\Clean Code\\SOLID principle\\LiskovSubstitutionPrinciple.pdf");
		// Only a PDF header is written; the checks below look at the part's file name, not its
		// content.
		Files.write(attachment.toPath(), "%PDF-1.4".getBytes());
		try {
			User user = new User();
			user.setEmail("notify@test.example");
			emailNotificationService.sendNotification(user);
		} finally {
			// Deleted in finally so the file is removed even if sending throws.
			attachment.delete();
		}
		MimeMessage[] mails = greenMail.getReceivedMessagesForDomain("notify@test.example");
		assertEquals(1, mails.length);
		// without the file the mail still goes, with no attachment
		User other = new User();
		other.setEmail("plain@test.example");
		emailNotificationService.sendNotification(other);
		// A count of 1 means the multipart holds the text body alone.
		assertEquals(1, ((MimeMultipart) greenMail.getReceivedMessagesForDomain("plain@test.example")[0].getContent()).getCount());
		MimeMultipart parts = (MimeMultipart) mails[0].getContent();
		assertNotNull(parts);
		assertTrue(mails[0].getContentType().startsWith("multipart/mixed"));
		// The attachment is the second body part, index 1, and carries only the last segment of
		// the path as its file name.
		assertEquals("LiskovSubstitutionPrinciple.pdf", parts.getBodyPart(1).getFileName());
	}
}
