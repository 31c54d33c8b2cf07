package quarerio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoManager;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

public class QuareRio extends JFrame {

    private final String VERSION = "V1.4.0";
    private RSyntaxTextArea area = new RSyntaxTextArea (20,80); //Main edit area
    private RSyntaxTextArea status = new RSyntaxTextArea (6,80);
    private JFileChooser dialog  = new JFileChooser (System.getProperty ("user.dir")); //Find the current dir
    private String currentFile = "Untitled"; //Start off with this name for the file
    private boolean codeChanged = false;
    private final JTextField searchField;
    private final Document doc;
    private final String confFile = "./QuareRio.conf"; // config storage file
    private final UndoManager undoMan = new UndoManager();//für Undo usw..
    private final String OS = (System.getProperty("os.name")).toLowerCase();
    private ConfigDialog confDialog = new ConfigDialog(confFile);
    
    
    public QuareRio (){
        area.setLineWrap (true);
        area.setWrapStyleWord(true);
        area.setSyntaxEditingStyle ("text/plain");
        area.setCodeFoldingEnabled(true);
        area.setAntiAliasingEnabled (true);
        area.setCurrentLineHighlightColor (Color.decode ("#E0EEEE"));
        AbstractTokenMakerFactory atmf = (AbstractTokenMakerFactory)TokenMakerFactory.getDefaultInstance();
        // The mapping must be registered before "text/ham" is selected below. The class is
        // named by string here and looked up when the style is applied.
        atmf.putMapping ("text/ham", "quarerio.HAMSyntax"); // reg the syntax coloring scheme
        area.setSyntaxEditingStyle ("text/ham");
        area.setPaintTabLines (true);
        //Create a CompletionProvider with pre-defined completions
        CompletionProvider provider = createCompletionProvider();
        // Add the AutoCompletion object to your editor
        AutoCompletion ac = new AutoCompletion (provider);
        ac.install (area);
        status.setLineWrap(true);
        status.setWrapStyleWord(true);
        status.setSyntaxEditingStyle ("text/plain");
        status.setCodeFoldingEnabled(true);
        status.setAntiAliasingEnabled (true);
        doc = area.getDocument ();                        // Undo and Redo
        // Tab size 2 is set only when the document is a PlainDocument.
        if (doc instanceof PlainDocument) {
            doc.putProperty ( PlainDocument.tabSizeAttribute, 2);
        }
        // Listen for undo and redo events
        undoMan.setLimit(1000);
        // Every change to the document goes into undoMan, including each line readInFile inserts
        // and the clearing done by setText. Open discards them once the file is read, so Undo
        // never brings back the text of the previous file.
        doc.addUndoableEditListener (new UndoableEditListener () {
            @Override
            public void undoableEditHappened (UndoableEditEvent e) {
                undoMan.addEdit (e.getEdit ());
            }
        });
        // Every change to the text, typed or made by an action such as Paste or Undo, asks for a
        // save.
        doc.addDocumentListener (new DocumentListener () {
            @Override
            public void insertUpdate (DocumentEvent e) {textChanged ();}
            @Override
            public void removeUpdate (DocumentEvent e) {textChanged ();}
            @Override
            public void changedUpdate (DocumentEvent e) {}
        });
        // style settings
        area.setFont (new Font (Font.MONOSPACED, Font.PLAIN, 14));
        RTextScrollPane scroll = new RTextScrollPane (area); //Make a scroller for the text area
        scroll.setLineNumbersEnabled (true);
        add (scroll, BorderLayout.CENTER); //Add the text area and scroller to the central region
       
        RTextScrollPane sc = new RTextScrollPane (status);
        sc.setLineNumbersEnabled(false);
        add(sc, BorderLayout.SOUTH);//Zum Anzeigen von Status- und Fehlermeldungen
        status.setEditable(false);
        // ALWAYS_UPDATE moves the caret on every append even though the area is not editable, so
        // the view keeps scrolling to the newest status line.
        DefaultCaret caret = (DefaultCaret) status.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);        
        JMenuBar JMB =new JMenuBar ();        
        setJMenuBar (JMB);
        JMenu file = new JMenu ("File");
        JMenu edit = new JMenu ("Edit");
        JMenu run = new JMenu ("Run");
        JMenu help = new JMenu ("Help");
        file.setMnemonic (KeyEvent.VK_F);
        edit.setMnemonic (KeyEvent.VK_E);
        run.setMnemonic (KeyEvent.VK_R);
        help.setMnemonic (KeyEvent.VK_H);
        JMB.add (file);
        JMB.add (edit);
        JMB.add (run);
        JMB.add (help);
        file.add (New).setMnemonic (KeyEvent.VK_N);
        file.add (Open).setMnemonic (KeyEvent.VK_O);
        file.add (Save).setMnemonic (KeyEvent.VK_S);        
        file.add (SaveAs).setMnemonic (KeyEvent.VK_A);
        file.addSeparator ();
        file.add (Quit).setMnemonic (KeyEvent.VK_Q);
        // Indices 0 to 3 are New, Open, Save and Save as. Index 4 is the separator, for which
        // getItem returns null.
        for (int i=0; i<4; i++){
            file.getItem (i).setIcon (null);
        }
        edit.add (Cut).setMnemonic (KeyEvent.VK_C);
        edit.add (Copy).setMnemonic (KeyEvent.VK_O);
        edit.add (Paste).setMnemonic (KeyEvent.VK_P);
        edit.addSeparator();
        edit.add (Undo).setMnemonic (KeyEvent.VK_U);
        edit.add (Redo).setMnemonic (KeyEvent.VK_R);
        edit.addSeparator ();
        edit.add (Find).setMnemonic (KeyEvent.VK_F);
        edit.addSeparator ();
        edit.add (Config).setMnemonic (KeyEvent.VK_I);
        // Actions from the action map carry their lookup key as display name, so the menu text is
        // replaced here. The indices count separators: Undo is 4, Redo 5, Find 7, Config 9.
        // getItem returns null at a separator, so moving an entry means renumbering these.
        edit.getItem (0).setText ("Cut");
        edit.getItem (0).setIcon (null);
        edit.getItem (1).setText ("Copy");
        edit.getItem (1).setIcon (null);
        edit.getItem (2).setText ("Paste");
        edit.getItem (2).setIcon (null);
        edit.getItem (4).setText ("Undo");
        edit.getItem (4).setIcon (null);
        edit.getItem (5).setText ("Redo");
        edit.getItem (5).setIcon (null);
        edit.getItem (7).setText ("Find");
        edit.getItem (7).setIcon (null);
        edit.getItem (9).setIcon (null);// config
        run.add (Compile).setMnemonic (KeyEvent.VK_C);
        run.getItem (0).setIcon (null);//compile
        run.add (Simulate).setMnemonic (KeyEvent.VK_S);
        run.getItem (1).setIcon (null);//simulate
        help.add (Help).setMnemonic (KeyEvent.VK_H);
        help.getItem (0).setIcon (null);//help
        help.add (About).setMnemonic (KeyEvent.VK_A);
        help.getItem (0).setIcon (null);
        // The toolbar
        JToolBar tool = new JToolBar ();
        add (tool, BorderLayout.NORTH);
        tool.add (New).setToolTipText ("New file");
        tool.add (Open).setToolTipText ("Open a file");
        tool.add (Save).setToolTipText ("Save a file");
        tool.addSeparator ();
        JButton cut = tool.add (Cut);
        JButton cop = tool.add (Copy);
        JButton pas = tool.add (Paste);
        tool.add (Undo).setToolTipText ("Undo Action");
        tool.add (Redo).setToolTipText ("Redo Action");
        tool.add (Find).setToolTipText ("Find");
        // The clipboard actions have no icon, so these buttons drop their text and get an icon
        // loaded from the class's resource folder.
        cut.setText (null);
        cut.setIcon (new javax.swing.ImageIcon (getClass ().getResource ("cut.png")));
        cut.setToolTipText ("Cut a region");
        cop.setText (null);
        cop.setIcon (new javax.swing.ImageIcon (getClass ().getResource ("copy.png")));
        cop.setToolTipText ("Copy a region");
        pas.setText (null);
        pas.setIcon (new javax.swing.ImageIcon (getClass ().getResource ("paste.png")));
        pas.setToolTipText ("Paste a region");
        tool.addSeparator ();
        tool.add (Compile).setToolTipText("Compile and link code");
        tool.add (Simulate).setToolTipText("Simulate program");
        tool.addSeparator ();
        tool.add(Config).setToolTipText("Configuration");
        tool.addSeparator ();
        tool.add (Help).setToolTipText ("Help");
        //Disable certain actions to start with
        Save.setEnabled (false);
        SaveAs.setEnabled (false);
        //Set the position, size, title and behaviour for the Frame
        setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE); 
        addWindowListener (new java.awt.event.WindowAdapter () {
            @Override
            public void windowClosing (java.awt.event.WindowEvent e) {
                hamExitPressedX ();
            }
        });
        // Search
        searchField = new JTextField (20);
        tool.add (new JLabel ("  Search: "));
        tool.add (searchField);
        pack ();
        area.addKeyListener (keyListener);
        setTitle (currentFile);
        setVisible (true);
        setLocationRelativeTo (null); //center the frame
    }
    //Using a KeyListener for the text area, so that once a key
    //is pressed and the text area is changed, the code stores this and we
    //can ask to save changes if any attempt is made to exit the program.
    private final KeyListener keyListener = new KeyAdapter () {
        @Override
        public void keyPressed (KeyEvent e) {
            // Any key press counts, navigation keys included. Changes made through menu or toolbar
            // actions are counted by the document listener.
            codeChanged = true; //Uses a boolean called codeChanged
            Save.setEnabled (true);
            SaveAs.setEnabled (true);
        }
    };    
    public void hamExitPressedX () {
        saveOld (); //Called by using the X in the top corner, perform necessary checks
    }
    private void textChanged (){
        codeChanged = true;
        Save.setEnabled (true);
        SaveAs.setEnabled (true);
    }
    //------------------------------------------------------------------------------
    //Need the following methods for actions on the menu/toolbar
    Action New = new AbstractAction ("New", new javax.swing.ImageIcon (getClass ().getResource ("new.png"))){
        @Override
        public void actionPerformed (ActionEvent e){
            saveOld ();
            area.setText (null); //Clear the text area
            currentFile = "Untitled"; //The new text has no file yet
            setTitle (currentFile);
            codeChanged = false;
            SaveAs.setEnabled (true);
        }
    };
    Action Open = new AbstractAction ("Open", new javax.swing.ImageIcon (getClass ().getResource ("open.png"))){
        @Override
        public void actionPerformed (ActionEvent e){
   
            // The save prompt comes before the file chooser, so it is shown even if the user then
            // cancels. Save as is enabled either way.
            saveOld (); //First save old if needed
            FileNameExtensionFilter filter = new FileNameExtensionFilter("asm files","asm");
            dialog.setFileFilter (filter);
            if (dialog.showOpenDialog (null) == JFileChooser.APPROVE_OPTION){
                area.setText (null); //Clear the text area since we will open a new file
                readInFile (dialog.getSelectedFile ().getAbsolutePath ()); //Open selected file
                undoMan.discardAllEdits ();
                area.setCaretPosition (0);  
            }
            SaveAs.setEnabled (true);//User can work with file, so save is OK           
        }
    };
    Action Save = new AbstractAction ("Save", new javax.swing.ImageIcon (getClass ().getResource ("save.png"))){
        @Override
        public void actionPerformed (ActionEvent e){
            // "Untitled" marks a buffer with no file yet. It is the initial value, New sets it
            // again, and only readInFile or saveFile replace it.
            if (!currentFile.equals ("Untitled")){
                saveFile (currentFile); //Save to an existing file
            }else{
                saveFileAs (); //Use save as, since we have a new file
            }
        }
    };
    Action SaveAs = new AbstractAction ("Save as..."){ //Irrelavent of the current state, so save to a given file

        @Override
        public void actionPerformed (ActionEvent e){
            saveFileAs (); 
        }
    };
    Action Quit = new AbstractAction ("Quit"){//Quit by checking state of file first
        @Override
        public void actionPerformed (ActionEvent e){
            saveOld ();
            System.exit (0);
        }
    };
    //------------------------------------------------------------------------------
    //Actions for cut, copy and paste to and from the clipboard, taken from the text area's action map
    ActionMap actionMap = area.getActionMap ();
    Action Cut = actionMap.get("cut-to-clipboard");
    Action Copy = actionMap.get("copy-to-clipboard");
    Action Paste = actionMap.get("paste-from-clipboard");
    
    //------------------------------------------------------------------------------
    Action Undo = new AbstractAction ("Undo Action", new javax.swing.ImageIcon (getClass ().getResource ("undo.png"))){
        @Override
        public void actionPerformed (ActionEvent e){
            try {
                // canUndo guards the call, so Undo with an empty history does nothing.
                if (undoMan.canUndo()) {undoMan.undo();}
            } catch (final CannotRedoException cre) {cre.printStackTrace ();}
        }
    };
    Action Redo = new AbstractAction ("Redo Action", new javax.swing.ImageIcon (getClass ().getResource ("redo.png"))){
        @Override
        public void actionPerformed (ActionEvent e){
            try {
                if (undoMan.canRedo()) {undoMan.redo();}
            } catch (final CannotRedoException cre) {cre.printStackTrace ();}
        }
    };
    Action Find = new AbstractAction ("Find", new javax.swing.ImageIcon (getClass ().getResource ("find.png"))){
        @Override
        public void actionPerformed (ActionEvent e){
            SearchContext context = new SearchContext();
            // Surrounding spaces are dropped and the text is a case-sensitive regular expression,
            // so "lda." also matches "ldab" but not "LDA ".
            String text = searchField.getText().trim();
            context.setSearchFor(text);
            context.setMatchCase(true);
            context.setRegularExpression(true);
            context.setSearchForward(true);
            context.setWholeWord(false);
            boolean found = SearchEngine.find(area, context).wasFound();
            if (!found) {JOptionPane.showMessageDialog (null, "Text not found");}    
        }
    };
    Action Config = new AbstractAction ("Configure", new javax.swing.ImageIcon (getClass ().getResource ("config.png"))){
        @Override
        public void actionPerformed (ActionEvent e){
            confDialog.setAlwaysOnTop(true);
            confDialog.setVisible(true); 
        }
    };
    Action Compile = new AbstractAction ("Compile", new javax.swing.ImageIcon (getClass ().getResource ("compile.gif"))){
        String cmd;// Linux oder windows
        @Override
        public void actionPerformed (ActionEvent e){
            if (!"Untitled".equals(currentFile)) { // filename auf "Untitled" prüfen
                try {
                    // The file is written first so the compiler reads the text currently shown.
                    saveFile(currentFile);  
                    Date time = Calendar.getInstance().getTime();
                    // SimpleDateFormat without a pattern uses the default locale's short date and
                    // time form.
                    DateFormat  formatter = new SimpleDateFormat();
                    status.append(formatter.format(time) + " Compiling and linking...\n");
                    // cmd is only echoed, with Windows paths wrapped in quotes; the compiler gets each
                    // part as one argument. With program hamc.jar, option l and file /w/a.asm the
                    // result is: java -jar hamc.jar -l /w/a.asm.
                    if(isWindows()) {
                       cmd = "java -jar \"" + confDialog.getCompProg() + "\" -" + confDialog.getCompProgOpt() + " \"" + currentFile + "\"";
                    }
                    else {
                       cmd = "java -jar " + confDialog.getCompProg() + " -" + confDialog.getCompProgOpt() + " " + currentFile;
                    }
        	    // The command is echoed to standard output, not to the status area.
        	    System.out.println(cmd);
        	    Process process = new ProcessBuilder("java", "-jar", confDialog.getCompProg(), "-" + confDialog.getCompProgOpt(), currentFile).redirectErrorStream(true).start();
          	    Reader r = new InputStreamReader(process.getInputStream());
        	    // The error stream is merged into standard output, so a full error pipe can't block
        	    // the child. It is read to its end on the event thread, so the window does not
        	    // repaint until the child closes its output; the error stream is then empty.
        	    try(BufferedReader in = new BufferedReader(r)) {//ausgabe anhängen
        		String line;
        		 while((line = in.readLine()) != null) { 
        		     status.append(line + "\n");
                 	 }
                    }
        	    Reader er = new InputStreamReader(process.getErrorStream());
        	    try(BufferedReader iner = new BufferedReader(er)) {
        		String line;
        		 while((line = iner.readLine()) != null) {
        		     status.append(line + "\n");
        		 }
        	    }
                }catch (IOException ev) {status.append(ev + "\n");
                }catch (Exception ex) {System.out.println(ex); 
                }
            }
            else{// messagebox da es keine quelldatei gibt
                JOptionPane.showMessageDialog(null, "Missing open file. Please load a source file", "*** WARNING ***", JOptionPane.WARNING_MESSAGE);
            }
        }        
    };
    Action Simulate = new AbstractAction ("Simulate", new javax.swing.ImageIcon (getClass ().getResource ("simulate.gif"))){
        String cmd;// Linux oder windows
        @Override
        public void actionPerformed (ActionEvent e){
            if (!"Untitled".equals(currentFile)){ // filename auf "Untitled" prüfen
              // The file name's extension, if any, is replaced with "mem", e.g. /w/prog.asm and
              // /w/prog both become /w/prog.mem.
              String filename = currentFile.replaceFirst("\\.[^.\\\\/]*$", "")+".mem";// filname.asm->filename.mem
              File fl = new File(filename);
              // Only existence is checked, so a .mem left from an earlier compile is used as it
              // is.
              if(fl.exists()) {// muss existieren
                  try {
                      Date time = Calendar.getInstance().getTime();
                      DateFormat  formatter = new SimpleDateFormat();
                      status.append(formatter.format(time) + " Simulating...\n");
                      if(isWindows()) {
                          cmd = "java -jar \"" + confDialog.getSimProg() + "\" \"" + filename + "\"";
                      }
                      else {
                          cmd = "java -jar " + confDialog.getSimProg() + " " +filename;
                      }
          	      System.out.println(cmd);
                      // The simulator's standard and error output are copied into the status area.
                      Process process = new ProcessBuilder("java", "-jar", confDialog.getSimProg(), filename).redirectErrorStream(true).start();
          	      Reader r = new InputStreamReader(process.getInputStream());
          	      try(BufferedReader in = new BufferedReader(r)) { //ausgabe anhängen
          		  String line;
          		  while((line = in.readLine()) != null) {
          		      status.append(line + "\n");
                      	  }
                      }
                  }catch (IOException ev) {status.append(ev + "\n");
                  }catch (Exception ex) {System.out.println(ex);
                  }
              }
              else{// messagebox da es keine simdatei gibt
                  JOptionPane.showMessageDialog(null, "Missing compiled file. Please compile a source file", "*** WARNING ***", JOptionPane.WARNING_MESSAGE);
              }    
            }
            else {// messagebox da es keine quelldatei gibt
                 JOptionPane.showMessageDialog(null, "Missing open file. Please load a source file", "*** WARNING ***", JOptionPane.WARNING_MESSAGE);
            }
        }        
    };
    Action Help = new AbstractAction ("Help", new javax.swing.ImageIcon (getClass ().getResource ("help.png"))){
        @Override
        public void actionPerformed  (ActionEvent e) {
            String content = "";
            // Manual.txt is looked up relative to the working directory and decoded as UTF-8.
            // A missing file ends the action after the warning.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("Manual.txt"), "UTF-8"))) {
                String zeile = null;
                while((zeile = in.readLine()) != null) {
                    content+= zeile+"\n";
                }
            } catch (IOException evt) {  
                    JOptionPane.showMessageDialog(null, evt.getMessage()+"\nDatei ins aktuelle Verzeichnis kopieren!", "*** WARNING ***", JOptionPane.WARNING_MESSAGE);
                    return;
            }            
            JTextArea textArea = new JTextArea(content);      
            JScrollPane scrollPane = new JScrollPane(textArea);       
            textArea.setFont(new Font("monospaced", Font.PLAIN, 12));
            textArea.setEditable(false);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            scrollPane.setPreferredSize(new Dimension(600, 500));  
            JOptionPane.showMessageDialog(null, scrollPane, "Manual", JOptionPane.PLAIN_MESSAGE );
        }    
    };    
    Action About = new AbstractAction ("About"){
        @Override
        public void actionPerformed (ActionEvent e){
            JOptionPane.showMessageDialog(null,"QuareRio " + VERSION + " \nCopyright (C) 2015 editor-author@mail.example\nThis is free software; see the source for copying conditions. There is NO\nwarranty; not even for MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.","*** ABOUT ***",JOptionPane.WARNING_MESSAGE);
        }
    };    

    //Multiple use for dialog gets its own method
    private void saveFileAs(){
         // The chosen path is trimmed and used as given; no extension is added.
         if(dialog.showSaveDialog (null) == JFileChooser.APPROVE_OPTION){
            saveFile (dialog.getSelectedFile ().getAbsolutePath ().trim ());
        }
    }
    private void saveOld (){
        if (codeChanged){// use this to ask the user to save work if need be
            // Only Yes saves; No or closing the dialog goes on without writing.
            if (JOptionPane.showConfirmDialog (this, "Would you like to save " + currentFile + " ?","Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
                Save.actionPerformed (null); //Asks for a name if there is no file yet
            }
        }
    }
    private void readInFile (String fileName){
                try(BufferedReader in = new BufferedReader(new FileReader(fileName))){
                    String line = in.readLine();
                    while (line!=null){
                        try{
                            // Each line is appended with "\n", so a file "a\nb" without a final
                            // newline is shown as "a\nb\n".
                            doc.insertString(doc.getLength(), line+"\n", null);
                        }catch(BadLocationException e){System.out.println ("War wohl nix");}
                            line = in.readLine();
                    }
                    // currentFile and the title change only after the whole file was read. On an
                    // IOException they keep the old name, while the caller has already cleared the
                    // area.
                    currentFile = fileName;
                    setTitle (currentFile);
                    codeChanged = false;
                }catch (java.io.IOException e){// file missing or unreadable
   		    Toolkit.getDefaultToolkit ().beep ();
   		    JOptionPane.showMessageDialog (this, "Editor can't find the file called " + fileName);
 		}
	}    
    /**
     * On an IOException nothing after the write runs: currentFile, the title and codeChanged keep
     * their values, Save stays enabled and the user is told.
     */
    private void saveFile (String fileName){
            try{
                try(FileWriter w = new FileWriter (fileName)){
                    area.write (w);
                }    
                currentFile = fileName;
                setTitle (currentFile);
                codeChanged = false;
                // Only Save is disabled; Save as stays available.
                Save.setEnabled (false);
            }catch (IOException e){
                Toolkit.getDefaultToolkit ().beep ();
                JOptionPane.showMessageDialog (this, "Editor can't save the file called " + fileName);
            }
    }    
    public boolean isWindows() {
	// os.name is lowercased when the editor is built, so any name containing "win" selects the
	// quoted command form.
	return (OS.indexOf("win") >= 0);
    }    
    
    /**
     * Every mnemonic is registered in lower and upper case so both spellings are offered.
     * Shorthand entries replace the typed word with a dotted directive or a comment block.
     */
    private CompletionProvider createCompletionProvider() {
        DefaultCompletionProvider provider = new DefaultCompletionProvider();
        provider.addCompletion (new ShorthandCompletion (provider, "code", ".code"));
        provider.addCompletion (new ShorthandCompletion (provider, "data", ".data"));
        provider.addCompletion (new ShorthandCompletion (provider, "def", ".def"));
        provider.addCompletion (new BasicCompletion (provider, "nop"));
        provider.addCompletion (new BasicCompletion (provider, "lda"));
        provider.addCompletion (new BasicCompletion (provider, "sta"));
        provider.addCompletion (new BasicCompletion (provider, "add"));
        provider.addCompletion (new BasicCompletion (provider, "and"));
        provider.addCompletion (new BasicCompletion (provider, "jmp"));
        provider.addCompletion (new BasicCompletion (provider, "jpz"));
        provider.addCompletion (new BasicCompletion (provider, "neg"));
        provider.addCompletion (new BasicCompletion (provider, "rar"));
        provider.addCompletion (new BasicCompletion (provider, "in"));
        provider.addCompletion (new BasicCompletion (provider, "out"));
        provider.addCompletion (new BasicCompletion (provider, "ldi"));
        provider.addCompletion (new BasicCompletion (provider, "sti"));
        provider.addCompletion (new BasicCompletion (provider, "jsr"));
        provider.addCompletion (new BasicCompletion (provider, "rts"));
        provider.addCompletion (new BasicCompletion (provider, "gps"));
        provider.addCompletion (new ShorthandCompletion (provider, "CODE", ".CODE"));
        provider.addCompletion (new ShorthandCompletion (provider, "DATA", ".DATA"));
        provider.addCompletion (new ShorthandCompletion (provider, "DEF", ".DEF"));
        provider.addCompletion (new BasicCompletion (provider, "NOP"));
        provider.addCompletion (new BasicCompletion (provider, "LDA"));
        provider.addCompletion (new BasicCompletion (provider, "STA"));
        provider.addCompletion (new BasicCompletion (provider, "ADD"));
        provider.addCompletion (new BasicCompletion (provider, "AND"));
        provider.addCompletion (new BasicCompletion (provider, "JMP"));
        provider.addCompletion (new BasicCompletion (provider, "JPZ"));
        provider.addCompletion (new BasicCompletion (provider, "NEG"));
        provider.addCompletion (new BasicCompletion (provider, "RAR"));
        provider.addCompletion (new BasicCompletion (provider, "IN"));
        provider.addCompletion (new BasicCompletion (provider, "OUT"));
        provider.addCompletion (new BasicCompletion (provider, "LDI"));
        provider.addCompletion (new BasicCompletion (provider, "STI"));
        provider.addCompletion (new BasicCompletion (provider, "JSR"));
        provider.addCompletion (new BasicCompletion (provider, "RTS"));
        provider.addCompletion (new BasicCompletion (provider, "GPS"));
        provider.addCompletion (new ShorthandCompletion (provider, "sub", "#------------------------------------------------------\n"
              + "# subroutine xxx\n"
              + "# input:\n"
              + "# output:\n"
              + "#------------------------------------------------------\n"));
        provider.addCompletion (new ShorthandCompletion (provider, "head", "#------------------------------------------------------\n"
              + "# function of app\n"
              + "#\n"
              + "# Author:   user@gmx.de\n"
              + "# Version:  0.0\n"
              + "# Date:     01.01.2017\n"
              + "# Modified: 02.01.2017\n"
              + "#------------------------------------------------------\n"));
        provider.addCompletion (new ShorthandCompletion (provider, "com", "#------------------------------------------------------\n"
              + "# comment\n"
              + "#------------------------------------------------------\n"));
         return provider;
   }    

    public static void main (String[] args){
        new QuareRio ();
    }
}
