/*
 * A Swing window lets the user pick a PDF and runs the pipeline on a background thread, with
 * progress shown in a read-only log area. After extracting lines and building resumo_medidas.xlsx,
 * on Windows it runs a script through wscript and treats a process.status file whose first line is
 * ok as success. Otherwise it falls back to ExcelVisualizer to write shapes_gerados.xlsx. All
 * intermediate files live in the working directory and are deleted at the start of each run.
 */
package com.ellarex.shapes;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ShapeAppGUI extends JFrame {
    /**
     * Holds the chosen PDF path. The file chooser fills it, but it can also be edited by hand, and
     * it is read once when a run starts.
     */
    private JTextField pdfPathField;
    /**
     * The pipeline thread never touches this directly. It appends only through log, on the event
     * thread.
     */
    private JTextArea logArea;

    public ShapeAppGUI() {
        try {
            // If the system look and feel cannot be set, only a trace is printed and the default
            // look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        setTitle("AutoShaper");

        try {
            // Any exception while loading the icon is only reported, so the window still opens.
            Image icon = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/icon.jpg"));
            setIconImage(icon);
        } catch (Exception e) {
            System.err.println("❌ Erro ao carregar ícone da janela: " + e.getMessage());
        }

        setSize(700, 450);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        createMenuBar();
        initComponents();

        // Passing null centres the window on screen. This comes after setSize so the final size is
        // the one centred.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void initComponents() {
        JPanel topPanel = new JPanel(new BorderLayout(10, 10));

        pdfPathField = new JTextField();
        JButton browseButton = new JButton("Selecionar PDF");
        browseButton.addActionListener(e -> choosePdfFile());

        JPanel filePanel = new JPanel(new BorderLayout(5, 5));
        filePanel.add(pdfPathField, BorderLayout.CENTER);
        filePanel.add(browseButton, BorderLayout.EAST);

        topPanel.add(filePanel, BorderLayout.CENTER);
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

        JScrollPane scrollPane = new JScrollPane(logArea);

        JButton runButton = new JButton("Executar Pipeline");
        runButton.setFont(new Font("Arial", Font.BOLD, 14));
        runButton.addActionListener(this::runPipeline);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        bottomPanel.add(runButton);

        add(topPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu menuArquivo = new JMenu("Arquivo");
        JMenuItem itemSair = new JMenuItem("Sair");
        itemSair.addActionListener(e -> System.exit(0));
        menuArquivo.add(itemSair);

        JMenu menuAjuda = new JMenu("Ajuda");
        JMenuItem itemSobre = new JMenuItem("Sobre");
        itemSobre.addActionListener(e -> showAboutDialog());
        menuAjuda.add(itemSobre);

        menuBar.add(menuArquivo);
        menuBar.add(menuAjuda);

        setJMenuBar(menuBar);
    }

    private void choosePdfFile() {
        try {
            // The chooser opens in the working directory, the same place where the pipeline reads
            // and writes its files.
            String pathAtual = new File(".").getCanonicalPath();
            JFileChooser fileChooser = new JFileChooser(new File(pathAtual));
            int result = fileChooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                pdfPathField.setText(selectedFile.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro ao abrir o seletor de arquivos.", "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void runPipeline(ActionEvent event) {
        String pdfPath = pdfPathField.getText();

        // Only an empty field is rejected here. A path that does not exist fails later inside the
        // extractor and is logged.
        if (pdfPath.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Selecione um arquivo PDF.", "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The work runs off the event thread so the window stays responsive while the PDF and
        // workbooks are processed. Each click starts its own thread.
        new Thread(() -> {
            try {
                // Cleanup comes first so that a process.status or workbook left by an earlier run
                // cannot be read as this run's result.
                limparArquivosTemporarios();

                log("📄 Extraindo medidas do PDF...");
                PdfExtractor.extrairMedidas(pdfPath, "medidas_extraidas.txt", "medidas_extraidas.raw.txt");

                log("🔎 Gerando resumo com ID + medida...");
                // The summary is written as resumo_medidas.xlsx, which is the file the fallback
                // reads further down.
                ResumoMedidasGenerator.gerarResumo("medidas_extraidas.txt", "resumo_medidas.xlsx");

                extrairVbsSeNecessario();

                String os = System.getProperty("os.name").toLowerCase();

                // The script runs only on Windows through wscript. Elsewhere process.status was
                // just deleted, so unless that removal failed, the fallback runs.
                if (os.contains("win")) {
                    log("🚀 Executando scripts...");
                    ProcessBuilder pb = new ProcessBuilder("wscript", "gerar_shapes.vbs");
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    // waitFor returns false once 60 seconds pass. The process is then killed, and
                    // the run still moves on to the status check.
                    boolean terminou = process.waitFor(60, TimeUnit.SECONDS);

                    if (terminou) {
                        log("⚙️ Scripts finalizados (código: " + process.exitValue() + ")");
                    } else {
                        log("⏱️ Tempo limite atingido. Encerrando processos...");
                        process.destroyForcibly();
                    }
                } else {
                    log("⚠️ Ambiente não-Windows detectado. Ignorando execução dos scripts.");
                }

                // O script grava "ok" em process.status quando gera os shapes
                File statusFile = new File("process.status");
                boolean sucessoVbs = false;
                if (statusFile.exists()) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(statusFile))) {
                        String status = reader.readLine();
                        // readLine gives null for an empty file, which is treated as empty text.
                        // Only a first line reading ok, in any case and ignoring surrounding
                        // spaces, counts as success.
                        status = status == null ? "" : status.trim();
                        sucessoVbs = status.equalsIgnoreCase("ok");
                        log("📄 Status: " + status);
                    } catch (IOException e) {
                        // A read error leaves sucessoVbs false, so the fallback runs.
                        log("⚠️ Erro ao ler status do process: " + e.getMessage());
                    }
                }

                if (!sucessoVbs) {
                    log("📊 Script falhou ou shapes não foram gerados. Usando fallback...");
                    // The fallback reads the summary workbook and config.json. ExcelVisualizer
                    // creates config.json with default values if it is missing.
                    ExcelVisualizer.visualizar("resumo_medidas.xlsx", "shapes_gerados.xlsx", "config.json");
                    log("✅ Shapes gerados via fallback.");
                    log("⚠️ Pode ter problemas de compatibilidade com Excel.");
                    log("📄 Recomenda-se usar o LibreOffice.");
                } else {
                    log("✅ Shapes gerados com sucesso.");
                }

                log("🏁 Pipeline completo!");
            } catch (Exception e) {
                log("❌ Erro no pipeline: " + e.getMessage());
                e.printStackTrace();
                registrarErroEmArquivo(e);
            }
        }).start();
    }

    private void registrarErroEmArquivo(Throwable e) {
        // Append mode keeps earlier entries, and each new one is headed by the local date and
        // time.
        try (PrintWriter writer = new PrintWriter(new FileWriter("log_erro.txt", true))) {
            writer.println("===== Erro ocorrido em " + LocalDateTime.now() + " =====");
            e.printStackTrace(writer);
            writer.println();
        } catch (IOException ioException) {
            log("⚠️ Falha ao escrever no arquivo de log: " + ioException.getMessage());
        }
    }

    /**
     * A gerar_shapes.vbs already in the working directory is used as it is, so a copy there takes
     * precedence over the packaged resource.
     */
    private void extrairVbsSeNecessario() {
        File vbs = new File("gerar_shapes.vbs");
        if (vbs.exists()) return;

        try (InputStream in = getClass().getResourceAsStream("/gerar_shapes.vbs")) {
            // getResourceAsStream gives null when the resource is not packaged. The run then goes
            // on without writing the file.
            if (in == null) {
                log("❌ Script não encontrado no JAR.");
                return;
            }
            Files.copy(in, vbs.toPath());
            log("📦 Script carregado com sucesso");
        } catch (IOException e) {
            log("❌ Falha ao extrair script: " + e.getMessage());
        }
    }

    private void limparArquivosTemporarios() {
        String[] arquivos = {
                "process.status",
                "medidas_extraidas.txt",
                "medidas_extraidas.raw.txt",
                "resumo_medidas.xlsx",
                "shapes_gerados.xlsx"
        };

        // Files that do not exist are skipped silently. A file that cannot be deleted is only
        // logged, and the run continues.
        for (String nomeArquivo : arquivos) {
            File file = new File(nomeArquivo);
            if (file.exists()) {
                if (file.delete()) {
                    log("🧹 Removido: " + nomeArquivo);
                } else {
                    log("⚠️ Falha ao remover: " + nomeArquivo);
                }
            }
        }
    }

    private void log(String message) {
        // invokeLater queues the append on the event thread, so log can be called from the
        // pipeline thread and messages appear in the order they were sent.
        SwingUtilities.invokeLater(() -> logArea.append(message + "\n"));
    }

    private void showAboutDialog() {
        String message = "Desenvolvido por: Carlos Pereira\n"
                + "Versão: 1.1\n\n"
                + "Automatização de PDFs, Excel e visualizações técnicas.\n"
                + "Entre em contato para soluções personalizadas.\n"
                + "Atendimento PJ disponível.\n\n"
                + "Site: autoshaper.example\n"
                + "Email: contato@autoshaper.example\n";
        // A null parent centres the dialog on screen rather than over the frame.
        JOptionPane.showMessageDialog(null, message, "Sobre", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void main(String[] args) {
        // The frame is built inside invokeLater so all Swing construction happens on the event
        // thread. The constructor makes the frame visible itself.
        SwingUtilities.invokeLater(ShapeAppGUI::new);
    }
}
