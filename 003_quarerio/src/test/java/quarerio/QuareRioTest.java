/*
 * Drives the editor window end to end. start deletes QuareRio.conf in the working folder, runs
 * QuareRio.main and takes the showing frame. The helpers reach private actions, the file chooser
 * and dialogs by reflection and run them on the event thread. Modal steps follow one pattern: the
 * action is started with invokeLater, then the test thread waits for the chooser or option pane to
 * show and answers it. Tests use the built jars in BIN to compile and simulate, and also check
 * file handling, the clipboard, undo, search, configuration, help and the HAM token types.
 */
package quarerio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor as main creates it, driven through its own actions; runs in target/, where the
 * tests' QuareRio.conf is written.
 */
class QuareRioTest {

    /**
     * The bin folder two levels above the working folder, made absolute so the configured jar
     * paths do not depend on the folder a process starts in.
     */
    static final Path BIN = Path.of("../../bin").toAbsolutePath().normalize();
    /**
     * Code at $80: lda x, with x at data address 0, and jmp back to $80, which assemble to $0100
     * and $0580.
     */
    static final String SOURCE = ".data $00;\n.def x $005;\n.code $80;\nloop: lda x;\n       jmp loop;\n";

    @TempDir
    Path dir;
    QuareRio editor;
    RSyntaxTextArea area;

    @BeforeEach
    void start() throws Exception {
        // Starting without a conf file lets each test configure from scratch.
        Files.deleteIfExists(Path.of("QuareRio.conf"));
        QuareRio.main(new String[0]);
        // No polling here: the frame is expected to be showing once main returns.
        for (Frame f : Frame.getFrames())
            if (f instanceof QuareRio && f.isShowing() && f != editor)
                editor = (QuareRio) f;
        area = field("area");
    }

    @AfterEach
    void stop() throws Exception {
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        Field f = QuareRio.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(editor);
    }

    void act(String action) throws Exception {
        // Calls the action on the event thread with area as source and waits for it, so it is not
        // suited to actions that open a modal dialog.
        Action a = field(action);
        SwingUtilities.invokeAndWait(() -> a.actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, "")));
    }

    /**
     * Unlike a boolean condition, only null means keep waiting here; about 5 s in all.
     */
    static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 100; i++) {
            AtomicReference<T> result = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(found.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            if (result.get() != null)
                return result.get();
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }

    /** Starts an action whose file chooser is modal and picks file in it. */
    void choose(String action, File file) throws Exception {
        Action a = field(action);
        // Passes a null event, so the action must not need its source.
        SwingUtilities.invokeLater(() -> a.actionPerformed(null));
        pick(file);
    }

    void pick(File file) throws Exception {
        JFileChooser chooser = field("dialog");
        // Waits for the chooser to show, approves the file, then waits for it to close so the
        // action can go on.
        waitFor(() -> chooser.isShowing() ? chooser : null);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        waitFor(() -> chooser.isShowing() ? null : chooser);
    }

    Path open() throws Exception {
        return open("prog.asm", SOURCE);
    }

    /** Opens name, written with text in a folder whose name has a space. */
    Path open(String name, String text) throws Exception {
        // The simulate test checks that the image path with its space arrives as a single
        // argument.
        Path asm = Files.writeString(Files.createDirectories(dir.resolve("my src")).resolve(name), text);
        choose("Open", asm.toFile());
        // The title is the full path of the open file.
        assertEquals(asm.toString(), editor.getTitle());
        return asm;
    }

    void configure(String compProg, String opt, String simProg) throws Exception {
        act("Config");
        ConfigDialog conf = field("confDialog");
        assertTrue(conf.isVisible());
        // Components 1, 3 and 5 are the compiler, option and simulator fields, and 6 applies them
        // and closes the dialog.
        SwingUtilities.invokeAndWait(() -> {
            ((JTextComponent) conf.getContentPane().getComponent(1)).setText(compProg);
            ((JTextComponent) conf.getContentPane().getComponent(3)).setText(opt);
            ((JTextComponent) conf.getContentPane().getComponent(5)).setText(simProg);
            ((JButton) conf.getContentPane().getComponent(6)).doClick();
        });
        assertFalse(conf.isVisible());
    }

    @Test
    void openAndCompileWithHasm() throws Exception {
        // Option h makes hasm write the Brivolio image, recognised by its X$80: block.
        configure(BIN.resolve("hasm.jar").toString(), "h", "brivolio.jar");
        Path asm = open();
        assertEquals(SOURCE, area.getText());
        act("Compile");
        String status = ((JTextArea) field("status")).getText();
        assertTrue(status.contains("prog.asm......OK") && status.contains("prog.mem......OK"), status);
        // The image is written beside the source as prog.mem.
        assertTrue(Files.readString(asm.resolveSibling("prog.mem")).contains("X$80:\n  $0100,\n  $0580;"));
    }

    @Test
    void compileShowsAFloodOfErrorsWithoutHanging() throws Exception {
        configure(BIN.resolve("hasm.jar").toString(), "h", "brivolio.jar");
        // 400 lines, each with an undefined 200-letter operand, flood hasm's output.
        open("many.asm", ".code $80;\n" + ("lda " + "q".repeat(200) + ";\n").repeat(400));
        try {
            // The compile is aborted after 30 s rather than letting the test hang.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> act("Compile"));
        } finally {
            // Ends any child process still running, for example after a timeout.
            ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        }
        String status = ((JTextArea) field("status")).getText();
        assertTrue(status.contains("q not found") && status.contains("memory file failed!"), status);
    }

    @Test
    void simulateStartsTheSimulatorOnTheImage() throws Exception {
        // Only the simulator path matters here, and the image is written by hand rather than
        // compiled.
        configure("hasm.jar", "h", BIN.resolve("brivolio.jar").toString());
        Path mem = Files.writeString(open().resolveSibling("prog.mem"), "X$80:\n  $0000;\n");
        Action simulate = field("Simulate");
        // Runs on a plain thread because the action waits for the simulator to exit.
        Thread run = new Thread(() -> simulate.actionPerformed(null));
        run.start();
        // Finds the child process whose command line contains brivolio.jar.
        ProcessHandle sim = waitFor(() -> ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("brivolio.jar")).findFirst().orElse(null));
        // After java come -jar, the configured jar and the image path in one piece.
        assertEquals(List.of("-jar", BIN.resolve("brivolio.jar").toString(), mem.toString()),
                List.of(sim.info().arguments().get()));
        assertTrue(run.isAlive(), "the editor waits for the simulator");
        // Ending the simulator lets the action return within 5 s.
        sim.destroy();
        run.join(5000);
        assertFalse(run.isAlive());
    }

    @Test
    void saveAndSaveAs() throws Exception {
        Path asm = open();
        SwingUtilities.invokeAndWait(() -> area.append("out;\n"));
        act("Save");
        // Save writes the appended line to the file that was opened.
        assertEquals(SOURCE + "out;\n", Files.readString(asm));
        File copy = dir.resolve("copy.asm").toFile();
        // Save As writes the copy and makes it the current file, as the title shows.
        choose("SaveAs", copy);
        assertEquals(SOURCE + "out;\n", Files.readString(copy.toPath()));
        assertEquals(copy.toString(), editor.getTitle());
    }

    @Test
    void simulateShowsErrorsOfAFileWithoutExtension() throws Exception {
        // The source prog has no extension; the status shows java's complaint about the missing
        // none.jar, so the simulator command did run.
        configure("hasm.jar", "h", "none.jar");
        Files.writeString(open("prog", SOURCE).resolveSibling("prog.mem"), "X$80:\n  $0000;\n");
        act("Simulate");
        String status = ((JTextArea) field("status")).getText();
        assertTrue(status.contains("Unable to access jarfile none.jar"), status);
    }

    @Test
    void newClearsTheText() throws Exception {
        open();
        act("New");
        assertEquals("", area.getText());
    }

    @Test
    void newAfterAToolbarCutAsksToSaveAndStartsAnUntitledFile() throws Exception {
        Path asm = open();
        // Selects the first 11 characters, ".data $00;" and its newline.
        SwingUtilities.invokeAndWait(() -> area.select(0, 11));
        act("Cut");
        Action create = field("New");
        // New is started with invokeLater since it asks whether to save.
        SwingUtilities.invokeLater(() -> create.actionPerformed(null));
        answer("Save", JOptionPane.YES_OPTION);
        // Answering yes saves the cut text to the open file before the title turns to Untitled.
        waitFor(() -> "Untitled".equals(editor.getTitle()) ? "" : null);
        assertEquals(SOURCE.substring(11), Files.readString(asm));
        SwingUtilities.invokeAndWait(() -> area.setText("nop;\n"));
        // Saving the untitled text opens the chooser, and the old file keeps its content.
        choose("Save", dir.resolve("new.asm").toFile());
        assertEquals("nop;\n", Files.readString(dir.resolve("new.asm")));
        assertEquals(SOURCE.substring(11), Files.readString(asm));
    }

    @Test
    void quittingAnUntitledTextAsksWhereToSaveAndTellsOfAFailure() throws Exception {
        SwingUtilities.invokeAndWait(() -> area.setText("nop;\n"));
        // Started with invokeLater because quitting opens modal questions.
        SwingUtilities.invokeLater(editor::hamExitPressedX);
        answer("Save", JOptionPane.YES_OPTION);
        // The folder none does not exist, so the save fails, a Message dialog reports it, and no
        // file named Untitled appears in the working folder.
        pick(dir.resolve("none/prog.asm").toFile());
        JOptionPane message = (JOptionPane) dialog("Message").getContentPane().getComponent(0);
        assertEquals("Editor can't save the file called " + dir.resolve("none/prog.asm"), message.getMessage());
        assertFalse(Files.exists(Path.of("Untitled")));
    }

    /** Waits for the modal message titled title and answers it with value. */
    void answer(String title, int value) throws Exception {
        // The option pane is the content pane's first component, and setting its value answers and
        // closes the dialog.
        JOptionPane pane = (JOptionPane) dialog(title).getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }

    static JDialog dialog(String title) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                    return (JDialog) w;
            return null;
        });
    }

    @Test
    void cutAndPaste() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            area.setText("lda x;");
            area.select(0, 4);
        });
        // Cutting "lda " leaves "x;", and pasting at 2 gives "x;lda ".
        act("Cut");
        assertEquals("x;", area.getText());
        SwingUtilities.invokeAndWait(() -> area.setCaretPosition(2));
        act("Paste");
        assertEquals("x;lda ", area.getText());
        SwingUtilities.invokeAndWait(() -> area.select(0, 2));
        act("Copy");
        SwingUtilities.invokeAndWait(() -> area.setCaretPosition(6));
        // Copying "x;" and pasting at 6 gives "x;lda x;".
        act("Paste");
        assertEquals("x;lda x;", area.getText());
    }

    @Test
    void undoAndRedo() throws Exception {
        SwingUtilities.invokeAndWait(() -> area.setText("nop;"));
        SwingUtilities.invokeAndWait(() -> area.append("\nout;"));
        // Undo takes back only the appended line.
        act("Undo");
        assertEquals("nop;", area.getText());
        act("Redo");
        assertEquals("nop;\nout;", area.getText());
    }

    @Test
    void findSelectsTheNextMatch() throws Exception {
        JTextField search = field("searchField");
        SwingUtilities.invokeAndWait(() -> {
            area.setText("nop;\nLDA x;\nlda y;\n");
            area.setCaretPosition(0);
            // The result, "lda " at offset 12, shows that the uppercase LDA at 5 is passed over
            // and the surrounding blanks of the search text are not matched as typed.
            search.setText(" lda. ");
        });
        act("Find");
        assertEquals("lda ", area.getSelectedText());
        assertEquals(12, area.getSelectionStart());
    }

    @Test
    void configSurvivesANewDialog() throws Exception {
        configure("my/hasm.jar", "x", "my/brivolio.jar");
        // A new dialog on the same conf file reads back the values saved by configure.
        ConfigDialog again = new ConfigDialog("./QuareRio.conf");
        assertEquals(List.of("my/hasm.jar", "x", "my/brivolio.jar"),
                List.of(again.getCompProg(), again.getCompProgOpt(), again.getSimProg()));
        SwingUtilities.invokeAndWait(() -> {
            ((JTextComponent) again.getContentPane().getComponent(1)).setText("other.jar");
            ((JButton) again.getContentPane().getComponent(7)).doClick();
        });
        assertEquals("my/hasm.jar", again.getCompProg(), "Cancel keeps the old value");
        // A missing conf file gives the default hasm.jar.
        assertEquals("hasm.jar", new ConfigDialog("none.conf").getCompProg());
    }

    @Test
    void helpShowsTheManual() throws Exception {
        // Help reads Manual.txt from the working folder, so a copy is put there first.
        Files.copy(Path.of("../Manual.txt"), Path.of("Manual.txt"), StandardCopyOption.REPLACE_EXISTING);
        Action help = field("Help");
        SwingUtilities.invokeLater(() -> help.actionPerformed(null));
        JDialog manual = dialog("Manual");
        JTextArea text = findTextArea(manual.getContentPane());
        assertTrue(text.getText().contains("gps     F       4"));
    }

    static JTextArea findTextArea(java.awt.Container c) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JTextArea)
                return (JTextArea) child;
            if (child instanceof java.awt.Container) {
                JTextArea inner = findTextArea((java.awt.Container) child);
                if (inner != null)
                    return inner;
            }
        }
        return null;
    }

    @Test
    void hamSyntaxTokens() throws Exception {
        // Three lines: an instruction with a trailing comment, a directive with a hex literal, and
        // a # comment.
        SwingUtilities.invokeAndWait(() -> area.setText("loop: LDA x ; load\n.def n $1F;\n# note"));
        // loop: stays an identifier because the colon is part of the word, and LDA matches in
        // upper case because the map ignores case.
        assertEquals(List.of("loop:/" + Token.IDENTIFIER, " /" + Token.WHITESPACE, "LDA/" + Token.RESERVED_WORD,
                " /" + Token.WHITESPACE, "x/" + Token.IDENTIFIER, " /" + Token.WHITESPACE,
                "; load/" + Token.COMMENT_EOL), tokens(0));
        assertEquals(List.of(".def/" + Token.RESERVED_WORD_2, " /" + Token.WHITESPACE, "n/" + Token.IDENTIFIER,
                " /" + Token.WHITESPACE, "$1F/" + Token.LITERAL_NUMBER_HEXADECIMAL, ";/" + Token.COMMENT_EOL), tokens(1));
        assertEquals(List.of("# note/" + Token.COMMENT_EOL), tokens(2));
    }

    /** The tokens of a line, read on the event thread, since painting reuses the token objects. */
    List<String> tokens(int line) throws Exception {
        List<String> list = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // isPaintable stops before the closing null token.
            for (Token t = area.getTokenListForLine(line); t != null && t.isPaintable(); t = t.getNextToken())
                list.add(t.getLexeme() + "/" + t.getType());
        });
        return list;
    }
}
