/*
 * Serves the /management endpoints for ground truth samples. Single samples are read, patched and
 * deleted through GroundTruthService, which also supplies the image lists. Image files are read
 * from the photos folder under the configured data path. A project's samples can be exported as a
 * zip of images, as TSV or JSON, as CSV, or as PDF. The handlers share only the injected service
 * and Environment. The export handlers write straight to HttpServletResponse, so each sets content
 * type and headers before the first byte of the body is written.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.controller;

import com.drew.imaging.ImageProcessingException;
import com.lowagie.text.DocumentException;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.exceptions.UnauthorizedException;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.GroundTruthSample;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.service.GroundTruthService;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.CsvUtil;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.GroundTruthSamplePDFExporter;
import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javassist.NotFoundException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.jboss.logging.Logger;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.prefs.CsvPreference;

@RestController
@RequestMapping("/management")
public class ManagementSampleController {

    /**
     * Logger used for progress messages; other diagnostics in this class go to System.err.
     */
    Logger logger = Logger.getLogger(this.getClass());

    @Autowired
    GroundTruthService groundTruthService;

    final static String prefix = "/management";

    @Autowired
    private Environment springEnv;

    @GetMapping(value = "/sample/{id}/sample_edit_images", produces = "application/json")
    public RestResponse getSamplEditingImages(@PathVariable(value = "id") String sample_id) throws NotFoundException, ImageProcessingException, IOException, IllegalArgumentException, ParseException {

        GroundTruthSample sample = groundTruthService.getById(sample_id);

        // The service returns a map from a key to a list of image entries, and the map is sent
        // back as the response data without change.
        Map<String, List<String>> imageFileInfoList = groundTruthService.getSampleEditImages(sample_id);

        return new RestResponse(HttpStatus.OK, imageFileInfoList, prefix + "/sample/" + sample_id + "/nearby_images");
    }

    /**
     * Partial update: each JSON key in the body is matched by name against a field of
     * GroundTruthSample and written by reflection, and unmatched keys are reported rather than
     * rejected.
     */
    @PatchMapping(path = "/sample/{id}")
    public RestResponse updateGroundTruthSample(
            @PathVariable(value = "id") String id,
            @RequestBody Map<String, Object> fields) throws NotFoundException, UnauthorizedException {

        // AtomicInteger is used because the lambda below cannot reassign a captured local int; the
        // list is only mutated, so a plain ArrayList works.
        List<String> fieldsNotFound = new ArrayList<String>();
        AtomicInteger countOfFieldsFound = new AtomicInteger();

        try {
            GroundTruthSample gtSample = groundTruthService.getById(id);
            fields.forEach((k, v) -> {
                System.err.print("updating sample...\nkey: " + k + " value: " + v);
                // findField searches the class and its superclasses by exact field name and
                // returns null when there is no match, so a key like "Notes" does not match a
                // field "notes".
                Field field = ReflectionUtils.findField(GroundTruthSample.class, k);

                if (field != null) {
                    countOfFieldsFound.getAndIncrement();
                    // Allows private fields to be written; the value is set as Jackson parsed it,
                    // so a type mismatch (e.g. an Integer for a String field) throws and lands in
                    // the catch below.
                    field.setAccessible(true);
                    ReflectionUtils.setField(field, gtSample, v);
                } else {
                    fieldsNotFound.add(k);
                }
            });

            // Nothing is saved when no key matched. Example: body {"foo":1} gives count 0 and
            // fieldsNotFound [foo], so a 500 response lists foo.
            if (countOfFieldsFound.get() == 0) {
                return new RestResponse(HttpStatus.INTERNAL_SERVER_ERROR, "No fields found! The list of fields: " + fieldsNotFound, prefix + "/sample/" + id);
            } else {
                // Saved with a null token; mixed bodies like {"notes":"x","foo":1} save notes and
                // still report foo.
                groundTruthService.saveGroundTruthSample(gtSample, null);
                return new RestResponse(HttpStatus.OK, "Sample: " + id + " has been successfully updated; fields not found: " + fieldsNotFound, prefix + "/sample/" + id);
            }
        } catch (Exception e) {
            // fieldsNotFound holds only the keys processed before the exception, and the exception
            // text is appended directly after the list.
            return new RestResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Fields not found: " + fieldsNotFound + e.getLocalizedMessage(), prefix + "/sample/" + id);
        }
    }

    @GetMapping(value = "/sample/{id}/nearby_images", produces = "application/json")
    public RestResponse getNearbyImages(@PathVariable(value = "id") String sample_id) throws NotFoundException, ImageProcessingException, IOException {

        System.err.print("Finding nearby images...\n");

        GroundTruthSample sample = groundTruthService.getById(sample_id);

        // The service returns the image entries for the sample as strings, passed through
        // unchanged as the response data.
        List<String> imageFileInfoList = groundTruthService.getNearbyImages(sample_id);

        return new RestResponse(HttpStatus.OK, imageFileInfoList, prefix + "/sample/" + sample_id + "/nearby_images");

    }

    /**
     * Streams a zip of every image file the service lists for the project; headers and status are
     * set before getOutputStream so they are sent ahead of the zip bytes.
     */
    @GetMapping(value = "/groundtruth_zip")
    public void downloadImages(@RequestParam(value = "project_id") String project_id, HttpServletResponse response) throws IOException, ParseException {

        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + project_id + ".zip");
        response.setStatus(200);

        // Each entry is a filesystem path, opened directly as a FileSystemResource.
        List<String> fileNames = groundTruthService.getImageFileNames(project_id);

        System.out.println("Number of items in zip: " + fileNames.size());

        ZipOutputStream zippedOut = new ZipOutputStream(response.getOutputStream());
        for (String file : fileNames) {
            FileSystemResource resource = new FileSystemResource(file);

            // Files missing on disk are logged and left out, so the zip can hold fewer entries
            // than the count printed above.
            if (!resource.exists()) {
                System.err.print(file + " does not exist.\n");
                continue;
            }

            try {
                // The entry name is only the file name, without directories. Two paths with the
                // same base name make putNextEntry throw ZipException for the second; it is caught
                // below and that file is skipped.
                ZipEntry e = new ZipEntry(resource.getFilename());

                // Declared size comes from the file length on disk.
                e.setSize(resource.contentLength());
                e.setTime(System.currentTimeMillis());

                zippedOut.putNextEntry(e);
                // And the content of the resource:

                try (InputStream in = resource.getInputStream()) {
                    StreamUtils.copy(in, zippedOut);
                }
                zippedOut.closeEntry();
            } catch (ZipException e) {
                System.err.print(e.getLocalizedMessage());
            }

        }

        // finish writes the zip central directory without closing the servlet output stream, which
        // the container still owns.
        zippedOut.finish();
    }

    /**
     * Lists the samples of a project either as TSV text or as JSON.
     *
     * @param project_id
     * @param format
     * @return
     * @throws IOException
     */
    @GetMapping(value = "/groundtruth", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_PLAIN_VALUE})
    public RestResponse listGroundTruthSamplesByProjectId(
            @RequestParam(value = "project_id", required = true) String project_id,
            @RequestParam(value = "format", required = true) String format) throws IOException {

        logger.info("Calling method to generate samples...");

        List<GroundTruthSample> gtSamples = groundTruthService.listGroundTruthSamplesByProjectID(project_id);

        // The format match is exact and case-sensitive: "TSV" or "csv" falls to the default
        // branch, which still returns normally with BAD_REQUEST inside the RestResponse.
        switch (format) {
            case "tsv":

                StringWriter writer = new StringWriter();
                // CsvUtil writes through the PrintWriter into the in-memory StringWriter, and the
                // resulting text becomes the response data.
                PrintWriter pwriter = new PrintWriter(writer);
                CsvUtil.groundTruthSamplesToWriter(pwriter, gtSamples);

                String res = writer.toString();

                return new RestResponse(HttpStatus.OK, res, prefix + "/groundtruth");
            case "json":
                return new RestResponse(HttpStatus.OK, gtSamples, prefix + "/groundtruth");
            default:
                return new RestResponse(HttpStatus.BAD_REQUEST, "format is not supported.", prefix + "/groundtruth");
        }
    }

    @GetMapping(value = "/images/{filename}")
    public ResponseEntity<byte[]> getImages(@PathVariable("filename") String imageFileName) {
        //read file
        Path photosDir = Paths.get(springEnv.getProperty("geofairy.data.path"), "geofairy_ground_truth_photos").toAbsolutePath().normalize();
        // Resolving and then normalizing collapses ".." segments, so the check below sees the real
        // target path.
        Path imageFullPath = photosDir.resolve(imageFileName).normalize();
        // Rejects names that end up outside the photos folder or on the folder itself. Example:
        // "../x.jpg" normalizes to the parent directory and fails startsWith, and "." normalizes
        // to photosDir and fails the equals test; both get 404.
        if (!imageFullPath.startsWith(photosDir) || imageFullPath.equals(photosDir)) {
            return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
        }

        byte[] image = {};
        try {
            // The whole file is loaded into memory; any read failure, not only a missing file,
            // becomes 404.
            image = FileUtils.readFileToByteArray(new File(imageFullPath.toString()));
        } catch (IOException e) {
            System.err.print("File not found: " + imageFullPath + "\n");
            return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
        }

        // The content type is JPEG whatever format the file actually has.
        return ResponseEntity.ok().contentType(MediaType.IMAGE_JPEG).body(image);
    }

    @GetMapping(value = "/sample/{id}", produces = "application/json")
    public RestResponse getSampleById(@PathVariable(value = "id") String sample_id) throws NotFoundException, ImageProcessingException, IOException {

        GroundTruthSample sample = groundTruthService.getById(sample_id);

        return new RestResponse(HttpStatus.OK, sample, prefix + "/samples/" + sample_id);

    }

    @DeleteMapping(value = "/sample/{id}", produces = "application/json")
    public RestResponse deleteSampleById(@PathVariable(value = "id") String sample_id) throws NotFoundException, ImageProcessingException, IOException {

        logger.info("Deleting sample: " + sample_id);

        groundTruthService.deleteById(sample_id);

        return new RestResponse(HttpStatus.OK, "sample deleted", prefix + "/samples/" + sample_id);

    }

    /**
     * Writes a CSV download whose columns are the union of property names across all of the
     * project's samples.
     */
    @GetMapping("/groundtruth/{project_id}/csv")
    public void exportToCSV(HttpServletResponse response, @PathVariable("project_id") String project_id, HttpServletRequest request) throws IOException, java.text.ParseException {
        String siteUrl = HttpUtil.getSiteURL(request);
        logger.info("Exporting to CSV...");

        String[] urlSplit = siteUrl.split("portal", 2);
        String hostUrl = urlSplit[0];

        response.setContentType("text/csv");

        String fileName = "Samples.csv";
        String headeKey = "Content-disposition";
        String headerValue = "attachment; filename=" + fileName;

        response.setHeader(headeKey, headerValue);
        // Samples are fetched twice: as entities to collect the header names, and as string maps
        // for the row values.
        List<GroundTruthSample> gtSamples = groundTruthService.listGroundTruthSamplesByProjectID(project_id);
        List<Map<String, String>> listOfGTSamplesAsMaps = groundTruthService.getMapOfSamplesByProjectId(project_id, hostUrl);

        //add all fields of each sample to a Set to avoid duplication of field names
        Set<String> csvHeaderSet = new HashSet<String>();

        // A sample with an extra property adds a column; samples without it get an empty cell,
        // because CsvMapWriter writes a missing key as empty.
        for (GroundTruthSample sample : gtSamples) {
            Map<String, String> fieldAndValueMap = sample.getPropsAndValsStringMap(hostUrl);
            fieldAndValueMap.entrySet().forEach((entry) -> {
                csvHeaderSet.add(entry.getKey());
            });
        }

        //convert the set to a array to be used for header and values for the CSV file
        String[] csvHeader = new String[csvHeaderSet.size()];
        String[] nameMapping = new String[csvHeaderSet.size()];

        List<String> sortedCsvHeaderList = new ArrayList<>(csvHeaderSet);
        // HashSet has no order, so sorting gives a stable alphabetical column order across
        // downloads.
        Collections.sort(sortedCsvHeaderList);

        // Header text and lookup keys are the same sorted names, so each column title is also the
        // map key read for that column.
        sortedCsvHeaderList.toArray(csvHeader);
        sortedCsvHeaderList.toArray(nameMapping);

        CsvMapWriter csvWriter = new CsvMapWriter(response.getWriter(),
                CsvPreference.STANDARD_PREFERENCE);

        csvWriter.writeHeader(csvHeader);

        for (Map<String, String> sample : listOfGTSamplesAsMaps) {
            // For each row, the values are looked up in nameMapping order so that they line up
            // with the header.
            csvWriter.write(sample, nameMapping);
        }

        // Closing flushes the buffered CSV into the response writer.
        csvWriter.close();
    }

    @GetMapping("/groundtruth/{project_id}/pdf")
    public void exportToPDF(HttpServletResponse response, @PathVariable("project_id") String project_id, HttpServletRequest request) throws DocumentException, IOException, java.text.ParseException {
        String siteUrl = HttpUtil.getSiteURL(request);

        // Same host derivation as the CSV export: the site URL is cut before the first "portal".
        String[] urlSplit = siteUrl.split("portal", 2);
        String hostUrl = urlSplit[0];

        logger.info("Exporting to PDF...");
        List<Map<String, String>> listOfGTSamplesAsMaps = groundTruthService.getMapOfSamplesByProjectId(project_id, hostUrl);
        System.err.print("Samples found: " + listOfGTSamplesAsMaps.size() + "\n");

        response.setContentType("application/pdf");
        // The timestamp in the file name uses the pattern year-month-day_hour:minute:second in the
        // server's default time zone.
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String currentDateTime = dateFormatter.format(new Date());

        String headerKey = "Content-Disposition";
        String headerValue = "attachment; filename=users_" + currentDateTime + ".pdf";
        response.setHeader(headerKey, headerValue);

        GroundTruthSamplePDFExporter exporter = new GroundTruthSamplePDFExporter(listOfGTSamplesAsMaps);

        // The exporter writes the PDF body into the response, after the content type and
        // disposition headers are already set.
        exporter.export(response);
    }

}
