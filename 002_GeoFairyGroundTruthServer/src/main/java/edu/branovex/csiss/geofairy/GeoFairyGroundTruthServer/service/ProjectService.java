/*
 * Manages projects and their member and admin lists, and answers access checks for them. Lookups
 * go through ProjectRepository, and member and admin lists are rebuilt from email lists through
 * UserRepository. saveProject and updateProject persist the project first and then call the add
 * and update methods, which reload it by id and save it again. Confidential projects are the only
 * ones that may carry a member list, and that rule is checked in several methods. Every public
 * method runs inside the class-level transaction.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.ProjectRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.UserRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.NonPrivateException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.ResourceNotFoundException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UnauthorizedException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UserNotAdminException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectService {
	
	@Autowired
	private ProjectRepository projectRepository;
	
	@Autowired
	private UserRepository userRepository;
	
	public ProjectService() {
	}
	
	public Project getByName(String projectName) {	
		// An unknown name becomes a ResourceNotFoundException carrying the name.
		return projectRepository.findByName(projectName)
								.orElseThrow(() -> new ResourceNotFoundException("Project by name: "  + projectName +" not found"));
		}
		
	public Project getById(String id) throws NotFoundException {
		// Optional.get throws NoSuchElementException when no project has this id, so that is what
		// callers see for a missing project.
		Project prj = projectRepository.findById(id).get();
		return prj;
	}
	
	public List<Project> getPublicProjects(){
		return projectRepository.findByIsConfidentialFalse();
	}
	
	
	public List<Project> getUsersProjects(User user) {
		return projectRepository.findByUsers(user); 
	}
	
	public List<Project> getAllProjects(){
		List<Project> res = new ArrayList<Project>();
		// findAll returns an Iterable, so the projects are copied into a list one by one.
		projectRepository.findAll().forEach(proj -> res.add(proj));
		return res;
	}
	
	public Set<String> getProjectUserEmails(String projectId) throws NonPrivateException, NotFoundException{
		Project project = getById(projectId);
		// Member lists only exist for confidential projects, so asking for them on a public
		// project is an error rather than an empty set.
		if (project.getIsConfidential() != true) {
			throw new NonPrivateException();
		}
		// Collecting into a Set merges users who share an email.
		Set<String> emails = project.getUsers().stream().map(user -> user.getEmail()).collect(Collectors.toSet());
		return emails;
	}
	
	public Set<String> getProjectAdminEmails(String projectId) throws NotFoundException{
		Project project = getById(projectId);
		Set<String> emails = project.getProjectAdmins().stream().map(user -> user.getEmail()).collect(Collectors.toSet());
		return emails;
	}
	
	public boolean isProjectOwner(String projectId, String email) throws NotFoundException {
		Project project = getById(projectId);
		User owner = project.getCreatedBy();
		return owner.getEmail().equals(email);
	}
	
	public boolean isProjectAdmin(String projectId, String email) throws NotFoundException {
		// The project is loaded here and again by isProjectOwner when both checks run through
		// hasProjectAdminPriviledge.
		Set<String> adminEmails = getProjectAdminEmails(projectId);
		return adminEmails.contains(email);
	}
	
	/**
	 * ROOT and the members and admins of a project may submit samples to it.
	 */
	public boolean isProjectMember(Project project, Authentication authentication) {
		// A request without authentication is never a member.
		if (authentication == null) {
			return false;
		}
		String email = authentication.getName();
		// The checks stop at the first match: the exact authority string "ROOT", then the member
		// set, then the admin set, all compared by the authentication name as email.
		return authentication.getAuthorities().stream().anyMatch(authority -> authority.getAuthority().equals("ROOT"))
				|| project.getUsers().stream().anyMatch(user -> user.getEmail().equals(email))
				|| project.getProjectAdmins().stream().anyMatch(user -> user.getEmail().equals(email));
	}
	
	public boolean hasProjectAdminPriviledge(String projectId, String email) throws NotFoundException {
		// The owner counts as having admin rights even when not in the admin set.
		if (isProjectAdmin(projectId, email) || isProjectOwner(projectId, email)) {
			return true;
		}
		return false;
	}
	
	public String saveProject(Project project, User createdByUser) throws UnauthorizedException, NonPrivateException {
        // The creator becomes both owner and the first admin before the first save.
        project.setCreatedBy(createdByUser);
        project.addAdmin(createdByUser);
    	// The first save must come first because it gives the project the id that
    	// addUsersToProject and addAdminsToProject use to reload it.
    	Project ret = projectRepository.save(project);
    	// Listed user emails are applied only to confidential projects. For example, a public
    	// project with two user emails keeps no members, while a confidential one gets both.
    	if(project.getIsConfidential() && !project.getUserEmails().isEmpty()) {
    		List<String> emails = new ArrayList<String>();
    		emails.addAll(project.getUserEmails());
    		addUsersToProject(ret.getId(), emails);
    	}
    	
    	// Unlike users, admin emails are applied whatever the confidentiality, and each must
    	// belong to an existing user.
    	if(!project.getAdminEmails().isEmpty()) {
    		List<String> emails = new ArrayList<String>();
    		emails.addAll(project.getAdminEmails());
    		addAdminsToProject(project.getId(), emails);
    	}
    	
    	//Save again after adding users and admins.
    	ret = projectRepository.save(project);
    	return ret.getId();
	}
	
	public void updateProject(String projectId, Project project) throws NotFoundException, UnauthorizedException, NonPrivateException {
		
		// The stored project supplies the owner, samples, members and admins, so the incoming
		// object cannot replace them directly.
		Project old = getById(projectId);
        project.setId(projectId);
        project.setCreatedBy(old.getCreatedBy());
        project.setGroundTruthSamples(old.getGroundTruthSamples());
        project.setUsers(old.getUsers());
        project.setProjectAdmins(old.getProjectAdmins());
        // The requested member emails are read before the member set is overwritten by the save.
        Set<String> emails = project.getUserEmails();
		projectRepository.save(project);
		
		if(project.getIsConfidential()) {
			// For a confidential project the member list is replaced by the requested emails.
			updateUsersToProject(projectId, emails);
		}
		
		// Admins are only added here and never removed, so an admin left out of the request keeps
		// the role.
		addAdminsToProject(projectId, project.getAdminEmails());
		
	}
	
	public void deleteProjectById(String projectId) throws NotFoundException{
		 // Deleting a missing id is reported as javassist's NotFoundException rather than ignored.
		 if(projectRepository.existsById(projectId)) {
			 projectRepository.deleteById(projectId);
		 }else {
			 throw new NotFoundException("Cannot find the requested project.");
		 }
	}
	
	
	public void addUsersToProject(String projectId, Collection<String> emails) throws UnauthorizedException, NonPrivateException {
		
		Project project = projectRepository.findById(projectId).orElseThrow(); 
		if(project.getIsConfidential() != true) {
			throw new NonPrivateException();
		}
		for (String email : emails) {
			// An email with no account gets a new User. A user who is not active is given this
			// email and the USER role, which leaves a placeholder that UserService.addUser can
			// later take over by reusing its id.
			User user = userRepository.findByEmail(email).orElse(new User());
			if(user.isActive() == false) {
				user.setEmail(email);
				user.setRole("USER");
				project.addUser(user);
			}else {
				project.addUser(user);
			}
			// Each user is saved as it is processed, before the project.
			userRepository.save(user);
		}
		projectRepository.save(project);
	}
	
	public void updateUsersToProject(String projectId, Collection<String> emails) throws UnauthorizedException, NonPrivateException {
		
		Project project = projectRepository.findById(projectId).orElseThrow(); 
		if(project.getIsConfidential() != true) {
			throw new NonPrivateException();
		}
		
		Set<User> currentUsers = project.getUsers();
		User[] userArr = new User[currentUsers.size()];
		userArr = currentUsers.toArray(userArr);
		// The loop runs over a copied array so that removeUser can change the project's user set
		// without disturbing the loop.
		for(User user : userArr) {
			project.removeUser(user);
		}
		
		for (String email : emails) {
			User user = userRepository.findByEmail(email).orElse(new User());
			if(user.isActive() == false) {
				user.setEmail(email);
				user.setRole("USER");
				project.addUser(user);
			}else {
				project.addUser(user);
			}
			userRepository.save(user);
		}
		projectRepository.save(project);
	}
	
	
	
	public void addAdminsToProject(String projectId, Collection<String> emails) throws UserNotAdminException, UnauthorizedException {
		
		Project project = projectRepository.findById(projectId).orElseThrow(); 
		
		for (String email : emails) {
			// An email without an account stops the loop with ResourceNotFoundException, after
			// earlier emails have already been processed.
			User user = userRepository.findByEmail(email)
					.orElseThrow(() -> new ResourceNotFoundException("User: "  + email +" not found."));
			if(user.isActive() == false && user.getRole() == "ADMIN") {
				user.setEmail(email);
				// Either branch adds the user as an admin.
				project.addAdmin(user);
			}else {
				project.addAdmin(user);
			}
			userRepository.save(user);
		}
		projectRepository.save(project);
	}
		
	public void updateAdminsToProject(String projectId, Collection<String> emails) throws UserNotAdminException, UnauthorizedException {
		
		Project project = projectRepository.findById(projectId).orElseThrow(); 
		
		
		Set<User> currentAdmins = project.getProjectAdmins();
		User[] adminArr = new User[currentAdmins.size()];
		adminArr = currentAdmins.toArray(adminArr);
		// All current admins are cleared first, so the given emails become the complete admin set.
		for(User user : adminArr) {
			project.removeAdmin(user);
		}
		
		
		
		for (String email : emails) {
			User user = userRepository.findByEmail(email)
					.orElseThrow(() -> new ResourceNotFoundException("User: "  + email +" not found."));
			if(user.isActive() == false && user.getRole() == "ADMIN") {
				user.setEmail(email);
				project.addAdmin(user);
			}else {
				project.addAdmin(user);
			}
			userRepository.save(user);
		}
		projectRepository.save(project);
	}
	
	
	
	public String cloneProject(String projectId, User clonedBy) throws NotFoundException, NonPrivateException, UnauthorizedException, ParseException {
		Project projectToClone = getById(projectId);
		// The copy is built by the Project constructor from the source project and the cloning
		// user.
		Project projectClone = new Project(projectToClone, clonedBy);
		// The clone is saved with the cloning user as its createdBy and first admin.
		saveProject(projectClone, clonedBy);
		return projectClone.getId();
	}
	
}
