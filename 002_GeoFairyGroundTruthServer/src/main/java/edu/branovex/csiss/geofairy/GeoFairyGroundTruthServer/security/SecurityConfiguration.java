/*
 * Configures Spring Security for the server. Users are loaded through the injected
 * UserDetailsService, and their passwords are checked with BCrypt. Both HTTP Basic and form login
 * are enabled, and each URL pattern is mapped to a required authority or opened to everyone. Form
 * login replies with JSON through the two inner handlers, which write a RestResponse holding the
 * user or an error message. Each user may have only one session, and CSRF protection and
 * frame-option headers are turned off.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller.RestResponse;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.UserRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Configuration
@EnableWebSecurity
public class SecurityConfiguration extends WebSecurityConfigurerAdapter {

	@Autowired
	DataSource dataSource;

	@Autowired
	UserDetailsService userDetailsService;

	@Autowired
	UserRepository userRepository;

	@Autowired
	MyBasicAuthenticationEntryPoint myBasicAuthenticationEntryPoint;

	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		// The encoder compares each submitted password with the stored hash. Calling
		// passwordEncoder() here returns the singleton bean, because @Configuration methods are
		// proxied.
		auth.userDetailsService(userDetailsService).passwordEncoder(passwordEncoder());
	}

	protected void configure(HttpSecurity http) throws Exception {
		// Matchers are tried in the order declared and the first match wins, so a rule added after
		// a broader pattern that already matches never applies. Paths that match no rule are left
		// unrestricted. hasAuthority requires that exact authority, so a principal holding only
		// ADMIN is refused on USER-only rules; the hasAnyAuthority rules accept either.
		// maximumSessions(1) expires a user's older session when they log in again, and requests
		// made on the expired session are redirected to /portal/index.html.
		http.httpBasic().authenticationEntryPoint(new MyBasicAuthenticationEntryPoint()).and().csrf().disable()
				.authorizeRequests()

				.antMatchers(HttpMethod.PATCH, "/users/**").hasAuthority("ROOT")

				.antMatchers("/h2_console/**").hasAuthority("ROOT")

				.antMatchers(HttpMethod.POST, "/users/projects/approve").hasAuthority("ADMIN")

				.antMatchers(HttpMethod.POST, "/management/projects/**").hasAuthority("ADMIN")

				.antMatchers(HttpMethod.GET, "/management/projects/**").hasAuthority("USER")

				.antMatchers(HttpMethod.GET, "/users/**").hasAuthority("USER")

				.antMatchers("/projects_auth").hasAuthority("USER")

				.antMatchers("/register").permitAll()

				.antMatchers("/forgotten_password").permitAll()

				.antMatchers("/reset_password").permitAll()

				.antMatchers("/loginContext").permitAll()

				.antMatchers("/downloadZip").hasAnyAuthority("USER", "ADMIN")

				.antMatchers("/sample/nearby/*").hasAnyAuthority("USER", "ADMIN")

				.antMatchers("/sample/update_image_path/*").hasAnyAuthority("USER", "ADMIN")

				.antMatchers("/sample/update_field_values/*").hasAnyAuthority("USER", "ADMIN")

				.antMatchers("/management/images/**").permitAll()

				.antMatchers(HttpMethod.GET, "/projects/**").permitAll()

				.antMatchers(HttpMethod.POST, "/projects/**").permitAll()

				.antMatchers(HttpMethod.DELETE, "/projects/**").hasAuthority("ADMIN")

				.antMatchers("/login").permitAll()

				.antMatchers(HttpMethod.GET, "/groundtruth_csv").hasAuthority("ADMIN")

				.and()

				.formLogin().successHandler(new AuthSuccessHandler()).failureHandler(new AuthFailHandler()).and()

				.logout().and().sessionManagement().maximumSessions(1).expiredUrl("/portal/index.html");
		// With frame options disabled, responses may be shown inside frames, which the H2 console
		// under /h2_console relies on.
		http.headers().frameOptions().disable();
	}

	/**
	 * Replaces the default redirect after form login with a 200 JSON body; as an inner class, it
	 * can read the outer userRepository.
	 */
	private class AuthSuccessHandler implements AuthenticationSuccessHandler {

		@Transactional(propagation = Propagation.REQUIRED, readOnly = true, noRollbackFor = Exception.class)
		public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
				Authentication authentication) throws IOException, ServletException {
			// The principal name is looked up as an email; get() throws NoSuchElementException if
			// no user matches.
			User user = userRepository.findByEmail(authentication.getName()).get();
			response.setStatus(HttpStatus.OK.value());
			response.setContentType(MediaType.APPLICATION_JSON_VALUE);
			response.setCharacterEncoding("utf-8");

			ObjectMapper mapper = new ObjectMapper();

			// The whole User goes into the response, so every property Jackson can read on it
			// reaches the client.
			RestResponse res = new RestResponse(HttpStatus.OK, user, "/login");

			PrintWriter out = response.getWriter();

			out.write(mapper.writeValueAsString(res));
		}
	}

	/**
	 * Answers 401 with the same message whatever the cause, so the client cannot tell an unknown
	 * email from a wrong password.
	 */
	private class AuthFailHandler implements AuthenticationFailureHandler {

		public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
				AuthenticationException exception) throws IOException, ServletException {
			response.setStatus(HttpStatus.UNAUTHORIZED.value());
			response.setContentType(MediaType.APPLICATION_JSON_VALUE);
			response.setCharacterEncoding("utf-8");

			ObjectMapper mapper = new ObjectMapper();

			RestResponse res = new RestResponse(HttpStatus.UNAUTHORIZED, "Wrong credentials.", "/login");

			PrintWriter out = response.getWriter();

			out.write(mapper.writeValueAsString(res));
		}
	}

	@Autowired
	public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
		auth.userDetailsService(userDetailsService).passwordEncoder(passwordEncoder());
	}

	/**
	 * Exposed as a bean so other components hash passwords with the same encoder that login uses
	 * to check them.
	 */
	@Bean
	public BCryptPasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

	@Bean
	public SessionRegistry sessionRegistry() {
		return new SessionRegistryImpl();
	}

}
