/*
 * Receives samples and images from the mobile app, lists a project's samples, and serves image
 * files. Authenticated submission runs in a fixed order: it resolves the project, checks that the
 * caller is the submitter and, for a confidential project, a member, then converts the payload
 * with Jackson, attaches the project and user entities, validates against the project's mandatory
 * values and saves. The token-based submission, image upload and listing hand their work to
 * GroundTruthService.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.GroundTruthSampleRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.ProjectRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.UserRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UnauthorizedException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UserNotAdminException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.GroundTruthSample;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.User;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.GroundTruthService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.ProjectService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jboss.logging.Logger;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class MobileSampleController {

    Logger logger = Logger.getLogger(this.getClass());

    @Autowired
    private GroundTruthSampleRepository groundTruthRepository;

    @Autowired private ProjectRepository projectRepository;
    @Autowired private UserRepository userRepository;

    @Autowired
    GroundTruthService groundTruthService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private Environment springEnv;

    /**
     * Same containment check as the management image endpoint, but mapped at /images without the
     * /management prefix.
     */
    @GetMapping(value = "/images/{filename}")
    public ResponseEntity<byte[]> getImage(@PathVariable("filename") String imageFileName) {
        //read file
        Path photosDir = Paths.get(springEnv.getProperty("geofairy.data.path"), "geofairy_ground_truth_photos").toAbsolutePath().normalize();
        Path imageFullPath = photosDir.resolve(imageFileName).normalize();
        // Names that normalize outside the photos folder, or to the folder itself, get 404. For
        // example, "../a.jpg" fails the startsWith test.
        if (!imageFullPath.startsWith(photosDir) || imageFullPath.equals(photosDir)) {
            return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
        }

        byte[] image = {};
        try {
            image = FileUtils.readFileToByteArray(new File(imageFullPath.toString()));
        } catch (IOException e) {
        	System.err.print("File not found: " + imageFullPath + "\n");
            return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
        }

        return ResponseEntity.ok().contentType(MediaType.IMAGE_JPEG).body(image);
    }
    
    /**
     * Submits a sample as the signed-in user; the payload is a free-form map so that fields can be
     * read and checked before conversion.
     */
    @PostMapping(value = "/groundtruth")
    public RestResponse saveGroundTruthSampleWithoutToken(@RequestBody Map<String, Object> payload, Authentication authentication) throws ParseException, JsonProcessingException, UnauthorizedException{
    	         
        logger.info("Enter saveGroundTruthSampleWithToken function");
        
        payload.forEach((key, value) -> {
            System.err.println(String.format("Payload '%s' = %s", key, value));
        });

        // projectId must be a JSON string; any other JSON type fails this cast.
        String projectId = (String) payload.get("projectId");

        // Optional.get throws NoSuchElementException when no project has this id.
        Project projectFound = this.projectRepository.findById(projectId).get();

        //also find the user object for submittedBy
        String submittedByUserEmail = (String) payload.get("submittedBy");
        // the signed-in user submits as himself, to a confidential project only as its member
        if (authentication == null || !authentication.getName().equals(submittedByUserEmail.trim())
                || (projectFound.getIsConfidential() && !projectService.isProjectMember(projectFound, authentication))) {
            throw new UnauthorizedException();
        }
        
        // The user is looked up by the trimmed email; get throws if there is no such user.
        User submittedByUser = this.userRepository.findByEmail(submittedByUserEmail.trim()).get();
        
        // Lenient mapping: payload keys with no matching property, such as projectId and
        // submittedBy, are ignored, and empty strings become null for object-typed fields.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        
        GroundTruthSample gtSample = mapper.convertValue(payload, GroundTruthSample.class);
        
        // The project and user are set from the looked-up entities, replacing anything Jackson
        // derived from the payload.
        gtSample.setProject(projectFound);
        
        gtSample.setSubmittedByUser(submittedByUser);
        
        // OS and OSVersion must be present in the payload; calling toString on a missing value
        // throws NullPointerException.
        gtSample.setOS(payload.get("OS").toString());
        
        gtSample.setOSVersion(payload.get("OSVersion").toString());
        
        // validate the sample - payload is converted to a GroundTruthSample
        if (!projectFound.validateMandatoryValues(gtSample)) {
            throw new UserNotAdminException("The sample is not valid.");
        }
        System.err.print("Sample validation result: " + projectFound.validateMandatoryValues(gtSample));

        // save the sample
        this.groundTruthRepository.save(gtSample);
        // The response data is the sample's id, read after save.
        return new RestResponse(HttpStatus.OK, gtSample.getId(), "/groundtruth");
    }

    @PostMapping(value = "/groundtruth_sec/{token}")
    public String saveGroundTruthSampleWithToken(@RequestBody GroundTruthSample sample, @PathVariable(required = false) String token) {
        logger.info("Enter saveGroundTruthSampleWithToken function");
        return groundTruthService.saveGroundTruthSample(sample, token);
    }

    @PostMapping(value = "/images", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public String saveGroundTruthImage(@RequestParam(value = "sample_id") String sample_id, @RequestParam(value = "token", required = false) String token, @RequestParam("file") MultipartFile file, @RequestParam("project_name") String project_name) {
        logger.info("Enter saveGroundTruthImage function");
        return groundTruthService.saveGroundTruthImage(sample_id, file, token, project_name);
    }

    @GetMapping(value = "/groundtruth")
    public List<GroundTruthSample> listGroundTruthSamplesByProjectID(@RequestParam(value = "project_id") String project_id) {
        logger.info("Enter listGroundTruthSamplesByProjectID function");
        return groundTruthService.listGroundTruthSamplesByProjectID(project_id);
    }

}
