/*
 * Handles project endpoints for the mobile app: it lists public projects without login, lists the
 * projects an authenticated user may see, and fetches or deletes a project by id through
 * ProjectService. For the authenticated list, the user is found by the email held as the
 * authentication name, and the role decides which projects are gathered. Each gathered project is
 * then reshaped for older mobile clients before serialization.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.ProjectRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UnauthorizedException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.security.IAuthenticationFacade;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.security.MyUserDetailsService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.ProjectService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.UserService;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.NotFoundException;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MobileProjectController {

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ProjectRepository projectRepository;

    @Autowired
    private MyUserDetailsService myUserDetailsService;

    @Autowired
    private UserService userService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private IAuthenticationFacade authenticationFacade;

    @Autowired
    private SessionRegistry sessionRegistry;

    @Autowired
    EntityManager entityManager;

    // public projects, no authentication needed
    @GetMapping(value = "/projects", produces = "application/json")
    public List<Project> getPublicProjects() {
        // Served without an Authentication check, unlike /projects_auth.
        return projectService.getPublicProjects();
    }

    @GetMapping(value = "/projects_auth", produces = "application/json")
    public List<Project> getProjectsWithAuthentication(Authentication authentication) throws UnauthorizedException {

        // Spring passes null when the request has no authentication, and that becomes
        // UnauthorizedException.
        if (authentication == null) {
            throw new UnauthorizedException();
        }

        System.err.print(authentication.isAuthenticated());

        // the authentication name holds the user's email
        User user = userService.getUserByEmail(authentication.getName());

        List<Project> allProjects = null;

        /*
         * if the user is not ROOT get a list of public projects that are available and
         * also get the private projects the user has been given access to. if the user
         * is ROOT get all the projects
         */
        if (!user.getRole().equals("ROOT")) {
            List<Project> publicProjects = projectService.getPublicProjects();
            List<Project> myProjects = projectService.getUsersProjects(user);
            allProjects = Stream.concat(publicProjects.stream(), myProjects.stream()).collect(Collectors.toList());
        } else {
            // ROOT sees every project, public or not.
            allProjects = projectService.getAllProjects();
        }

        // makeFieldsForLegacyMobileApp runs on each project before it is returned. A failure for
        // one project is printed and the loop continues, so that project is returned without the
        // change.
        allProjects.stream().forEach((project) -> {
            try {

                System.err.println(project.getName());
                project.makeFieldsForLegacyMobileApp();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        return allProjects;

    }

    @GetMapping(value = "/projects/{projectId}", produces = "application/json")
    public Project getProjectById(@PathVariable(value = "projectId") String projectId, @RequestParam(value = "token", required = false) String token) throws NotFoundException {
        // The project is looked up by id alone.
        Project prj = projectService.getById(projectId);
        return prj;
    }

    @DeleteMapping(value = "/projects/{projectId}", produces = "application/json")
    public RestResponse deleteProject(@PathVariable(value = "projectId") String projectId) throws NotFoundException {
        // Deletes through the service and always reports success if no exception is thrown.
        projectService.deleteProjectById(projectId);

        return new RestResponse(HttpStatus.OK, "Successfully deleted project.", "/projects/" + projectId);
    }
}
