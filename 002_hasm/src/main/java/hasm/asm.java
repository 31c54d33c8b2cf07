/*
 * Assembles a line-oriented assembly source file into a text memory image in one of three output
 * layouts. checkSyntax must run first. It reads the source, gives each .def variable a data
 * address and each instruction a code address, records labels, and fills the shared defMap,
 * labelMap and code list. An output method then redirects System.out to the output file and turns
 * each stored operand into an address using those maps. It writes each instruction as a 16-bit
 * word of opcode byte and address byte, then the variable values in address order, and finally
 * restores the console stream.
 */
package hasm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance serves one source file. The counters, maps and code list are filled by checkSyntax
 * and never cleared. Calling it a second time on the same instance adds the instructions again and
 * rejects the first .def line as a repeated variable, because its name is already in defMap.
 */
public class asm
{
    //opcodes
    private final String NOP = "nop";
    /**
     * Mnemonics are lowercase because formatString lowercases every source line before matching.
     * These fields are final and set from literals, so they are constant expressions. That is what
     * lets them be case labels in the switch statements below, so they must keep that form.
     */
    private final String LDA = "lda";
    private final String LDI = "ldi";
    private final String STA = "sta";
    private final String STI = "sti";
    private final String ADD = "add";
    private final String AND = "and";
    private final String JMP = "jmp";
    private final String JPZ = "jpz";
    private final String NEG = "neg";
    private final String RAR = "rar";
    private final String IN = "in";
    private final String OUT = "out";
    private final String JSR = "jsr";
    private final String RTS = "rts";
    private final String GPS = "gps";
    
    /**
     * Highest address. It is the bit mask applied to .data addresses and the bound past which the
     * data and code counters wrap back to 0.
     */
    private final int MEM_DEPTH = 255;
    
    // defines
    private final int START_DATA_ADDR = 0;
    /**
     * Defaults used when the source has no .data or .code line. The data counter also wraps back
     * to START_DATA_ADDR.
     */
    private final int START_CODE_ADDR = 128;
        
    private final String infile;
    /**
     * Number of the source line being read, starting at 1. The error messages in checkSyntax print
     * it.
     */
    private int lines;
    /**
     * Start address from the last .data line, or START_DATA_ADDR. The output methods print it as
     * the one header of the data block.
     */
    private int dataAddr;
    /**
     * Start address from the last .code line, or START_CODE_ADDR. The output methods print it as
     * the one header of the code block.
     */
    private int codeAddr;
    /**
     * Maps a variable name to its value and assigned data address. Keys are lowercase, and
     * checkSyntax rejects a second definition of the same name.
     */
    private final Map <String,defMapClass> defMap;
    /**
     * Maps a label name, without colons, to the code address of the instruction on the same line.
     * A repeated label replaces the earlier address.
     */
    private final Map <String,Integer> labelMap;
    /**
     * Instructions in source order, which is the order the output methods write them. Operands
     * stay as unresolved strings until output, so a jump may name a label defined further down.
     */
    private final List <codeClass> code;
    /**
     * Path of the memory image file. Every output method opens it in append mode.
     */
    private final String outfile;
    
    // value and address of a .def variable
    private class defMapClass
    {
        /**
         * Value to place in data memory, masked to 12 bits when parsed; for example, $1234 becomes
         * $234.
         */
        int data;
        /**
         * Data address taken from the running data counter at the .def line.
         */
        int addr;
    }
    
    // client class handling code
    private class codeClass
    {
        /**
         * Lowercase mnemonic. It is set only after checkOpcode has accepted it.
         */
        String opcode;
        /**
         * Raw operand token for opcodes that take one; otherwise left null. It is looked up in
         * defMap or labelMap only at output time.
         */
        String operand;
        /**
         * Code address counted when the instruction was read.
         */
        int addr;        
    }
    
   
    /**
     * Only stores the paths and resets the counters to their defaults; no file is read here. Any
     * existing output file is deleted because the output methods open it in append mode, so
     * without this the new image would follow the old one.
     */
    public asm(String infile, String memfile)
    {
        this.infile = infile;
        this.lines = 0;
        this.dataAddr = START_DATA_ADDR;
        this.codeAddr = START_CODE_ADDR;
        this.defMap = new HashMap<>();
        this.labelMap = new HashMap <>();
        this.code = new ArrayList<>();
        this.outfile = memfile;
        File file = new File(this.outfile);
            
        if (file.exists())
            file.delete();
    }
    
    /**
     * First pass, and a precondition for every output method: it parses the whole source and fills
     * defMap, labelMap and code. It returns false at the first error, after printing it to
     * standard error. Warnings for wrapped counters or missing sections do not stop it. After a
     * false result the maps may hold part of a program, so output should only run after a true
     * result.
     */
    public Boolean checkSyntax()
    {
        // Local counters give the next free address. The fields codeAddr and dataAddr keep only
        // the section starts, for the output headers.
        int codeCnt = this.codeAddr;
        int dataCnt = this.dataAddr;
        
        // These flags record whether a .data or .code line appeared. They are used only for the
        // warnings after the loop.
        boolean dataSec = false;
        boolean codeSec = false;
                
        // Try-with-resources closes both readers on every early return inside the loop, as well as
        // at the normal end.
        try (FileReader fr = new FileReader(this.infile); BufferedReader br = new BufferedReader(fr))
        {            
           String row;
           
           lines = 1; // count lines, start with 1
           
           // read the whole file
           while ((row = br.readLine()) != null)
           {
               // normalize whitespace and case
               row = formatString (row);
               
               // check row
               if ((row.length() > 0) && (false == row.startsWith("#")))
               {
                    // Every line that is not blank and not a '#' comment must contain a semicolon.
                    // Everything from the first semicolon on is dropped as a comment. A line
                    // holding only ';' leaves an empty first token, which checkOpcode rejects, so
                    // that line is reported as an opcode error.
                    if (false == row.contains(";"))
                    {
                        System.err.println();
                        System.err.println ("  ERROR: Syntax error in line " + lines + " semicolon?");
                        return false;
                    }
                    else
                    {
                        row = row.split(";", -1)[0];
                    }
                    
                    // strip comment
                    row = row.split(";")[0];
                    // Trimming again removes spaces that stood before the semicolon, so the
                    // whitespace split below gives no empty tokens. For example, 'lda x ;' becomes
                    // the tokens lda and x.
                    row = row.trim();                    
                    
                    /* extracting
                        - data section
                        - def values in data section
                        - code section
                        - labels
                        - opcodes with dyadic operator
                        - opcodes with monadic operator
                    */   
                    
                    String[] parts = row.split("\\s+");
                    
                    // The first token decides the kind of line: a directive, a label, or a bare
                    // opcode. Directives must have an exact token count. For instructions, tokens
                    // beyond the ones needed are ignored, so 'neg extra;' is accepted as neg.
                    switch (parts[0])
                    {
                        case ".data":   // check data instructions
                            // .data takes exactly one $-prefixed hex address. It moves the data
                            // counter, so later .def lines are placed from there.
                            if (2 == parts.length)
                            {
                                // parts[1] is never empty here, because splitting a trimmed,
                                // non-empty line on whitespace gives no empty tokens.
                                if ('$' != parts[1].charAt(0))
                                {
                                    System.err.println();
                                    System.err.println ("  ERROR: Syntax error in line " + lines + " (.data)");
                                    return false;
                                }
                                // Every '$' character is removed, not just the first, before the
                                // hex parse.
                                parts[1] = parts[1].replaceAll("[$]", "");
                                // The address is masked to 0..255, so ".data $1a0" gives $a0. A
                                // token that is not hex, such as "$1g", is a syntax error.
                                dataAddr = (Integer.parseInt(parts[1], 16)) & (MEM_DEPTH);
                                dataCnt = dataAddr;
                                dataSec = true;
                            }
                            else
                            {
                                System.err.println();
                                System.err.println ("  ERROR: Syntax error in line " + lines + " (.data)");
                                return false;
                            }
                            break;
                           
                        case ".def": // variable definitions in data section

                           // .def needs a name and a $-prefixed hex value. The variable gets the
                           // current data counter as its address; for example, after '.data $10'
                           // the first two .def lines get $10 and $11.
                           if  (3 == parts.length)
                            {
                                if ('$' != parts[2].charAt(0))
                                {
                                    System.err.println();
                                    System.err.println ("  ERROR: Syntax error in line " + lines + " (.def)");
                                    return false;
                                }
                                parts[2] = parts[2].replaceAll("[$]", "");
                                defMapClass def_t = new defMapClass();
                                def_t.data = (Integer.parseInt(parts[2], 16)) & 0xfff;
                                // Post-increment: this variable takes the current address, and the
                                // counter moves on for the next one.
                                def_t.addr = dataCnt++;
                                
                                // valid addr region
                                if (dataCnt > MEM_DEPTH)
                                {
                                    // A variable placed at 255 leaves the counter at 256, which
                                    // wraps it to 0. The next .def lands at address 0, and only a
                                    // warning is printed.
                                    dataCnt = START_DATA_ADDR;
                                    System.err.println();
                                    System.err.println ("  WARNING: Data memory boundary has been violated (.data?)");
                                }
                                
                                
                                // A repeated name is an error. Since lines are lowercased, 'X' and
                                // 'x' count as the same name. The data counter has already moved
                                // when this check fails, but the run stops here anyway.
                                if (false == this.defMap.containsKey(parts[1]))
                                {
                                    this.defMap.put(parts[1], def_t);
                                }
                                else
                                {
                                    System.err.println();
                                    System.err.println ("  ERROR: Syntax error in line " + lines + " (variable?)");
                                    return false;
                                }

                            }
                            else
                            {
                                System.err.println();
                                System.err.println ("  ERROR: Syntax error in line " + lines + " (.def)");
                                return false;
                            }                      
                            break;
                            
                        case ".code": // check code section
                            // .code takes one $-prefixed hex address. Unlike .data, it is not
                            // masked with MEM_DEPTH, so the value is stored as parsed.
                            if (2 == parts.length)
                            {
                                if ('$' != parts[1].charAt(0))
                                {
                                    System.err.println();
                                    System.err.println ("  ERROR: Syntax error in line " + lines + " (.code)");
                                    return false;
                                }
                                parts[1] = parts[1].replaceAll("[$]", "");
                                codeAddr = Integer.parseInt(parts[1], 16);
                                // Instructions after this line are numbered from here, so labels
                                // take addresses counted from the latest .code start.
                                codeCnt = codeAddr;
                                codeSec = true;
                            }
                            else
                            {
                                System.err.println();
                                System.err.println ("  ERROR: Syntax error in line " + lines + " (.code)");
                                return false;
                            }
                            break;
                            
                     default:   // other keywords
                            
                            // indexOf greater than 0 means a colon appears somewhere after the
                            // first character. ':x' is therefore not a label; it goes to the
                            // opcode branch, where it fails. A label must share its line with an
                            // instruction, so a label alone on a line is an error.
                            if (0 < parts[0].indexOf(":")) // labels
                            {
                                if (parts.length > 1)
                                {
                                    // The token after the label must be a known mnemonic. A return
                                    // of 2 means one operand is required; 1 means none.
                                    int ret = checkOpcode (parts[1]);
                                    
                                    if (-1 != ret)
                                    {
                                        // Every colon is removed, so 'loop:' is stored under the
                                        // name 'loop'.
                                        parts[0] = parts[0].replaceAll("[:]", "");                                        
                                        // The label maps to codeCnt, the address this same
                                        // instruction is about to get. put replaces any earlier
                                        // entry, so a repeated label keeps the last address.
                                        labelMap.put(parts[0], codeCnt);
                                             
                                        // insert entry into code list
                                        codeClass co_t = new codeClass();                                        
                                        
                                        co_t.opcode = parts[1];
                                        
                                        if (2 == ret)
                                        {
                                            // An opcode that takes an operand needs a third token
                                            // after the label. The operand is kept as text and
                                            // checked only by the output methods.
                                            if (parts.length < 3)
                                            {
                                                System.err.println();
                                                System.err.println ("  ERROR: Syntax error in line " + lines + " opcode?");
                                                return false;
                                            }
                                            co_t.operand = parts[2];
                                        }
                                        
                                        co_t.addr = codeCnt;
                                        code.add(co_t);
                                        
                                        // valid addr region
                                        if (++codeCnt > MEM_DEPTH)
                                        {
                                            // The instruction was stored at the old counter value.
                                            // Once the counter passes 255 it wraps to 0 with a
                                            // warning, so an instruction at $FF is followed by one
                                            // at $00.
                                            codeCnt = 0;
                                            System.err.println();
                                            System.err.println ("  WARNING: Code memory boundary has been violated (.code?)");
                                        }
                                        
                                    }
                                    else
                                    {
                                        System.err.println();
                                        System.err.println ("  ERROR: Syntax error in line " + lines + " opcode?");
                                        return false;
                                    }
                                }
                                else
                                {
                                    System.err.println();
                                    System.err.println ("  ERROR: Syntax error in line " + lines + " opcode?");
                                    return false;
                                }
                            }
                            else                    // check pre-defined opcodes
                            {
                                // Without a label the opcode is the first token, so the operand is
                                // the second.
                                int ret = checkOpcode (parts[0]);
                                    
                                if (-1 != ret)
                                {
                                    // insert entry into code list
                                    codeClass co_t = new codeClass();                                        
                                        
                                    co_t.opcode = parts[0];
                                        
                                    if (2 == ret)
                                    {
                                        if (parts.length < 2)
                                        {
                                            System.err.println();
                                            System.err.println ("  ERROR: Syntax error in line " + lines + " opcode?");
                                            return false;
                                        }
                                        co_t.operand = parts[1];
                                    }
                                        
                                    co_t.addr = codeCnt;
                                    code.add(co_t);
                                        
                                    // valid addr region
                                    if (++codeCnt > MEM_DEPTH)
                                    {
                                        codeCnt = 0;
                                        System.err.println();
                                        System.err.println ("  WARNING: Code memory boundary has been violated (.code?)");
                                    }
                                        
                                }
                                else
                                {
                                    System.err.println();
                                    System.err.println ("  ERROR: Syntax error in line " + lines + " opcode?");
                                    return false;
                                }
                            }
                    }

                }
                
                // Incremented for every line read, blank and comment lines included, so it stays
                // equal to the line number in the file. An early return leaves it at the failing
                // line.
                lines++;
            }
           
            // warn about missing sections
            if (false == dataSec)
            {
                System.err.println();
                System.err.println ("  WARNING:  Data section not found, default section used: " + Integer.toHexString(dataAddr));
            }
            if (false == codeSec)
            {
                System.err.println();
                System.err.println ("  WARNING:  Code section not found, default section used: " + Integer.toHexString(codeAddr));
            }
            
        } catch (IOException e)
        {
            System.err.println();
            System.err.println ("  ERROR: Error reading the file: " + e);
            return false;
        }
        catch (NumberFormatException e)
        {
            // Any hex parse failure in .data, .def or .code lands here and is reported with the
            // line being read; for example, '.def x $zz;'.
            System.err.println();
            System.err.println ("  ERROR: Syntax error in line " + lines + " (number?)");
            return false;
        }
        
        // True means defMap, labelMap and code are complete. Operand names are still unchecked
        // until output.
        return true;
    }
    
    /**
     * Writes the image in the RTeasy layout. It writes '#' header lines, then a '$AA:' line with
     * the code start, then each instruction word as '  $OOAA' with commas between and a semicolon
     * after the last. A second '$AA:' block follows with the variable values. Each word holds the
     * opcode number in the high byte and the resolved address in the low byte. An unresolved
     * operand stops the write, returns false, and leaves the partly written file on disk.
     */
    public boolean outputStreamRTeasy ()
    {
        // Save console output stream
        PrintStream original = System.out;

        // System.out itself is swapped for a stream on the output file, so every later print in
        // this method goes to the file until it is restored. Error messages still go to System.err
        // on the console.
        try
        {
            // If the file cannot be opened, the stack trace is printed and the output fails.
            System.setOut(new PrintStream (new FileOutputStream(this.outfile, true)));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        // Each call appends a fresh header after whatever the file already holds. Two output calls
        // on one instance therefore write two images into the same file.
        System.out.println("# rteasy");
        System.out.println("# Generated by hasm for RTeasy " + new Date());
        System.out.println("# Copyright (C) 2014 author@mail.example");
        
        // print out code
        System.out.printf("$%02X:\n", this.codeAddr);
        // Counts down the entries left, so the last word ends with ';' and the others with ','.
        // With an empty code list only the header line is written.
        int codeCnt = code.size();
        
        for (codeClass elm : code)
        {
            switch (elm.opcode)
            {
                case LDA:   // load from memory
                    // Memory opcodes look up only defMap, so a label name is not accepted here.
                    // The address byte is the variable's assigned data address, not its value; for
                    // example, '.def x $5;' placed at $03 makes 'lda x' emit $0103.
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $01%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    // closeOutput closes the file and restores the console stream before returning
                    // false, so nothing else goes into the file.
                    return closeOutput (original);
                
                case STA:   // store in memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $02%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case ADD:   // add memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $03%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case AND:   // and memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $04%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case JMP:   // jump
                    // Jump opcodes look up labelMap, which checkSyntax filled completely before
                    // output, so a jump to a label further down still resolves.
                    if (true == this.labelMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $05%02X", labelMap.get(elm.operand) );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case JPZ:   // jump if zero
                    if (true == this.labelMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $06%02X", labelMap.get(elm.operand) );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case NEG:   // negate acc
                    // Opcodes without an operand emit a zero address byte.
                    System.out.printf ("  $0700");
                    break;

                case RAR:   // rotate right
                    System.out.printf ("  $0800");
                    break;
                    
                case IN:   // wait for data
                    System.out.printf ("  $0900");
                    break;
                
                case OUT:   // out data
                    System.out.printf ("  $0A00");
                    break;
                    
                case NOP:   // no operation
                    System.out.printf ("  $0000");
                    break;
                    
                 case LDI:   // load from memory addressed
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $0B%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                
                case STI:   // store in memory addresed
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $0C%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                                       
                case JSR:   // jump to subroutine
                    if (true == this.labelMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $0D%02X", labelMap.get(elm.operand) );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                                        
                case RTS:   // return from subroutine
                    System.out.printf ("  $0E00");
                    break;
                
                case GPS:
                    System.out.printf ("  $0F00");
                    break;
                
                // Every mnemonic accepted by checkOpcode has a case above, so this branch only
                // guards against other opcode strings.
                default:
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error in output stream");
                    return closeOutput (original);
            }
            
            if (0 != (codeCnt - 1))
                 System.out.printf(",\n");
            else
                 System.out.printf(";\n");
            codeCnt--;
        }

        // create reversed hash map from defMap
        Map<Integer,Integer> mmap = new HashMap<>();
        
        // Builds address-to-value pairs so the values can be printed in address order. The TreeSet
        // below sorts the addresses ascending, since HashMap iteration order is unspecified.
        Iterator<Map.Entry<String,defMapClass>> it = defMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String,defMapClass> m = it.next();
            defMapClass dmc = m.getValue();
            
            mmap.put(dmc.addr, dmc.data);
        }
        
        // print out data
        System.out.printf("$%02X:\n", this.dataAddr);
        // order by data addr
        SortedSet<Integer> keys = new TreeSet<>(mmap.keySet());
        
        int dataCnt = keys.size();
        
        for (Integer key : keys)
        {
            // %04X prints the 12-bit value as four hex digits; for example, $234 gives $0234.
            System.out.printf("  $%04X",mmap.get(key));
            
            if (0 != (dataCnt - 1))
                 System.out.printf(",\n");
            else
                 System.out.printf(";\n");
            dataCnt--;
        }
        
        // Close the file and put things back to terminal
        System.out.close();
        // The file stream is closed before System.out is restored. In the reverse order, close
        // would shut the console stream instead.
        System.setOut(original);
        
        return true;
    }
    
    // for brivolio
    public boolean outputStreamBrivolio ()
    {
        
        // Set by any failing entry. It is checked after the file is closed to decide whether to
        // delete the file.
        boolean err = false;
        // Save console output stream
        PrintStream original = System.out;

        try
        {
            System.setOut(new PrintStream (new FileOutputStream(this.outfile, true)));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        System.out.println("# brivolio");
        System.out.println("# Generated by hasm for Brivolio " + new Date());
        System.out.println("# Copyright (C) 2016 author@mail.example");
        
        // print out code
        System.out.printf("X$%02X:\n", this.codeAddr);
        int codeCnt = code.size();
        
        for (codeClass elm : code)
        {
            switch (elm.opcode)
            {
                case LDA:   // load from memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $01%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    // For a failing entry no word is printed, but the separator after the switch
                    // still is.
                    err = true;
                    break;
                
                case STA:   // store in memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $02%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    err = true;
                    break;
                    
                case ADD:   // add memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $03%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    err = true;
                    break;
                    
                case AND:   // and memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $04%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    err = true;
                    break;
                    
                case JMP:   // jump
                    if (true == this.labelMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $05%02X", labelMap.get(elm.operand) );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    err = true;
                    break;
                    
                case JPZ:   // jump if zero
                    if (true == this.labelMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $06%02X", labelMap.get(elm.operand) );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    err = true;
                    break;
                    
                case NEG:   // negate acc
                    System.out.printf ("  $0700");
                    break;
                    
                case RAR:   // rotate right
                    System.out.printf ("  $0800");
                    break;
                    
                case IN:   // wait for data
                    System.out.printf ("  $0900");
                    break;
                
                case OUT:   // out data
                    System.out.printf ("  $0A00");
                    break;
                    
                case LDI:   // load from memory addressed
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $0B%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    err = true;
                    break;
                
                case STI:   // store in memory addresed
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $0C%02X", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    err = true;
                    break;
                                       
                case JSR:   // jump to subroutine
                    if (true == this.labelMap.containsKey(elm.operand))
                    {
                        System.out.printf ("  $0D%02X", labelMap.get(elm.operand) );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    err = true;
                    break;
                                        
                case RTS:   // return from subroutine
                    System.out.printf ("  $0E00");
                    break;
                
                case GPS:
                    System.out.printf ("  $0F00");
                    break;
                    
                case NOP:   // no operation
                    System.out.printf ("  $0000");
                    break;
                
                default:
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error in output stream");
                    err = true;
                    break;
            }
            
            if (0 != (codeCnt - 1))
                 System.out.printf(",\n");
            else
                 System.out.printf(";\n");
            codeCnt--;
        }

        // create reversed hash map from defMap
        Map<Integer,Integer> mmap = new HashMap<>();
        
        Iterator<Map.Entry<String,defMapClass>> it = defMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String,defMapClass> m = it.next();
            defMapClass dmc = m.getValue();
            
            mmap.put(dmc.addr, dmc.data);
        }
        
        // print out data
        System.out.printf("Y$%02X:\n", this.dataAddr);
        // order by data addr
        SortedSet<Integer> keys = new TreeSet<>(mmap.keySet());
        
        int dataCnt = keys.size();
        
        for (Integer key : keys)
        {
            System.out.printf("  $%04X",mmap.get(key));
            
            if (0 != (dataCnt - 1))
                 System.out.printf(",\n");
            else
                 System.out.printf(";\n");
            dataCnt--;
        }
        
        // Close the file and put things back to terminal
        System.out.close();
        System.setOut(original);
        
        // Deletion happens only after the stream is closed, so the file is not held open when
        // removed. getCanonicalPath can throw IOException; that is logged and also yields false.
        if (true == err)
        {
                
            try
            {
                File file = new File(this.outfile);
                String path = file.getCanonicalPath();
                File filePath = new File(path);

                  // use delete to remove file
                filePath.delete();
                
                return false;
            } catch (IOException ex)
            {
                Logger.getLogger(asm.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }
        return true;
    }
    
    public boolean outputStreamBRam ()
    {
        // Save console output stream
        PrintStream original = System.out;

        try
        {
            System.setOut(new PrintStream (new FileOutputStream(this.outfile, true)));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
        
        // print out code
        System.out.printf("@%02X\n", this.codeAddr*2);
        
        for (codeClass elm : code)
        {
            switch (elm.opcode)
            {
                case LDA:   // load from memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        // Same opcode bytes as the other layouts, but with no '$', indent or
                        // separators.
                        System.out.printf ("01%02X\n", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                
                case STA:   // store in memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("02%02X\n", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case ADD:   // add memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("03%02X\n", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case AND:   // and memory
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("04%02X\n", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case JMP:   // jump
                    if (true == this.labelMap.containsKey(elm.operand))
                    {
                        System.out.printf ("05%02X\n", labelMap.get(elm.operand) );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case JPZ:   // jump if zero
                    if (true == this.labelMap.containsKey(elm.operand))
                    {
                        System.out.printf ("06%02X\n", labelMap.get(elm.operand) );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case NEG:   // negate acc
                    System.out.printf ("0700\n");
                    break;
                    
                case RAR:   // rotate right
                    System.out.printf ("0800\n");
                    break;
                    
                case IN:   // wait for data
                    System.out.printf ("0900\n");
                    break;
                
                case OUT:   // out data
                    System.out.printf ("0A00\n");
                    break;
                    
                case NOP:   // no operation
                    System.out.printf ("0000\n");
                    break;
                
                case LDI:   // load from memory addressed
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("0B%02X\n", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                
                case STI:   // store in memory addresed
                    if (true == this.defMap.containsKey(elm.operand))
                    {
                        System.out.printf ("0C%02X\n", defMap.get(elm.operand).addr );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                                       
                case JSR:   // jump to subroutine
                    if (true == this.labelMap.containsKey(elm.operand))
                    {
                        System.out.printf ("0D%02X\n", labelMap.get(elm.operand) );
                        break;
                    }
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error: operand " + elm.operand + " not found");
                    return closeOutput (original);
                    
                case RTS:   // return from subroutine
                    System.out.printf ("0E00\n");
                    break;
                
                case GPS:
                    System.out.printf ("0F00\n");
                    break;
                
                default:
                    System.err.println();
                    System.err.println ("  ERROR: Syntax error in output stream");
                    return closeOutput (original);
            }
        }
        
        // create reversed hash map from defMap
        Map<Integer,Integer> mmap = new HashMap<>();
        
        Iterator<Map.Entry<String,defMapClass>> it = defMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String,defMapClass> m = it.next();
            defMapClass dmc = m.getValue();
            
            mmap.put(dmc.addr, dmc.data);
        }
        
        // print out data
        System.out.printf("@%02X\n", this.dataAddr*2);
        // order by data addr
        SortedSet<Integer> keys = new TreeSet<>(mmap.keySet());
        
        // Values in ascending address order, one per line, with no closing terminator.
        for (Integer key : keys)
        {
            System.out.printf("%04X\n",mmap.get(key));
        }
        
        // Close the file and put things back to terminal
        System.out.close();
        System.setOut(original);
        
        return true;
    }  
    
    /**
     * Closes the output file and puts things back to terminal when an output method fails.
     */
    private boolean closeOutput (PrintStream original)
    {
        // Must run while System.out is still the file stream. Returning false lets callers use
        // 'return closeOutput(original)' as their error exit.
        System.out.close();
        System.setOut(original);
        return false;
    }
    
    /**
     * Normalizes one line before parsing. Tabs and line-break characters become spaces, the ends
     * are trimmed, and all letters are lowercased, which makes mnemonics, directives, labels and
     * variable names case-insensitive. Runs of spaces inside the line are kept; callers absorb
     * them by splitting on whitespace runs.
     */
    private String formatString (String text)
    {
        text = text.replaceAll("\t", " ");
        text = text.replaceAll("\n", " ");
        text = text.replaceAll("\r", " "); // 0D from Windows\DOS...
        text = text.trim();
        text = text.toLowerCase();
        
    return text;
    }
    
    /**
     * Classifies a lowercase mnemonic. It returns 2 for the ones taking an operand (a variable or
     * a jump label), 1 for those without, and -1 for anything else. checkSyntax uses the 2 to
     * demand an extra token.
     */
    private int checkOpcode (String opcode)
    {        
        // An empty token would match no case anyway; the guard makes the -1 explicit, for example
        // for a line holding only ';'.
        if (0 == opcode.length())
            return -1;
                
        switch (opcode)
        {
            case LDA:
            case STA:
            case ADD:
            case AND:
            case JMP:
            case JPZ:
            case LDI:
            case STI:
            case JSR: 
                return 2;
                
            case NEG:
            case NOP:
            case RAR:
            case IN:
            case OUT:
            case RTS:
            case GPS:
                return 1;
        }
        
        return -1;
    }
    
    /**
     * Parses a '$'-prefixed hex token into its value, so '$1f' gives 31. It returns -1 when the
     * first character is not '$'. An empty string throws from charAt, and bad hex throws
     * NumberFormatException.
     */
    private int checkOperand (String operand)
    {
        if ('$' != operand.charAt(0))
            return -1;

        operand = operand.replaceAll("[$]", "");
        return Integer.parseInt(operand, 16);
    }
    
    
}
