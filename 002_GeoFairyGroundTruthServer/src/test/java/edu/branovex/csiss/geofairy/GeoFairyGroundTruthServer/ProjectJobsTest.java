/*
 * Drives the project endpoints through MockMvc: the public listing, the signed-in listing that
 * adds confidential projects, management create, update and delete with owner checks, member and
 * admin lists, cloning, and join requests. Projects are made with the create helper from an owner,
 * a confidential flag and optional member emails; idOf finds the id of a project known only by its
 * seeded name. Permissions are tested by repeating the same request as ROOT, ADMIN (first-admin,
 * who creates the projects here), ADMIN2 (second-admin, an admin who does not own them) and
 * PUBLIC, plus HTTP Basic for freshly registered users.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.UserRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

public class ProjectJobsTest extends ServerTestBase {

	@Autowired
	UserRepository userRepository;

	/**
	 * Walks ROOT's management listing and returns the id of the first project with exactly that
	 * name; if none matches it throws an AssertionError carrying the name, so the test fails with
	 * that name.
	 */
	String idOf(String name) throws Exception {
		for (JsonNode project : data(get("/management/projects").with(ROOT), 200))
			if (project.get("name").asText().equals(name))
				return project.get("id").asText();
		throw new AssertionError(name);
	}

	@Test
	void publicProjectsAreListedReadAndDeletedByAnAdmin() throws Exception {
		// texts gathers the text values of the anonymous listing.
		Set<String> names = texts(json(get("/projects")));
		assertTrue(names.contains("Universal citizen science project"));
		// The seeded confidential project is absent from the anonymous listing.
		assertFalse(names.contains("icimod_nepal_crop"));
		String id = create(ADMIN, "public one", false);
		assertEquals("public one", json(get("/projects/" + id)).get("name").asText());
		assertTrue(json(get("/projects/" + id)).get("fields").isArray());
		// PUBLIC is refused the delete, while ADMIN2 may delete through /projects although it does
		// not own the project; the management delete further on refuses ADMIN2.
		mvc.perform(delete("/projects/" + id).with(PUBLIC)).andExpect(status().isForbidden());
		mvc.perform(delete("/projects/" + id).with(ADMIN2)).andExpect(status().isOk());
		// The deleted project is then not found.
		mvc.perform(get("/projects/" + id)).andExpect(status().isNotFound());
	}

	@Test
	void projectsAuthAddsTheCallersConfidentialOnesWithLegacyForms() throws Exception {
		// Registered before the project is created, so the member email matches an existing active
		// account.
		register("member@test.example", "pw");
		create(ADMIN, "members only", true, "member@test.example");
		// The member sees their own confidential project and the public default project, but not
		// the confidential crop project they don't belong to.
		Set<String> member = texts(json(get("/projects_auth").with(httpBasic("member@test.example", "pw"))));
		assertTrue(member.contains("members only"));
		assertTrue(member.contains("Universal citizen science project"));
		assertFalse(member.contains("icimod_nepal_crop"));
		assertFalse(texts(json(get("/projects_auth").with(PUBLIC))).contains("members only"));
		// ROOT's listing includes the crop project, whose "crop type" field has its options
		// flattened into a list of 20 names starting with "Rice".
		JsonNode all = json(get("/projects_auth").with(ROOT));
		JsonNode cropType = null;
		for (JsonNode project : all)
			if (project.get("name").asText().equals("icimod_nepal_crop"))
				for (JsonNode field : project.get("fields"))
					if (field.get("label").asText().equals("crop type"))
						cropType = field.get("options");
		// If no field labelled "crop type" was found, cropType is still null and this line throws,
		// which fails the test.
		assertEquals(20, cropType.size());
		assertEquals("Rice", cropType.get(0).asText());
		assertTrue(texts(cropType).containsAll(Arrays.asList("Mustard", "Water", "Orchard")));
		// the stored form keeps its tree
		assertTrue(mvc.perform(get("/management/projects/" + idOf("icimod_nepal_crop")).with(ADMIN)).andReturn()
				.getResponse().getContentAsString().contains("Vegetated Cereal Crops"));
	}

	@Test
	void managementCreatesUpdatesAndDeletesProjects() throws Exception {
		register("known@test.example", "pw");
		// known is a registered account and invited is not.
		String id = create(ADMIN, "managed", true, "known@test.example", "invited@test.example");
		// The member list holds both given emails plus the creator.
		assertEquals(new HashSet<String>(Arrays.asList("known@test.example", "invited@test.example", "first-admin@project.example")),
				texts(data(get("/management/projects/" + id + "/userEmails").with(ADMIN), 200)));
		// Inviting an unknown email creates an account that is not yet active.
		assertFalse(userRepository.findByEmail("invited@test.example").get().isActive());
		assertTrue(texts(data(get("/management/projects").with(PUBLIC), 200)).contains("managed"));
		// Management reads are open to PUBLIC too, even for a confidential project.
		assertEquals("managed", data(get("/management/projects/" + id).with(PUBLIC), 200).get("name").asText());
		// a plain user may not create one
		mvc.perform(post("/management/projects").with(PUBLIC).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"x\"}"))
				.andExpect(status().isForbidden());
		// neither owner nor admin of the project
		mvc.perform(put("/management/projects/" + id).with(ADMIN2).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"taken\",\"fields\":" + FORM + "}")).andExpect(status().isUnauthorized());
		// The PUT replaces the member list, so afterwards only "known" is left and the creator no
		// longer appears in it.
		mvc.perform(put("/management/projects/" + id).with(ADMIN).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"managed 2\",\"isConfidential\":true,\"fields\":" + FORM + ",\"userEmails\":[\"known@test.example\"]}"))
				.andExpect(status().isOk());
		assertEquals("managed 2", data(get("/management/projects/" + id).with(ADMIN), 200).get("name").asText());
		assertEquals(new HashSet<String>(Arrays.asList("known@test.example")),
				texts(data(get("/management/projects/" + id + "/userEmails").with(ADMIN), 200)));
		// The creator stays in the admin list after the update.
		assertTrue(texts(data(get("/management/projects/" + id + "/adminEmails").with(ADMIN), 200)).contains("first-admin@project.example"));
		// The management delete reports a non-owner's refusal as 401 in the JSON body.
		assertEquals(401, json(delete("/management/projects/" + id).with(ADMIN2)).get("status").asInt());
		assertEquals(200, json(delete("/management/projects/" + id).with(ADMIN)).get("status").asInt());
		// ROOT deletes any project
		String other = create(ADMIN, "root deletes", false);
		// ROOT deletes a project it did not create, and the project is then gone.
		assertEquals(200, json(delete("/management/projects/" + other).with(ROOT)).get("status").asInt());
		mvc.perform(get("/projects/" + other)).andExpect(status().isNotFound());
	}

	@Test
	void ownerAddsMembersAndMemberListsNeedAConfidentialProject() throws Exception {
		register("added@test.example", "pw");
		// Created with no members, so "added" becomes a member only through the PUT below.
		String id = create(ADMIN, "team", true);
		// ADMIN2 does not own the project and may not add members.
		mvc.perform(put("/management/projects/" + id + "/users").with(ADMIN2).contentType(MediaType.APPLICATION_JSON)
				.content("[\"added@test.example\"]")).andExpect(status().isUnauthorized());
		mvc.perform(put("/management/projects/" + id + "/users").with(ADMIN).contentType(MediaType.APPLICATION_JSON)
				.content("[\"added@test.example\"]")).andExpect(status().isOk());
		assertTrue(texts(data(get("/management/projects/" + id + "/userEmails").with(ROOT), 200)).contains("added@test.example"));
		// The admin list of a new project holds only its creator.
		assertEquals(new HashSet<String>(Arrays.asList("first-admin@project.example")),
				texts(data(get("/management/projects/" + id + "/adminEmails").with(ADMIN), 200)));
		mvc.perform(get("/management/projects/" + id + "/adminEmails").with(ADMIN2)).andExpect(status().isUnauthorized());
		String open = create(ADMIN, "open", false);
		// Asking for the member list of a non-confidential project gets 406.
		mvc.perform(get("/management/projects/" + open + "/userEmails").with(ADMIN)).andExpect(status().isNotAcceptable());
	}

	@Test
	void cloneMakesANewProjectWithTheSameForm() throws Exception {
		String id = create(ADMIN, "to clone", false);
		// Any admin may clone another admin's project; the clone's new id comes back as data.
		String cloneId = data(get("/management/projects/" + id + "/clone").with(ADMIN2), 200).asText();
		assertNotEquals(id, cloneId);
		JsonNode clone = data(get("/management/projects/" + cloneId).with(ADMIN), 200);
		assertNotEquals("to clone", clone.get("name").asText());
		// Comparing parsed JSON trees, so key order and spacing do not affect the check.
		assertEquals(JSON.readTree(FORM), clone.get("fields"));
		// the cloning user owns the clone
		assertEquals(Set.of("second-admin@project.example"), texts(data(get("/management/projects/" + cloneId + "/adminEmails").with(ROOT), 200)));
		// cloning again gives another name, so a name still finds one project
		String second = data(get("/management/projects/" + id + "/clone").with(ADMIN2), 200).asText();
		// A second clone of the same source gets yet another name.
		assertNotEquals(clone.get("name").asText(), data(get("/management/projects/" + second).with(ADMIN), 200).get("name").asText());
		// The cloning admin owns the second clone, so its delete succeeds.
		assertEquals(200, json(delete("/management/projects/" + second).with(ADMIN2)).get("status").asInt());
	}

	@Test
	void joinRequestIsApprovedOrRejectedByTheOwner() throws Exception {
		register("joiner@test.example", "pw");
		register("rejected@test.example", "pw");
		String id = create(ADMIN, "join me", true);
		RequestPostProcessor joiner = httpBasic("joiner@test.example", "pw");
		// Asking to join the non-confidential default project gets 406.
		mvc.perform(get("/management/projects/" + idOf("Universal citizen science project") + "/join").with(joiner))
				.andExpect(status().isNotAcceptable());
		mvc.perform(get("/management/projects/" + id + "/join").with(joiner)).andExpect(status().isOk());
		mvc.perform(get("/management/projects/" + id + "/join").with(httpBasic("rejected@test.example", "pw"))).andExpect(status().isOk());
		List<String> messages = new ArrayList<String>();
		// Each pending request shows up in the owner's messages as "email;projectId;projectName".
		data(get("/users/messages").with(ADMIN), 200).forEach(m -> messages.add(m.asText()));
		assertTrue(messages.contains("joiner@test.example;" + id + ";join me"));
		// Approve and reject take the email and projectId as request parameters.
		mvc.perform(post("/users/projects/approve").with(ADMIN).param("email", "joiner@test.example").param("projectId", id))
				.andExpect(status().isOk());
		mvc.perform(post("/users/projects/reject").with(ADMIN).param("email", "rejected@test.example").param("projectId", id))
				.andExpect(status().isOk());
		// Once answered, neither request leaves a message that mentions the project.
		assertTrue(texts(data(get("/users/messages").with(ADMIN), 200)).stream().noneMatch(m -> m.contains(id)));
		Set<String> members = texts(data(get("/management/projects/" + id + "/userEmails").with(ADMIN), 200));
		assertTrue(members.contains("joiner@test.example"));
		// Only the approved user became a member.
		assertFalse(members.contains("rejected@test.example"));
		// a member asking again
		mvc.perform(get("/management/projects/" + id + "/join").with(joiner)).andExpect(status().isConflict());
	}
}
