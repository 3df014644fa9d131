// Stand-in for the app's REST server: the PDF download of a report (the link of the report page),
// written with Apache PDFBox.
package com.cynevio.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONException;
import org.json.JSONObject;

/** The report of {@link WebPages#report} as a PDF: the page's text, one line after another, in pages of A4. */
final class ReportPdf {

    private static final float MARGIN = 50;
    private static final float FONT_SIZE = 10;
    private static final float LEADING = 14;
    private static final int LINE_CHARACTERS = 95;

    private ReportPdf() {
    }

    static byte[] build(JSONObject data) throws JSONException, IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPageContentStream content = null;
            float y = 0;
            for (String line : lines(WebPages.report(data, null))) {
                if (content == null || y < MARGIN) {
                    if (content != null) {
                        content.endText();
                        content.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    content.beginText();
                    content.setFont(font, FONT_SIZE);
                    y = page.getMediaBox().getHeight() - MARGIN;
                    content.newLineAtOffset(MARGIN, y);
                }
                content.showText(line);
                content.newLineAtOffset(0, -LEADING);
                y -= LEADING;
            }
            if (content != null) {
                content.endText();
                content.close();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The page's text: one line per heading, paragraph, table row or list entry, wrapped to the page width. */
    private static List<String> lines(String html) {
        String text = html.replaceAll("(?is)<head>.*?</head>", "")
                .replaceAll("(?i)<br>|</(h1|h2|h3|p|tr|li|div)>", "\n")
                .replaceAll("(?i)</t[hd]>", "   ")
                .replaceAll("<[^>]+>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            // The standard font has Latin-1 glyphs only.
            line = line.trim().replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?");
            while (line.length() > LINE_CHARACTERS) {
                int cut = line.lastIndexOf(' ', LINE_CHARACTERS);
                cut = cut > 0 ? cut : LINE_CHARACTERS;
                lines.add(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }
}
