/*
 * Drives the Swing window as a user would. One ShapeAppGUI is opened before all tests and shared
 * by them. Each test finds fields and buttons by walking the component tree, types a path, clicks,
 * and polls the log area until the run reports success or an error. The tests also check the files
 * and error log left in the working folder, and the Sair and Sobre menu items.
 */
package com.ellarex.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs a display: .ci/run starts the tests under xvfb-run. */
class ShapeAppGUITest {
    static ShapeAppGUI janela;

    @BeforeAll
    static void abrirJanela() throws Exception {
        // The loop polls every 100 ms until a visible ShapeAppGUI frame appears; it has no time
        // limit.
        ShapeAppGUI.main(new String[0]);
        while (janela == null) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof ShapeAppGUI && frame.isVisible()) janela = (ShapeAppGUI) frame;
            }
        }
    }

    @AfterAll
    static void fecharJanela() {
        janela.dispose();
    }

    static <T extends Component> List<T> componentes(Container raiz, Class<T> tipo) {
        List<T> achados = new ArrayList<>();
        for (Component filho : raiz instanceof javax.swing.JMenu
                ? ((javax.swing.JMenu) raiz).getMenuComponents() : raiz.getComponents()) {
            if (tipo.isInstance(filho)) achados.add(tipo.cast(filho));
            if (filho instanceof Container) achados.addAll(componentes((Container) filho, tipo));
        }
        return achados;
    }

    static AbstractButton botao(Container raiz, String texto) {
        return componentes(raiz, AbstractButton.class).stream()
                .filter(b -> texto.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Puts the path in the field, clicks "Executar Pipeline" and waits for the run's last log line. */
    static String executar(String pdf) throws Exception {
        // The first text area and the first text field in tree order are taken to be the log and
        // the path input.
        JTextArea log = componentes(janela.getContentPane(), JTextArea.class).get(0);
        // The field edits and the click run on the event thread, and invokeAndWait returns only
        // after the click handler has returned.
        SwingUtilities.invokeAndWait(() -> {
            log.setText("");
            componentes(janela.getContentPane(), JTextField.class).get(0).setText(pdf);
            botao(janela.getContentPane(), "Executar Pipeline").doClick();
        });
        // The wait lasts at most 600 × 100 ms, about 60 seconds; (?s) lets the dot match across
        // log line breaks.
        for (int i = 0; i < 600 && !log.getText().matches("(?s).*(Pipeline completo!|Erro no pipeline).*"); i++) {
            Thread.sleep(100);
        }
        // The short pause lets lines appended right after the final message land in the returned
        // text.
        Thread.sleep(200);
        return log.getText();
    }

    @Test
    void pipelineUsaScriptDoJarEFallback() throws Exception {
        AppTest.apagar("gerar_shapes.vbs", "shapes_gerados.xlsx");
        String pdf = AppTest.criarPdf(Files.createTempFile("pecas", ".pdf"), AppTest.PECAS).toString();

        String log = executar(pdf);

        assertTrue(log.trim().endsWith("Pipeline completo!"), log);
        assertTrue(log.contains("Usando fallback"), log);
        assertTrue(new File("shapes_gerados.xlsx").exists());
        try (InputStream script = ShapeAppGUI.class.getResourceAsStream("/gerar_shapes.vbs")) {
            assertEquals(new String(script.readAllBytes()), Files.readString(new File("gerar_shapes.vbs").toPath()));
        }
        assertNotNull(janela.getIconImage());
    }

    @Test
    void caminhoInexistenteRegistraErro() throws Exception {
        File logErro = new File("log_erro.txt");
        // length() returns 0 for an absent file, so the growth check holds whether or not
        // log_erro.txt already exists.
        long tamanhoAntes = logErro.length();

        String log = executar(new File("nao_existe.pdf").getAbsolutePath());

        assertTrue(log.contains("❌ Erro no pipeline"), log);
        assertTrue(logErro.length() > tamanhoAntes);
        assertTrue(Files.readString(logErro.toPath()).contains("nao_existe.pdf"));
    }

    @Test
    @SuppressWarnings("removal")
    void menusSairESobre() throws Exception {
        // The security manager allows every permission but turns System.exit into a
        // SecurityException carrying the status, so Sair can be clicked without stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permissao) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            AbstractButton sair = botao(janela.getJMenuBar().getMenu(0), "Sair");
            InvocationTargetException erro = assertThrows(InvocationTargetException.class,
                    () -> SwingUtilities.invokeAndWait(sair::doClick));
            assertEquals("exit 0", erro.getCause().getMessage());
        } finally {
            System.setSecurityManager(null);
        }

        // The click is queued with invokeLater because the modal dialog blocks its handler until
        // closed; invokeAndWait would hang this thread.
        SwingUtilities.invokeLater(botao(janela.getJMenuBar().getMenu(1), "Sobre")::doClick);
        JDialog sobre = null;
        while (sobre == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isVisible() && "Sobre".equals(((JDialog) w).getTitle())) sobre = (JDialog) w;
            }
        }
        String mensagem = (String) componentes(sobre, JOptionPane.class).get(0).getMessage();
        assertTrue(mensagem.contains("Versão: 1.1"), mensagem);
        // Disposing the dialog lets the blocked click handler on the event thread return.
        sobre.dispose();
    }
}
