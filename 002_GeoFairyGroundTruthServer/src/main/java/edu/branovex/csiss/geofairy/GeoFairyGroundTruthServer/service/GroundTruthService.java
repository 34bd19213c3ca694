/*
 * Serves ground truth samples through the repositories and manages the JPG photos kept in a folder
 * under geofairy.data.path. Image lookups join two sources: files on disk, whose EXIF GPS position
 * is read, and the image_path JSON stored on each sample. getSampleEditImages combines both to
 * sort a sample's photos into nearby, attached and unlocated groups. Saving a sample resolves its
 * project, falls back to the default project ID when none is given, and requires membership for
 * confidential projects. Class-level @Transactional wraps each public method call in a
 * transaction.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.sun.istack.logging.Logger;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.GeoFairyGroundTruthServerApplication;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.GroundTruthSampleRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.dao.ProjectRepository;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.ResourceNotFoundException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.GroundTruthSample;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.security.IAuthenticationFacade;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.CsvUtil;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.Enumerations;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.ImageFileInfo;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.NotFoundException;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

// Service class on top of GroundTruthSampleRepository. The repository gives
// the CRUD functions; here we provide some customized methods. It acts as a
// light controller between the REST controllers and the database.

@Service
@Transactional
public class GroundTruthService {

	Logger logger = Logger.getLogger(getClass());

	@Autowired
	private GroundTruthSampleRepository groundTruthRepo;
	
  @Autowired
  private ProjectRepository projectRepository;

  @Autowired
  private ProjectService projectService;

	@Autowired
	private Environment springEnv;

	@Autowired
	private IAuthenticationFacade authenticationFacade;

	/**
	 * Converts every sample of the project into a string map with getPropsAndValsStringMap(host),
	 * keeping the repository's order.
	 */
	public List<Map<String, String>> getMapOfSamplesByProjectId(String project_id, String host) throws JsonProcessingException, ParseException {
		List<GroundTruthSample> gtSamples = listGroundTruthSamplesByProjectID(project_id);
		List<Map<String, String>> listOfGTSamplesAsMaps = new ArrayList<Map<String, String>>();
		for (GroundTruthSample sample : gtSamples) {
			listOfGTSamplesAsMaps.add(sample.getPropsAndValsStringMap(host));
		}
		return listOfGTSamplesAsMaps;
	}
	
	/**
	 * Gathers each sample's field-value map and hands the whole list with columnName to
	 * Util.aggregateFields, so the grouping itself happens there.
	 */
	public List<Map<String, Object>> getTableAgg(String projectId, String columnName){
		List<GroundTruthSample> gtSamples = groundTruthRepo.findByProjectId(projectId);

		List<Map<String, Object>> projectAllFieldValues = new ArrayList<Map<String, Object>>();
		gtSamples.forEach(gtSample -> {
			try {
				projectAllFieldValues.add(gtSample.getFieldValuesMap());
			} catch(Exception e) {
				System.out.print(e.getLocalizedMessage() + "\n");
				System.out.print(gtSample.getFieldValues() + "\n");
			}
		});
		List<Map<String, Object>> result = Util.aggregateFields(projectAllFieldValues, columnName);
		return result;
	}

	/**
	 * Reads every photo in the folder, from any project, but only the database image records of
	 * this sample's project. Example: a file 40 m away that no sample references stays in the
	 * nearby list; if another sample of the project lists it, it is removed; if this sample lists
	 * it, it goes into imagesInTheSample and also stays in the nearby list.
	 */
	public Map<String, List<String>> getSampleEditImages(String sampleId) throws NotFoundException, ImageProcessingException, IOException, org.json.simple.parser.ParseException {
		GroundTruthSample gtSample = getById(sampleId);
		Map<String, List<String>> resultImages = new HashMap<String, List<String>>();

		List<String> nearbyImages100m = new ArrayList<String>();
		List<String> imagesInTheSample = new ArrayList<String>();
		List<String> imagesWithoutCoords = new ArrayList<String>();

		List<ImageFileInfo> imageFileRecords = getImageFilesRecords();
		List<ImageFileInfo> imageDbRecords = getDbImageRecords(gtSample.getProject().getId());

		imageFileRecords.forEach(imageFileInfo -> {
			// The 100 m limit is strict, so a photo exactly 100 m away is not nearby.
			if (imageFileInfo.measureGeodesicDistanceMetersFloatCoords(gtSample.getLat(), gtSample.getLon()) < 100d) {
				nearbyImages100m.add(imageFileInfo.getName());
			}
			// A longitude of exactly 0 counts as no coordinates; this check is separate from the
			// distance check above.
			if(imageFileInfo.getLon() == 0d){
				imagesWithoutCoords.add(imageFileInfo.getName());
			}
		});

		imageDbRecords.forEach(imageFileInfo -> {
			if (imageFileInfo.getSampleId().equals(gtSample.getId())) {
				imagesInTheSample.add(imageFileInfo.getName());
			} else {
				// Removal is by file name, and removing a name that isn't in the list does
				// nothing.
				nearbyImages100m.remove(imageFileInfo.getName());
			}
		});

		// The map keys are the enum constant names, which callers use to pick each list.
		resultImages.put(Enumerations.sampleEditImageType.imagesNearby100mNotInOtherSamples.toString(), nearbyImages100m);
		resultImages.put(Enumerations.sampleEditImageType.imagesInTheSample.toString(), imagesInTheSample);
		resultImages.put(Enumerations.sampleEditImageType.imagesWithoutCoords.toString(), imagesWithoutCoords);

		return resultImages;
	}

	/**
	 * Same strict 100 m test as getSampleEditImages, but without dropping photos already attached
	 * to other samples.
	 */
	public List<String> getNearbyImages(String sampleId) throws NotFoundException, ImageProcessingException, IOException {
		GroundTruthSample gtSample = getById(sampleId);

		List<ImageFileInfo> imageFileRecords = getImageFilesRecords();

		List<String> nearbyImages = new ArrayList<String>();
		imageFileRecords.forEach(imageFileInfo->{
			if(imageFileInfo.measureGeodesicDistanceMetersFloatCoords(gtSample.getLat(), gtSample.getLon()) < 100d){
				nearbyImages.add(imageFileInfo.getName());
			}
		});
		return nearbyImages;
	}

	/**
	 * Lists the photo folder without descending into subfolders and builds one record per JPG with
	 * its file creation time and GPS position.
	 */
	public List<ImageFileInfo> getImageFilesRecords() throws IOException, ImageProcessingException {
		String folder_path = getHomeFolderPath("~/geofairy_ground_truth_photos/");
		File folder = new File(folder_path);
		// Creating the folder first gives listFiles an existing directory to list on a fresh data
		// path.
		folder.mkdirs();

		List<ImageFileInfo> imageFileInfoList = new ArrayList<ImageFileInfo>();

		// Names are lowercased before the check, so "IMG.JPG" matches while ".png" files are
		// skipped.
		final String[] acceptedExtensions = new String[] {".jpg", ".jpeg"};

		File[] imageFiles = folder.listFiles(new FileFilter()
		{
			public boolean accept(final File file)
			{
				if (file.isDirectory())
					return false;

				for (final String extension : acceptedExtensions)
				{
					if (file.getName().toLowerCase().endsWith(extension))
						return true;
				}
				return false;
			}
		});

		for (File imageFile : imageFiles) {
			ImageFileInfo imageFileInfo = new ImageFileInfo();
			BasicFileAttributes fatr = Files.readAttributes(imageFile.toPath(), BasicFileAttributes.class);
			imageFileInfo.setName(imageFile.getName());
			imageFileInfo.setCreatedAt(new Date(fatr.creationTime().toMillis()));

			// An ImageProcessingException from an unreadable file propagates and ends the whole
			// listing.
			Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
			Collection<GpsDirectory> gpsDirectories = metadata.getDirectoriesOfType(GpsDirectory.class);
			// The first GPS directory with a non-null, non-zero location wins; a file with none is
			// still added with its coordinates never set.
			for(GpsDirectory gpsDirectory : gpsDirectories){
				GeoLocation geoLocation = gpsDirectory.getGeoLocation();
				if(geoLocation != null && !geoLocation.isZero()){
					imageFileInfo.setLat(geoLocation.getLatitude());
					imageFileInfo.setLon(geoLocation.getLongitude());
					break;
				}
			}
				imageFileInfoList.add(imageFileInfo);
		}
		return imageFileInfoList;
	}

	public List<ImageFileInfo> getDbImageRecords(String projectID) throws IOException, org.json.simple.parser.ParseException {
		List<GroundTruthSample> gtSamples = listGroundTruthSamplesByProjectID(projectID);

		List<ImageFileInfo> imageFileInfoList = new ArrayList<ImageFileInfo>();
		for (GroundTruthSample sample : gtSamples) {
			JSONParser parser = new JSONParser();
			// Unwraps an array stored as a quoted, escaped string. Example:
			// "\"[{\\\"file_name\\\":\\\"a.jpg\\\"}]\"" loses its backslashes, then the quotes
			// around the brackets, leaving [{"file_name":"a.jpg"}]. Every backslash is removed,
			// including any inside a file name.
			String imageJson = sample.getImagePath().replace("\\", "").replace("\"[", "[").replace("]\"", "]");

			try {
				JSONArray imagesJsonArr = (JSONArray) parser.parse(imageJson);
				for (int i = 0; i < imagesJsonArr.size(); i++) {
					// Each element is turned back into text and parsed again as an object; an
					// element that isn't an object fails the cast and ends this sample's loop in
					// the catch below.
					JSONObject imageJsonObj = (JSONObject) parser.parse(imagesJsonArr.get(i).toString());
					if (imageJsonObj.containsKey("file_name")) {
						String fileName = imageJsonObj.get("file_name").toString();
						// This extension check is case-sensitive, unlike the disk scan, so "a.JPG"
						// is skipped here.
						if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
							ImageFileInfo imageFileInfo = new ImageFileInfo();
							imageFileInfo.setName(imageJsonObj.get("file_name").toString());
							// The record takes the sample's position, time and ids, since the JSON
							// entry holds only the file name.
							imageFileInfo.setLatFromFloat(sample.getLat());
							imageFileInfo.setLonFromFloat(sample.getLon());
							imageFileInfo.setCreatedAt(new Date(sample.getSubmissionTime()));
							imageFileInfo.setSampleId(sample.getId());
							imageFileInfo.setProjectId(sample.getProject().getId());
							imageFileInfoList.add(imageFileInfo);
						}
					}
				}

			} catch (Exception e) {
				System.err.print("error: " + e.getLocalizedMessage() + "\n");
				e.printStackTrace();
			}
		}
		return imageFileInfoList;
	}

	/**
	 * Writes all samples of the project to gtSamples.tsv and returns that file's path first,
	 * followed by the full path of every file_name in the samples' image JSON. The TSV name is
	 * fixed, so each call overwrites the previous file.
	 */
	public List<String> getImageFileNames(String projectID) throws IOException, org.json.simple.parser.ParseException {
		List<GroundTruthSample> gtSamples = listGroundTruthSamplesByProjectID(projectID);
		Path csvFileName = Paths.get(springEnv.getProperty("geofairy.data.path"), "geofairy_ground_truth_photos",
				"gtSamples.tsv");
		// Creates the photo folder if needed so the FileWriter can open the TSV.
		csvFileName.getParent().toFile().mkdirs();
		FileWriter csvFileWriter = new FileWriter(new File(csvFileName.toString()));
		CsvUtil.groundTruthSamplesToWriter(csvFileWriter, gtSamples);

		List<String> fileNames = new ArrayList<String>();
		fileNames.add(csvFileName.toString());
		for (GroundTruthSample sample : gtSamples) {
			JSONParser parser = new JSONParser();
			String imageJson = sample.getImagePath().replace("\\", "").replace("\"[", "[").replace("]\"", "]");
			System.err.print("imageJson: " + imageJson + "\n");
			try {
				JSONArray imagesJsonArr = (JSONArray) parser.parse(imageJson);
				for (int i = 0; i < imagesJsonArr.size(); i++) {
					JSONObject imageJsonObj = (JSONObject) parser.parse(imagesJsonArr.get(i).toString());

					// No file_name check here: an entry without it makes toString throw, which the
					// catch below reports, ending this sample's loop.
					Path imageFullPath = Paths.get(springEnv.getProperty("geofairy.data.path"), "geofairy_ground_truth_photos",
							imageJsonObj.get("file_name").toString());
					fileNames.add(imageFullPath.toString());

				}

			} catch (Exception e) {
				System.err.print("error: " + e.getLocalizedMessage() + "\n");
			}
		}
		return fileNames;
	}

	/**
	 * Returns the saved sample's id, or a text starting with "Reject:" when the project ID is
	 * unknown or the caller is not a member of a confidential project.
	 */
	public String saveGroundTruthSample(GroundTruthSample sample, String token) {
		

		GroundTruthSample ret;
		// A null or empty project id sends the sample to the default project; get() throws
		// NoSuchElementException if that project row is absent.
		if(sample.getProject().getId()==null || sample.getProject().getId().equals("")) { // Save the sample into a default project	
			
			String defaultID= GeoFairyGroundTruthServerApplication.defaultProjectID;
			Project defaultProjectFound = projectRepository.findById(defaultID).get();
			sample.setProject(defaultProjectFound);
			ret = groundTruthRepo.save(sample);
			return ret.getId();	
			
		}  else {
			
		if (projectRepository.existsById(sample.getProject().getId())) {
			Project target = projectRepository.findById(sample.getProject().getId()).get();
	        
	        if (target.getIsConfidential()) {
	        	// Membership is checked against the authentication that authenticationFacade
	        	// returns for the current request.
	        	if (!projectService.isProjectMember(target, authenticationFacade.getAuthentication())) {
	        		return "Reject: not a member of the project!";
	        	}
	        	ret = groundTruthRepo.save(sample);
	        	return ret.getId();	        
	          }

	        else {
	        	ret = groundTruthRepo.save(sample);
	        	return ret.getId();
	          }
	      }
	       
		else
			return "Reject: wrong project ID!";
		}
	}


	/**
	 * Replaces every "~" with the data path plus a separator, then normalizes and makes it
	 * absolute. Example: with data path "/data", "~/geofairy_ground_truth_photos/" becomes
	 * "/data//geofairy_ground_truth_photos/" and then "/data/geofairy_ground_truth_photos". A
	 * relative data path is resolved against the working directory.
	 */
	public String getHomeFolderPath(String path) {
		Path p = null;
		if (path != null) {
			String homedir = springEnv.getProperty("geofairy.data.path") + File.separator;
			path = path.replace("~", homedir);
			p = Paths.get(path).normalize().toAbsolutePath();
		}
		return p.toString();
	}

	/**
	 * Writes the upload's bytes into the photo folder under the last path part of name and reports
	 * success or failure as a message string, not as an exception.
	 */
	public String saveGroundTruthImage(String name, MultipartFile file, String token, String project_name) {
		String extName = FilenameUtils.getExtension(file.getOriginalFilename());

		try {

			String folder_path = getHomeFolderPath("~/geofairy_ground_truth_photos/");
			File folder = new File(folder_path);
			folder.mkdirs();
			// keep only the file name part so the image cannot be written outside the photo folder
			String safeName = name == null ? null : new File(name).getName();
			File convertFile = new File(folder_path + File.separator + safeName);
			System.out.println("====================");
			System.out.println("name: " + name);
			System.out.println("token: " + (token == null ? "null" : "***"));
			System.out.println("project_name: " + project_name);
			System.out.println("folder_path: " + folder_path);
			System.out.println("convertFile: " + folder_path + File.separator + safeName);
			System.out.println("====================");
			// createNewFile does nothing when the file exists, and the stream then truncates it,
			// so a second upload with the same name replaces the first.
			convertFile.createNewFile();
			FileOutputStream fout = new FileOutputStream(convertFile);
			fout.write(file.getBytes());
			fout.close();
			return "Successfully saved the image.";
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}

		return "Something is wrong.";
	}

	public List<GroundTruthSample> listGroundTruthSamplesByProjectID(String project_id) {
		return groundTruthRepo.findByProjectId(project_id);
	}

	/**
	 * The cast works because the JPA repository's findAll returns a List.
	 */
	public List<GroundTruthSample> listAllGroundTruthSamples() {
		List<GroundTruthSample> gtSamples = (List<GroundTruthSample>) groundTruthRepo.findAll();
		return gtSamples;
	}

	/**
	 * Throws ResourceNotFoundException naming the id when no sample matches.
	 */
	public GroundTruthSample getById(String id) {
		GroundTruthSample gtSample = groundTruthRepo.findById(id)
				.orElseThrow(() -> new ResourceNotFoundException("Sample with id: " + id + " was not found."));
		return gtSample;
	}

	public void deleteById(String id) throws NotFoundException {
		groundTruthRepo.deleteById(id);
	}

}
