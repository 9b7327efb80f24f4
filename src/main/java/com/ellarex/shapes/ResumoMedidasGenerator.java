/*
 * Reads the filtered measurement lines and takes from each an ID and its first
 * width-by-depth-by-height triple. These are written as text cells under a header row into a
 * single-sheet xlsx workbook. Lines without a triple are skipped.
 */
package com.ellarex.shapes;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ResumoMedidasGenerator {

    public static void gerarResumo(String inputPath, String outputExcelPath) throws Exception {
        // This pattern has no word boundaries, so find() can match inside a longer number: in
        // 123.45x1.00x2.00 it returns 23.45x1.00x2.00.
        Pattern medidaPattern = Pattern.compile("\\d{1,2}[.,]\\d{1,2}x\\d{1,2}[.,]\\d{1,2}x\\d{1,2}[.,]\\d{1,2}");
        List<String[]> dados = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(inputPath))) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                linha = linha.trim();
                if (linha.isEmpty()) continue;

                String[] partes = linha.split("\\s+");
                String idOriginal = partes.length > 0 ? partes[0] : "----";
                // The ID is the last four characters of the first whitespace-separated token, but
                // only when that token is all digits and at least four long. For example, 5501234
                // gives 1234, while A-1234 or 123 give ----.
                String idFinal = idOriginal.matches("\\d{4,}") ? idOriginal.substring(idOriginal.length() - 4) : "----";

                Matcher matcher = medidaPattern.matcher(linha);
                String medida = matcher.find() ? matcher.group() : "N/A";

                if (!medida.equals("N/A")) {
                    // Commas become dots before splitting on x, so 12,5x30,0x5,25 yields the parts
                    // 12.5, 30.0 and 5.25.
                    String[] dimensoes = medida.replace(",", ".").split("x");
                    if (dimensoes.length == 3) {
                        dados.add(new String[]{idFinal, dimensoes[0], dimensoes[1], dimensoes[2]});
                    }
                }
            }
        }

        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("Resumo");

        Row header = sheet.createRow(0);
        header.createCell(0).setCellValue("ID");
        header.createCell(1).setCellValue("Largura");
        header.createCell(2).setCellValue("Profundidade");
        header.createCell(3).setCellValue("Altura");

        int rowIndex = 1;
        for (String[] row : dados) {
            Row excelRow = sheet.createRow(rowIndex++);
            for (int i = 0; i < row.length; i++) {
                // Each part is stored as a string cell, not a number, exactly as it came from the
                // text.
                excelRow.createCell(i).setCellValue(row[i]);
            }
        }

        for (int i = 0; i < 4; i++) {
            sheet.autoSizeColumn(i);
        }

        // Closing the stream and the workbook together makes sure the written output is complete.
        // An existing file at the path is overwritten.
        try (workbook; FileOutputStream out = new FileOutputStream(outputExcelPath)) {
            workbook.write(out);
        }

        System.out.println(dados.size() + " linha(s) processadas e salvas em " + outputExcelPath);
    }
}
