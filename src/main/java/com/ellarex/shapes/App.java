/*
 * Runs the command-line pipeline in a fixed order: pull measurement lines from the PDF named by
 * the first argument, build a summary workbook from them, then draw one rectangle per row into a
 * spreadsheet. Each stage reads the file the previous stage wrote.
 */
package com.ellarex.shapes;

public class App {
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Uso: java ExecutarTudo caminho/para/arquivo.pdf");
            return;
        }

        String pdfPath = args[0];
        String medidasTxt = "medidas_extraidas.txt";
        String medidasRaw = "medidas_extraidas.raw.txt";
        String resumoTxt = "resumo_medidas.txt";
        String excelSaida = "visualizacao_shapes.xlsx";
        String configJson = "config.json";

        try {
            System.out.println("📄 Extraindo medidas do PDF...");
            PdfExtractor.extrairMedidas(pdfPath, medidasTxt, medidasRaw);

            System.out.println("🔎 Gerando resumo com ID + medida...");
            ResumoMedidasGenerator.gerarResumo(medidasTxt, resumoTxt);

            System.out.println("📊 Criando visualização no Excel...");
            ExcelVisualizer.visualizar(resumoTxt, excelSaida, configJson);

            System.out.println("✅ Pipeline completo!");

        } catch (Exception e) {
            System.err.println("Erro durante a execução: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
