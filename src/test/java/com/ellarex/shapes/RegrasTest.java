/*
 * Tests each pipeline step on its own, in a temporary folder per test. It covers PdfExtractor's
 * line filtering and its closing of a broken PDF, ResumoMedidasGenerator's ID and decimal
 * rewriting, and ExcelVisualizer's config handling and shape sizing. The visualizer tests build
 * their input workbook directly through criarResumo instead of running the earlier steps.
 */
package com.ellarex.shapes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the three steps rest on. */
class RegrasTest {
    /**
     * JUnit injects a fresh folder for every test, so files named through arquivo never clash
     * between tests or with the working folder.
     */
    @TempDir
    Path pasta;

    String arquivo(String nome) {
        return pasta.resolve(nome).toString();
    }

    @Test
    void linhaComTriploZeroFicaSoNoArquivoBruto() throws Exception {
        // The second line holds a valid measure as well as a triple zero. The test expects that
        // whole line to stay out of the filtered file while the raw file keeps both lines.
        Path pdf = AppTest.criarPdf(pasta.resolve("pecas.pdf"),
                "1111 Lateral 1,00x2,00x3,00", "2222 Misto 1,00x2,00x3,00 0,00x0,00x0,00");

        PdfExtractor.extrairMedidas(pdf.toString(), arquivo("medidas.txt"), arquivo("raw.txt"));

        assertEquals(List.of("1111 Lateral 1,00x2,00x3,00"), Files.readAllLines(Path.of(arquivo("medidas.txt"))));
        assertEquals(2, Files.readAllLines(Path.of(arquivo("raw.txt"))).size());
    }

    @Test
    void pdfQueFalhaNaExtracaoFicaFechado() throws Exception {
        Path pdf = pasta.resolve("danificado.pdf");
        try (PDDocument documento = new PDDocument()) {
            PDPage pagina = new PDPage();
            documento.addPage(pagina);
            PDStream conteudo = new PDStream(documento);
            // PDFBox has no decoder for this filter name, so reading the page content throws,
            // which sends extrairMedidas down its error path.
            conteudo.getCOSObject().setItem(COSName.FILTER, COSName.getPDFName("Desconhecido"));
            pagina.setContents(conteudo);
            documento.save(pdf.toFile());
        }

        assertThrows(IOException.class, () -> PdfExtractor.extrairMedidas(pdf.toString(), arquivo("medidas.txt"), arquivo("raw.txt")));

        // This check only works on Linux. Each entry in /proc/self/fd links to a file the process
        // holds open, and getCanonicalPath resolves those links, so a match would mean the PDF
        // stayed open after the exception.
        for (File aberto : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(pdf.toFile().getCanonicalPath(), aberto.getCanonicalPath());
        }
    }

    @Test
    void resumoCortaIdETrocaVirgulaPorPonto() throws Exception {
        // The expected output keeps the last four digits of 123456 as 3456, turns 1,50 into 1.50,
        // and gives the lettered ID AB12 the placeholder ----.
        Files.write(Path.of(arquivo("medidas.txt")), List.of("123456 Gaveta 1,50x0,60x0,75", "AB12 Tampo 0.80x0.50x0.02"));

        ResumoMedidasGenerator.gerarResumo(arquivo("medidas.txt"), arquivo("resumo.xlsx"));

        try (XSSFWorkbook resumo = new XSSFWorkbook(new FileInputStream(arquivo("resumo.xlsx")))) {
            Row gaveta = resumo.getSheetAt(0).getRow(1);
            assertEquals("3456", gaveta.getCell(0).getStringCellValue());
            assertEquals("1.50", gaveta.getCell(1).getStringCellValue());
            assertEquals("----", resumo.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }
    }

    void criarResumo(String[]... linhas) throws Exception {
        try (XSSFWorkbook resumo = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(arquivo("resumo.xlsx"))) {
            // Row 0 holds only the ID header. Data rows start at row 1, and every value, measures
            // included, goes in as a text cell.
            resumo.createSheet().createRow(0).createCell(0).setCellValue("ID");
            for (int i = 0; i < linhas.length; i++) {
                Row linha = resumo.getSheetAt(0).createRow(i + 1);
                for (int j = 0; j < linhas[i].length; j++) linha.createCell(j).setCellValue(linhas[i][j]);
            }
            resumo.write(out);
        }
    }

    @Test
    void configPadraoCriadaQuandoFalta() throws Exception {
        criarResumo(new String[]{"0001", "1.0", "1.0"});

        ExcelVisualizer.visualizar(arquivo("resumo.xlsx"), arquivo("shapes.xlsx"), arquivo("config.json"));

        // The two configs are compared as maps, so key order and spacing in the written file do
        // not matter; the expected text relies on the JSON parser's leniency toward unquoted keys
        // and values.
        assertEquals(new JSONObject("{px_por_unidade: 28, tamanho_fonte_min: 6, tamanho_fonte_max: 10, cor_shape: red, cor_texto: yellow}").toMap(),
                new JSONObject(Files.readString(Path.of(arquivo("config.json")))).toMap());
    }

    @Test
    void configExistenteSemChaveFalha() throws Exception {
        criarResumo(new String[]{"0001", "1.0", "1.0"});
        // A config that exists but lacks keys is not filled in with defaults; the missing keys
        // make the run throw JSONException.
        Files.writeString(Path.of(arquivo("config.json")), "{\"px_por_unidade\": 28}");

        assertThrows(JSONException.class,
                () -> ExcelVisualizer.visualizar(arquivo("resumo.xlsx"), arquivo("shapes.xlsx"), arquivo("config.json")));
    }

    @Test
    void shapeMedidoPelaConfigLinhaIncompletaPuladaECorDesconhecidaVolta() throws Exception {
        // The first row uses a comma decimal width, and the second row lacks its third cell, so
        // only 0001 should be drawn.
        criarResumo(new String[]{"0001", "1,5", "2.0"}, new String[]{"0002", "1.0"});
        Files.writeString(Path.of(arquivo("config.json")),
                "{\"px_por_unidade\": 10, \"tamanho_fonte_min\": 6, \"tamanho_fonte_max\": 10, \"cor_shape\": \"#00FF00\"}");

        ExcelVisualizer.visualizar(arquivo("resumo.xlsx"), arquivo("shapes.xlsx"), arquivo("config.json"));

        try (XSSFWorkbook shapes = new XSSFWorkbook(new FileInputStream(arquivo("shapes.xlsx")))) {
            List<XSSFShape> desenhados = shapes.getSheetAt(0).getDrawingPatriarch().getShapes();
            assertEquals(1, desenhados.size());
            XSSFSimpleShape shape = (XSSFSimpleShape) desenhados.get(0);
            // Size follows px_por_unidade: 1,5 × 10 gives 15 pixels across and 2.0 × 10 gives 20
            // pixels down, stored as EMU offsets in the anchor.
            assertEquals(Units.pixelToEMU(15), shape.getAnchor().getDx2());
            assertEquals(Units.pixelToEMU(20), shape.getAnchor().getDy2());
            assertArrayEquals(new byte[]{(byte) 255, 0, 0}, shape.getCTShape().getSpPr().getSolidFill().getSrgbClr().getVal());
            assertEquals("0001", shapes.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }
}
