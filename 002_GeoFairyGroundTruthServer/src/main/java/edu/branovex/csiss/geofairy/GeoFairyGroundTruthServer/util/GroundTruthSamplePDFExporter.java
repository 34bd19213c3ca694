/*
 * Renders a list of ground-truth samples as an A4 PDF table streamed straight to an HTTP response.
 * Each sample is a map whose keys become the blue header row and whose values fill one row each.
 * Column count and headers come only from the first map, so every map should share its key count
 * and iteration order or cells shift between columns.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class GroundTruthSamplePDFExporter {

	private List<Map<String,String>> gtSamplesAsMapList; 
	private int numberOfColumns = 0;
	
	
	
	public GroundTruthSamplePDFExporter(List<Map<String,String>> gtSamplesMaps) {
		this.gtSamplesAsMapList = gtSamplesMaps;
		// Precondition: the list must be non-empty, since get(0) throws on an empty list.
		this.numberOfColumns = (gtSamplesAsMapList.get(0).entrySet().size());
		System.err.print("Number of columns: " + numberOfColumns);
	}

	    private void writeTableHeader(PdfPTable table) {
	        PdfPCell cell = new PdfPCell();
	        cell.setBackgroundColor(Color.BLUE);
	        cell.setPadding(5);      
	        Font font = FontFactory.getFont(FontFactory.HELVETICA);
	        font.setColor(Color.WHITE);

	        // Header row - write headers only from first row in the list of Maps
	        gtSamplesAsMapList.get(0).entrySet().forEach(entry -> {
	          	cell.setPhrase(new Phrase(entry.getKey(), font));
	          	table.addCell(cell);
	       });
	       

	    }


	    private void writeTableData( PdfPTable table) {
	        
	        
	        gtSamplesAsMapList.forEach( gtSampleMap -> {
	        	gtSampleMap.entrySet().forEach(entry->{
	        		// Cells wrap into rows every numberOfColumns cells, so a map with extra or
	        		// missing entries misaligns all following rows.
	        		table.addCell(entry.getValue());
	        	});
	        });
	       
	        
	        
	    }


	    public void export(HttpServletResponse response) throws DocumentException, IOException {
	        Document document = new Document(PageSize.A4);
	        PdfWriter.getInstance(document, response.getOutputStream());

	        document.open();
	        Font font = FontFactory.getFont(FontFactory.HELVETICA_BOLD);
	        font.setSize(18);
	        font.setColor(Color.BLUE);

	        Paragraph p = new Paragraph("List of Ground Truth Samples", font);
	        p.setAlignment(Paragraph.ALIGN_CENTER);

	        document.add(p);

	        PdfPTable table = new PdfPTable(numberOfColumns);
	        table.setWidthPercentage(100f);
	        
	        // Widths are relative, so equal values give equal columns; for example, four columns
	        // each take 25% of the page width.
	        float[] colWidth = new float[numberOfColumns];
	        for(int i=0; i<numberOfColumns; i++){
	        	colWidth[i] = 1.5f;
	        }
	        
	        table.setWidths(colWidth);
	        table.setSpacingBefore(10);

	        // The header must be added before the data, because cells fill the table in the order
	        // they are added.
	        writeTableHeader(table);
	        writeTableData(table);

	        document.add(table);
	        // Closing the document finishes writing the PDF to the response stream.
	        document.close();
	    }
	    
	    
}
