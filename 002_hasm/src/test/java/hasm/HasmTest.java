/*
 * Runs the assembler's main in-process on small sources and checks the three image formats it
 * writes and how it handles errors. run redirects System.out and System.err into one buffer and
 * restores both in finally, so the printed report can be searched. source always writes prog.asm
 * into the temporary folder, and every test checks prog.mem beside it, including runs given no
 * output name, where no prog.mem must appear.
 */
package hasm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs hasm as its main joins it, on sources written to a temporary folder.
 */
class HasmTest
{
    /**
     * Data starts at $05 (x = $1234, y = $003) and code at $80. Text after a semicolon is a
     * comment, and jmp done names a label defined later. x is written as $0234, so only its low 12
     * bits survive.
     */
    static final String PROG = ".data $05;\n.def x $1234;\n.def y $003;\n.code $80;\n"
            + "start: jsr sub; call\n       jmp done; forward\nsub:   lda x;\n       rts;\n"
            + "done:  add y;\n       out;\n";

    @TempDir
    Path dir;

    /** Runs Hasm.main and gives back what it printed on standard output and error. */
    String run(String... args) throws Exception
    {
        // Both streams go to one buffer, so errors and OK lines appear in the order printed.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true);
        System.setOut(capture);
        System.setErr(capture);
        try
        {
            Hasm.main(args);
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    Path source(String text) throws Exception
    {
        return Files.writeString(dir.resolve("prog.asm"), text);
    }

    List<String> assemble(String opt) throws Exception
    {
        Path mem = dir.resolve("prog.mem");
        String out = run(opt, source(PROG).toString(), mem.toString());
        // Success is recognised by hasm's OK line for the output file.
        assertTrue(out.contains("prog.mem......OK"), out);
        return Files.readAllLines(mem);
    }

    @Test
    void xilinxImageDoublesAddresses() throws Exception
    {
        // Each address line is @ followed by twice the address: code start $80 becomes @100 and
        // data start $05 becomes @0A. Words follow as bare hex.
        assertEquals(List.of("@100", "0D82", "0584", "0105", "0E00", "0306", "0A00", "@0A", "0234", "0003"),
                assemble("-x"));
    }

    @Test
    void rteasyImage() throws Exception
    {
        List<String> lines = assemble("-r");
        // The first line is the header; subList(3, ...) skips the next two lines and compares the
        // address blocks, with ; ending each block.
        assertEquals("# rteasy", lines.get(0));
        assertEquals(List.of("$80:", "  $0D82,", "  $0584,", "  $0105,", "  $0E00,", "  $0306,", "  $0A00;",
                "$05:", "  $0234,", "  $0003;"), lines.subList(3, lines.size()));
    }

    @Test
    void brivolioImage() throws Exception
    {
        List<String> lines = assemble("-h");
        assertEquals("# brivolio", lines.get(0));
        // The same blocks as with -r, but with X and Y marking program and data, the form
        // BrivoLio.readFileToMem reads.
        assertEquals(List.of("X$80:", "  $0D82,", "  $0584,", "  $0105,", "  $0E00,", "  $0306,", "  $0A00;",
                "Y$05:", "  $0234,", "  $0003;"), lines.subList(3, lines.size()));
    }

    @Test
    void syntaxErrorsWriteNoImage() throws Exception
    {
        String[][] cases = {
            {".code $80;\nlda x\n", "line 2 semicolon?"},
            {".def x $1;\n.def x $2;\n", "line 2 (variable?)"},
            {".code $80;\nloop: ;\n", "line 2 opcode?"},
            {".code $80;\n\nlda;\n", "line 3 opcode?"},
            {".code $80;\nfoo x;\n", "line 2 opcode?"},
            {".def x $1g;\n", "line 1 (number?)"},
        };
        for (String[] c : cases)
        {
            String out = run("-h", source(c[0]).toString());
            assertTrue(out.contains(c[1]) && out.contains("Checking syntax failed!"), out);
            // All cases share prog.mem, so each is checked to leave no image.
            assertFalse(Files.exists(dir.resolve("prog.mem")), c[0]);
        }
    }

    @Test
    void unresolvedOperandFailsEveryFormat() throws Exception
    {
        // ldi q names an undefined operand after a valid lda x.
        String src = source(".def x $1;\n.code $80;\nlda x;\nldi q;\nnop;\n").toString();
        for (String opt : new String[] {"-x", "-r", "-h"})
        {
            String out = run(opt, src);
            assertTrue(out.contains("operand q not found"), out);
            assertFalse(out.contains("...OK\nASM: Instance"), opt + out);
            // Every format reports the failure, and with -h the file it started is deleted.
            assertTrue(out.contains("memory file failed!"), opt + out);
        }
        assertFalse(Files.exists(dir.resolve("prog.mem")), "-h removes its partial file");
    }

    @Test
    void unknownOptionPrintsUsage() throws Exception
    {
        // An unknown option prints usage and writes nothing.
        String out = run("-q", source(PROG).toString());
        assertTrue(out.contains("Usage: hasm.jar"), out);
        assertFalse(Files.exists(dir.resolve("prog.mem")));
    }
}
