/*
 * Command-line driver for an assembler: it prints a banner, checks the arguments, picks one of
 * three memory-image formats and hands the input and output file names to an asm instance. The
 * option chosen in the first switch is kept in the static field opt and read again by the second
 * switch to choose the writer. Building the output only follows a passed syntax check.
 */
package hasm;

import java.io.File;
import java.io.IOException;

/**
 * apply header, arguments evaluation and selection of output file format
 */
public class Hasm {

	final static String VERSION = "V1.5";
	/**
	 * Selected output format: 1 Xilinx, 2 RTeasy, 3 Brivolio; 0 until an option is parsed.
	 */
	static int opt = 0;
	
	public static void main (String[] args) throws IOException {
		
		Hasm.printHeader();



		// Any other argument count, zero included, prints the usage text and returns without
		// touching any file.
		if((2==args.length) || (3==args.length)) {


			// Options must match exactly; -h selects the Brivolio format, not help.
			switch (args[0]) {
			case "-x":
				opt = 1;
				break;
			case "-r":
				opt = 2;
				break;
			case "-h":
				opt = 3;
				break;
			default:
				Hasm.printArgInfo();
				return;
			}


			String asmName;
			String objName;
			File file = new File (args[1]);
			// A missing input ends the process with status -1; a name without a usable extension
			// below ends it with -2.
			if(!file.exists()) {
				System.out.println("ERROR ASM: File "+args[1]+" not found!");
				System.exit(-1);
			}
			asmName = args[1];
			// Only the file name counts, not its folders. A dot at index 0, as in ".asm", counts as
			// no extension, since the basename would be empty.
			if(file.getName().lastIndexOf(".")== -1 || file.getName().lastIndexOf(".")== 0) {
				System.out.println("ERROR ASM: File "+asmName+" has no extension! "+asmName+".asm required!");
				System.exit(-2);
			}

			// if three arguments are used objectname is given
			if(3==args.length) {
				objName=args[2];
			} else { // default is basename.mem
				// The name check above guarantees the last dot of the whole path lies in the file
				// name, so "src.v1/prog.asm" becomes "src.v1/prog.mem", not "src.mem".
				objName = asmName.substring(0, asmName.lastIndexOf('.'))+".mem";
			}

			asm myasm = new asm(asmName,objName);

			System.out.println("ASM: Instance of ASM has been created...");
			System.out.print("ASM: Checking syntax of "+asmName+"...");
			// The same instance that passed the check writes the image.
			if(myasm.checkSyntax()) {
				System.out.println("...OK");


				// opt is 1 to 3 here, since the option switch returns on anything else.
				switch (opt) {
				case 1:
					System.out.print("ASM: Building Xilinx memory file "+ objName + "...");
					if(myasm.outputStreamBRam())
						System.out.println("...OK");
					else {
						System.out.println();
						System.out.println("ERROR ASM: Building Xilinx memory file failed!");
					}
					break;
				case 2:
					System.out.print("ASM: Building RTeasy memory file "+ objName + "...");
					if(myasm.outputStreamRTeasy())
						System.out.println("...OK");
					else {
						System.out.println();
						System.out.println("ERROR ASM: Building RTeasy memory file failed!");
					}
					break;
				case 3:
					System.out.print("ASM: Building Brivolio memory file "+ objName + "...");
					if(myasm.outputStreamBrivolio())
						System.out.println("...OK");
					else {
						System.out.println();
						System.out.println("ERROR ASM: Building Brivolio memory file failed!");
					}
					break;
				default:
					break;
				}
			} else 
				System.out.println("ASM: Checking syntax failed!");

			System.out.println("ASM: Instance of ASM has been succsessfully done...OK");
		} else {
			Hasm.printArgInfo();
		}
	}

	private static void printHeader() {
		System.out.println("hasm "+Hasm.VERSION);
		System.out.println("Copyright (C) 2014 maintainer@mail.example");
		System.out.println("This is free software; see the source for copying conditions. There is NO");
		System.out.println("warranty; not even for MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.");
	}

	private static void printArgInfo() {
		System.out.println("Usage: hasm.jar <option> <infile.asm> [outfile.mem]");
		System.out.println("Options are:");
		System.out.println("  -x  create Xilinx BRAM memory image");
		System.out.println("  -r  create RTeasy memory image");
		System.out.println("  -h  create Brivolio memory image");
		System.out.println();
		System.out.println("Report bugs to maintainer@mail.example");
	}




}
