/*
 * Runs the command-line program end to end in the shared working folder. One test builds a small
 * parts PDF, runs App.main on it, and checks the output files and the shape count. The other test
 * runs main with no arguments and expects only a usage message. The static helpers criarPdf,
 * apagar and PECAS are reused by the other test classes.
 */
package com.ellarex.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** Runs in the working folder that the pom sets (target/test-run), as the program writes there. */
class AppTest {
    /**
     * The list has a heading with no measures, one comma-decimal line, one dot-decimal line and
     * one all-zero line.
     */
    static final String[] PECAS = {
            "Lista de pecas",
            "123456 Gaveta 1,50x0,60x0,75",
            "98765 Porta 2.00x0.40x1.10",
            "5555 Vazio 0,00x0,00x0,00"};

    static Path criarPdf(Path pdf, String... linhas) throws Exception {
        try (PDDocument documento = new PDDocument()) {
            PDPage pagina = new PDPage();
            documento.addPage(pagina);
            try (PDPageContentStream conteudo = new PDPageContentStream(documento, pagina)) {
                conteudo.beginText();
                conteudo.setFont(PDType1Font.HELVETICA, 12);
                // With leading 16 and a start at y 700, each newLine moves down one row, so the
                // lines sit at 700, 684, 668 and so on.
                conteudo.setLeading(16);
                conteudo.newLineAtOffset(50, 700);
                for (String linha : linhas) {
                    conteudo.showText(linha);
                    conteudo.newLine();
                }
                conteudo.endText();
            }
            documento.save(pdf.toFile());
        }
        return pdf;
    }

    static void apagar(String... arquivos) {
        // File.delete only returns false for an absent file, so a fresh folder needs no setup, and
        // stale outputs cannot satisfy the exists checks.
        for (String arquivo : arquivos) new File(arquivo).delete();
    }

    @Test
    void pipelineGeraArquivosEUmShapePorPeca() throws Exception {
        apagar("medidas_extraidas.txt", "medidas_extraidas.raw.txt", "resumo_medidas.txt",
                "visualizacao_shapes.xlsx", "config.json");
        Path pdf = criarPdf(Files.createTempFile("pecas", ".pdf"), PECAS);

        App.main(new String[]{pdf.toString()});

        for (String arquivo : new String[]{"medidas_extraidas.txt", "medidas_extraidas.raw.txt",
                "resumo_medidas.txt", "visualizacao_shapes.xlsx", "config.json"}) {
            assertTrue(new File(arquivo).exists(), arquivo);
        }
        try (XSSFWorkbook visualizacao = new XSSFWorkbook(new FileInputStream("visualizacao_shapes.xlsx"))) {
            // Four text lines are expected to give two shapes, because the heading has no measures
            // and the zero-size Vazio piece is left out.
            assertEquals(2, visualizacao.getSheetAt(0).getDrawingPatriarch().getShapes().size());
        }
    }

    @Test
    void semArgumentoMostraUsoENaoGravaArquivo() {
        // Comparing the folder listings before and after shows that main with no arguments neither
        // creates nor deletes a file.
        String[] antes = new File(".").list();
        PrintStream saida = System.out;
        ByteArrayOutputStream capturado = new ByteArrayOutputStream();
        System.setOut(new PrintStream(capturado));
        try {
            App.main(new String[0]);
        } finally {
            // System.out is restored in finally so that later tests print normally even if main
            // throws.
            System.setOut(saida);
        }
        assertTrue(capturado.toString().startsWith("Uso: "));
        assertEquals(Arrays.asList(antes), Arrays.asList(new File(".").list()));
    }
}
