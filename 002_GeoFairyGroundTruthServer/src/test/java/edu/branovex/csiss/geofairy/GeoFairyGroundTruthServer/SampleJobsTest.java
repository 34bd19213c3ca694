/*
 * Tests the ground-truth sample endpoints: mobile and token-secured submission, photo upload and
 * serving, JSON and TSV listing, patching and deleting, the nearby-image search, per-project image
 * and count queries, ZIP, CSV and PDF export, and the check for required form values. Samples
 * enter through submit, which builds the mobile app's JSON payload. Photos are written straight
 * into the photo folder under DATA by photo, so that later requests find them on disk. Most tests
 * first create a project of their own, so their listings and counts are not mixed with samples
 * from other tests.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller.MobileSampleController;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.GroundTruthSample;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.Project;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

public class SampleJobsTest extends ServerTestBase {

	@Autowired
	MobileSampleController mobileSampleController;

	/** Submits a sample as the mobile app does and returns its id. */
	String submit(String projectId, float lat, float lon, String label, String... photos) throws Exception {
		// Submitted as public-user with a fixed submission time of 1700000000000, which the TSV
		// check relies on.
		Map<String, Object> payload = new LinkedHashMap<String, Object>();
		payload.put("projectId", projectId);
		payload.put("submittedBy", "public-user@project.example");
		payload.put("OS", "Android");
		payload.put("OSVersion", "13");
		payload.put("lat", lat);
		payload.put("lon", lon);
		payload.put("submissionTime", 1700000000000L);
		// imagePath is itself a JSON string inside the payload: each photo name becomes an object
		// {"file_name": name}, and no photos give "[]".
		payload.put("imagePath", JSON.writeValueAsString(Arrays.stream(photos).map(photo -> Map.of("file_name", photo)).toArray()));
		// fieldValues is also a JSON string; a null label gives "{}", and otherwise the single key
		// is LABEL.
		payload.put("fieldValues", JSON.writeValueAsString(label == null ? new HashMap<String, String>() : Map.of("LABEL", label)));
		// The new sample's id comes back as text in the data field.
		return data(post("/groundtruth").with(PUBLIC).contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(payload)), 200).asText();
	}

	/**
	 * Creates the photo folder if needed and writes the bytes under the given name, replacing any
	 * file already there.
	 */
	void photo(String name, byte[] bytes) throws Exception {
		Files.createDirectories(DATA.resolve("geofairy_ground_truth_photos"));
		Files.write(DATA.resolve("geofairy_ground_truth_photos").resolve(name), bytes);
	}

	@Test
	void mobileSampleIsSavedAndOneMissingARequiredValueIsRefused() throws Exception {
		String project = create(ADMIN, "mobile", false);
		String id = submit(project, 40f, -88f, "corn", "m1.jpg");
		JsonNode sample = data(get("/management/sample/" + id), 200);
		assertEquals("Android", sample.get("OS").asText());
		assertEquals("13", sample.get("OSVersion").asText());
		assertEquals(project, sample.get("project").get("id").asText());
		assertEquals("public-user@project.example", sample.get("submittedByUser").get("email").asText());
		// The same payload written by hand; the label "corn" sits inside the escaped fieldValues
		// string.
		String valid = "{\"projectId\":\"" + project + "\",\"submittedBy\":\"public-user@project.example\",\"OS\":\"iOS\","
				+ "\"OSVersion\":\"17\",\"fieldValues\":\"{\\\"LABEL\\\":\\\"corn\\\"}\"}";
		// Swapping "corn" for a single space leaves LABEL blank, so the required-value check fails
		// and the request ends in 404 with that message.
		mvc.perform(post("/groundtruth").with(PUBLIC).contentType(MediaType.APPLICATION_JSON).content(valid.replace("corn", " ")))
				.andExpect(status().isNotFound())
				.andExpect(result -> assertEquals("The sample is not valid.", result.getResolvedException().getMessage()));
		// only the signed-in submitter, and only a member of a confidential project
		mvc.perform(post("/groundtruth").contentType(MediaType.APPLICATION_JSON).content(valid)).andExpect(status().isUnauthorized());
		// ADMIN may not submit a sample in public-user's name.
		mvc.perform(post("/groundtruth").with(ADMIN).contentType(MediaType.APPLICATION_JSON).content(valid)).andExpect(status().isUnauthorized());
		String secret = create(ADMIN, "mobile secret", true);
		// PUBLIC is not a member of the new confidential project, so it is refused.
		mvc.perform(post("/groundtruth").with(PUBLIC).contentType(MediaType.APPLICATION_JSON).content(valid.replace(project, secret)))
				.andExpect(status().isUnauthorized());
		// Of all the attempts, only the first sample was stored in the project.
		assertEquals(1, json(get("/groundtruth").param("project_id", project)).size());
	}

	@Test
	void securedSampleGoesToTheDefaultProjectOrIsRejected() throws Exception {
		// The project id is empty, the case that falls back to the default project.
		String body = "{\"project\":{\"id\":\"\"},\"lat\":1.5,\"lon\":2.5,\"OS\":\"iOS\",\"fieldValues\":\"{}\",\"imagePath\":\"[]\"}";
		// This endpoint answers with the bare id as plain text, not the JSON wrapper.
		String id = mvc.perform(post("/groundtruth_sec/token").contentType(MediaType.APPLICATION_JSON).content(body))
				.andReturn().getResponse().getContentAsString();
		JsonNode sample = data(get("/management/sample/" + id), 200);
		assertEquals(GeoFairyGroundTruthServerApplication.defaultProjectID, sample.get("project").get("id").asText());
		assertEquals("iOS", sample.get("OS").asText());
		// An unknown project id is refused with a plain-text message.
		mvc.perform(post("/groundtruth_sec/token").contentType(MediaType.APPLICATION_JSON).content(body.replace("\"id\":\"\"", "\"id\":\"nope\"")))
				.andExpect(content().string("Reject: wrong project ID!"));
		// a confidential project takes samples from its members alone
		String secret = create(ADMIN, "secured secret", true, "public-user@project.example");
		String toSecret = body.replace("\"id\":\"\"", "\"id\":\"" + secret + "\"");
		mvc.perform(post("/groundtruth_sec/token").contentType(MediaType.APPLICATION_JSON).content(toSecret))
				.andExpect(content().string("Reject: not a member of the project!"));
		mvc.perform(post("/groundtruth_sec/token").with(ADMIN2).contentType(MediaType.APPLICATION_JSON).content(toSecret))
				.andExpect(content().string("Reject: not a member of the project!"));
		// PUBLIC, the one member given at creation, is accepted, and the sample lands in the
		// confidential project.
		id = mvc.perform(post("/groundtruth_sec/token").with(PUBLIC).contentType(MediaType.APPLICATION_JSON).content(toSecret))
				.andReturn().getResponse().getContentAsString();
		assertEquals(secret, data(get("/management/sample/" + id), 200).get("project").get("id").asText());
	}

	@Test
	void photoIsUploadedAndServedButNotOutsideItsFolder() throws Exception {
		// A JPEG with no GPS data.
		byte[] jpeg = jpeg(null, null);
		// The stored name comes from sample_id, not from the uploaded file's own name, as the read
		// below shows.
		mvc.perform(multipart("/images").file(new MockMultipartFile("file", "phone.jpg", "image/jpeg", jpeg))
				.param("sample_id", "upload.jpg").param("project_name", "mobile"))
				.andExpect(content().string("Successfully saved the image."));
		assertArrayEquals(jpeg, mvc.perform(get("/images/upload.jpg")).andExpect(content().contentType(MediaType.IMAGE_JPEG))
				.andReturn().getResponse().getContentAsByteArray());
		// The management path serves the same bytes.
		assertArrayEquals(jpeg, mvc.perform(get("/management/images/upload.jpg")).andReturn().getResponse().getContentAsByteArray());
		mvc.perform(get("/images/missing.jpg")).andExpect(status().isNotFound());
		Files.write(DATA.resolve("secret.txt"), "secret".getBytes());
		// "../secret.txt" points outside the photo folder; getImage answers 404 although the file
		// exists in DATA.
		assertEquals(HttpStatus.NOT_FOUND, mobileSampleController.getImage("../secret.txt").getStatusCode());
	}

	@Test
	void samplesAreListedAsJsonOrTsv() throws Exception {
		String project = create(ADMIN, "listing", false);
		String id = submit(project, 40f, -88f, "rice");
		// The public listing and the management JSON listing both return the one sample.
		assertEquals(id, json(get("/groundtruth").param("project_id", project)).get(0).get("id").asText());
		assertEquals(id, data(get("/management/groundtruth").param("project_id", project).param("format", "json"), 200).get(0).get("id").asText());
		// The TSV comes as a string in data and is split on any line break.
		String[] tsv = data(get("/management/groundtruth").param("project_id", project).param("format", "tsv"), 200).asText().split("\\R");
		assertEquals("id\tsubmissionTime\tlat\tlon\taccuracy\taltitude\tmanufacturer\tOS\tOSVersion\tgeofairyVersion\t"
				+ "firstName\tlastName\timagePath\temail\tfieldValues\tofficialObservations", tsv[0]);
		// A header plus exactly one row.
		assertEquals(2, tsv.length);
		// Each row starts with id, submission time, lat and lon as written by submit.
		assertTrue(tsv[1].startsWith(id + "\t1700000000000\t40.0\t-88.0\t"));
		JsonNode other = json(get("/management/groundtruth").param("project_id", project).param("format", "xml"));
		// An unknown format is answered with 400 in the body.
		assertEquals(400, other.get("status").asInt());
	}

	@Test
	void sampleIsReadPatchedAndDeleted() throws Exception {
		String project = create(ADMIN, "patching", false);
		String id = submit(project, 40f, -88f, "rice");
		JsonNode answer = json(patch("/management/sample/" + id).contentType(MediaType.APPLICATION_JSON)
				.content("{\"officialObservations\":\"checked\",\"colour\":\"red\",\"fieldValues\":\"no JSON\"}"));
		assertEquals(200, answer.get("status").asInt());
		// The answer names the keys it did not know, in brackets.
		assertTrue(answer.get("data").asText().contains("[colour]"));
		assertEquals("checked", data(get("/management/sample/" + id), 200).get("officialObservations").asText());
		JsonNode listed = json(get("/groundtruth").param("project_id", project)).get(0);
		// fieldValues is stored as given even though it is not JSON, and then no parsed
		// fieldValuesMap is sent.
		assertEquals("no JSON", listed.get("fieldValues").asText());
		assertFalse(listed.has("fieldValuesMap"));
		mvc.perform(delete("/management/sample/" + id)).andExpect(status().isOk());
		mvc.perform(get("/management/sample/" + id)).andExpect(status().isNotFound());
	}

	@Test
	void nearbyImagesLieWithin100MetresOfTheSample() throws Exception {
		// 0.00072 degrees of latitude are about 80 m, 0.00108 about 120 m
		photo("near80.jpg", jpeg(10.00072, 20.0));
		photo("far120.jpg", jpeg(10.00108, 20.0));
		photo("nogps.jpg", jpeg(null, null));
		photo("taken80.jpg", jpeg(10.00072, 20.0));
		String project = create(ADMIN, "nearby", false);
		// own.jpg is only named in the sample; no such file is written.
		String id = submit(project, 10f, 20f, "rice", "own.jpg");
		submit(project, 10f, 20f, "rice", "taken80.jpg");
		Set<String> nearby = new HashSet<String>();
		// The nearby search answers with photo names within 100 m of the sample.
		data(get("/management/sample/" + id + "/nearby_images"), 200).forEach(n -> nearby.add(n.asText()));
		assertTrue(nearby.contains("near80.jpg"));
		assertFalse(nearby.contains("far120.jpg"));
		JsonNode edit = data(get("/management/sample/" + id + "/sample_edit_images"), 200);
		assertTrue(texts(edit.get("imagesNearby100mNotInOtherSamples")).contains("near80.jpg"));
		// A photo already listed by another sample is left out of the edit view's nearby list.
		assertFalse(texts(edit.get("imagesNearby100mNotInOtherSamples")).contains("taken80.jpg"));
		// The sample's own images come from its imagePath, even though own.jpg is not on disk.
		assertEquals(Set.of("own.jpg"), texts(edit.get("imagesInTheSample")));
		// A photo without GPS lands in imagesWithoutCoords; far120 has coordinates, so it does
		// not.
		assertTrue(texts(edit.get("imagesWithoutCoords")).contains("nogps.jpg"));
		assertFalse(texts(edit.get("imagesWithoutCoords")).contains("far120.jpg"));
	}

	@Test
	void projectImagesAreThoseItsSamplesList() throws Exception {
		String project = create(ADMIN, "images", false);
		// c.png is left out: only the .jpg and .jpeg names come back.
		String id = submit(project, 40f, -88f, "rice", "a.jpg", "b.jpeg", "c.png");
		JsonNode images = data(get("/management/projects/" + project + "/images").with(ADMIN), 200);
		assertEquals(Set.of("a.jpg", "b.jpeg"), texts(images));
		// Each entry carries its sample id, project id and coordinates; index 0 is safe because
		// all entries belong to the one sample.
		assertEquals(id, images.get(0).get("sampleId").asText());
		assertEquals(project, images.get(0).get("projectId").asText());
		assertEquals(40.0, images.get(0).get("lat").asDouble(), 1e-6);
	}

	@Test
	void samplesAreCountedPerValueOfAFormField() throws Exception {
		String project = create(ADMIN, "aggregate", false);
		submit(project, 40f, -88f, "rice");
		submit(project, 40f, -88f, "rice");
		submit(project, 40f, -88f, "wheat");
		Map<String, Integer> counts = new HashMap<String, Integer>();
		// Counts samples by their LABEL value; each row holds the value as _id and its count, here
		// rice 2 and wheat 1.
		data(get("/management/projects/" + project + "/samples_agg").param("variable", "LABEL").with(ADMIN), 200)
				.forEach(row -> counts.put(row.get("_id").asText(), row.get("count").asInt()));
		assertEquals(Map.of("rice", 2, "wheat", 1), counts);
	}

	@Test
	void samplesAreExportedAsZipCsvAndPdf() throws Exception {
		// Built by hand with two fields: LABEL, with no required key, and Note, marked "False".
		String project = data(post("/management/projects").with(ADMIN).contentType(MediaType.APPLICATION_JSON).content(
				"{\"name\":\"export\",\"fields\":[{\"label\":\"LABEL\"},{\"label\":\"Note\",\"required\":\"False\"}]}"), 200).asText();
		photo("export.jpg", jpeg(null, null));
		String id = submit(project, 40f, -88f, "maize", "export.jpg");
		// the second sample fills the optional Note, the first leaves it out
		String second = submit(project, 41f, -88f, "rice");
		// Adds the optional Note to the second sample only.
		mvc.perform(patch("/management/sample/" + second).contentType(MediaType.APPLICATION_JSON)
				.content("{\"fieldValues\":\"{\\\"LABEL\\\":\\\"rice\\\",\\\"Note\\\":\\\"wet\\\"}\"}"));
		// The ZIP holds the TSV and only photos found on disk: export.jpg was written, and the
		// second sample has none.
		byte[] zip = mvc.perform(get("/management/groundtruth_zip").param("project_id", project)).andReturn().getResponse().getContentAsByteArray();
		Set<String> entries = new HashSet<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				entries.add(entry.getName());
		}
		assertEquals(Set.of("gtSamples.tsv", "export.jpg"), entries);
		String[] csv = mvc.perform(get("/management/groundtruth/" + project + "/csv")).andReturn().getResponse().getContentAsString().split("\\R");
		// The header is in plain character order, upper case before lower case, so the form labels
		// LABEL and Note come first, then OS and OSVersion, then the lower-case columns.
		assertEquals("LABEL,Note,OS,OSVersion,accuracy,altitude,email,firstName,geofairyVersion,id,images,lastName,lat,lon,"
				+ "manufacturer,officialObservations,submissionTime", csv[0]);
		// samples come in no fixed order
		String maize = csv[1].startsWith("maize") ? csv[1] : csv[2];
		// The maize sample left Note out, so its row has an empty column between maize and
		// Android.
		assertTrue(maize.startsWith("maize,,Android,13,"));
		// The images column holds a URL built from the request host, which is localhost under
		// MockMvc.
		assertTrue(maize.contains(id + ",http://localhost/images/export.jpg,"), maize);
		byte[] pdf = mvc.perform(get("/management/groundtruth/" + project + "/pdf"))
				.andExpect(content().contentType("application/pdf")).andReturn().getResponse().getContentAsByteArray();
		// Only the first page's text is read.
		String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
		assertTrue(text.contains("List of Ground Truth Samples"));
		// the narrow columns wrap their words
		String words = text.replaceAll("\\s", "");
		assertTrue(words.contains("officialObservationsLABELNoteimages"), words);
		// Both samples' ids and values must appear on the page.
		for (String value : Arrays.asList(id, "maize", "localhost/images/export.jpg", second, "rice", "wet"))
			assertTrue(words.contains(value), value);
	}

	@Test
	void requiredFormValuesMustBeNonEmpty() throws Exception {
		// The project and sample are built in memory, with no database or HTTP involved.
		Project project = new Project();
		project.setFields((JSONArray) new JSONParser().parse("[{\"label\":\"A\",\"required\":\"True\"},"
				+ "{\"label\":\"B\",\"required\":\"False\"},{\"label\":\"C\",\"required\":\"true\"}]"));
		GroundTruthSample sample = new GroundTruthSample();
		sample.setFieldValues("{\"A\":\"x\"}");
		// A present is enough: C, marked "true" in lower case, is missing yet the check passes, so
		// only "True" marks a field as required here.
		assertTrue(project.validateMandatoryValues(sample));
		// A value of blanks counts as empty, so A fails.
		sample.setFieldValues("{\"A\":\"  \",\"B\":\"y\"}");
		assertFalse(project.validateMandatoryValues(sample));
		// A missing required key fails as well.
		sample.setFieldValues("{\"B\":\"y\"}");
		assertFalse(project.validateMandatoryValues(sample));
		// A null fieldValues fails the check rather than passing it.
		sample.setFieldValues(null);
		assertFalse(project.validateMandatoryValues(sample));
	}
}
