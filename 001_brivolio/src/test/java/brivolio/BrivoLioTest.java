/*
 * Checks the machine against hand-built images. load writes an image to a temporary file, reads it
 * with readFileToMem and sets PC. step runs one normalStep, then checks the fetched opcode and
 * that the clock count grew by exactly MainFrame.CLK for it. One test runs one instruction of each
 * of the sixteen opcodes in order, so each assertion depends on the earlier ones. The others check
 * the flags, the return stack together with the micro-step states, and the reader's failures.
 */
package brivolio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The machine's rules: each opcode's effect and cycles, the flags, the stack, and the image reader.
 */
class BrivoLioTest {

    /**
     * JUnit supplies a fresh folder for each test, so t.mem is written anew every time.
     */
    @TempDir
    Path dir;

    /** A machine loaded with an image in hasm's Brivolio format, PC at pc. */
    BrivoLio load(int pc, String image) throws Exception {
        // The reader skips the # brivolio header and the blank line.
        Path mem = Files.writeString(dir.resolve("t.mem"), "# brivolio\n\n" + image);
        // One opcode per SCMD entry, so every index from 0 to SCMD.length-1 counts as valid.
        BrivoLio hs = new BrivoLio(MainFrame.SCMD.length);
        assertTrue(hs.readFileToMem(mem.toString()));
        hs.setPc(pc);
        return hs;
    }

    /** Runs one instruction and checks that it took the cycles the Cmds table gives. */
    void step(BrivoLio hs, int op) {
        int clks = hs.getClks();
        hs.normalStep();
        assertEquals(op, hs.getIr());
        // The opcode's SCMD name serves as the failure message.
        assertEquals(MainFrame.CLK[op], hs.getClks() - clks, MainFrame.SCMD[op]);
    }

    @Test
    void eachOpcodeEffectAndCycles() throws Exception {
        // Program at 0x10, subroutine at 0x20 and data at 0. For example, $0301 adds the word at
        // 01 (3) to AC 5, giving 8, and later $0401 ANDs 0x122 with 3, giving 2.
        BrivoLio hs = load(0x10, "X$10:\n $0000,\n $0100,\n $0301,\n $0203,\n $0B02,\n $0C06,\n $0700,\n $0800,\n"
                + " $0900,\n $0A00,\n $0401,\n $0D20,\n $061E,\n $0000,\n $0510;\n"
                + "X$20:\n $0F00,\n $0E00;\n"
                + "Y$00:\n $0005,\n $0003,\n $0004,\n $0000,\n $0ABC,\n $0000,\n $0007;\n");
        // Set before stepping so the IN opcode later loads 0x122.
        hs.setIn(0x122);
        step(hs, 0x0);
        assertEquals(0x11, hs.getPc());
        step(hs, 0x1);
        assertEquals(0x005, hs.getAc());
        step(hs, 0x3);
        assertEquals(0x008, hs.getAc());
        step(hs, 0x2);
        assertEquals(0x008, hs.getMem().get(3).getData());
        step(hs, 0xB);
        assertEquals(0xABC, hs.getAc());
        step(hs, 0xC);
        assertEquals(0xABC, hs.getMem().get(7).getData());
        step(hs, 0x7);
        assertEquals(0x543, hs.getAc());
        step(hs, 0x8);
        assertEquals(0xAA1, hs.getAc());
        step(hs, 0x9);
        assertEquals(0x122, hs.getAc());
        step(hs, 0xA);
        assertEquals(0x122, hs.getOut());
        step(hs, 0x4);
        assertEquals(0x002, hs.getAc());
        step(hs, 0xD);
        assertEquals(0x20, hs.getPc());
        step(hs, 0xF);
        // AC 0x002 after the AND has one set bit, so only P is set, and GPS copies that.
        assertEquals(0x001, hs.getAc(), "AC <- SR: P from the and");
        step(hs, 0xE);
        // The JSR at 0x1B pushed 0x1C, the address after it.
        assertEquals(0x1C, hs.getPc());
        step(hs, 0x6);
        assertEquals(0x1D, hs.getPc(), "jpz not taken without Z");
        // Runs the $0000 word at 0x1D, so the next instruction is the JMP at 0x1E back to 0x10.
        hs.normalStep();
        step(hs, 0x5);
        assertEquals(0x10, hs.getPc());
    }

    @Test
    void flags() throws Exception {
        // lda $FFF, add 1, then a jpz that is taken; at 4 come lda 7 and lda $FFF, and SR is
        // checked after each.
        BrivoLio hs = load(0, "X$00:\n $0110,\n $0311,\n $0620,\n $0000,\n $0112,\n $0110,\n $0620;\n"
                + "Y$10:\n $0FFF,\n $0001,\n $0007;\n");
        hs.normalStep();
        assertEquals(0, hs.getSr(), "lda $FFF: twelve ones, even");
        hs.normalStep();
        assertEquals(0, hs.getAc());
        assertEquals(0b110, hs.getSr(), "C and Z after $FFF + 1");
        // getStatus lists the set bits of 0b110 in ascending order.
        assertEquals(List.of(MainFrame.SZ_FLAG, MainFrame.SC_FLAG), hs.getStatus().stream().boxed().toList());
        hs.normalStep();
        assertEquals(0x20, hs.getPc(), "jpz taken on Z");
        // Jumps to the lda at 4, with C still set from the add.
        hs.setPc(4);
        hs.normalStep();
        assertEquals(0b101, hs.getSr(), "lda 7: odd P, C kept");
        hs.normalStep();
        assertEquals(0b100, hs.getSr(), "lda $FFF clears P");
    }

    @Test
    void stackAndMicroSteps() throws Exception {
        // jsr $10 at 0, jsr $20 at $10, and rts at $20 and at 1. The word $2000 at 0x21 has the
        // high byte 0x20.
        BrivoLio hs = load(0, "X$00:\n $0D10,\n $0E00;\nX$10:\n $0D20;\nX$20:\n $0E00,\n $2000;\n");
        hs.normalStep();
        hs.normalStep();
        // Each JSR pushed the address after it: 0x01 and then 0x11.
        assertEquals(List.of(0x01, 0x11), hs.getStackEntries());
        assertEquals(2, hs.getSp());
        hs.normalStep();
        assertEquals(0x11, hs.getPc());
        assertEquals(List.of(0x01), hs.getStackEntries());
        hs.setPc(0x01);
        // The first rts pops 0x01 and lands on itself. The second finds the stack empty, so PC
        // stays at 0x02 from the fetch.
        hs.normalStep();
        hs.normalStep();
        assertEquals(0x02, hs.getPc(), "rts on an empty stack leaves PC");

        hs.setPc(0x21);
        int clks = hs.getClks();
        hs.microStep();
        assertEquals("T1: AR <- PC", hs.getState());
        hs.microStep();
        assertEquals("T2: DR <- M(AR), PC <- PC+1", hs.getState());
        hs.microStep();
        assertEquals("T3: IR <- DR", hs.getState());
        assertFalse(hs.isCmdValid(hs.getIr()), "$20 is no opcode");
        hs.microStep();
        assertEquals("T1: AR <- PC", hs.getState(), "no opcode ends after T3");
        // A fetch that finds no opcode costs three cycles, so the fourth micro step is already the
        // next T1.
        assertEquals(clks + 4, hs.getClks());

        hs.resetHam();
        // A sum of zero shows that the clock, PC, stack and memory were all cleared.
        assertEquals(0, hs.getClks() + hs.getPc() + hs.getSp() + hs.getMem().get(0x20).getData());
    }

    @Test
    void readFileToMemRejectsMissingFileAndBadLine() throws Exception {
        BrivoLio hs = new BrivoLio(MainFrame.SCMD.length);
        // A missing file fails through the IOException path.
        assertFalse(hs.readFileToMem(dir.resolve("none.mem").toString()));
        // "lda x;" is source text rather than a word line, so the third line is rejected.
        Path bad = Files.writeString(dir.resolve("bad.mem"), "X$80:\n  $0105,\nlda x;\n");
        assertFalse(hs.readFileToMem(bad.toString()));
    }
}
