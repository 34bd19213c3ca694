/*
 * Handles password resets in two steps. A GET with an email creates a random 30-character token,
 * stores it against that user, and emails a reset link that carries the token. A POST with the
 * token and a new password looks up the user holding that token and sets the password. The two
 * calls share state only through the token that UserService stores.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.email.EmailNotificationService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.UserService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.HttpUtil;

import java.security.SecureRandom;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ForgotPasswordController {
    private static final String TOKEN_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One shared generator serves all requests, so token creation does not seed a new SecureRandom
     * on each call.
     */
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    @Autowired
    private UserService userService;
    @Autowired
    private EmailNotificationService emailNotificationService;
    
    /**
     * Always answers with OK and the same message. An unknown email, a failed token update or a
     * failed email send is only printed to stderr.
     */
    @GetMapping("/forgotten_password/{email}")
    public RestResponse processForgotPassword(@PathVariable(name = "email") String email, HttpServletRequest request) {
        String siteUrl = HttpUtil.getSiteURL(request);

        String token = randomToken(30);

        try {        	
            userService.updateResetPasswordToken(token, email);
            // Removes every "forgot_password" substring from the site URL that HttpUtil builds for
            // the request, then appends the reset path and the token as a query parameter.
            String resetPasswordLink = siteUrl.replace("forgot_password", "") + "reset_password?token=" + token;
            emailNotificationService.sendPasswordResetEmail(email, resetPasswordLink);
        } catch (Exception ex) {
        	System.err.print(ex.getMessage());
        }
        
        return new RestResponse(HttpStatus.OK, "Email sent successfully. Check your email.", "/forgotten_password/"+email);

    }
    @PostMapping("/reset_password")
    public RestResponse processResetPassword(@RequestBody Map<String, String> payload) {
        String token = payload.get("token");
        String password = payload.get("password");

        // A null result means no user holds this token. The response then carries BAD_REQUEST and
        // the password is left unchanged.
        User user = userService.getByResetPasswordToken(token);
        if (user == null) {
            return new RestResponse(HttpStatus.BAD_REQUEST, "User not found by the provided token", "/reset_password");
        } else {
            userService.updatePassword(user, password);

            return new RestResponse(HttpStatus.OK, 
            		user.getEmail() + " you have successfully changed your password.", "/reset_password");
        }
    }

    // Reset tokens are drawn from a cryptographically strong source
    private static String randomToken(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) returns an index from 0 to 61, so each of the 30 characters is drawn
            // uniformly from lowercase letters, uppercase letters and digits.
            builder.append(TOKEN_CHARACTERS.charAt(TOKEN_RANDOM.nextInt(TOKEN_CHARACTERS.length())));
        }
        return builder.toString();
    }
}
