package com.ellarex.shapes;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.ShapeTypes;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraphProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAlignType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAnchoringType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextWrappingType;

/**
 * Draws one filled rectangle per row of the summary sheet. Each rectangle is sized from its width
 * and height columns and labelled with its ID.
 */
public class ExcelVisualizer {

    /**
     * Expects the first sheet to have a header row, then rows with ID, width and height in columns
     * 0, 1 and 2. Rows that cannot be processed are reported and skipped, and the rest still
     * produce shapes.
     */
    public static void visualizar(String inputXlsx, String outputXlsx, String configPath) throws Exception {
        // Carrega configurações do JSON
        JSONObject config = carregarConfig(configPath);

        // Configurações do ambiente/medidas
        int pxPorUnidade = config.getInt("px_por_unidade"); // Pixels por unidade de medida
        // getInt throws if a key is missing from an existing config file. Only the colours have
        // defaults.
        int tamanhoFonteMax = config.getInt("tamanho_fonte_max"); // Tamanho máximo da fonte
        int tamanhoFonteMin = config.getInt("tamanho_fonte_min"); // Tamanho mínimo da fonte

        // Lê as cores principais do JSON (defaults se não existir)
        String corShape = config.optString("cor_shape", "red");
        String corTexto = config.optString("cor_texto", "yellow");

        // Converte nomes para RGB (ou valores padrão)
        int[] shapeRGB = corPorNome(corShape, new int[]{255, 0, 0});
        int[] textoRGB = corPorNome(corTexto, new int[]{255, 255, 0});

        // Lê o arquivo Excel de entrada
        FileInputStream fis = new FileInputStream(inputXlsx);
        XSSFWorkbook entradaWorkbook = new XSSFWorkbook(fis);
        XSSFSheet entradaSheet = entradaWorkbook.getSheetAt(0);

        // Cria um novo workbook para saída
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("Shapes");
        XSSFDrawing drawing = sheet.createDrawingPatriarch();

        // Output row where the next shape is anchored. Row 0 is left empty.
        int yPos = 1; // Começa na segunda linha

        // Itera pelas linhas do Excel de entrada, começando da segunda linha para ignorar o cabeçalho
        for (int rowIndex = 1; rowIndex <= entradaSheet.getLastRowNum(); rowIndex++) {
            Row entradaRow = entradaSheet.getRow(rowIndex);
            if (entradaRow == null) continue;

            Cell idCell = entradaRow.getCell(0);
            Cell larguraCell = entradaRow.getCell(1);
            Cell alturaCell = entradaRow.getCell(2);

            // A row missing any of the three cells produces no shape and no ID cell.
            if (idCell == null || larguraCell == null || alturaCell == null) continue;

            try {
                String id = idCell.toString().trim();
                double largura = getDoubleValue(larguraCell);
                double altura = getDoubleValue(alturaCell);

                // Calcula tamanhos em pixels para o Excel
                double larguraPx = largura * pxPorUnidade;
                double alturaPx = altura * pxPorUnidade;

                // Calcula o tamanho da fonte com base na largura do shape
                double tamanhoFonte = Math.max(tamanhoFonteMin, Math.min(larguraPx / 5, tamanhoFonteMax));

                // Define a âncora para posicionar o shape no Excel
                int col1 = 1;
                int row1 = yPos;
                // Start and end cell are the same, so the shape's size comes entirely from the
                // dx2/dy2 offsets inside that cell.
                int col2 = col1;
                int row2 = row1;

                int dx1 = 0;
                int dy1 = 0;
                // The pixel value is truncated to an int before converting to EMU. Zero or
                // unparseable sizes give a zero-size shape.
                int dx2 = Units.pixelToEMU((int) larguraPx);
                int dy2 = Units.pixelToEMU((int) alturaPx);

                XSSFClientAnchor anchor = new XSSFClientAnchor(dx1, dy1, dx2, dy2, col1, row1, col2, row2);
                anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);

                // Cria o retângulo no Excel
                criarShapeSeguro(workbook, drawing, anchor, id, shapeRGB, textoRGB, tamanhoFonte);

                // Incrementa a posição Y para o próximo shape
                int espacoVertical = 40; // px
                // Rows are assumed to be about 20 px tall. For example, a height of 1.5 at 28 px
                // per unit is 42 px, and (42 + 40) / 20 = 4 rows down for the next shape.
                yPos += (int) ((alturaPx + espacoVertical) / 20); // 1 linha ~ 20px

                // Insere o ID na primeira coluna da linha do shape
                Row row = sheet.getRow(row1);
                if (row == null) {
                    row = sheet.createRow(row1);
                }

                // The ID is written in column A of the row where the shape is anchored.
                Cell cell = row.createCell(0);
                cell.setCellValue(id);

            } catch (Exception e) {
                // Adds 1 so the message shows the 1-based row number as seen in a spreadsheet.
                System.err.println("Erro ao processar linha " + (rowIndex + 1) + ": " + e.getMessage());
            }
        }

        // Salva o arquivo Excel de saída
        try (fis; entradaWorkbook; workbook; FileOutputStream out = new FileOutputStream(outputXlsx)) {
            workbook.write(out);
        }

        System.out.println("✅ Excel gerado com sucesso: " + outputXlsx);
    }

    /** Carrega o JSON de configuração ou cria padrão se não existir */
    private static JSONObject carregarConfig(String path) throws IOException {
        if (!Files.exists(Paths.get(path))) {
            JSONObject defaultConfig = new JSONObject()
                    .put("px_por_unidade", 28)
                    .put("tamanho_fonte_min", 6)
                    .put("tamanho_fonte_max", 10)
                    .put("cor_shape", "red")
                    .put("cor_texto", "yellow");
            Files.writeString(Paths.get(path), defaultConfig.toString(2));
            System.out.println("[INFO] Criado config.json com valores padrão.");
            return defaultConfig;
        } else {
            String json = Files.readString(Paths.get(path));
            return new JSONObject(json);
        }
    }

    /** Converte nome de cor para RGB */
    private static int[] corPorNome(String nome, int[] fallback) {
        // Matching ignores case. Any name not listed here, such as a hex code, falls back to the
        // caller's default colour.
        switch (nome.toLowerCase()) {
            case "white":  return new int[]{255, 255, 255};
            case "black":  return new int[]{0, 0, 0};
            case "red":    return new int[]{255, 0, 0};
            case "green":  return new int[]{0, 128, 0};
            case "blue":   return new int[]{0, 0, 255};
            case "yellow": return new int[]{255, 255, 0};
            default:       return fallback;
        }
    }

    /** Cria um retângulo preenchido com o texto centralizado */
    private static void criarShapeSeguro(XSSFWorkbook workbook, XSSFDrawing drawing, XSSFClientAnchor anchor, String texto, int[] rgbShape, int[] rgbTexto, double tamanhoFonte) {
        XSSFSimpleShape shape = drawing.createSimpleShape(anchor);
        shape.setShapeType(ShapeTypes.RECT);
        shape.setFillColor(rgbShape[0], rgbShape[1], rgbShape[2]);  // cor principal de preenchimento

        // Configuração da fonte
        XSSFFont font = workbook.createFont();
        font.setBold(true);
        font.setFontName("Arial");
        font.setFontHeightInPoints((short) tamanhoFonte);
        font.setColor(new XSSFColor(new Color(rgbTexto[0], rgbTexto[1], rgbTexto[2]), workbook.getStylesSource().getIndexedColors()));

        // Aplica o texto ao shape
        XSSFRichTextString richText = new XSSFRichTextString(texto);
        richText.applyFont(font);
        shape.setText(richText);

        // Ajusta o texto para ser centralizado
        CTTextBody textBody = shape.getCTShape().getTxBody();
        if (textBody.getBodyPr() == null) {
            textBody.addNewBodyPr();
        }
        textBody.getBodyPr().setAnchor(STTextAnchoringType.CTR);  // Centraliza verticalmente
        textBody.getBodyPr().setWrap(STTextWrappingType.NONE);   // Não permite quebra de texto (fixa em 1 linha)

        // garantir que exista pelo menos um parágrafo
        if (textBody.sizeOfPArray() == 0) {
            textBody.addNewP();
        }

        // Acessa o primeiro parágrafo
        CTTextParagraph p = textBody.getPArray(0);

        // Ajuste de parágrafo para alinhar o texto ao centro
        CTTextParagraphProperties pPr;
        if (p.isSetPPr()) {
            pPr = p.getPPr();
        } else {
            pPr = p.addNewPPr();
        }
        pPr.setAlgn(STTextAlignType.CTR);  // Definindo o alinhamento para centralizado

        // garantir que o parágrafo tenha o texto
        if (p.sizeOfRArray() == 0) {
            CTRegularTextRun r = p.addNewR();
            r.setT(texto);
        }
    }

    /**
     * Retorna o valor double da célula, seja numérico ou tentando converter string numérica.
     */
    private static double getDoubleValue(Cell cell) {
        // Anything that cannot be read as a number becomes 0.0 instead of failing. Callers
        // therefore get zero-size shapes rather than errors.
        if (cell == null) return 0.0;
        switch (cell.getCellType()) {
            case NUMERIC:
                return cell.getNumericCellValue();
            case STRING:
                try {
                    // Accepts a decimal comma, so "2,5" is read as 2.5.
                    return Double.parseDouble(cell.getStringCellValue().replace(",", "."));
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            case FORMULA:
                try {
                    // A formula whose cached result is not numeric throws IllegalStateException,
                    // which is mapped to 0.0.
                    return cell.getNumericCellValue();
                } catch (IllegalStateException e) {
                    return 0.0;
                }
            default:
                return 0.0;
        }
    }
}
