/*
 * Serves the REST endpoints for user accounts: the login context, lookup of one or all users,
 * registration, replacement, role and active-flag changes, deletion, project-join messages and
 * password checks. Each handler hands the real work to UserService or ProjectService and wraps the
 * result in a RestResponse holding a status, a payload and the request path. Several handlers
 * throw UnauthorizedException when no Authentication is present or the caller lacks rights, and
 * the controller advice turns that into a 401 reply. Deletion first detaches the user from each of
 * their projects through the repository, then deletes the account.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.ProjectRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.AlreadyExistsException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.NonPrivateException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UnauthorizedException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.ProjectService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.UserService;

import java.util.ArrayList;
import java.util.List;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserController {

	@Autowired
	private UserService userService;

	@Autowired
	private ProjectService projectService;

	/**
	 * Because the prefix is empty, each mapped path is exactly the literal that follows it, such
	 * as "/users".
	 */
	static final String prefix = "";

	Logger logger = LoggerFactory.getLogger(UserController.class);

	@Autowired
	private ProjectRepository projectRepository;

	@GetMapping(value=prefix + "/loginContext", produces="application/json")
	public RestResponse getLoginContext(Authentication authentication) throws UnauthorizedException {
		// A null Authentication means no principal was resolved for the request, and the advice
		// maps the exception to 401.
		if(authentication == null) {
			throw new UnauthorizedException();
		}

		// The principal's name is used as the email key for the lookup.
		User user = userService.getUserByEmail(authentication.getName());
		return new RestResponse(HttpStatus.OK, user, "/loginContext");
	}

	/**
	 * Both this method and getUsers map GET /users. getUsers requires that neither email nor id be
	 * present, so Spring sends requests carrying at least one of them here.
	 */
	@GetMapping(value=prefix + "/users", produces="application/json")
	public RestResponse getUser(@RequestParam(name="email", required=false) String email, @RequestParam(name="id", required=false) Integer id, Authentication authentication) {
		logger.info("Getting user info for: " + authentication.getName());

		User found = null;

		// With only id given, the lookup is by id. With only email given, it is by email. With
		// both given, both must match: ?id=3&email=a@b calls getUserByIdAndEmail(3, "a@b").
		if (email == null) {
			found = userService.getUserById(id);
		}else if (id == null) {
			found = userService.getUserByEmail(email);
		}else {
			found = userService.getUserByIdAndEmail(id, email);
		}

		return new RestResponse(HttpStatus.OK, found, "/users");
	}

	@GetMapping(value=prefix + "/users", params = {"!email", "!id"}, produces="application/json")
	public RestResponse getUsers(Authentication authentication) {
		logger.info("Getting all users for: " + authentication.getName());
		List<User> res = userService.getAllUsers();

		return new RestResponse(HttpStatus.OK, res, "/users");
	}

	@PostMapping(value= prefix + "/register", produces="application/json", consumes = MediaType.APPLICATION_JSON_VALUE)
	public RestResponse registerUser(@RequestBody User user) throws AlreadyExistsException {
		logger.info("Registering user " + user.getEmail() + " ...");

		// Every self-registered account gets the role "USER", whatever role the request body
		// carries.
		Integer userId = userService.addUser(user, "USER");

		return new RestResponse(HttpStatus.CREATED, userId, "/register");
	}

	/**
	 * Behaves like /register and differs only in the path echoed back in the response.
	 */
	@PostMapping(value= prefix + "/users", produces="application/json", consumes = MediaType.APPLICATION_JSON_VALUE)
	public RestResponse createNewUser(@RequestBody User user) throws AlreadyExistsException {
		logger.info("Registering user " + user.getEmail() + " ...");

		Integer userId = userService.addUser(user, "USER");

		return new RestResponse(HttpStatus.CREATED, userId, "/users");
	}

	@PutMapping(value= prefix + "/users/{id}", produces="application/json")
	public RestResponse replaceUser(@RequestBody User user, @PathVariable("id") Integer id, Authentication authentication) throws UnauthorizedException {
		if (authentication == null) {
			throw new UnauthorizedException();
		}
		User caller = userService.getUserByEmail(authentication.getName());
		// A caller may only replace their own record unless their role is ROOT. For example, a
		// USER with id 5 sending PUT /users/7 gets 401, while the same call for /users/5 passes.
		if (!caller.getId().equals(id) && !caller.getRole().equals("ROOT")) {
			throw new UnauthorizedException();
		}
		userService.replaceUser(user, id);
		return new RestResponse(HttpStatus.OK, "Successfully updated the user.", "/users/" + id);
	}

	@PatchMapping(value= prefix + "/users/{id}", produces="application/json")
	public RestResponse updateUserRole(@PathVariable("id") Integer id, @RequestBody String newValue) {
		// The raw body decides the action. Exactly "true" or "false" sets the active flag, and any
		// other string, such as "ADMIN", becomes the new role. The match is case-sensitive, so
		// "True" is stored as a role name.
		if(newValue.equals("true") || newValue.equals("false"))
			userService.changeUserActive(id, Boolean.parseBoolean(newValue));
		else
			userService.changeUserRole(id, newValue);

		return new RestResponse(HttpStatus.OK, "Successfully updated user role.", "/users/" + id);
	}

	@DeleteMapping(prefix + "/users/{email}")
	public RestResponse deleteUserByEmail(@PathVariable String email, Authentication authentication) throws UnauthorizedException {
		if (authentication == null) {
			throw new UnauthorizedException();
		}
		// Deletion is allowed for the account's own email, or for a caller whose role is ROOT.
		if (!authentication.getName().equals(email) &&
				!userService.getUserByEmail(authentication.getName()).getRole().equals("ROOT")) {
			throw new UnauthorizedException();
		}

		User user = userService.getUserByEmail(email);

		// This runs before deleteUserByEmail, so each saved project no longer lists the user as a
		// member or admin.
		List<Project> projectList = projectService.getUsersProjects(user);
		for (Project project : projectList) {
			project.removeUser(user);
			project.removeAdmin(user);
			if (project.getCreatedBy().getId() == user.getId()) {
				// Projects the deleted user created are reassigned to the user with id 1.
				project.setCreatedBy(userService.getUserById(1));
			}
			// Each project is saved one at a time inside the loop.
			projectRepository.save(project);
		}

		userService.deleteUserByEmail(email);
		return new RestResponse(HttpStatus.OK, "Successfully deleted the user.", "/users/" + email);
	}

	// View the current user's messages
	@GetMapping(prefix + "/users/messages")
	public RestResponse getUsersMessages(Authentication authentication) throws UnauthorizedException {
		if (authentication == null) {
			throw new UnauthorizedException();
		}

		// Only the calling principal's messages are returned, looked up by the authentication
		// name.
		List<String> messages = userService.getUsersMessages(authentication.getName());

		return new RestResponse(HttpStatus.OK, messages, "/users/messages");
	}

	@PostMapping(prefix + "/users/projects/approve")
	public RestResponse approveRequestToJoinProject(@RequestParam("email") String userEmail, @RequestParam("projectId") String projectId, Authentication authentication) throws UnauthorizedException, NonPrivateException, NotFoundException {
		if (authentication == null) {
			throw new UnauthorizedException();
		}

		// Only the owner of the project, checked against the caller's name, may approve a join
		// request.
		if (!projectService.isProjectOwner(projectId, authentication.getName())) {
			throw new UnauthorizedException();
		}

		// addUsersToProject takes a list, so the single email is wrapped in a one-element list.
		List<String> emails = new ArrayList<String>();
		emails.add(userEmail);
		projectService.addUsersToProject(projectId, emails);

		// The join-request message is removed only after the user is added. If adding throws, the
		// exception propagates and the message stays.
		userService.deleteMessage(projectId, userEmail, authentication.getName());

		return new RestResponse(HttpStatus.OK, "Successfully added user to project.", "/users/projects/approve");
	}

	@PostMapping(prefix + "/users/projects/reject")
	public RestResponse rejectRequestToJoinProject(@RequestParam("email") String userEmail, @RequestParam("projectId") String projectId, Authentication authentication) throws UnauthorizedException {
		if (authentication == null) {
			throw new UnauthorizedException();
		}

		// Rejecting only deletes the message and leaves project membership unchanged.
		userService.deleteMessage(projectId, userEmail, authentication.getName());

		return new RestResponse(HttpStatus.OK, "Successfully deleted the message.", "/users/projects/reject");
	}

	@PostMapping(prefix + "/users/{id}/password")
	public RestResponse checkUserPassword(@PathVariable("id") Integer id, @RequestBody String password, Authentication authentication) throws UnauthorizedException {
		if (authentication == null) {
			throw new UnauthorizedException();
		}

		// A match returns 200 with true. A mismatch returns a RestResponse marked CONFLICT with
		// false.
		boolean match = userService.checkPassword(id, password);
		if (match) {
			return new RestResponse(HttpStatus.OK, true, "/users/" + id + "/password");
		}else {
			return new RestResponse(HttpStatus.CONFLICT, false, "/users/" + id + "/password");
		}

	}

}
