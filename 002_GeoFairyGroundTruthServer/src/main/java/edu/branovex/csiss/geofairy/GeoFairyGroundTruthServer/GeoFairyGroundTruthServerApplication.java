/*
 * Starts the Spring Boot application and, at startup, seeds the database with a fixed set of users
 * and projects. The initDatabase bean's callback runs its steps in a fixed order: it calls the
 * sample repository's setOSColumnTypeToClob, creates four users, finds or creates the default
 * project and stores that project's id in the static defaultProjectID, and then creates one
 * confidential project whose form comes from inline JSON. Each seeding step first looks for an
 * existing user email or project name, so restarting the server adds no duplicates. The file
 * helpers work on paths under the geofairy.data.path property and are not part of the startup
 * sequence.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.GroundTruthSampleRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.ProjectRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.GroundTruthService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.ProjectService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.UserService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.crypto.password.PasswordEncoder;

@SpringBootApplication
public class GeoFairyGroundTruthServerApplication  {
	/**
	 * Holds the id of the "Universal citizen science project", shared statically with the rest of
	 * the program. It is set by addDefaultProject during startup and stays null until then, or for
	 * good if that step throws.
	 */
	public static String defaultProjectID;
	@Autowired
	private PasswordEncoder passwordEncoder;
	@Autowired
    private ProjectService projectService;
	@Autowired
    private ProjectRepository projectRepo;
	@Autowired
    private UserService userService;
	@Autowired
    private GroundTruthService groundTruthService;
	@Autowired
    private GroundTruthSampleRepository groundTruthSampleRepository;
	/**
	 * Supplies geofairy.data.path, the root directory that the file helpers below build their
	 * paths from.
	 */
	@Autowired
	private Environment springEnv;
 
	
	public static void main(String[] args) {
		SpringApplication.run(GeoFairyGroundTruthServerApplication.class, args);
	}



	/**
	 * Renames each file in the photos directory so that a repeated trailing extension appears only
	 * once. For example "a.jpg.jpg" and "a.jpg.jpg.jpg" both become "a.jpg", while "a.png.jpg"
	 * stays as it is. Subdirectories are skipped, and the fixed message is returned however many
	 * files were renamed.
	 */
	public String removeDoubleFileExtension() {
		String dir = springEnv.getProperty("geofairy.data.path") + "/geofairy_ground_truth_photos/";
		System.err.print(dir);
		File[] files = new File(dir).listFiles();
		// listFiles returns null when the path is missing or is not a directory. An empty array
		// turns that case into a no-op and avoids a NullPointerException in the loop.
		if (files == null) {
			files = new File[0];
		}
		for (File file : files) {
			if (file.isFile()) {
				// The group captures the last extension including its dot, and \1+$ requires one
				// or more exact copies of it at the very end. The whole run is then replaced by a
				// single copy.
				String newFileName = file.getName().replaceAll("(\\.\\w+)\\1+$", "$1");
				file.renameTo(new File(file.getParent() + "/" + newFileName));
			}
		}
		return ".jpg.jpg renaming done...";
	}
	/**
	 * Reads the whole file line by line and rejoins the lines with the platform line separator. It
	 * returns null if the file cannot be opened or read, and an empty string for an empty file.
	 */
	public String readFileString(File f) {
		  String content = null;
		  try (BufferedReader reader = new BufferedReader(new FileReader (f))) {
		      String         line = null;
		      StringBuilder  stringBuilder = new StringBuilder();
		      String         ls = System.getProperty("line.separator");

		      while((line = reader.readLine()) != null) {
		          stringBuilder.append(line);
		          stringBuilder.append(ls);
		      }
		      // Drops the last character of the separator that was appended after the final line.
		      // With "\n" as the separator, lines "a" and "b" build "a\nb\n" and give "a\nb". The
		      // length check keeps an empty file from causing an index error.
		      if (stringBuilder.length() > 0) {
		          stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		      }
		      content = stringBuilder.toString();
		  } catch(Exception e) {
		      e.printStackTrace();
		  }     
		  return content;
		}
	/**
	 * Returns null for null input. Otherwise every "~" is replaced with the data path plus a
	 * separator, and the result is normalized and made absolute. With a data path of /data,
	 * "~/x/../y.jpg" becomes /data/y.jpg.
	 */
	private String normalizedPath(String path) throws IOException {
		String p = null;
		if (path != null) {
			String homedir = springEnv.getProperty("geofairy.data.path") + File.separator;
			path = path.replace("~", homedir);
			
			Path pa = Paths.get(path).normalize().toAbsolutePath();
			p = pa.toString();
		}
		return p;
	}
	/**
	 * Makes sure the default project exists and records its id. The project is built only when no
	 * project has that name. The id is then read by a second lookup, so it is set the same way for
	 * a project created just now and for one created on an earlier run.
	 */
	private void addDefaultProject() {
		try {
			if (!projectRepo.findByName("Universal citizen science project").isPresent()) {
				Project default_project = new Project();
				default_project.setName("Universal citizen science project");
				default_project.setPrincipalInvestigator("");
				default_project.setEmail("");
				default_project.setStartDate("");
				default_project.setEndDate("null");
				default_project.setRegion("world");
				default_project.setMinNumberOfImages(1);
				// Needs the root user, so addInitialUsers must run before this method. If that
				// user is missing, whatever getUserByEmail returns is passed on as the creator.
				User userFound = userService.getUserByEmail("root-user@project.example");
				default_project.setCreatedBy(userFound);
				JSONParser jsonParser = new JSONParser();
				// The project's form fields come from form.json on the classpath. That file must
				// hold a top-level JSON array, or the cast fails and the project is not saved.
				InputStreamReader reader = new InputStreamReader(new ClassPathResource("form.json").getInputStream());
				JSONArray obj = (JSONArray) jsonParser.parse(reader);
				reader.close();
				
				default_project.setFields(obj);
				projectService.saveProject(default_project, userFound);	
				}
			// If the save above failed, get() throws on the empty Optional. The catch below
			// handles it and defaultProjectID stays unset.
			defaultProjectID = projectRepo.findByName("Universal citizen science project").get().getId();
			
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	/**
	 * Creates a project named name from a JSON string of field definitions, only if no project
	 * with that name exists. fieldjson must parse to a top-level array. A parse error or a failed
	 * cast is printed, and the project is skipped without stopping startup.
	 */
	private void addArtificialData(String name, boolean isConfidential, String fieldjson, 
			Integer minNumberOfImages, String createdByUserEmail)
{
		try {
			if (!projectRepo.findByName(name).isPresent()) {		
				Project project = new Project();
				project.setName(name);
				project.setPrincipalInvestigator("");
				project.setEmail("");
				project.setStartDate("");
				project.setEndDate("null");
				project.setRegion("world");
				project.setIsConfidential(isConfidential);
				project.setMinNumberOfImages(minNumberOfImages);
				// The creator is looked up by email and handed to saveProject. That user must
				// already exist, which addInitialUsers ensures for the email used at startup.
				User userFound = userService.getUserByEmail(createdByUserEmail);	
				JSONParser parser = new JSONParser();
				JSONArray obj = (JSONArray) parser.parse(fieldjson);
				project.setFields(obj);
				projectService.saveProject(project, userFound);	
			}

				
		}
		catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	/**
	 * Adds a user with the given role only when no account uses that email. The password is set on
	 * the User exactly as passed and then handed to addUser. Any exception is printed, so one
	 * failed user does not block the others.
	 */
	private void createUser(String email, String password,
			String firstName, String lastName, String role) {
		try {
			if (!userService.checkUserExistsByEmail(email)) {
				User user = new User();
				user.setEmail(email);
				user.setPassword(password);
				user.setActive(true);
				user.setLastName(lastName);
				user.setFirstName(firstName);	
				userService.addUser(user, role);
			}	
		}
		catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	/**
	 * Runs before the projects are seeded, because addDefaultProject and addArtificialData look up
	 * the root and first admin accounts by these emails. The root user is created with a null last
	 * name.
	 */
	private void addInitialUsers() {	
		createUser("root-user@project.example", "CHANGE_ME_ADMIN_PASSWORD", 
				"root", null, "ROOT");
		createUser("public-user@project.example", "CHANGE_ME_PUBLIC_PASSWORD", 
					"Public", "User", "USER");
		createUser("first-admin@project.example", "CHANGE_ME_ADMIN_PASSWORD", 
				"Alex", "Morgan", "ADMIN");
		createUser("second-admin@project.example", "CHANGE_ME_ADMIN_PASSWORD", 
				"Jamie", "Lee", "ADMIN");
	}

	/**
	 * Spring calls the returned callback's afterPropertiesSet once, when it initializes this bean.
	 * By then the autowired fields of this application object, which the lambda captures, are in
	 * place.
	 */
	@Bean
	InitializingBean initDatabase() {
		return () -> {
			// Runs before any seeding. Each later step catches and prints its own errors, but an
			// exception thrown here escapes the callback and the remaining steps are not run.
			groundTruthSampleRepository.setOSColumnTypeToClob();
			addInitialUsers();
			addDefaultProject();
			// Seeds a confidential project that needs at least three images per sample and is
			// created by the first admin. Its form defines seven fields. The last is a multiselect
			// whose options are groups, each with a numeric id and children that carry string ids.
			addArtificialData("icimod_nepal_crop", true, 
					"[\r\n"
					+ "    {\r\n"
					+ "        \"label\": \"Name of surveyor\",\r\n"
					+ "        \"fieldType\": \"Text\",\r\n"
					+ "        \"datatype\": \"String\",\r\n"
					+ "        \"required\": \"True\"\r\n"
					+ "    },\r\n"
					+ "    {\r\n"
					+ "        \"label\": \"Study area description\",\r\n"
					+ "        \"fieldType\": \"Text\",\r\n"
					+ "        \"datatype\": \"String\",\r\n"
					+ "        \"required\": \"False\"\r\n"
					+ "    },\r\n"
					+ "    {\r\n"
					+ "        \"label\": \"Irrigation type\",\r\n"
					+ "        \"fieldType\": \"Dropdown\",\r\n"
					+ "        \"datatype\": \"String\",\r\n"
					+ "        \"required\": \"True\",\r\n"
					+ "        \"options\": [ \"Surface water\", \"Ground water\", \"No irrigation\" ]\r\n"
					+ "    },\r\n"
					+ "    {\r\n"
					+ "        \"label\": \"Current crop condition\",\r\n"
					+ "        \"fieldType\": \"Dropdown\",\r\n"
					+ "        \"datatype\": \"String\",\r\n"
					+ "        \"required\": \"False\",\r\n"
					+ "        \"options\": [ \"Good\", \"Normal\", \"Bad\" ]\r\n"
					+ "    },\r\n"
					+ "    {\r\n"
					+ "        \"label\": \"District\",\r\n"
					+ "        \"fieldType\": \"Dropdown\",\r\n"
					+ "        \"datatype\": \"String\",\r\n"
					+ "        \"required\": \"False\",\r\n"
					+ "        \"options\": [\r\n"
					+ "            \"Jhapa\",\r\n"
					+ "            \"Morang\",\r\n"
					+ "            \"Sunsari\",\r\n"
					+ "            \"Saptari\",\r\n"
					+ "            \"Siraha\",\r\n"
					+ "            \"Dhanusa\",\r\n"
					+ "            \"Mohatri\",\r\n"
					+ "            \"Sarlahi\",\r\n"
					+ "            \"Rautahat\",\r\n"
					+ "            \"Bara\",\r\n"
					+ "            \"Parsa\",\r\n"
					+ "            \"Chitwan\",\r\n"
					+ "            \"Nawalparasi\",\r\n"
					+ "            \"Rupedehi\",\r\n"
					+ "            \"Kapilbastu\",\r\n"
					+ "            \"Dang\",\r\n"
					+ "            \"Banke\",\r\n"
					+ "            \"Bardiya\",\r\n"
					+ "            \"Kailali\",\r\n"
					+ "            \"Kanchanpur\"\r\n"
					+ "        ]\r\n"
					+ "    },\r\n"
					+ "    {\r\n"
					+ "        \"label\": \"This season weather\",\r\n"
					+ "        \"fieldType\": \"Dropdown\",\r\n"
					+ "        \"datatype\": \"String\",\r\n"
					+ "        \"required\": \"True\",\r\n"
					+ "        \"options\": [\r\n"
					+ "            \"Normal\",\r\n"
					+ "            \"Dry\",\r\n"
					+ "            \"Severely dry\",\r\n"
					+ "            \"Wet\",\r\n"
					+ "            \"Extremely wet\",\r\n"
					+ "            \"Other\"\r\n"
					+ "        ]\r\n"
					+ "    },\r\n"
					+ "    {\r\n"
					+ "        \"label\": \"crop type\",\r\n"
					+ "        \"fieldType\": \"Dropdown-multiselect\",\r\n"
					+ "        \"datatype\": \"String\",\r\n"
					+ "        \"required\": \"True\",\r\n"
					+ "        \"options\": [\r\n"
					+ "          {\r\n"
					+ "            \"name\": \"Vegetated Cereal Crops\",\r\n"
					+ "            \"id\": 1,\r\n"
					+ "            \"children\": [\r\n"
					+ "              {\"id\": \"2\", \"name\": \"Rice\"},\r\n"
					+ "              {\"id\": \"3\", \"name\": \"Maize\"},\r\n"
					+ "              {\"id\": \"4\", \"name\": \"Barley\"},\r\n"
					+ "              {\"id\": \"5\", \"name\": \"Buckwheat\"},\r\n"
					+ "              {\"id\": \"6\", \"name\": \"Wheat\"},\r\n"
					+ "              {\"id\": \"7\", \"name\": \"Other\"}\r\n"
					+ "            ]\r\n"
					+ "          },\r\n"
					+ "          {\r\n"
					+ "            \"name\": \"Vegetated Non-Cereal Crops\",\r\n"
					+ "            \"id\": 8,\r\n"
					+ "            \"children\": [\r\n"
					+ "              {\"id\": \"9\", \"name\": \"Mustard\"},\r\n"
					+ "              {\"id\": \"10\", \"name\": \"Potato\"},\r\n"
					+ "              {\"id\": \"11\", \"name\": \"Sugarcane\"},\r\n"
					+ "              {\"id\": \"12\", \"name\": \"Pulses/Legume\"},\r\n"
					+ "              {\"id\": \"13\", \"name\": \"Oilseeds\"},\r\n"
					+ "              {\"id\": \"14\", \"name\": \"Onion\"},\r\n"
					+ "              {\"id\": \"15\", \"name\": \"Vegetables\"},\r\n"
					+ "              {\"id\": \"16\", \"name\": \"Fruits\"}\r\n"
					+ "            ]},\r\n"
					+ "            {\r\n"
					+ "                \"name\": \"Non-Vegetated\",\r\n"
					+ "                \"id\": 17,\r\n"
					+ "                \"children\": [\r\n"
					+ "                  {\"id\": \"18\", \"name\": \"Water\"},\r\n"
					+ "                  {\"id\": \"19\", \"name\": \"Settlements\"},\r\n"
					+ "                  {\"id\": \"20\", \"name\": \"Barren Land\"}\r\n"
					+ "                ]\r\n"
					+ "            },\r\n"
					+ "            {\r\n"
					+ "                \"name\": \"Non-Crop\",\r\n"
					+ "                \"id\": 21,\r\n"
					+ "                \"children\": [\r\n"
					+ "                  {\"id\": \"22\", \"name\": \"Grass/Shrubs\"},\r\n"
					+ "                  {\"id\": \"23\", \"name\": \"Trees\"},\r\n"
					+ "                  {\"id\": \"24\", \"name\": \"Orchard\"}\r\n"
					+ "                ]\r\n"
					+ "            }\r\n"
					+ "        ]\r\n"
					+ "      }\r\n"
					+ "]",
					3, "first-admin@project.example");
		};
	}
}
