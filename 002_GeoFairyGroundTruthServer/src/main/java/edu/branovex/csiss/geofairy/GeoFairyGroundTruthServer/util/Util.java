package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util;

import com.caffinc.jaggr.core.AggregationBuilder;
import com.caffinc.jaggr.core.BatchAggregation;
import com.caffinc.jaggr.core.operations.CountOperation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Util {
	  
	   public static final String formatDate(Date date) {

	        String formattedDate;

	        try {
	            String pattern = "E MMM dd yyyy HH:mm:ss";

	            SimpleDateFormat simpleDateFormat =
	                    new SimpleDateFormat(pattern);

	            formattedDate = simpleDateFormat.format(date);

	        } catch (Exception e) {

	            // Any formatting failure returns the exception message instead of throwing, so
	            // callers may get text that is not a date.
	            formattedDate = e.getLocalizedMessage();
	        }

	        return formattedDate;
	    }
	   
	   public static boolean isImageFileInSample(List<ImageFileInfo> list, String imageFileName){
		   // Stops at the first name match; an empty list gives false.
		   return list.stream().anyMatch(
		   			o->{
						System.out.print("filtering out: "+ imageFileName+" - already assigned to a sample\n");
						return o.getName().equals(imageFileName); 
					}
		   );
	   }
	   
	   /**
	    * Each result entry holds one group of the given field: its value under the "_id" key and
	    * its size under the "count" key.
	    */
	   public static List<Map<String,Object>> aggregateFields(List<Map<String,Object>> jsonData, String groupByField){
		   BatchAggregation aggregation = new AggregationBuilder()
                   .setGroupBy(groupByField)
                   .addOperation("count", new CountOperation())
                   .getBatchAggregation();

           // Now you can start aggregating your data
           aggregation.aggregateBatch(jsonData);

           // Get your final calculated result
    	   return aggregation.getFinalResult();
	   }
}
