/*
 * Simulates a small accumulator machine with 256 words of memory. readFileToMem fills memory from
 * a text image and records where the program and data start. microStep advances one clock cycle:
 * T1 to T3 fetch the instruction, and later cycles are handed to execute, with cycle remembering
 * how far the current instruction has got. normalStep repeats microStep until cycle falls back to
 * 0, so both kinds of step share the registers, the clock count and the state text. execute writes
 * AC only through setAc, which keeps AC to 12 bits and recomputes the Z and P flags of SR.
 */
package brivolio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

/**
 * The HAM machine: 256 words of memory, its registers, flags and return stack, run one clock
 * cycle (micro step) or one instruction at a time.
 */
public class BrivoLio {
    private static final int MEM_SIZE = 256;
    /**
     * Addresses and PC wrap within 0 to 255.
     */
    private static final int ADDR_MASK = 0xFF;
    /**
     * AC and IN are 12 bits wide; a carry out of bit 11 is what ADD reports as C.
     */
    private static final int AC_MASK = 0xFFF;
    /**
     * Memory words keep 16 bits: the high byte is the opcode and the low byte is the address part.
     */
    private static final int WORD_MASK = 0xFFFF;

    /**
     * isCmdValid compares IR against this count, so an IR value at or above it ends the
     * instruction after T3.
     */
    private final int cmds;             // number of opcodes, 0 up to cmds-1 are valid
    private final int[] mem = new int[MEM_SIZE];
    /**
     * Return stack for JSR and RTS; the last element is the top, and getSp reports its size.
     */
    private final Vector<Integer> stack = new Vector<>();
    /**
     * DR holds the whole 16-bit word fetched, while IR keeps only its high byte.
     */
    private int ac, in, out, pc, ar, dr, ir, sr;
    private int prgAddr, dataAddr;
    /**
     * Counts every micro step, including the three of a fetch that finds no opcode.
     */
    private int clks;
    private int cycle;                  // last cycle run of the current instruction, 0: next is a fetch
    /**
     * RTL text of the last micro step run, prefixed with its cycle number.
     */
    private String state = "";

    public BrivoLio(int cmds) {
        this.cmds = cmds;
        // Every register, memory word and the stack start at zero.
        resetHam();
    }

    public void resetHam() {
        // Memory is cleared along with the registers, so a loaded image is lost on reset.
        Arrays.fill(mem, 0);
        stack.clear();
        ac = in = out = pc = ar = dr = ir = sr = 0;
        prgAddr = dataAddr = 0;
        clks = 0;
        cycle = 0;
        state = "";
    }

    /**
     * Reads a Brivolio image as hasm -h writes it: X$hh: starts the program, Y$hh: the data, and
     * each $hhhh ending in , or ; is the next word from there on.
     */
    public boolean readFileToMem(String name) {
        try (BufferedReader br = new BufferedReader(new FileReader(name))) {
            String row;
            // addr starts at 0, so any words before the first header are stored from address 0
            // onward.
            int addr = 0;
            int lines = 0;
            while ((row = br.readLine()) != null) {
                lines++;
                row = row.trim();
                // Blank lines and lines starting with #, such as the # brivolio header, are
                // skipped.
                if (row.isEmpty() || row.startsWith("#"))
                    continue;
                if (row.matches("[XY]\\$[0-9A-Fa-f]+:")) {
                    // substring strips the leading X$ or Y$ and the trailing colon; for example,
                    // X$80: sets addr and prgAddr to 0x80.
                    addr = Integer.parseInt(row.substring(2, row.length() - 1), 16) & ADDR_MASK;
                    if (row.charAt(0) == 'X')
                        prgAddr = addr;
                    else
                        dataAddr = addr;
                } else if (row.matches("\\$[0-9A-Fa-f]+[,;]")) {
                    // A line such as "  $0D82," (trimmed above) stores 0x0D82. A comma and a
                    // semicolon are treated alike, so the word after a semicolon still goes to the
                    // next address, and addr wraps from 0xFF to 0.
                    mem[addr] = Integer.parseInt(row.substring(1, row.length() - 1), 16) & WORD_MASK;
                    addr = (addr + 1) & ADDR_MASK;
                } else {
                    // Stops at the first bad line and returns false; words stored before that line
                    // stay in memory.
                    System.err.println("  ERROR: Syntax error in line " + lines + " of " + name);
                    return false;
                }
            }
        } catch (IOException e) {
            // A missing file also lands here, because FileReader throws FileNotFoundException,
            // which is an IOException.
            System.err.println("  ERROR: Error reading the file: " + e);
            return false;
        }
        return true;
    }

    public ArrayList<Mem> getMem() {
        // Builds a fresh list of 256 Mem values holding plain ints, so later writes to memory do
        // not change it.
        ArrayList<Mem> list = new ArrayList<>();
        for (int addr = 0; addr < MEM_SIZE; addr++)
            list.add(new Mem(addr, mem[addr]));
        return list;
    }

    /**
     * Runs one clock cycle. Every instruction starts with the fetch T1 to T3 and ends after
     * MainFrame.CLK[ir] cycles, or after T3 when IR holds no opcode.
     */
    public void microStep() {
        // t is the cycle to run now. x is taken from DR before the switch, while DR still holds
        // the instruction word fetched in T2; for example, $0301 gives x = 0x01.
        int t = cycle + 1;
        int x = dr & ADDR_MASK;
        switch (t) {
            case 1:
                ar = pc;
                state = "T1: AR <- PC";
                break;
            case 2:
                dr = mem[ar];
                // PC wraps, so 0xFF + 1 becomes 0.
                pc = (pc + 1) & ADDR_MASK;
                state = "T2: DR <- M(AR), PC <- PC+1";
                break;
            case 3:
                // Only the high byte goes to IR: DR = 0x0D82 gives IR 0x0D and leaves 0x82 as x.
                ir = (dr >> 8) & 0xFF;
                state = "T3: IR <- DR";
                break;
            default:
                // T4 and later are reached only when isCmdValid held after T3, because otherwise
                // cycle was reset to 0; IR indexes ECMD.values() here.
                state = "T" + t + ": " + execute(MainFrame.ECMD.values()[ir], t, x);
        }
        clks++;
        // Keeps t while the fetch is under way or the opcode has cycles left, and otherwise
        // returns to 0 so the next call fetches. With a CLK entry of 4, T4 ends because 4 < 4
        // fails, and any entry of 3 or less ends the instruction after T3.
        cycle = (t < 3 || (isCmdValid(ir) && t < MainFrame.CLK[ir])) ? t : 0;
    }

    /**
     * Performs cycle t (4 and up) of cmd, with x the address part of the instruction word while
     * DR still holds it, and returns its RTL.
     */
    private String execute(MainFrame.ECMD cmd, int t, int x) {
        // Each case returns at the cycle it handles, and its final step runs for every t past the
        // earlier ones, so the instruction's length comes only from MainFrame.CLK.
        switch (cmd) {
            case LDA:
            case ADD:
            case AND:
                // T4 copies the address part and T5 reads the operand; T6 and later combine it
                // with AC.
                if (t == 4) {
                    ar = x;
                    return "AR <- x";
                }
                if (t == 5) {
                    dr = mem[ar];
                    return "DR <- M(AR)";
                }
                if (cmd == MainFrame.ECMD.LDA) {
                    setAc(dr);
                    return "AC <- DR";
                }
                if (cmd == MainFrame.ECMD.ADD) {
                    // Only DR's low 12 bits are added, and a sum over 0xFFF sets C while any other
                    // sum clears it. For example, 0xFFF + 0x001 = 0x1000 sets C, and setAc then
                    // leaves AC at 0 with Z set.
                    int sum = ac + (dr & AC_MASK);
                    sr = (sum > AC_MASK) ? sr | (1 << MainFrame.SC_FLAG) : sr & ~(1 << MainFrame.SC_FLAG);
                    setAc(sum);
                    return "AC <- AC+DR";
                }
                // AND uses all of DR, but setAc masks the result to 12 bits.
                setAc(ac & dr);
                return "AC <- AC&DR";
            case STA:
                if (t == 4) {
                    ar = x;
                    return "AR <- x";
                }
                if (t == 5) {
                    // DR takes the 12-bit AC, so the stored word has its upper four bits zero.
                    dr = ac;
                    return "DR <- AC";
                }
                mem[ar] = dr;
                return "M(AR) <- DR";
            case JMP:
                // Needs only one cycle past the fetch; x is the target.
                pc = x;
                return "PC <- x";
            case JPZ:
                if (t == 4) {
                    ar = x;
                    return "AR <- x";
                }
                // Jumps only when Z was set by the last setAc; otherwise PC keeps the address
                // after the JPZ word, though the RTL text is the same either way.
                if ((sr & (1 << MainFrame.SZ_FLAG)) != 0)
                    pc = ar;
                return "PC <- AR, if Z";
            case NEG:
                // Inverts all 12 bits, so 0xABC becomes 0x543.
                setAc(~ac);
                return "AC <- !AC";
            case RAR:
                // Rotates right within 12 bits, with bit 0 moving to bit 11: 0x543 becomes 0x2A1 |
                // 0x800 = 0xAA1.
                setAc((ac >> 1) | ((ac & 1) << 11));
                return "AC <- AC>>1, ring";
            case IN:
                setAc(in);
                return "AC <- IN";
            case OUT:
                // OUT takes AC unchanged and leaves the flags alone.
                out = ac;
                return "OUT <- AC";
            case LDI:
            case STI:
                // Indirect access: T5 reads the pointer word at x, T6 makes its low byte the new
                // address, and then LDI loads or STI stores through it. For example, with mem[2] =
                // 4, the word $0B02 loads mem[4].
                if (t == 4) {
                    ar = x;
                    return "AR <- x";
                }
                if (t == 5) {
                    dr = mem[ar];
                    return "DR <- M(AR)";
                }
                if (t == 6) {
                    ar = dr & ADDR_MASK;
                    return "AR <- DR";
                }
                if (cmd == MainFrame.ECMD.LDI) {
                    if (t == 7) {
                        dr = mem[ar];
                        return "DR <- M(AR)";
                    }
                    setAc(dr);
                    return "AC <- DR";
                }
                if (t == 7) {
                    dr = ac;
                    return "DR <- AC";
                }
                mem[ar] = dr;
                return "M(AR) <- DR";
            case JSR:
                if (t == 4) {
                    // Pushes the PC already advanced in T2, which is the address after the JSR
                    // word, and then jumps.
                    stack.add(pc);
                    return "Stack <- PC";
                }
                pc = x;
                return "PC <- x";
            case RTS:
                // On an empty stack PC is left as it is.
                if (!stack.isEmpty())
                    pc = stack.remove(stack.size() - 1);
                return "PC <- Stack";
            case GPS:
                // setAc then recomputes Z and P from the copied value, so SR itself can change.
                setAc(sr);
                return "AC <- SR";
            default:
                // Any ECMD without a case above does nothing, so it only spends its CLK cycles.
                return "";
        }
    }

    /** Writes AC (12 bits) and sets Z when it is 0 and P when it has an odd number of ones. */
    private void setAc(int value) {
        ac = value & AC_MASK;
        // Z and P are recomputed on every write while C is kept; for example, 0x007 has three
        // ones, so P is set and Z is cleared.
        sr &= ~((1 << MainFrame.SZ_FLAG) | (1 << MainFrame.SP_FLAG));
        if (ac == 0)
            sr |= 1 << MainFrame.SZ_FLAG;
        if (Integer.bitCount(ac) % 2 == 1)
            sr |= 1 << MainFrame.SP_FLAG;
    }

    /** Runs to the end of the current instruction, or a whole one when none is under way. */
    public void normalStep() {
        // The do-while runs at least one micro step: from cycle 0 it fetches and completes a whole
        // instruction, and mid-instruction it runs only the rest.
        do {
            microStep();
        } while (cycle != 0);
    }

    public boolean isCmdValid(int ir) {
        return ir >= 0 && ir < cmds;
    }

    public BitSet getStatus() {
        // Bit i of the BitSet is set exactly when bit i of SR is.
        return BitSet.valueOf(new long[] {sr});
    }

    public Vector<Integer> getStackEntries() {
        // Returns the live stack rather than a copy, so callers see later pushes and pops.
        return stack;
    }

    public String getState() {
        return state;
    }

    public int getPrgAddr() {
        return prgAddr;
    }

    public int getDataAddr() {
        return dataAddr;
    }

    public void setPc(int pc) {
        // Masked to 8 bits, so 0x110 becomes 0x10.
        this.pc = pc & ADDR_MASK;
    }

    public void setIn(int in) {
        // Masked to 12 bits, the width of AC.
        this.in = in & AC_MASK;
    }

    public int getClks() {
        return clks;
    }

    public int getIr() {
        return ir;
    }

    public int getAc() {
        return ac;
    }

    public int getPc() {
        return pc;
    }

    public int getDr() {
        return dr;
    }

    public int getAr() {
        return ar;
    }

    public int getSp() {
        // Stack depth, which is 0 when the stack is empty.
        return stack.size();
    }

    public int getSr() {
        return sr;
    }

    public int getOut() {
        return out;
    }
}
