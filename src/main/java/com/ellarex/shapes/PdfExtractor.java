/*
 * Pulls the plain text out of a PDF with PDFBox and keeps each line that holds a three-part
 * measurement such as 12.50x30,00x5.5. It writes two files: every matching line goes to the raw
 * path, and only the lines without an all-zero 0.00x0.00x0.00 triple go to the output path.
 */
package com.ellarex.shapes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PdfExtractor {

    public static void extrairMedidas(String pdfPath, String outputPath, String rawPath) throws Exception {
        // Regex para localizar medidas no formato "XX.XXxXX.XXxXX.XX"
        Pattern medidaPattern = Pattern.compile("\\b\\d{1,2}[.,]\\d{1,2}x\\d{1,2}[.,]\\d{1,2}x\\d{1,2}[.,]\\d{1,2}\\b");
        Pattern filtroZero = Pattern.compile("\\b0[.,]00x0[.,]00x0[.,]00\\b");

        List<String> linhasComMedidas = new ArrayList<>();
        List<String> linhasRaw = new ArrayList<>();

        String texto;
        try (PDDocument document = PDDocument.load(new File(pdfPath))) {
            PDFTextStripper stripper = new PDFTextStripper();

            texto = stripper.getText(document);
        }

        for (String linha : texto.split("\\r?\\n")) {
            if (medidaPattern.matcher(linha).find()) {
                linhasRaw.add(linha);
                // A line is left out of the filtered list if an all-zero triple appears anywhere
                // in it, even when the line also holds a non-zero measurement.
                if (!filtroZero.matcher(linha).find()) {
                    linhasComMedidas.add(linha);
                }
            }
        }

        salvarLista(linhasComMedidas, outputPath);
        salvarLista(linhasRaw, rawPath);

        System.out.println(linhasComMedidas.size() + " linha(s) com medidas salvas em " + outputPath);
        System.out.println(linhasRaw.size() + " linha(s) totais salvas em " + rawPath);
    }

    private static void salvarLista(List<String> linhas, String path) throws IOException {
        // FileWriter replaces any existing file and uses the platform default charset. An empty
        // list still creates an empty file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
            for (String linha : linhas) {
                writer.write(linha);
                writer.newLine();
            }
        }
    }
}
