package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A field-survey project. Its form, fields, is a JSON array of field objects (label, fieldType,
 * datatype, required, options) kept as text.
 */
@Entity
public class Project {

	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	@Column(unique = true)
	private String name;

	private String principalInvestigator;

	private String email;

	private String startDate;

	private String endDate;

	private String region;

	private boolean isConfidential = false;

	private Integer minNumberOfImages;

	@Lob
	private String fields;

	@ManyToOne
	private User createdBy;

	@JsonIgnore
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "project_users")
	private Set<User> users = new HashSet<User>();

	@JsonIgnore
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "project_admins")
	private Set<User> projectAdmins = new HashSet<User>();

	@JsonIgnore
	@OneToMany(mappedBy = "project", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<GroundTruthSample> groundTruthSamples = new ArrayList<GroundTruthSample>();

	// the member and admin emails a create or update request carries; not stored
	@Transient
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private Set<String> userEmails = new HashSet<String>();

	@Transient
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private Set<String> adminEmails = new HashSet<String>();

	public Project() {
	}

	/**
	 * A copy of source for cloneProject: its descriptive values, confidentiality, minimum of
	 * images and a fresh copy of its form, under a new name, with clonedBy among its admins. It has
	 * no id, samples or members of its own.
	 */
	public Project(Project source, User clonedBy) {
		this.name = source.getName() + " (copy " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + ")";
		this.principalInvestigator = source.getPrincipalInvestigator();
		this.email = source.getEmail();
		this.startDate = source.getStartDate();
		this.endDate = source.getEndDate();
		this.region = source.getRegion();
		this.isConfidential = source.getIsConfidential();
		this.minNumberOfImages = source.getMinNumberOfImages();
		// the form is kept as text, so sharing the string gives the clone a form of its own
		this.fields = source.getFields();
		addAdmin(clonedBy);
	}

	private JSONArray parseFields() throws ParseException {
		return fields == null ? new JSONArray() : (JSONArray) new JSONParser().parse(fields);
	}

	/**
	 * Older mobile apps read only plain-string options: an option given as an object with
	 * children (a tree such as the icimod crop types) is replaced by its children's names.
	 */
	public void makeFieldsForLegacyMobileApp() throws ParseException {
		JSONArray form = parseFields();
		for (Object field : form) {
			Object options = ((JSONObject) field).get("options");
			if (!(options instanceof JSONArray))
				continue;
			JSONArray plain = new JSONArray();
			for (Object option : (JSONArray) options) {
				if (option instanceof JSONObject && ((JSONObject) option).get("children") instanceof JSONArray) {
					for (Object child : (JSONArray) ((JSONObject) option).get("children"))
						plain.add(((JSONObject) child).get("name"));
				} else {
					plain.add(option);
				}
			}
			((JSONObject) field).put("options", plain);
		}
		setFields(form);
	}

	/** True when every form field marked required has a non-empty value under its label. */
	public boolean validateMandatoryValues(GroundTruthSample sample) throws ParseException, JsonProcessingException {
		Map<String, Object> values = sample.getFieldValuesMap();
		for (Object field : parseFields()) {
			JSONObject formField = (JSONObject) field;
			if ("True".equals(formField.get("required"))) {
				Object value = values.get(formField.get("label"));
				if (value == null || value.toString().trim().isEmpty())
					return false;
			}
		}
		return true;
	}

	public void addUser(User user) {
		users.add(user);
	}

	public void removeUser(User user) {
		users.remove(user);
	}

	public void addAdmin(User user) {
		projectAdmins.add(user);
	}

	public void removeAdmin(User user) {
		projectAdmins.remove(user);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrincipalInvestigator() {
		return principalInvestigator;
	}

	public void setPrincipalInvestigator(String principalInvestigator) {
		this.principalInvestigator = principalInvestigator;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public boolean getIsConfidential() {
		return isConfidential;
	}

	public void setIsConfidential(boolean isConfidential) {
		this.isConfidential = isConfidential;
	}

	public Integer getMinNumberOfImages() {
		return minNumberOfImages;
	}

	public void setMinNumberOfImages(Integer minNumberOfImages) {
		this.minNumberOfImages = minNumberOfImages;
	}

	// the form text is written out as the JSON array it holds
	@JsonRawValue
	public String getFields() {
		return fields;
	}

	public void setFields(JSONArray fields) {
		this.fields = fields == null ? null : fields.toJSONString();
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public Set<User> getUsers() {
		return users;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}

	public Set<User> getProjectAdmins() {
		return projectAdmins;
	}

	public void setProjectAdmins(Set<User> projectAdmins) {
		this.projectAdmins = projectAdmins;
	}

	public List<GroundTruthSample> getGroundTruthSamples() {
		return groundTruthSamples;
	}

	public void setGroundTruthSamples(List<GroundTruthSample> groundTruthSamples) {
		this.groundTruthSamples = groundTruthSamples;
	}

	public Set<String> getUserEmails() {
		return userEmails;
	}

	public void setUserEmails(Set<String> userEmails) {
		this.userEmails = userEmails == null ? new HashSet<String>() : userEmails;
	}

	public Set<String> getAdminEmails() {
		return adminEmails;
	}

	public void setAdminEmails(Set<String> adminEmails) {
		this.adminEmails = adminEmails == null ? new HashSet<String>() : adminEmails;
	}
}
