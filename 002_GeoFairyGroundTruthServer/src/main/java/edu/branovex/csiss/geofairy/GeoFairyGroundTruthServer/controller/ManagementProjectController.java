/*
 * Exposes REST endpoints under /management for listing, reading, creating, updating, cloning and
 * deleting projects. It also manages project membership and returns image records and aggregates
 * for a project's samples. The caller's email comes from Spring Security's Authentication and is
 * resolved through UserService. Updates and email lists are allowed to project admins or ROOT
 * users, deletion to the owner or ROOT, and adding users to the owner alone. The other endpoints
 * pass straight to ProjectService or GroundTruthService without their own permission check, and
 * every result is wrapped in a RestResponse.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.AlreadyExistsException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.NonPrivateException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UnauthorizedException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.GroundTruthService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.ProjectService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.UserService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.ImageFileInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.NotFoundException;

import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/management")
public class ManagementProjectController {
	@Autowired
	private ProjectService projectService;
	@Autowired
	private UserService userService;
	@Autowired
	private GroundTruthService groundTruthService;
	static final String prefix = "/management";
	
	/**
	 * Copies the project in projectId with the caller as the new project's user and returns the
	 * new id. Authentication is read without a null check, so the request must be authenticated.
	 * Permission and duplicate checks are left to cloneProject, whose declared exceptions reach
	 * the caller.
	 */
	@GetMapping("/projects/{projectId}/clone")
    public RestResponse handleCloneProjectRequest(@PathVariable String projectId, Authentication authentication) 
    		throws NonPrivateException, AlreadyExistsException, 
            UnauthorizedException, NotFoundException, ParseException {
		String userEmail = authentication.getName();
		User clonedByUser = userService.getUserByEmail(userEmail);
		String newProjectId = projectService.cloneProject(projectId, clonedByUser);
    	return new RestResponse(HttpStatus.OK,
    			newProjectId, "/management/projects/clone/"+projectId);
    }
	
	@GetMapping(value="/projects/{projectId}/images", produces = MediaType.APPLICATION_JSON_VALUE)
	public RestResponse getImagesByProjectId(@PathVariable("projectId") String projectId) throws IOException, ParseException { 
		List<ImageFileInfo> imageDbRecords = groundTruthService.getDbImageRecords(projectId);
		return new RestResponse(HttpStatus.OK, imageDbRecords, "/management/projects/"+projectId);
	}
	/**
	 * Passes the variable query parameter to getTableAgg unchanged. Each row comes back as a
	 * column-to-value map built by the service.
	 */
	@GetMapping(value="/projects/{projectId}/samples_agg", produces = MediaType.APPLICATION_JSON_VALUE)
	public RestResponse getAggregationsByProjectId(@PathVariable("projectId") String projectId,@RequestParam("variable") String variable) { 
		List<Map<String,Object>> resultSet = groundTruthService.getTableAgg(projectId, variable);
		return new RestResponse(HttpStatus.OK, resultSet, "/management/projects/"+projectId);
	}
	@GetMapping(value="/projects", produces = MediaType.APPLICATION_JSON_VALUE)
	public RestResponse getProjectListController() { 
		List<Project> projects = projectService.getAllProjects();
		return new RestResponse(HttpStatus.OK, projects, "/management/projects");
	}
	
	@GetMapping(value="/projects/{projectId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public RestResponse getProjectById(
			@PathVariable("projectId") String projectId) throws NotFoundException { 
		Project project = projectService.getById(projectId);
		return new RestResponse(HttpStatus.OK, project, "/management/projects/"+projectId);
	}
	
	/**
	 * The project is saved first, because its new id is needed to add members. For a confidential
	 * project the creator is then added as the project's first user, which is what lets the
	 * creator access it afterwards.
	 */
	@PostMapping(value = "/projects", produces = MediaType.APPLICATION_JSON_VALUE)
	public RestResponse saveProjectController(
			@RequestBody Project project, Authentication authentication) 
					throws UnauthorizedException, NonPrivateException {
		User createdByUser = userService.getUserByEmail(authentication.getName());
		String projectId = projectService.saveProject(project, createdByUser);
    	if (project.getIsConfidential()) {
    		String[] emails = { authentication.getName() };
			projectService.addUsersToProject(projectId, Arrays.asList(emails));
    	}
		return new RestResponse(HttpStatus.CREATED, projectId, "/management/projects");
	}
	
	@PutMapping(value="/projects/{projectId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public RestResponse updateProjectInfoController(
			@PathVariable("projectId") String projectId,
            @RequestBody Project project, 
            Authentication authentication) 
    throws NotFoundException, UnauthorizedException, NonPrivateException {		
		if (authentication == null) {
            throw new UnauthorizedException();
        }
		// The ROOT lookup runs only when the project admin check fails, because && short-circuits.
		// Project admins therefore never trigger the extra user query.
		if (!projectService.hasProjectAdminPriviledge(projectId, authentication.getName()) &&
				!userService.getUserByEmail(authentication.getName()).getRole().equals("ROOT")) {
			throw new UnauthorizedException();
		}
		projectService.updateProject(projectId,project);
		return new RestResponse(HttpStatus.OK, projectId, "/management/projects/"+projectId);
	}
	
	@DeleteMapping(value = "/projects/{projectId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public RestResponse deleteProjectById(
    		@PathVariable("projectId") String projectId,
            Authentication authentication) throws NotFoundException, UnauthorizedException {
		if (authentication == null) {
            throw new UnauthorizedException();
        }
		// Deletion needs ownership, not just admin rights, and a ROOT user may delete any project.
		if (!projectService.isProjectOwner(projectId, authentication.getName()) &&
				!userService.getUserByEmail(authentication.getName()).getRole().equals("ROOT")) {
			throw new UnauthorizedException();
		}
        projectService.deleteProjectById(projectId);
        return new RestResponse(HttpStatus.OK, "Successfully deleted the project with id: " + projectId, "/management/projects/"+projectId);
    }
	
	@PutMapping(value = "/projects/{projectId}/users", consumes = MediaType.APPLICATION_JSON_VALUE, 
			produces = MediaType.APPLICATION_JSON_VALUE)
    public RestResponse addUsersToProject(@PathVariable("projectId") String projectId,
            @RequestBody List<String> emails, Authentication authentication) 
    throws UnauthorizedException, NonPrivateException, NotFoundException {
		if (authentication == null) {
            throw new UnauthorizedException();
        }
		// Only the owner may add members, and unlike update and delete there is no ROOT bypass.
		// The emails list is passed to addUsersToProject unchanged.
		if (!projectService.isProjectOwner(projectId, authentication.getName())) {
			throw new UnauthorizedException();
		}
        projectService.addUsersToProject(projectId, emails);
        return new RestResponse(HttpStatus.CREATED, 
        		"Successfully added the users to project with id: " + projectId, 
        		"/management/projects/"+projectId+"/users");
    }
	
	/**
	 * Does not add the caller to the project. It only asks UserService to notify the owner. The
	 * caller must be authenticated, because getName is read without a null check.
	 */
	@GetMapping("/projects/{projectId}/join")
	public RestResponse handleJoinProjectRequest(
			@PathVariable String projectId, Authentication authentication) 
			throws NonPrivateException, AlreadyExistsException {
		String userEmail = authentication.getName();
		userService.sendJoinRequest(projectId, userEmail);
		return new RestResponse(HttpStatus.OK, "A message was sent to the project owner.", 
				"/management/projects/"+projectId+"/join");
	}
	@GetMapping("/projects/{projectId}/userEmails")
	public RestResponse getPrivateProjectUserEmails(@PathVariable String projectId,
			Authentication authentication) 
			throws UnauthorizedException, NonPrivateException, NotFoundException {
		if (authentication == null) {
            throw new UnauthorizedException();
        }
		// Same rule as updates: a project admin or any ROOT user may read the member list.
		if (!projectService.hasProjectAdminPriviledge(projectId, authentication.getName()) &&
				!userService.getUserByEmail(authentication.getName()).getRole().equals("ROOT")) {
			throw new UnauthorizedException();
		}
		Set<String> emails = projectService.getProjectUserEmails(projectId);
		return new RestResponse(HttpStatus.OK, emails, 
				"/management/projects/"+projectId+"/userEmails");
	}
	@GetMapping("/projects/{projectId}/adminEmails")
	public RestResponse getProjectAdminEmails(@PathVariable String projectId,
			Authentication authentication) 
			throws UnauthorizedException, NonPrivateException, NotFoundException {
		if (authentication == null) {
            throw new UnauthorizedException();
        }
		// The admin list uses the same admin-or-ROOT rule as the member list above.
		if (!projectService.hasProjectAdminPriviledge(projectId, authentication.getName()) &&
				!userService.getUserByEmail(authentication.getName()).getRole().equals("ROOT")) {
			throw new UnauthorizedException();
		}
		Set<String> emails = projectService.getProjectAdminEmails(projectId);
		return new RestResponse(HttpStatus.OK, emails, 
				"/management/projects/"+projectId+"/adminEmails");
	}
}
