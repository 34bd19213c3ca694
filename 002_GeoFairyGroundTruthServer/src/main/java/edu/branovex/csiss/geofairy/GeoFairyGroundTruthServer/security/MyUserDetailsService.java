package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.security;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.UserRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Loads a user by email. Its authorities are its role and every role below it (ROOT, ADMIN,
 * USER); an inactive user, such as one invited to a project who has not registered, is disabled.
 */
@Service
public class MyUserDetailsService implements UserDetailsService {

	private static final String[] ROLES = { "ROOT", "ADMIN", "USER" };

	@Autowired
	private UserRepository userRepository;

	@Override
	public UserDetails loadUserByUsername(String email) throws UsernameNotFoundException {
		User user = userRepository.findByEmail(email)
				.orElseThrow(() -> new UsernameNotFoundException("User: " + email + " not found."));
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		authorities.add(new SimpleGrantedAuthority(user.getRole()));
		boolean below = false;
		for (String role : ROLES) {
			if (below)
				authorities.add(new SimpleGrantedAuthority(role));
			below = below || role.equals(user.getRole());
		}
		return org.springframework.security.core.userdetails.User.withUsername(user.getEmail())
				.password(user.getPassword()).authorities(authorities).disabled(!user.isActive()).build();
	}
}
