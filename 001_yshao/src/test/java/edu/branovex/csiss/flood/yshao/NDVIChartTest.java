/*
 * Drives NDVIChart.main end to end over small single-value GeoTIFF rasters, written into a
 * per-test temporary data folder, then compares the CSV lines the tool writes. The run helper adds
 * fixed folder, stub-command and output options. It also reads back the PNG to check its size, so
 * each run must draw a chart. A year or week counts as missing simply when its
 * data/<year>/ndvi_<week>_x.tif file is not written.
 */
package edu.branovex.csiss.flood.yshao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs NDVIChart.main as a user does, over small GeoTIFF rasters written into a temporary folder
 * and the retrieval stand-ins in stubs/.
 */
public class NDVIChartTest {

	/**
	 * Resolved against the working directory, so the tests need a stubs folder beside the one they
	 * run in.
	 */
	private static final Path STUBS = Paths.get("..", "stubs").toAbsolutePath().normalize();

	@TempDir
	Path dir;

	/** A 3x3 raster of one raw value, its upper-left corner at map (10, 20), pixels 0.5 wide. */
	private void raster(String year, int week, int raw) throws Exception {
		BufferedImage img = new BufferedImage(3, 3, BufferedImage.TYPE_BYTE_GRAY);
		// i % 3 is the column and i / 3 the row; all nine pixels hold raw, so any pixel or box of
		// pixels the tool reads gives one value.
		for (int i = 0; i < 9; i++)
			img.getRaster().setSample(i % 3, i / 3, 0, raw);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		TIFFDirectory tiff = TIFFDirectory.createFromMetadata(
				writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), writer.getDefaultWriteParam()));
		// GeoTIFF pixel scale and tiepoint: raster point (0, 0) sits at map (10, 20) and each
		// pixel spans 0.5, so the raster covers x 10 to 11.5 and y 18.5 to 20.
		tiff.addTIFFField(new TIFFField(new TIFFTag("ModelPixelScale", 33550, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 3, new double[] { 0.5, 0.5, 0 }));
		tiff.addTIFFField(new TIFFField(new TIFFTag("ModelTiepoint", 33922, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 6, new double[] { 0, 0, 0, 10, 20, 0 }));
		// Week is zero-padded: year 2001 week 3 becomes data/2001/ndvi_03_x.tif.
		File file = dir.resolve("data").resolve(year).resolve(String.format("ndvi_%02d_x.tif", week)).toFile();
		file.getParentFile().mkdirs();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(img, null, tiff.getAsMetadata()), null);
		}
	}

	/** Runs the tool with the stand-ins and the test's folders, then returns the CSV lines. */
	private List<String> run(String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList(
				"-inputDataDirectory", dir.resolve("data") + "/",
				"-tempChartDirectory", dir + "/",
				"-cmdRetrieveNDVI", STUBS.resolve("retrieveNDVI").toString(),
				"-cmdRetrieveNDVIBBox", STUBS.resolve("retrieveNDVIBBox").toString(),
				"-outputChartPath", dir.resolve("chart.png").toString(),
				"-outputCSVPath", dir.resolve("chart.csv").toString(),
				"-outputImageWidth", "400", "-outputImageHeight", "300"));
		all.addAll(Arrays.asList(args));
		NDVIChart.main(all.toArray(new String[0]));
		BufferedImage png = ImageIO.read(dir.resolve("chart.png").toFile());
		assertEquals(400, png.getWidth());
		assertEquals(300, png.getHeight());
		return Files.readAllLines(dir.resolve("chart.csv"));
	}

	/**
	 * (10.6, 19.4) is 1.2 pixels right of and below the corner (10, 20), inside the raster at
	 * column 1, row 1.
	 */
	private static final String[] POINT = { "-inputX", "10.6", "-inputY", "19.4" };

	private String[] with(String[] base, String... more) {
		List<String> all = new ArrayList<String>(Arrays.asList(base));
		all.addAll(Arrays.asList(more));
		return all.toArray(new String[0]);
	}

	@Test
	void multipleModeWritesOneBlockPerYearWithMissingWeeksAsSentinel() throws Exception {
		raster("2001", 1, 188);
		raster("2001", 2, 200);
		raster("2002", 1, 150);
		// raw 250 gives 1.0, at the range maximum: kept off the chart like a missing week
		raster("2002", 3, 250);
		String[] args = with(POINT, "-mode", "MULTIPLE_MODE", "-inputBeginWeek", "1", "-inputEndWeek", "3",
				"-inputYearRange", "2001,2002");
		List<String> csv = run(args);
		// Week 3 of 2001 and week 2 of 2002 have no file, so both print -9999.
		assertEquals(Arrays.asList("year = 2001", "1,0.5", "2,0.6", "3,-9999",
				"year = 2002", "1,0.2", "2,-9999", "3,-9999"), csv);
		// a locale that writes decimals with a comma reads the same values
		Locale locale = Locale.getDefault();
		// The default locale is JVM-wide, so finally restores it even when the assertion fails.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(csv, run(args));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void averageModeTakesTheMedianOrTheMeanAcrossYears() throws Exception {
		raster("2001", 1, 138);
		raster("2002", 1, 163);
		raster("2003", 1, 213);
		raster("2001", 2, 150);
		raster("2002", 2, 175);
		String[] args = with(POINT, "-mode", "AVERAGE_MODE", "-inputBeginWeek", "1", "-inputEndWeek", "2",
				"-inputYearRange", "2001,2002,2003");
		// Week 2 has only two years: their median comes out as 0.3 with a floating-point tail, so
		// the mean below is checked with a tolerance.
		assertEquals(Arrays.asList("1,0.3", "2,0.30000000000000004"), run(with(args, "-inputAlgorithm", "MEDIAN")));
		List<String> mean = run(with(args, "-inputAlgorithm", "AVERAGE"));
		assertEquals(2, mean.size());
		// Week 1's three years average to about 0.3667 but have median 0.3, which tells the two
		// algorithms apart.
		assertEquals(0.3667, Double.parseDouble(mean.get(0).split(",")[1]), 1e-4);
		assertEquals(0.3, Double.parseDouble(mean.get(1).split(",")[1]), 1e-9);
	}

	@Test
	void weekModeDrawsOneLinePerWeekAcrossTheYears() throws Exception {
		raster("2001", 5, 188);
		raster("2002", 5, 200);
		raster("2002", 6, 150);
		List<String> csv = run(with(POINT, "-mode", "WEEK_MODE", "-inputBeginWeek", "5", "-inputEndWeek", "6",
				"-inputYearRange", "2001,2002"));
		// A year with no file is left out of a week's block, not written as -9999: week 6 lists
		// only 2002.
		assertEquals(Arrays.asList("week = 5", "2001,0.5", "2002,0.6", "week = 6", "2002,0.2"), csv);
	}

	@Test
	void mixtureModeAddsTheMedianOverTheDefaultYears() throws Exception {
		raster("2001", 1, 188);
		raster("2005", 1, 150);
		raster("2010", 1, 200);
		List<String> csv = run(with(POINT, "-mode", "MIXTURE_MODE", "-inputBeginWeek", "1", "-inputEndWeek", "1",
				"-inputYearRange", "2001"));
		// Only 2001 is asked for, while 2005 and 2010 also have rasters; the middle of 0.5, 0.2
		// and 0.6 is 0.5, the same as 2001 alone.
		assertEquals(Arrays.asList("year = 2001", "1,0.5", "MEDIAN NDVI", "1,0.5"), csv);
	}

	@Test
	void boundingBoxRunsTheBoxRetrieval() throws Exception {
		raster("2001", 1, 188);
		// No point is given here; the box x 10 to 11, y 19 to 20 lies within the raster.
		List<String> csv = run("-mode", "MULTIPLE_MODE", "-inputBeginWeek", "1", "-inputEndWeek", "1",
				"-inputYearRange", "2001", "-retrieveMode", "THREE_MAX",
				"-inputXMin", "10", "-inputYMin", "19", "-inputXMax", "11", "-inputYMax", "20");
		assertEquals(Arrays.asList("year = 2001", "1,0.5"), csv);
		// a box that misses the raster gives no value
		csv = run("-mode", "MULTIPLE_MODE", "-inputBeginWeek", "1", "-inputEndWeek", "1",
				"-inputYearRange", "2001", "-inputXMin", "50", "-inputYMin", "50", "-inputXMax", "51", "-inputYMax", "51");
		assertEquals(Arrays.asList("year = 2001", "1,-9999"), csv);
	}

	@Test
	void usageIsPrintedAndNoChartWrittenForBadArguments() throws Exception {
		raster("2001", 1, 188);
		String png = dir.resolve("chart.png").toString();
		// Each call should print usage and stop: missing folder and output options, an unknown
		// mode, a zero width.
		NDVIChart.main(with(POINT, "-mode", "MULTIPLE_MODE"));
		NDVIChart.main(with(POINT, "-mode", "SOME_MODE", "-outputChartPath", png));
		NDVIChart.main(with(POINT, "-mode", "MULTIPLE_MODE", "-outputImageWidth", "0", "-outputChartPath", png));
		// Only the second and third calls name this path.
		assertFalse(new File(png).exists());
	}
}
