/*
 * Handles user accounts: creating and reactivating them, editing profiles, roles and active flags,
 * passwords and reset tokens, and project join requests. Join requests are kept as strings of the
 * form requester email, project id and project name joined by semicolons, stored in the project
 * owner's messages. sendJoinRequest writes these strings and deleteMessage removes them by
 * rebuilding the same string. Passwords are always stored through a PasswordEncoder, and
 * checkPassword compares a raw password against the stored hash.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.ProjectRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.UserRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.AlreadyExistsException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.NonPrivateException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UnauthorizedException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserService {
	
	@Autowired
	private UserRepository userRepository;
	
	@Autowired
	private ProjectRepository projectRepository;
	
	@Autowired
	private PasswordEncoder passwordEncoder;
	
	public UserService() {
		
	}
	
	public List<User> getAllUsers(){
		return userRepository.findAll();
	}
	
	public boolean checkUserExistsByEmail(String email) {
		return userRepository.findByEmail(email).isPresent();
	}
	
	public User getUserById(Integer id) {
		// A missing id throws NoSuchElementException from orElseThrow, as do the other lookups
		// here that use orElseThrow.
		return userRepository.findById(id).orElseThrow();
	}	
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=true, noRollbackFor=Exception.class)
	public User getUserByEmail(String email) {
		return userRepository.findByEmail(email).orElseThrow();
	}
	
	public User getUserByIdAndEmail(Integer id, String email) {
		return userRepository.findByIdAndEmail(id, email).orElseThrow();
	}
	
	public Integer addUser(User user, String role) throws AlreadyExistsException {
		// Any role other than "ADMIN" or "ROOT", for example "EDITOR", is stored as "USER".
		switch (role) {
			case "ADMIN":
				user.setRole("ADMIN");
				break;
			case "ROOT":
				user.setRole("ROOT");
				break;
			default:
				user.setRole("USER");
		}
		
		// The password is encoded before the email check, so the raw value is never saved.
		user.setPassword(passwordEncoder.encode(user.getPassword()));
		user.setActive(true);
		
		final String email = user.getEmail();
		if(userRepository.findByEmail(email).isPresent()) {
			User found = userRepository.findByEmail(email).get();
			// An active account with this email blocks registration. An inactive one, such as a
			// placeholder made when the email was added to a project, is taken over by giving the
			// new user its id so that save overwrites it.
			if(found.isActive()) {
				throw new AlreadyExistsException("User already exists.");
			}else {
				user.setId(found.getId());
			}
		}
		User saved = userRepository.save(user);
		return saved.getId();
	}
		
	public void replaceUser(User user, Integer id){
		if(userRepository.existsById(id)) {
			User oldUser = userRepository.findById(id).orElseThrow();
			oldUser.setFirstName(user.getFirstName());
			oldUser.setLastName(user.getLastName());
			oldUser.setPhoneNumber(user.getPhoneNumber());
			// An empty password keeps the stored one, and only name, phone and password are
			// copied, so email and role are unchanged.
			if(!"".equals(user.getPassword())) {
				oldUser.setPassword(passwordEncoder.encode(user.getPassword()));
			}
			userRepository.save(oldUser);
		}else {
			throw new NoSuchElementException();
		}
	}
	
	public void changeUserRole(Integer userId, String newRole) {
		User user = userRepository.findById(userId).orElseThrow();
		user.setRole(newRole);
		userRepository.save(user);
	}
	
	public void changeUserActive(Integer userId, boolean active) {
		User user = userRepository.findById(userId).orElseThrow();
		user.setActive(active);
		userRepository.save(user);
	}
	
	public void deleteUserByEmail(String email) {
		userRepository.deleteByEmail(email);
	}
	
	public void sendJoinRequest(String projectId, String userEmail) throws NonPrivateException, AlreadyExistsException {
		Project project = projectRepository.findById(projectId).orElseThrow(); 
		if(project.getIsConfidential() != true) {
			throw new NonPrivateException();
		}
		User requester = userRepository.findByEmail(userEmail).orElseThrow();
		// Someone who is already a member cannot send a request.
		if(project.getUsers().contains(requester)) {
			throw new AlreadyExistsException();
		}
		User owner = project.getCreatedBy();
		// The message is written as requester email, project id and project name joined by
		// semicolons, for example "<email>;p1;Crops".
		owner.getMessages().add(userEmail + ";" + projectId + ";" + project.getName());
		userRepository.save(owner);
	}
	
	public void deleteMessage(String projectId, String userEmail, String ownerEmail) throws UnauthorizedException {
		Project project = projectRepository.findById(projectId).orElseThrow();
		// Only the project's creator may clear its requests.
		if(!project.getCreatedBy().getEmail().equals(ownerEmail)) {
			throw new UnauthorizedException();
		}
		User owner = userRepository.findByEmail(ownerEmail).orElseThrow();
		Set<String> messages = owner.getMessages();
		// The string is rebuilt from the current project name, so renaming the project after a
		// request is sent makes the stored message fail to match.
		String message = userEmail + ";" + projectId + ";" + project.getName();
		if(messages.contains(message)) {
			messages.remove(message);
			userRepository.save(owner);
		}else {
			throw new NoSuchElementException();
		}
	}
	
	public List<String> getUsersMessages(String email){
		User user = userRepository.findByEmail(email).orElseThrow();
		List<String> messages = new ArrayList<String>();
		// The owner's message set is copied into a new list for the caller.
		messages.addAll(user.getMessages());
		return messages;
	}
	
	public boolean checkPassword(Integer id, String password) {
		User user = userRepository.findById(id).orElseThrow();	
		// The raw password is checked against the stored encoded hash.
		return passwordEncoder.matches(password, user.getPassword());
	}
	
	/**
	 * An unknown email is returned as a message string instead of thrown.
	 */
	public String resetPassword(String email, String new_password){
		String result="Password updated successfully!";
		try{
		
		// An unknown email makes get throw NoSuchElementException, which the catch below turns
		// into the result message.
		User user = userRepository.findByEmail(email).get();
		user.setPassword(passwordEncoder.encode(new_password));
		userRepository.save(user);

		}catch(NoSuchElementException err) {
		result = "User with the provided email not found!";
		}
		return result;
	}
	
	
	// for forgot password update token
	public String updateResetPasswordToken(String token, String email) {
		String result="Token updated successfully!";
		User user = userRepository.findByEmail(email).get();
		if (user != null) {
			user.setPasswordResetToken(token);
			userRepository.save(user);
		} else {
			result= "Could not find any customer with the email " + email;
		}
		return result;
	}
	
	
	// for forgot password reset password, by reset password token
	public User getByResetPasswordToken(String token) {
		// An unknown token throws NoSuchElementException from get.
		return userRepository.findByPasswordResetToken(token).get();
	}
	
	public void updatePassword(User user, String newPassword) {
		BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
		String encodedPassword = passwordEncoder.encode(newPassword);
		user.setPassword(encodedPassword);
		// Clearing the token means getByResetPasswordToken can no longer find this user by the old
		// token.
		user.setPasswordResetToken(null);
		userRepository.save(user);
	}
	
}
