/*
 * Drives the simulator window end to end. start runs MainFrame.main on a small image and polls
 * until a showing MainFrame is found. The helpers read private components by reflection and click
 * them with invokeAndWait, so each check sees the display after the click's listeners have run.
 * Tests cover loading into the program and data tables, whole and micro steps, reset, the IN
 * field, run and stop, the command-set dialog and the serial dialog against a loopback script.
 * stop disposes of every window after each test.
 */
package brivolio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The simulator's window as main starts it with a .mem image, driven through its buttons.
 */
class MainFrameTest {

    // in; add x; sta x; jsr sub; loop: jmp loop; sub: out; rts;  with x = 5 at data address 00
    static final String IMAGE = "# brivolio\nX$10:\n  $0900,\n  $0300,\n  $0200,\n  $0D15,\n  $0514,\n"
            + "  $0A00,\n  $0E00;\nY$00:\n  $0005;\n";

    /**
     * JUnit supplies a fresh folder for each test, holding prog.mem and the serial device path.
     */
    @TempDir
    Path dir;
    MainFrame frame;

    @BeforeEach
    void start() throws Exception {
        Path mem = Files.writeString(dir.resolve("prog.mem"), IMAGE);
        MainFrame.main(new String[] {mem.toString()});
        // Polls on the event thread rather than assuming the frame is showing as soon as main
        // returns.
        frame = waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof MainFrame && f.isShowing() && f != frame)
                    return (MainFrame) f;
            return null;
        });
    }

    @AfterEach
    void stop() throws Exception {
        // Disposes of every window, dialogs included, on the event thread.
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
    }

    /**
     * Calls found up to 100 times, 50 ms apart, which is about 5 s. Both null and Boolean.FALSE
     * mean keep waiting, so a condition lambda can return a boolean. A checked exception from
     * found is wrapped so it can leave the Runnable.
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
            if (result.get() != null && !Boolean.FALSE.equals(result.get()))
                return result.get();
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("timed out");
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the owner's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    void click(String button) throws Exception {
        AbstractButton b = field(frame, button);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    String text(String label) throws Exception {
        Object c = field(frame, label);
        // Works for labels and buttons; any other component type fails the cast.
        return c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText();
    }

    Object cell(String table, int row, int col) throws Exception {
        JTable t = field(frame, table);
        return t.getValueAt(row, col);
    }

    @Test
    void loadFillsTablesAndEnablesControls() throws Exception {
        JTable program = field(frame, "TProgram");
        JTable data = field(frame, "TData");
        // The program table here has 0x100 - 0x10 = 240 rows, starting at the program start 0x10,
        // and the data table has 16.
        assertEquals(0x100 - 0x10, program.getRowCount());
        assertEquals("10", cell("TProgram", 0, 0));
        // Cells show hex without leading zeros, so the word 0x0900 appears as 900.
        assertEquals("900", cell("TProgram", 0, 1));
        assertEquals(0x10, data.getRowCount());
        assertEquals("5", cell("TData", 0, 1));
        assertEquals("10", text("LPC"));
        assertTrue(((AbstractButton) field(frame, "BStep")).isEnabled());
    }

    @Test
    void stepRunsWholeInstructions() throws Exception {
        click("BStep");
        click("BStep");
        // in (AC 0 from an empty IN) and then add x give AC 5. PC is at 0x12, and the clocks are 4
        // + 6 = 10.
        assertEquals("ADD", text("LIR"));
        assertEquals("005", text("LAC"));
        assertEquals("012", text("LPC"));
        assertEquals("10", text("LClks"));
    }

    @Test
    void microstepShowsRtl() throws Exception {
        click("BMicroStep");
        assertEquals("T1: AR <- PC", text("JInfo"));
        click("BMicroStep");
        assertEquals("T2: DR <- M(AR), PC <- PC+1", text("JInfo"));
        // PC has already advanced in T2 although the instruction is unfinished.
        assertEquals("011", text("LPC"));
        assertEquals("2", text("LClks"));
    }

    @Test
    void resetStartsOver() throws Exception {
        click("BStep");
        click("BStep");
        // After reset PC again shows the program start and the clock count starts over, so one
        // step costs 4.
        click("BReset");
        assertEquals("10", text("LPC"));
        assertEquals("0", text("LAC"));
        click("BStep");
        assertEquals("4", text("LClks"));
    }

    @Test
    void inFieldFeedsInAndStaShowsInData() throws Exception {
        JFormattedTextField in = field(frame, "TIN");
        // postActionEvent fires the field's action listeners as Enter would, so the hex text
        // reaches IN.
        SwingUtilities.invokeAndWait(() -> {
            in.setText("1A3");
            in.postActionEvent();
        });
        click("BStep");
        assertEquals("1A3", text("LAC"));
        click("BStep");
        click("BStep");
        // in, add x and sta x give 0x1A3 + 5 = 0x1A8, stored back to data address 0.
        assertEquals("1A8", cell("TData", 0, 1));
    }

    @Test
    void runUntilStop() throws Exception {
        // The button's text toggles to Stop while running.
        click("BPlay");
        assertEquals("Stop", text("BPlay"));
        // OUT becomes 005 once the subroutine's out runs with AC 5.
        waitFor(() -> "005".equals(text("LOUT")));
        click("BPlay");
        assertEquals("Run", text("BPlay"));
        String clks = text("LClks");
        Thread.sleep(300);
        // A clock count unchanged over 300 ms shows the run has really stopped.
        assertEquals(clks, text("LClks"));
        assertTrue(((AbstractButton) field(frame, "BStep")).isEnabled());
    }

    @Test
    void cmdsShowsTheCommandSet() throws Exception {
        AbstractButton cmds = field(frame, "BCmdSet");
        // invokeLater lets this thread go on to look for the dialog, so the test is not blocked if
        // showing the dialog does not return until it closes.
        SwingUtilities.invokeLater(cmds::doClick);
        JDialog dialog = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && "Command Set".equals(((JDialog) w).getTitle()))
                    return (JDialog) w;
            return null;
        });
        JTextArea table = (JTextArea) find(dialog, JTextArea.class);
        // The text has a tab-separated row for gps.
        assertTrue(table.getText().contains("gps\tF\t4"));
    }

    /**
     * Depth-first search that returns the first component of the given type, or null.
     */
    static java.awt.Component find(java.awt.Container c, Class<?> type) {
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child))
                return child;
            if (child instanceof java.awt.Container) {
                java.awt.Component inner = find((java.awt.Container) child, type);
                if (inner != null)
                    return inner;
            }
        }
        return null;
    }

    @Test
    void serialTalksToTheLoopback() throws Exception {
        String tty = dir.resolve("ttyHAM").toString();
        // Starts a bash script on the device path tty, which the test expects to echo back what is
        // sent; waitFor then polls until that path exists.
        Process loop = new ProcessBuilder("bash", "../stubs/serial-loopback.sh", tty).inheritIO().start();
        try {
            waitFor(() -> Files.exists(Path.of(tty)));
            click("BSerial");
            SerialDialog serial = field(frame, "serial");
            JComboBox<String> port = field(serial, "CPort");
            AbstractButton connect = field(serial, "BConnect");
            JLabel message = field(serial, "LMessage");
            SwingUtilities.invokeAndWait(() -> {
                port.getEditor().setItem("");
                connect.doClick();
            });
            // An empty port is rejected with a message, and the toggle button stays unselected.
            assertEquals("No port given", message.getText());
            assertFalse(connect.isSelected());

            SwingUtilities.invokeAndWait(() -> {
                port.getEditor().setItem(tty);
                connect.doClick();
            });
            assertEquals("Connected to " + tty, message.getText());
            JTextField send = field(serial, "TSend");
            SwingUtilities.invokeAndWait(() -> {
                send.setText("hello HAM");
                send.postActionEvent();
            });
            JTextArea received = field(serial, "TReceive");
            // The echo comes back ending in a carriage return.
            waitFor(() -> received.getText().equals("hello HAM\r"));

            // A second click hides the dialog, and the connection is closed, which deselects the
            // connect button.
            click("BSerial");
            assertFalse(serial.isVisible());
            waitFor(() -> !connect.isSelected());
        } finally {
            // Ends the script whether or not the checks pass.
            loop.destroy();
        }
    }
}
