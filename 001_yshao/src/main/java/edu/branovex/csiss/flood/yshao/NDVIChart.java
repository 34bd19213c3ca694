/*
 * Builds a line chart of weekly vegetation index values for one point or bounding box and saves it
 * as a PNG, with an optional CSV of the plotted numbers. main reads flag/value pairs into the
 * instance fields, then calls one of four handle methods chosen by the chart mode. Each handle
 * method walks weeks and years, finds one GeoTIFF per year and week with getNDVIFilePath, and gets
 * a scaled value from getNDVIValue. getNDVIValue runs an external program that writes the raw
 * value to a temporary file. The fields are shared state: every retrieval method reads the
 * location, index, scaling and axis settings from them, so all flags must be parsed before any
 * handle method runs.
 */
package edu.branovex.csiss.flood.yshao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Holds every setting as an instance field, set by the constructor and then overwritten by main,
 * and read by each retrieval and charting method.
 */
public class NDVIChart {
	/**
	 * Chosen by -mode; main dispatches to handleMultipleYearMode, handleAverageYearMode,
	 * handleWeekMode or handleMixtureMode by this value.
	 */
	public static enum ChartMode
	{MULTIPLE_MODE, AVERAGE_MODE, WEEK_MODE, MIXTURE_MODE};
	public static enum AlgorithmMode
	{AVERAGE, MEDIAN};
	/**
	 * The constant's name is passed unchanged as the first argument of the external retrieval
	 * program.
	 */
	public static enum LocationMode
	{AEA, PATHROW, LATLON};
	public static enum LineMode
	{SPLINE, POLYLINE};
	public static enum IndexMode
	{NDVI, MVCI, RNDVI, RMNDVI, VCI};
	/**
	 * The constant's name is passed unchanged as the last argument of the external retrieval
	 * program.
	 */
	public static enum RetrieveMode
	{ONE, THREE_MED, THREE_AVE, THREE_MAX, THREE_MIN};

	// User-defined parameters begin here
	private double axis_setRange_min = 0;
	/**
	 * Upper bound of the value axis; every retrieval loop also drops values at or above it, so
	 * with the default 1 a value of exactly 1.0 is not plotted.
	 */
	private double axis_setRange_max = 1;
	/**
	 * Spacing of the value axis ticks; with the 0 to 1 range, 0.1 gives eleven labelled ticks.
	 */
	private double Number_Tick_Unit = 0.1;
	private ChartMode chartMode = null;
	private AlgorithmMode algorithmMode = null;
	private LocationMode locationMode = null;
	private LineMode lineMode = null;
	private IndexMode indexMode = null;
	private RetrieveMode retrieveMode = null;
	/**
	 * Point coordinates are kept as the raw argument text and pasted into the command line and
	 * subtitle without parsing.
	 */
	private String inputX = null;
	private String inputY = null;
	/**
	 * Raw values are converted as (raw - inputOffset) / inputScale; with both at 125, a raw 250
	 * becomes 1.0 and a raw 200 becomes 0.6.
	 */
	private int inputOffset = 125;
	private int inputScale = 125;
	private double inputXMin = 0;
	private double inputXMax = 0;
	private double inputYMin = 0;
	private double inputYMax = 0;
	/**
	 * Set by any of the four bounding box flags; when true the bounding box program and bounds are
	 * used instead of inputX and inputY.
	 */
	private boolean bBBox = false;
	private String inputDataDirectory = null;
	private String outputChartPath = null;
	/**
	 * May stay null, in which case no handle method writes a CSV.
	 */
	private String outputCSVPath = null;
	private int outputImageWidth = 980;
	private int outputImageHeight = 550;
	private String default_begin_week = null;
	private String default_end_week = null;
	/**
	 * Years to chart; -inputYearRange replaces its contents.
	 */
	private ArrayList<String> default_year_list = null;
	/**
	 * A second 2000 to 2012 list that no flag changes, so the mixture chart's statistic line
	 * always spans those years.
	 */
	private ArrayList<String> default_year_list2 = null;
	private String specify_week_number = null;
	private boolean debug = false;
	/**
	 * The temporary file name is appended directly to this path, so it must end with a separator.
	 */
	private String temp_directory_path = null;
	/**
	 * Program paths are joined with their arguments by spaces into one command string.
	 */
	private String cmdRetrieveNDVI = null;
	private String cmdRetrieveNDVIBBox = null;
	// User-defined parameters end here

	// =========================================================================================
	// Input: path String
	// Output: content String
	// Function: all available text content from an ASCII file
	//
	private String readFileAsString(String filePath) throws java.io.IOException
	{
		// Reads the whole file in 1024-character chunks and joins them; an empty file yields an
		// empty string.
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead=0;
		// read returns -1 only at end of file; numRead limits each append to the characters
		// actually filled in this pass.
		while((numRead=reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}
	// =========================================================================================

	// =========================================================================================
	// Input: content String, output path
	// Function: write string to an ASCII file
	//
	private void string2File(String content, String filepath) {
		// Failures are printed to standard error and not thrown, so a CSV write error does not
		// stop the chart from being saved.
		try {
			FileWriter fstream = new FileWriter(filepath);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(content);
			out.close();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}
	// =========================================================================================

	// Do some initialization here
	public NDVIChart() {
		// Initialize default year array - from 2000 to 2012
		default_year_list = new ArrayList<String>();
		default_year_list2 = new ArrayList<String>();
		// Fills both lists with the 13 years 2000 to 2012 inclusive.
		for (int i = 2000; i < 2013; i++) {
			default_year_list.add(String.valueOf(i));
			default_year_list2.add(String.valueOf(i));
		}
		// The year is appended directly to this folder in getNDVIFilePath, so the default and any
		// -inputDataDirectory value must end with a slash.
		inputDataDirectory = "/media/dssev09/disk5/products/weekly/ndvi/";
		indexMode = IndexMode.NDVI;
		default_begin_week = "1";
		default_end_week = "52";
		algorithmMode = AlgorithmMode.MEDIAN;
		lineMode = LineMode.SPLINE;
		locationMode = LocationMode.LATLON;
		retrieveMode = RetrieveMode.ONE;
		temp_directory_path = "/home/ndviuser/ndvichart/temp/";
		cmdRetrieveNDVI = "/home/ndviuser/programs/cpp/retrieveNDVI";
		cmdRetrieveNDVIBBox = "/home/ndviuser/programs/cpp/retrieveNDVIBBox";
	}

	// =========================================================================================
	// Input: shell command
	// Output: result
	private boolean runShellCommand(String cmd) {
		// With debug on, the full command is echoed before it runs.
		if (debug)
			System.out.println(cmd);
		try {
			Runtime rt = Runtime.getRuntime();
			// Runtime.exec with a single string splits it on whitespace into arguments, so no path
			// or coordinate may contain spaces.
			Process proc = rt.exec(cmd);
			// Blocks until the program exits; the result file is read only after this returns.
			proc.waitFor();
			// Success means exit code 0; any other code, or any exception while starting or
			// waiting, makes the method return false.
			if (proc.exitValue() != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	// =========================================================================================

	// Retrieve the NDVI value at a given location (x, y) and path.
	private double getNDVIValue(LocationMode locationMode, String path) {
		// Returns the scaled value rounded to two decimals, or -9999 when the command fails,
		// writes nothing, or writes text that does not parse; callers treat -9999 as no data.
		String ndviV = "";
		// generate a temporary file to store the retrieved NDVI value
		Long uuid = UUID.randomUUID().getMostSignificantBits();
		String generatedFile = temp_directory_path + String.valueOf(uuid) + ".txt";
		String command = null;
		// Point form passes mode, x, y, raster path, result file and retrieve mode; the bounding
		// box form passes xmin, ymin, xmax, ymax in place of x and y.
		if (!bBBox) {
			command = cmdRetrieveNDVI + " " 
					+ locationMode.toString() + " " + inputX + " " + inputY + " " 
					+ path + " " + generatedFile + " " + retrieveMode.toString();
		} else {
			command = cmdRetrieveNDVIBBox + " " 
					+ locationMode.toString() + " " + inputXMin + " " + inputYMin + " " + inputXMax + " " + inputYMax + " " 
					+ path + " " + generatedFile + " " + retrieveMode.toString();
		}
		System.out.println("COMMAND=" + command);
		// The result file is only read when the program exited with code 0.
		if (runShellCommand(command)) {
			try {
				ndviV = readFileAsString(generatedFile);
				(new File(generatedFile)).delete();
				// An empty result file means no value was found for this raster and location.
				if (ndviV == "" || ndviV == null || ndviV.length() <= 0) {
					return -9999;
				}
				// Locale.ROOT fixes the decimal separator as a dot, so the formatted text can be
				// parsed back by Double.valueOf in any default locale.
				DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
				// Example with the defaults: a raw 187 gives (187 - 125) / 125 = 0.496, which the
				// two-decimal format rounds to 0.50.
				double vd = (Double.parseDouble(ndviV) - inputOffset) / inputScale;
				// Formatting then parsing rounds to two decimals; 0.496 becomes ".50" and then
				// 0.5.
				return Double.valueOf(df.format(vd));
			} catch (Exception e) {
				e.printStackTrace();
				return -9999;
			}
		} else {
			return -9999;
		}
	}

	// Get the NDVI file path by folder, year and week:
	// the first <folder><year>/<index>_<two-digit week>*.tif file found
	private String getNDVIFilePath(String folder, String year, String week) {
		// Returns null when the year folder does not exist or holds no matching file.
		String filepath = null;
		File dir = new File(folder + year);
		if (debug)
			System.out.println(folder + year);
		if (dir != null) {
			// listFiles returns null when the path is not a readable directory, which skips the
			// search.
			File[] file = dir.listFiles();
			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					// Week numbers are padded to two digits, so index NDVI and week "3" give the
					// prefix "ndvi_03", and week "12" gives "ndvi_12".
					String prefix = indexMode.toString().toLowerCase() + "_" 
							+ (week.length() == 1 ? "0" + week : week);
					if (file[i].getName().startsWith(prefix) 
							&& file[i].getName().endsWith(".tif")) {
						filepath = file[i].getAbsolutePath();
						// Only the first match in listing order is used; listFiles gives no
						// guaranteed order when several files share the prefix.
						break;
					}
				}
			}
		}
		return filepath;
	}

	// Multiple years line chart
	public JFreeChart handleMultipleYearMode(String beginWeekNumber, String endWeekNumber, ArrayList<String> yearList) {
		// Generate NDVI time series information in .csv format
		StringBuffer csv = new StringBuffer();
		// One series per year, each holding one point per week in [begin, end]; the CSV lists
		// every week, writing -9999 where no value was plotted.
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		int weekInterval = 1;
		for (int i = 0; i < yearList.size(); i++) {
			csv.append("year = " + yearList.get(i)).append(System.getProperty("line.separator"));
			String pYear = yearList.get(i);
			XYSeries series = new XYSeries(pYear);

			int begin = Integer.valueOf(beginWeekNumber);
			int end = Integer.valueOf(endWeekNumber);
			// Weeks 1 to 52 span 51 > 30, so ticks fall every 2 weeks; weeks 10 to 40 span 30, so
			// every week gets a tick.
			weekInterval = (end - begin) > 30 ? 2 : 1;
			for (int j = begin; j <= end; j++) {
				String path = getNDVIFilePath(inputDataDirectory, pYear, String.valueOf(j));
				double v = getNDVIValue(locationMode, path);
				// Keeps only real values below the axis maximum; others are left out of the series
				// so the line skips that week.
				if (v < axis_setRange_max && v != -9999) {
					series.add(j, v);
					csv.append(j + "," + v).append(System.getProperty("line.separator"));
				} else {
					// The CSV keeps a row for every week so each year block has the same length.
					csv.append(j + "," + (-9999)).append(System.getProperty("line.separator"));
				}
			}
			xyDataset.addSeries(series);
		}

		// Write .csv
		if (outputCSVPath != null)
			string2File(csv.toString(), outputCSVPath);

		// The index name serves as both title and value axis label; the three flags turn on the
		// legend and tooltips and leave URLs off.
		String title = indexMode.toString();
		JFreeChart chart = ChartFactory.createXYLineChart(title, "Week", indexMode.toString(), xyDataset,
				PlotOrientation.VERTICAL, true, true, false);
		chart.setAntiAlias(true);
		TextTitle subtitle = null;
		// The subtitle shows the point or the bounding box, matching the branch getNDVIValue uses.
		if (!bBBox)
			subtitle = new TextTitle("coordinates: x=" + inputX + ", y=" + inputY);
		else
			subtitle = new TextTitle("bounding box: x[" + inputXMin + ", " + inputXMax + "] y[" + inputYMin + ", " + inputYMax + "]");
		chart.addSubtitle(subtitle);
		// A spline renderer draws smooth curves through the points; POLYLINE keeps the default
		// straight segments.
		if (lineMode == LineMode.SPLINE) {
			chart.getXYPlot().setRenderer(new XYSplineRenderer());
		}
		XYPlot xyplot = chart.getXYPlot();
		// The domain axis of an XY line chart is a NumberAxis, which the tick unit call needs.
		NumberAxis numberAxis = (NumberAxis) xyplot.getDomainAxis();
		numberAxis.setTickUnit(new NumberTickUnit(weekInterval));
		ValueAxis axis = xyplot.getRangeAxis();
		((NumberAxis) axis).setTickUnit(new NumberTickUnit(Number_Tick_Unit));
		// A fixed range keeps charts comparable; values below the minimum are still plotted and
		// may fall outside the visible area.
		axis.setRange(axis_setRange_min, axis_setRange_max);
		return chart;
	}
	// Multiple years line chart
	public XYSeriesCollection getMultipleYearSeries(String beginWeekNumber, String endWeekNumber, ArrayList<String> yearList, StringBuffer csv) {
		// Same retrieval as handleMultipleYearMode but appends to the caller's CSV buffer, writes
		// only kept values, and returns the series without building a chart.
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		for (int i = 0; i < yearList.size(); i++) {
			String pYear = yearList.get(i);
			XYSeries series = new XYSeries(pYear);
			csv.append("year = " + pYear).append(System.getProperty("line.separator"));

			int begin = Integer.valueOf(beginWeekNumber);
			int end = Integer.valueOf(endWeekNumber);
			for (int j = begin; j <= end; j++) {
				String path = getNDVIFilePath(inputDataDirectory, pYear, String.valueOf(j));
				double v = getNDVIValue(locationMode, path);
				if (v < axis_setRange_max && v != -9999) {
					csv.append(j + "," + v).append(System.getProperty("line.separator"));
					series.add(j, v);
				}
			}
			xyDataset.addSeries(series);
		}
		return xyDataset;
	}
	// Average line chart of multiple years
	public JFreeChart handleAverageYearMode(String beginWeekNumber, String endWeekNumber, ArrayList<String> yearList) {
		StringBuffer csv = new StringBuffer();
		int weekInterval = 1;
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		// A single series whose point for each week is the average or median of that week across
		// all listed years.
		XYSeries series = new XYSeries(indexMode.toString() + " " + algorithmMode.toString());
		{
			int begin = Integer.valueOf(beginWeekNumber);
			int end = Integer.valueOf(endWeekNumber);
			weekInterval = (end - begin) > 30 ? 2 : 1;
			for (int j = begin; j <= end; j++) {
				// Gathers the valid values of week j from every year; weeks with no valid value in
				// any year get no point.
				ArrayList<Double> arr = new ArrayList<Double>();
				for (int k = 0; k < yearList.size(); k++) {
					String pYear = yearList.get(k);
					String path = getNDVIFilePath(inputDataDirectory, pYear, String.valueOf(j));
					double v = getNDVIValue(locationMode, path);
					if (debug)
						System.out.println("k=" + yearList.get(k) + ", " + v);
					if (v < axis_setRange_max && v != -9999)
						arr.add(v);
				}
				// Statistic work begin here
				if (algorithmMode != AlgorithmMode.MEDIAN) {
					// Any mode other than MEDIAN takes the mean; values 0.4, 0.5 and 0.9 give 1.8
					// / 3 = 0.6.
					double va = 0;
					for (int k = 0; k < arr.size(); k++)
						va += arr.get(k);
					if (arr.size() > 0) {
						double value = va / arr.size();
						series.add(j, value);
						csv.append(j + "," + value).append(System.getProperty("line.separator"));
					}
				} else {
					// The median needs the values in ascending order.
					Collections.sort(arr);
					int size = arr.size();
					if (size > 0) {
						// An even count averages the two middle values: sorted [0.2, 0.3, 0.5,
						// 0.7] gives (0.3 + 0.5) / 2 = 0.4; an odd count such as [0.2, 0.3, 0.5]
						// takes index 1, 0.3.
						if (size % 2 == 0) {
							double value = (arr.get(size / 2 - 1) + arr.get(size / 2)) / 2;
							series.add(j, value);
							csv.append(j + "," + value).append(System.getProperty("line.separator"));
						} else {
							double value = arr.get(size / 2);
							series.add(j, value);
							csv.append(j + "," + value).append(System.getProperty("line.separator"));
						}
					}
				}
				// Statistic work end here
			}
		}
		// The series is added after all weeks are processed, so it holds points only for weeks
		// that had data.
		xyDataset.addSeries(series);

		// Write .csv
		if (outputCSVPath != null)
			string2File(csv.toString(), outputCSVPath);

		// The title names the first and last entries of the year list, which must therefore hold
		// at least one year.
		String title = indexMode.toString() + " " + algorithmMode.toString() + " within [" + yearList.get(0) + ", " + yearList.get(yearList.size() - 1) + "]";
		JFreeChart chart = ChartFactory.createXYLineChart(title, "Week", indexMode.toString(), xyDataset,
				PlotOrientation.VERTICAL, true, true, false);
		TextTitle subtitle = null;
		if (!bBBox)
			subtitle = new TextTitle("coordinates: x=" + inputX + ", y=" + inputY);
		else
			subtitle = new TextTitle("bounding box: x[" + inputXMin + ", " + inputXMax + "] y[" + inputYMin + ", " + inputYMax + "]");
		chart.addSubtitle(subtitle);
		chart.setAntiAlias(true);
		if (lineMode == LineMode.SPLINE) {
			chart.getXYPlot().setRenderer(new XYSplineRenderer());
		}
		XYPlot xyplot = chart.getXYPlot();
		NumberAxis numberAxis = (NumberAxis) xyplot.getDomainAxis();
		numberAxis.setTickUnit(new NumberTickUnit(weekInterval));
		ValueAxis axis = xyplot.getRangeAxis();
		((NumberAxis) axis).setTickUnit(new NumberTickUnit(Number_Tick_Unit));
		axis.setRange(axis_setRange_min, axis_setRange_max);
		return chart;
	}
	// Average line chart of multiple years
	public XYSeries getAverageYearSeries(String beginWeekNumber, String endWeekNumber, ArrayList<String> yearList, StringBuffer csv) {
		// Same per-week statistic as handleAverageYearMode, returned as a series and appended to
		// the caller's CSV buffer under a header line naming the statistic and index.
		XYSeries series = new XYSeries(algorithmMode.toString() + " " + indexMode.toString());
		{
			int begin = Integer.valueOf(beginWeekNumber);
			int end = Integer.valueOf(endWeekNumber);
			// This header separates the statistic block from any year blocks already in the
			// buffer, as in the mixture chart.
			csv.append(algorithmMode.toString() + " " + indexMode.toString()).append(System.getProperty("line.separator"));
			for (int j = begin; j <= end; j++) {
				ArrayList<Double> arr = new ArrayList<Double>();
				for (int k = 0; k < yearList.size(); k++) {
					String pYear = yearList.get(k);
					String path = getNDVIFilePath(inputDataDirectory, pYear, String.valueOf(j));
					double v = getNDVIValue(locationMode, path);
					if (v < axis_setRange_max && v != -9999)
						arr.add(v);
				}
				// Statistic work begin here
				if (algorithmMode != AlgorithmMode.MEDIAN) {
					double va = 0;
					for (int k = 0; k < arr.size(); k++)
						va += arr.get(k);
					if (arr.size() > 0) {
						double value = va / arr.size();
						series.add(j, value);
						csv.append(j + "," + value).append(System.getProperty("line.separator"));
					}
				} else {
					Collections.sort(arr);
					int size = arr.size();
					if (size > 0) {
						if (size % 2 == 0) {
							double value = (arr.get(size / 2 - 1) + arr.get(size / 2)) / 2;
							series.add(j, value);
							csv.append(j + "," + value).append(System.getProperty("line.separator"));
						} else {
							double value = arr.get(size / 2);
							series.add(j, value);
							csv.append(j + "," + value).append(System.getProperty("line.separator"));
						}
					}
				}
				// Statistic work end here
			}
		}
		return series;
	}

	// Mixture chart
	public JFreeChart handleMixtureMode(String beginWeekNumber, String endWeekNumber, ArrayList<String> yearList) {
		StringBuffer csv = new StringBuffer();
		// The year series and the statistic series share one CSV buffer, so the file holds the
		// year blocks first and the statistic block after them.
		XYSeriesCollection xyDataset = getMultipleYearSeries(beginWeekNumber, endWeekNumber, yearList, csv);
		// The statistic line is computed over the fixed 2000 to 2012 list, not the requested
		// years, giving a long-term reference beside the chosen years.
		xyDataset.addSeries(getAverageYearSeries(beginWeekNumber, endWeekNumber, default_year_list2, csv));

		// Write .csv
		if (outputCSVPath != null)
			string2File(csv.toString(), outputCSVPath);

		String title = "Mixture Chart: " + indexMode.toString();
		JFreeChart chart = ChartFactory.createXYLineChart(title, "Week", indexMode.toString(), xyDataset,
				PlotOrientation.VERTICAL, true, true, false);
		TextTitle subtitle = null;
		if (!bBBox)
			subtitle = new TextTitle("coordinates: x=" + inputX + ", y=" + inputY);
		else
			subtitle = new TextTitle("bounding box: x[" + inputXMin + ", " + inputXMax + "] y[" + inputYMin + ", " + inputYMax + "]");
		chart.addSubtitle(subtitle);
		chart.setAntiAlias(true);
		if (lineMode == LineMode.SPLINE) {
			chart.getXYPlot().setRenderer(new XYSplineRenderer());
		}
		XYPlot xyplot = chart.getXYPlot();
		NumberAxis numberAxis = (NumberAxis) xyplot.getDomainAxis();
		// Ticks are fixed at every 2 weeks here, whatever the week span.
		numberAxis.setTickUnit(new NumberTickUnit(2));
		ValueAxis axis = xyplot.getRangeAxis();
		((NumberAxis) axis).setTickUnit(new NumberTickUnit(Number_Tick_Unit));
		axis.setRange(axis_setRange_min, axis_setRange_max);
		return chart;
	}

	// Specific week chart
	public XYSeries getSpecificWeekSeries(String weekNumber, ArrayList<String> yearList, StringBuffer csv) {
		// Builds one series for a single week across years, with the year as the x value.
		XYSeries series = new XYSeries(indexMode.toString() + " at " + weekNumber + " week");
		csv.append("week = " + weekNumber).append(System.getProperty("line.separator"));
		for (int j = 0; j < yearList.size(); j++) {
			String pYear = yearList.get(j);
			String path = getNDVIFilePath(inputDataDirectory, pYear, weekNumber);
			double v = getNDVIValue(locationMode, path);
			if (v < axis_setRange_max && v != -9999) {
				// The year string must parse as an integer because it becomes the x coordinate.
				series.add(Integer.valueOf(pYear).intValue(), v);
				csv.append(pYear + "," + v).append(System.getProperty("line.separator"));
			}
		}
		return series;
	}
	public JFreeChart handleWeekMode(String beginWeekNumber, String endWeekNumber, ArrayList<String> yearList) {
		StringBuffer csv = new StringBuffer();
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		// Makes one series per week in [begin, end], so weeks 1 to 52 give 52 lines, each running
		// across the years.
		int begin = Integer.valueOf(beginWeekNumber);
		int end = Integer.valueOf(endWeekNumber);
		for (int j = begin; j <= end; j++)
			xyDataset.addSeries(getSpecificWeekSeries(String.valueOf(j), yearList, csv));

		// Write .csv
		if (outputCSVPath != null)
			string2File(csv.toString(), outputCSVPath);

		String title = indexMode.toString() + " at [" + beginWeekNumber + ", " + endWeekNumber + "] week within [" + yearList.get(0) + ", " + yearList.get(yearList.size() - 1) + "]";
		// Here the x axis is the year and each line is one week.
		JFreeChart chart = ChartFactory.createXYLineChart(title, "Year", indexMode.toString(), xyDataset,
				PlotOrientation.VERTICAL, true, true, false);
		TextTitle subtitle = null;
		if (!bBBox)
			subtitle = new TextTitle("coordinates: x=" + inputX + ", y=" + inputY);
		else
			subtitle = new TextTitle("bounding box: x[" + inputXMin + ", " + inputXMax + "] y[" + inputYMin + ", " + inputYMax + "]");
		chart.addSubtitle(subtitle);
		chart.setAntiAlias(true);
		if (lineMode == LineMode.SPLINE) {
			chart.getXYPlot().setRenderer(new XYSplineRenderer());
		}
		XYPlot xyplot = chart.getXYPlot();
		NumberAxis numberAxis = (NumberAxis) xyplot.getDomainAxis();
		// Year ticks step by 1 so each year is labelled.
		numberAxis.setTickUnit(new NumberTickUnit(1));
		ValueAxis axis = xyplot.getRangeAxis();
		((NumberAxis) axis).setTickUnit(new NumberTickUnit(Number_Tick_Unit));
		axis.setRange(axis_setRange_min, axis_setRange_max);
		return chart;
	}

	/**
	 * Prints the flags main accepts, their values and defaults; main calls it and returns whenever
	 * a flag value is rejected or a required setting is missing.
	 */
	private void printUsageInfo()
	{
		System.out.println("*");
		System.out.println("*");
		System.out.println("*******    NDVIChartGenerator    *******");
		System.out.println("* MULTIPLE_MODE | AVERAGE_MODE | WEEK_MODE | MIXTURE_MODE");
		System.out.println("* ");
		System.out.println("* Universal Parameters:");
		System.out.println("*      -inputDataDirectory /ndvi/path (Optional)(will assign default value, /media/dssev09/disk5/products/weekly/ndvi/)");
		System.out.println("*      -mode [MULTIPLE_MODE | AVERAGE_MODE | WEEK_MODE] (Mandatory)");
		System.out.println("*      -locationMode [AEA | LATLON | PATHROW] (Optional)(will assign default value, LATLON)");
		System.out.println("*      -lineMode [SPLINE | POLYLINE] (Optional)(will assign default value, SPLINE)");
		System.out.println("*      -indexMode [NDVI | VCI | MVCI | RMNDVI | RNDVI] (Optional)(will assign default value, NDVI)");
		System.out.println("*      -retrieveMode [ONE | THREE_MED | THREE_AVE | THREE_MAX | THREE_MIN] (Optional)(will assign default value, ONE)");
		System.out.println("*      -inputX rowNumber-or-longitude (Must specify point or bounding box)");
		System.out.println("*      -inputY lineNumer-or-latitude (Must specify point or bounding box)");
		System.out.println("*      -inputXMin xmin (Must specify point or bounding box)");
		System.out.println("*      -inputXMax xmax (Must specify point or bounding box)");
		System.out.println("*      -inputYMin ymin (Must specify point or bounding box)");
		System.out.println("*      -inputYMax ymax (Must specify point or bounding box)");
		System.out.println("*      -inputOffset input Offset (Optional)(will assign default value, 125)");
		System.out.println("*      -inputScale input Scale (Optional)(will assign default value, 125)");
		System.out.println("*      -numberTickUnit numberTickUnit (Optional)(will assign default value, 0.1)");
		System.out.println("*      -outputChartPath /plot/path (Mandatory)");
		System.out.println("*      -outputCSVPath /csv/path (Mandatory)");
		System.out.println("*      -outMinYAxis Y-axis-min-value (Optional)(will assign default value, 90)");
		System.out.println("*      -outMaxYAxis Y-axis-max-value (Optional)(will assign default value, 260)");
		System.out.println("*      -outputImageWidth output image width, pixel (Optional)(will assign default value, 980)");
		System.out.println("*      -outputImageHeight output image height, pixel (Optional)(will assign default value, 550)");
		System.out.println("*      -debug [true | false] (Optional)(will assign default value, false)");
		System.out.println("*      ");
		System.out.println("* MULTIPLE_MODE");
		System.out.println("*      -inputBeginWeek beginWeekNumber (Optional)(will assign default value, 1)");
		System.out.println("*      -inputEndWeek endWeekNumber (Optional)(will assign default value, 52)");
		System.out.println("*      -inputYearRange 2000,2001,2002,2003,2004,2005,2006,2007,2008,2009,2010,2011,2012 (Optional)(will assign default value, 2000-2012)");
		System.out.println("*      ");
		System.out.println("* AVERAGE_MODE");
		System.out.println("*      -inputBeginWeek beginWeekNumber (Optional)(will assign default value, 1)");
		System.out.println("*      -inputEndWeek endWeekNumber (Optional)(will assign default value, 52)");
		System.out.println("*      -inputAlgorithm [AVERAGE | MEDIAN] (Optional)(will assign default value, MEDIAN)");
		System.out.println("*      -inputYearRange 2000,2001,2002,2003,2004,2005,2006,2007,2008,2009,2010,2011,2012 (will assign default value, 2000-2012) (Optional)(can specify interval year)");
		System.out.println("*");
		System.out.println("* WEEK_MODE");
		System.out.println("*      -inputBeginWeek beginWeekNumber (Optional)(will assign default value, 1)");
		System.out.println("*      -inputEndWeek endWeekNumber (Optional)(will assign default value, 52)");
		System.out.println("*      -inputYearRange 2000,2001,2002,2003,2004,2005,2006,2007,2008,2009,2010,2011,2012 (Optional)(will assign default value, 2000-2012) ");
		System.out.println("*");
		System.out.println("* MIXTURE_MODE");
		System.out.println("*      -inputYearRange 2000,2001,2002,2003,2004,2005,2006,2007,2008,2009,2010,2011,2012 (Optional)(will assign default value, 2000-2012) ");
		System.out.println("*");
		System.out.println("*      -tempChartDirectory /temp/path (Optional)(will assign default value, /home/ndviuser/ndvichart/temp/)");
		System.out.println("*");
		System.out.println("*      -cmdRetrieveNDVI /path/to/retrieveNDVI (Optional)(will assign default value, /home/ndviuser/programs/cpp/retrieveNDVI)");
		System.out.println("*");
		System.out.println("*      -cmdRetrieveNDVIBBox /path/to/retrieveNDVIBBOX (Optional)(will assign default value, /home/ndviuser/programs/cpp/retrieveNDVIBBOX)");
		System.out.println("*");
		System.out.println("*");
	}

	/**
	 * Startup the main
	 */
	public static void main(String args[])
	{
		// Start the timer to measure the performance
		long startTime = System.currentTimeMillis();

		// Create the object
		NDVIChart ndviChart = new NDVIChart();

		// Arguments are read as flag/value pairs, so every flag must be followed by its value;
		// flag names are matched ignoring case and unknown flags are skipped.
		int paraCount = args.length;
		for (int i = 0; i < paraCount; i = i + 2) {
			// Echoes each pair as it is read.
			System.out.println("    " + args[i] + " = " + args[i + 1]);
			if (args[i].equalsIgnoreCase("-mode")) {
				if (args[i + 1].equalsIgnoreCase("MULTIPLE_MODE"))
					ndviChart.chartMode = ChartMode.MULTIPLE_MODE;
				else if (args[i + 1].equalsIgnoreCase("AVERAGE_MODE"))
					ndviChart.chartMode = ChartMode.AVERAGE_MODE;
				else if (args[i + 1].equalsIgnoreCase("WEEK_MODE"))
					ndviChart.chartMode = ChartMode.WEEK_MODE;
				else if (args[i + 1].equalsIgnoreCase("MIXTURE_MODE"))
					ndviChart.chartMode = ChartMode.MIXTURE_MODE;
				else {
					ndviChart.printUsageInfo();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-inputDataDirectory")) {
				ndviChart.inputDataDirectory = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-tempChartDirectory")) {
				ndviChart.temp_directory_path = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-cmdRetrieveNDVI")) {
				ndviChart.cmdRetrieveNDVI = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-cmdRetrieveNDVIBBox")) {
				ndviChart.cmdRetrieveNDVIBBox = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-locationMode")) {
				if (args[i + 1].equalsIgnoreCase("AEA"))
					ndviChart.locationMode = LocationMode.AEA;
				else if (args[i + 1].equalsIgnoreCase("LATLON"))
					ndviChart.locationMode = LocationMode.LATLON;
				else if (args[i + 1].equalsIgnoreCase("PATHROW"))
					ndviChart.locationMode = LocationMode.PATHROW;
				else {
					ndviChart.printUsageInfo();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-inputAlgorithm")) {
				if (args[i + 1].equalsIgnoreCase("AVERAGE"))
					ndviChart.algorithmMode = AlgorithmMode.AVERAGE;
				else if (args[i + 1].equalsIgnoreCase("MEDIAN"))
					ndviChart.algorithmMode = AlgorithmMode.MEDIAN;
				else {
					ndviChart.printUsageInfo();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-lineMode")) {
				if (args[i + 1].equalsIgnoreCase("SPLINE"))
					ndviChart.lineMode = LineMode.SPLINE;
				else if (args[i + 1].equalsIgnoreCase("POLYLINE"))
					ndviChart.lineMode = LineMode.POLYLINE;
				else {
					ndviChart.printUsageInfo();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-indexMode")) {
				if (args[i + 1].equalsIgnoreCase("VCI"))
					ndviChart.indexMode = IndexMode.VCI;
				else if (args[i + 1].equalsIgnoreCase("NDVI"))
					ndviChart.indexMode = IndexMode.NDVI;
				else if (args[i + 1].equalsIgnoreCase("MVCI"))
					ndviChart.indexMode = IndexMode.MVCI;
				else if (args[i + 1].equalsIgnoreCase("RMNDVI"))
					ndviChart.indexMode = IndexMode.RMNDVI;
				else if (args[i + 1].equalsIgnoreCase("RNDVI"))
					ndviChart.indexMode = IndexMode.RNDVI;
				else {
					ndviChart.printUsageInfo();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-retrieveMode")) {
				if (args[i + 1].equalsIgnoreCase("ONE"))
					ndviChart.retrieveMode = RetrieveMode.ONE;
				else if (args[i + 1].equalsIgnoreCase("THREE_MED"))
					ndviChart.retrieveMode = RetrieveMode.THREE_MED;
				else if (args[i + 1].equalsIgnoreCase("THREE_AVE"))
					ndviChart.retrieveMode = RetrieveMode.THREE_AVE;
				else if (args[i + 1].equalsIgnoreCase("THREE_MAX"))
					ndviChart.retrieveMode = RetrieveMode.THREE_MAX;
				else if (args[i + 1].equalsIgnoreCase("THREE_MIN"))
					ndviChart.retrieveMode = RetrieveMode.THREE_MIN;
				else {
					ndviChart.printUsageInfo();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-inputX")) {
				ndviChart.inputX = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-inputY")) {
				ndviChart.inputY = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-inputXMin")) {
				// Each bounding box flag switches on the bounding box mode; any bound not given
				// stays 0.
				ndviChart.inputXMin = Double.valueOf(args[i + 1]);
				ndviChart.bBBox = true;
			} else if (args[i].equalsIgnoreCase("-inputXMax")) {
				ndviChart.inputXMax = Double.valueOf(args[i + 1]);
				ndviChart.bBBox = true;
			} else if (args[i].equalsIgnoreCase("-inputYMin")) {
				ndviChart.inputYMin = Double.valueOf(args[i + 1]);
				ndviChart.bBBox = true;
			} else if (args[i].equalsIgnoreCase("-inputYMax")) {
				ndviChart.inputYMax = Double.valueOf(args[i + 1]);
				ndviChart.bBBox = true;
			} else if (args[i].equalsIgnoreCase("-inputOffset")) {
				ndviChart.inputOffset = Integer.valueOf(args[i + 1]);
			} else if (args[i].equalsIgnoreCase("-inputScale")) {
				ndviChart.inputScale = Integer.valueOf(args[i + 1]);
			} else if (args[i].equalsIgnoreCase("-numberTickUnit")) {
				ndviChart.Number_Tick_Unit = Double.valueOf(args[i + 1]);
			} else if (args[i].equalsIgnoreCase("-outMinYAxis")) {
				ndviChart.axis_setRange_min = Double.valueOf(args[i + 1]);
			} else if (args[i].equalsIgnoreCase("-outMaxYAxis")) {
				ndviChart.axis_setRange_max = Double.valueOf(args[i + 1]);
			} else if (args[i].equalsIgnoreCase("-outputChartPath")) {
				ndviChart.outputChartPath = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-outputCSVPath")) {
				ndviChart.outputCSVPath = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-inputBeginWeek")) {
				ndviChart.default_begin_week = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-inputEndWeek")) {
				ndviChart.default_end_week = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-inputYearRange")) {
				// Clears the default years first, so the list holds only the comma-separated years
				// given, in that order.
				ndviChart.default_year_list.clear();
				String years[] = args[i + 1].split(",");
				for (int j = 0; j < years.length; j++)
					ndviChart.default_year_list.add(years[j]);
			} else if (args[i].equalsIgnoreCase("-debug")) {
				// Boolean.valueOf gives true only for "true" in any case; any other text turns
				// debug off.
				ndviChart.debug = Boolean.valueOf(args[i + 1]);
			} else if (args[i].equalsIgnoreCase("-outputImageWidth")) {
				ndviChart.outputImageWidth = Integer.valueOf(args[i + 1]);
				// Non-positive sizes are rejected before any data is retrieved.
				if (ndviChart.outputImageWidth <= 0) {
					ndviChart.printUsageInfo();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-outputImageHeight")) {
				ndviChart.outputImageHeight = Integer.valueOf(args[i + 1]);
				if (ndviChart.outputImageHeight <= 0) {
					ndviChart.printUsageInfo();
					return;
				}
			}
		}

		// Check input parameters
		if (ndviChart.outputChartPath == null || ndviChart.chartMode == null) {
			// Only the chart path and the mode are required; every other setting has a default.
			ndviChart.printUsageInfo();
			return;
		}

		// Exactly one handle method runs, each using the same begin week, end week and year list.
		JFreeChart chart = null;
		if (ndviChart.chartMode == ChartMode.MULTIPLE_MODE)
			chart = ndviChart.handleMultipleYearMode(ndviChart.default_begin_week, ndviChart.default_end_week, ndviChart.default_year_list);
		else if (ndviChart.chartMode == ChartMode.AVERAGE_MODE)
			chart = ndviChart.handleAverageYearMode(ndviChart.default_begin_week, ndviChart.default_end_week, ndviChart.default_year_list);
		else if (ndviChart.chartMode == ChartMode.WEEK_MODE)
			chart = ndviChart.handleWeekMode(ndviChart.default_begin_week, ndviChart.default_end_week, ndviChart.default_year_list);
		else if (ndviChart.chartMode == ChartMode.MIXTURE_MODE)
			chart = ndviChart.handleMixtureMode(ndviChart.default_begin_week, ndviChart.default_end_week, ndviChart.default_year_list);

		File filename_png = new File(ndviChart.outputChartPath);
		try {
			// The PNG is written at the requested pixel size; a write failure is rethrown
			// unchecked and ends the program.
			ChartUtilities.saveChartAsPNG(filename_png, chart, ndviChart.outputImageWidth, ndviChart.outputImageHeight);
		} catch (IOException ex) {
			throw new RuntimeException("Error saving a file", ex);
		}

		// Reports the total run time, which is mostly spent running the external program once per
		// year and week.
		long endTime = System.currentTimeMillis();
		System.out.println("Execution time: " + (endTime - startTime) + "ms");
		System.out.println("Bye!");
	}
}
