/*
 * Sends email through the JavaMailSender passed to the constructor. One method builds a multipart
 * MIME message to a User's address and attaches a file from local disk when that file exists. The
 * other sends a plain-text message with a password reset link to a given address. The two methods
 * share only the sender.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.email;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;

import java.io.File;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service
public class EmailNotificationService {

	private JavaMailSender javaMailSender;

	@Autowired
	public EmailNotificationService(JavaMailSender javaMailSender) {
		this.javaMailSender = javaMailSender;
	}

	public void sendNotification(User user) throws MailException, MessagingException {
		SimpleMailMessage mail = new SimpleMailMessage();
		mail.setTo(user.getEmail());
		mail.setFrom("noreply@app-mail.example");
		mail.setSubject("Email from JavaMailSender");
		mail.setText("Simple email message");

		MimeMessage message = javaMailSender.createMimeMessage();
		// Passing true makes the message multipart, which addAttachment requires; without it,
		// adding the attachment throws an IllegalStateException.
		MimeMessageHelper helper = new MimeMessageHelper(message, true);
		helper.setFrom("noreply@app-mail.example");
		helper.setTo(user.getEmail());
		helper.setSubject("Email from JavaMailSender");
		helper.setText("Mime email message");

		FileSystemResource file = new FileSystemResource(new File(
				"C:\\Users\\someuser\\OneDrive\\Desktop\\Books\\Clean Code\\SOLID principle\\LiskovSubstitutionPrinciple.pdf"));
		// The attachment is optional: if the file is absent, the message is still sent without it.
		if (file.exists()) {
			helper.addAttachment("LiskovSubstitutionPrinciple.pdf", file);
		}
		javaMailSender.send(message);

	}

	public void sendPasswordResetEmail(String email, String link) throws MailException {
		SimpleMailMessage mail = new SimpleMailMessage();
		mail.setTo(email);
		mail.setFrom("noreply@app-mail.example");
		mail.setSubject("Reset your password");
		// The link goes into the plain-text body on its own line after the prompt, exactly as the
		// caller passed it.
		mail.setText("To reset your password, open this link:\n" + link);
		javaMailSender.send(mail);
	}
}
