/*
 * Maps one submitted field observation to a table row, with its photo list and form answers kept
 * as JSON text columns. getFieldValuesMap parses the answers. getPropsAndValsStringMap flattens
 * the row, the answers ordered by the project's form, and the photo links into one string map
 * whose keys depend on the project, not the sample. Both parse with the shared ObjectMapper and
 * throw JsonProcessingException on malformed JSON.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;

/**
 * One ground-truth sample. imagePath is JSON text, a list of {"file_name": ...}; fieldValues is
 * JSON text, an object of form label to value.
 */
@Entity
public class GroundTruthSample {

	/**
	 * One mapper serves every instance; Jackson's ObjectMapper may be shared across threads once
	 * configured, and nothing here configures it.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Hibernate fills id with a generated UUID string when the sample is first persisted.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	@ManyToOne
	private Project project;

	@ManyToOne
	private User submittedByUser;

	// epoch milliseconds
	private long submissionTime;

	private float lat;

	private float lon;

	private String accuracy;

	private String altitude;

	private String manufacturer;

	private String OS;

	private String OSVersion;

	private String geofairyVersion;

	private String firstName;

	private String lastName;

	@Lob
	private String imagePath;

	private String email;

	@Lob
	private String fieldValues;

	@Lob
	private String officialObservations;

	public GroundTruthSample() {
	}

	/** The parsed fieldValues: form label to value. */
	@JsonIgnore
	public Map<String, Object> getFieldValuesMap() throws JsonProcessingException {
		// Null or empty text gives an empty map instead of a parse error, so samples without
		// answers still export.
		if (fieldValues == null || fieldValues.isEmpty())
			return new LinkedHashMap<String, Object>();
		return MAPPER.readValue(fieldValues, new TypeReference<Map<String, Object>>() {});
	}

	/**
	 * Every value of the sample as text, keys in one fixed order: the sample's columns, one entry
	 * per label of its project's form (empty where the sample has no value), then links to its
	 * photos on host. Every sample of a project has the same keys, which the PDF export needs.
	 */
	public Map<String, String> getPropsAndValsStringMap(String host) throws JsonProcessingException {
		// Insertion order is the output order, so the puts below fix the key order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("id", id);
		map.put("submissionTime", Util.formatDate(new Date(submissionTime)));
		// Float text as Java prints it, e.g. 34.05f gives "34.05".
		map.put("lat", String.valueOf(lat));
		map.put("lon", String.valueOf(lon));
		map.put("accuracy", text(accuracy));
		map.put("altitude", text(altitude));
		map.put("manufacturer", text(manufacturer));
		map.put("OS", text(OS));
		map.put("OSVersion", text(OSVersion));
		map.put("geofairyVersion", text(geofairyVersion));
		map.put("firstName", text(firstName));
		map.put("lastName", text(lastName));
		map.put("email", text(email));
		map.put("officialObservations", text(officialObservations));
		Map<String, Object> values = getFieldValuesMap();
		// One key per form label, in form order, valued from the answers by the same label: form
		// labels Crop and Height with answers {"Crop":"rice"} give Crop=rice and Height="". A
		// label equal to an earlier key, such as email, replaces that value.
		if (project != null && project.getFields() != null)
			for (Map<String, Object> field : MAPPER.readValue(project.getFields(), new TypeReference<List<Map<String, Object>>>() {}))
				map.put(text(field.get("label")), text(values.get(field.get("label"))));
		List<String> links = new ArrayList<String>();
		if (imagePath != null && !imagePath.isEmpty()) {
			// the same clean-up of twice-encoded JSON that the service applies
			String imageJson = imagePath.replace("\\", "").replace("\"[", "[").replace("]\"", "]");
			for (Map<String, Object> image : MAPPER.readValue(imageJson, new TypeReference<List<Map<String, Object>>>() {}))
				if (image.get("file_name") != null)
					links.add(host + "images/" + image.get("file_name"));
		}
		// Links are space-separated; with no photos the key still appears, holding an empty
		// string.
		map.put("images", String.join(" ", links));
		return map;
	}

	/**
	 * Turns null into "" so every value in the exported map is non-null.
	 */
	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public User getSubmittedByUser() {
		return submittedByUser;
	}

	public void setSubmittedByUser(User submittedByUser) {
		this.submittedByUser = submittedByUser;
	}

	public long getSubmissionTime() {
		return submissionTime;
	}

	public void setSubmissionTime(long submissionTime) {
		this.submissionTime = submissionTime;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	/**
	 * Without the annotation Jackson would derive the JSON name os from getOS; this keeps OS for
	 * both reading and writing.
	 */
	@JsonProperty("OS")
	public String getOS() {
		return OS;
	}

	@JsonProperty("OS")
	public void setOS(String OS) {
		this.OS = OS;
	}

	/**
	 * Likewise keeps OSVersion rather than the derived osversion.
	 */
	@JsonProperty("OSVersion")
	public String getOSVersion() {
		return OSVersion;
	}

	@JsonProperty("OSVersion")
	public void setOSVersion(String OSVersion) {
		this.OSVersion = OSVersion;
	}

	public String getGeofairyVersion() {
		return geofairyVersion;
	}

	public void setGeofairyVersion(String geofairyVersion) {
		this.geofairyVersion = geofairyVersion;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(String fieldValues) {
		this.fieldValues = fieldValues;
	}

	public String getOfficialObservations() {
		return officialObservations;
	}

	public void setOfficialObservations(String officialObservations) {
		this.officialObservations = officialObservations;
	}
}
