/*
 * Writes ground-truth samples as tab-separated text to a caller-supplied writer: first a header
 * line from the column array, then one unquoted row per sample whose cells come from the bean
 * properties named in that same array. The writer is then flushed and closed, and mapping or I/O
 * failures are logged and rethrown unchecked.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util;

import com.opencsv.CSVWriter;
import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.opencsv.exceptions.CsvException;

import edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.model.GroundTruthSample;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(CsvUtil.class);

  /**
   * Each entry is both the header text and the property read for that column position, so the
   * header and the cells stay aligned.
   */
  private static final String[] columns = new String[] {
    "id",
    "submissionTime",
    "lat",
    "lon",
    "accuracy",
    "altitude",
    "manufacturer",
    "OS",
    "OSVersion",
    "geofairyVersion",
    "firstName",
    "lastName",
    "imagePath",
    "email",
    "fieldValues",
    "officialObservations"};

  public static void groundTruthSamplesToWriter(Writer writer, List<GroundTruthSample> gtSamples) {
    try {
      // header
      writer.append(String.join("\t", columns));
      writer.append(System.lineSeparator());
      ColumnPositionMappingStrategy<GroundTruthSample> mapStrategy =
        new ColumnPositionMappingStrategy<GroundTruthSample>();
      mapStrategy.setType(GroundTruthSample.class);
      // Column i of every row is filled from the property named columns[i]; for example, position
      // 2 reads lat.
      mapStrategy.setColumnMapping(columns);
      StatefulBeanToCsv<GroundTruthSample> btcsv = new StatefulBeanToCsvBuilder<GroundTruthSample>(writer)
        .withQuotechar(CSVWriter.NO_QUOTE_CHARACTER)
        .withMappingStrategy(mapStrategy).withSeparator('\t')
        .build();
      btcsv.write(gtSamples);
      writer.flush();
      // This also closes the caller's writer, so nothing can be written to it after this call
      // returns.
      writer.close();
    } catch (CsvException | IOException ex) {
      // The caller gets the error instead of partial output.
      LOGGER.error("Error mapping Bean to CSV", ex);
      throw new IllegalStateException("Error mapping Bean to CSV", ex);
    }
  }

}
