/*
 * Swing front end for a small accumulator-machine simulator. It loads a memory file into a
 * BrivoLio instance, steps it by whole instructions or by micro steps, and shows the registers,
 * flags, stack and memory. Load and Reset both read the file through BrivoLio, split its Mem
 * entries into a program table and a data table by comparing the two start addresses, and point
 * the program counter at the program start. Each Step or Microstep first returns the labels to
 * neutral colours and advances BrivoLio; printoutValues then reads every register back, marks the
 * changed ones red, and rebuilds the data table and stack list. Run drives the same step handler
 * from a Swing timer, and the static filename links main, the constructor and Reset.
 */
package brivolio;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

/**
 * Holds the BrivoLio machine and every widget. All handlers here run on the Swing event thread:
 * buttons, the Swing timer ticks, and the construction started by invokeLater in main. So the
 * machine and the labels are only touched from that thread.
 */
public class MainFrame extends javax.swing.JFrame {
    /**
     * Bit indexes into the BitSet returned by getStatus. Bit 2 feeds the C label, bit 1 the Z
     * label and bit 0 the P label in printoutValues.
     */
    public static final int SC_FLAG = 2;
    public static final int SZ_FLAG = 1;
    public static final int SP_FLAG = 0;
    /**
     * Mnemonics indexed by opcode, so SCMD[ir] gives the text for the IR and ALU labels; its
     * length, 16, is also passed to BrivoLio as the opcode count.
     */
    public static final String SCMD[] = {"NOP","LDA","STA","ADD","AND","JMP","JPZ","NEG","RAR","IN","OUT","LDI","STI","JSR","RTS","GPS"};
    /**
     * Declared in the same order as SCMD, so each value equals the ordinal and the SCMD index; for
     * example ECMD.ADD.value is 3 and SCMD[3] is "ADD".
     */
    public static enum ECMD
    {
        NOP,LDA,STA,ADD,AND,JMP,JPZ,NEG,RAR,IN,OUT,LDI,STI,JSR,RTS,GPS;
        public final int value;
        private ECMD() {
          this.value = ordinal();
        };
    }
    /**
     * Clock cycles per opcode in SCMD order. They agree with the Cycles column of the command-set
     * help text, for example 3 for NOP and 8 for the indirect LDI and STI.
     */
    public static final Integer CLK[] = {   3,          // NOP
                                            6,          // LDA
                                            6,          // STA
                                            6,          // ADD
                                            6,          // AND
                                            4,          // JMP
                                            5,          // JPZ
                                            4,          // NEG
                                            4,          // RAR
                                            4,          // IN
                                            4,          // OUT
                                            8,          // LDI
                                            8,          // STI
                                            5,          // JSR
                                            4,          // RTS
                                            4};         // GPS

    /**
     * Parts of the window title, joined in the constructor.
     */
    private final String PROGNAME = "HAM Simulator";
    private final String VERSION = "V1.8";
    private final String COPYRIGHT = "Copyright (C) 2015 brivolio.dev@mail.example";
    private final String STUDENT = "Student";
    private final String INSTRUCTOR = "Instructor";
    /**
     * BIN_ENABLE picks the Instructor or Student tag in the title and adds a '0'/'1' clause to the
     * key filter; with false the title ends in "(Student)".
     */
    private final boolean BIN_ENABLE = false;
    private final boolean ASCII_ENABLE = false;
    /**
     * Most characters the key filter lets into jTextField1; once three are present, every further
     * key is consumed.
     */
    private final int HEX_KEY_LEN = 3;

    // Member variables
    private final BrivoLio hs;
    /**
     * Latest memory list taken from hs.getMem(). It is replaced after load, reset and every
     * printout, and is read only to fill the tables.
     */
    private ArrayList<Mem> mem = new ArrayList<>();
    /**
     * Static so that main can set it from the command line before the frame exists. Empty means no
     * file, which is why the constructor skips its initial reset; Reset always reloads whatever
     * path this holds.
     */
    private static String filename = "";
    /**
     * Runs the program by calling the Step handler on each tick; only the Run toggle starts and
     * stops it.
     */
    private Timer timer;

    /**
     * Current serial dialog, replaced each time the Serial toggle is selected.
     */
    private SerialDialog serial;



    /**
     * Creates new form MainFrame
     */
    public MainFrame() {
        // Must come first, because the mnemonics, the formatter and the timer delay below all use
        // widgets it creates.
        initComponents();


        this.setTitle(PROGNAME + " " + VERSION + " " + COPYRIGHT + " ("+ (BIN_ENABLE==true?INSTRUCTOR:STUDENT) + ")");

        // Alt-key shortcuts; the eight letters E, C, L, M, S, R, T and A do not clash.
        BExit.setMnemonic(KeyEvent.VK_E);
        BCmdSet.setMnemonic(KeyEvent.VK_C);
        BLoad.setMnemonic(KeyEvent.VK_L);
        BMicroStep.setMnemonic(KeyEvent.VK_M);
        BStep.setMnemonic(KeyEvent.VK_S);
        BPlay.setMnemonic(KeyEvent.VK_R);
        BReset.setMnemonic(KeyEvent.VK_T);
        BSerial.setMnemonic(KeyEvent.VK_A);

        // Stepping controls stay off until there is a program to run; a successful Load or Reset
        // switches them on.
        BMicroStep.setEnabled(false);
        BReset.setEnabled(false);
        BStep.setEnabled(false);
        BPlay.setEnabled(false);
        SSpeed.setEnabled(false);

        try
        {
            // Each H position accepts one hex digit, so the field holds exactly three; unfilled
            // positions show X.
            MaskFormatter formatter = new MaskFormatter("HHH");     // hex input register
            formatter.setPlaceholderCharacter('X');
            DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
            TIN.setFormatterFactory(factory);
        } catch (ParseException ex) {
            // A ParseException only arises from a malformed mask; it is logged, and TIN then keeps
            // its default formatter.
            Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The delay is 2*(1+slider) ms. The slider starts at 20, giving 42 ms, and its default
        // range of 0 to 100 gives 2 to 202 ms, so moving it right slows Run. The timer repeats
        // until stopped.
        timer= new Timer(2*(1+SSpeed.getValue()), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // wird nur nötig, wenn speed Slider verstellt wird
                timer.setDelay(2*(1+SSpeed.getValue()));
                // Same path as pressing Step, so the display is refreshed after every tick; the
                // null event is not read by that handler.
                BStepActionPerformed(null);
            }
        });

        // Created after the timer, which is fine because the timer cannot fire before Run starts
        // it.
        hs = new BrivoLio(SCMD.length);
        // Only a path set by main is loaded at startup; Reset reads it, fills both tables and
        // enables the controls.
        if(!"".equals(filename)){
            BResetActionPerformed(null);
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jInternalFrame1 = new javax.swing.JInternalFrame();
        LAlu = new javax.swing.JLabel();
        LAC = new javax.swing.JLabel();
        LIR = new javax.swing.JLabel();
        LDR = new javax.swing.JLabel();
        LAR = new javax.swing.JLabel();
        LOUT = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        TProgram = new javax.swing.JTable();
        BLoad = new javax.swing.JButton();
        jScrollPane3 = new javax.swing.JScrollPane();
        TData = new javax.swing.JTable();
        JInfo = new javax.swing.JLabel();
        TIN = new javax.swing.JFormattedTextField();
        LPC = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        BExit = new javax.swing.JButton();
        BOUT = new javax.swing.JLabel();
        BDR = new javax.swing.JLabel();
        BAC = new javax.swing.JLabel();
        BCmdSet = new javax.swing.JButton();
        BIN = new javax.swing.JLabel();
        BReset = new javax.swing.JButton();
        BStep = new javax.swing.JButton();
        SSpeed = new javax.swing.JSlider();
        BMicroStep = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        BPlay = new javax.swing.JToggleButton();
        jScrollPane4 = new javax.swing.JScrollPane();
        LStack = new javax.swing.JList<>();
        LSP = new javax.swing.JLabel();
        BSerial = new javax.swing.JToggleButton();
        jLabel5 = new javax.swing.JLabel();
        C_FLAG = new javax.swing.JLabel();
        Z_FLAG = new javax.swing.JLabel();
        P_FLAG = new javax.swing.JLabel();
        LClks = new javax.swing.JLabel();
        LSR = new javax.swing.JLabel();
        Icon = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();

        jLabel1.setText("jLabel1");

        jInternalFrame1.setVisible(true);

        javax.swing.GroupLayout jInternalFrame1Layout = new javax.swing.GroupLayout(jInternalFrame1.getContentPane());
        jInternalFrame1.getContentPane().setLayout(jInternalFrame1Layout);
        jInternalFrame1Layout.setHorizontalGroup(
            jInternalFrame1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jInternalFrame1Layout.setVerticalGroup(
            jInternalFrame1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("HAM Simulator");
        // The absolute layout places every widget at fixed pixel coordinates over the
        // block-diagram image, so moving a register display means editing its AbsoluteConstraints.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        LAlu.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        LAlu.setText("ALU");
        getContentPane().add(LAlu, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 120, 60, 20));

        LAC.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        LAC.setText("0");
        getContentPane().add(LAC, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 210, 40, -1));

        LIR.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        LIR.setText("IR");
        getContentPane().add(LIR, new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 350, 50, -1));

        LDR.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        LDR.setText("0");
        getContentPane().add(LDR, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 270, 40, -1));

        LAR.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        LAR.setText("0");
        getContentPane().add(LAR, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 370, 40, -1));

        LOUT.setText("0");
        getContentPane().add(LOUT, new org.netbeans.lib.awtextra.AbsoluteConstraints(620, 220, 40, -1));

        // Both columns are read-only through canEdit; rows come only from Load, Reset and
        // printoutValues.
        TProgram.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Addr", "Instruction"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        TProgram.setToolTipText("Code Area");
        TProgram.getTableHeader().setReorderingAllowed(false);
        jScrollPane2.setViewportView(TProgram);
        if (TProgram.getColumnModel().getColumnCount() > 0) {
            TProgram.getColumnModel().getColumn(1).setResizable(false);
        }

        getContentPane().add(jScrollPane2, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 150, 180, 150));

        BLoad.setIcon(new javax.swing.ImageIcon(getClass().getResource("/brivolio/open.png"))); // NOI18N
        BLoad.setText("Load");
        BLoad.setToolTipText("Load mem file");
        BLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BLoadActionPerformed(evt);
            }
        });
        getContentPane().add(BLoad, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 560, 80, -1));

        TData.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Addr", "Data"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        TData.setToolTipText("Data Area");
        // Row selection is off in the data table, while the program table keeps it to highlight
        // the current instruction.
        TData.setRowSelectionAllowed(false);
        TData.getTableHeader().setReorderingAllowed(false);
        jScrollPane3.setViewportView(TData);
        if (TData.getColumnModel().getColumnCount() > 0) {
            TData.getColumnModel().getColumn(1).setResizable(false);
        }

        getContentPane().add(jScrollPane3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 300, 180, 170));

        JInfo.setForeground(new java.awt.Color(51, 102, 0));
        JInfo.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        getContentPane().add(JInfo, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 500, 350, 30));

        TIN.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        TIN.setToolTipText("Hex Input Register, MUSS mit Return abgeschlossen werden!");
        // The action event fires when Return is pressed in the formatted field.
        TIN.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                TINActionPerformed(evt);
            }
        });
        getContentPane().add(TIN, new org.netbeans.lib.awtextra.AbsoluteConstraints(620, 190, 40, 20));

        LPC.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        LPC.setText("0");
        getContentPane().add(LPC, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 350, 40, -1));

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 70, Short.MAX_VALUE)
        );

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 540, -1, 70));

        BExit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/brivolio/exit.png"))); // NOI18N
        BExit.setText("Exit");
        BExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BExitActionPerformed(evt);
            }
        });
        getContentPane().add(BExit, new org.netbeans.lib.awtextra.AbsoluteConstraints(620, 560, 80, -1));

        BOUT.setFont(new java.awt.Font("Monospaced", 0, 13)); // NOI18N
        BOUT.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        BOUT.setToolTipText("Binary Output Register");
        BOUT.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        getContentPane().add(BOUT, new org.netbeans.lib.awtextra.AbsoluteConstraints(590, 250, 110, 20));

        BDR.setFont(new java.awt.Font("Monospaced", 0, 13)); // NOI18N
        BDR.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        BDR.setToolTipText("Data Register");
        BDR.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        getContentPane().add(BDR, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 210, 110, 20));

        BAC.setFont(new java.awt.Font("Monospaced", 0, 13)); // NOI18N
        BAC.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        BAC.setToolTipText("Accumulator");
        BAC.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        getContentPane().add(BAC, new org.netbeans.lib.awtextra.AbsoluteConstraints(590, 110, 110, 20));

        BCmdSet.setIcon(new javax.swing.ImageIcon(getClass().getResource("/brivolio/info.png"))); // NOI18N
        BCmdSet.setText("Cmds");
        BCmdSet.setToolTipText("See command set table");
        BCmdSet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BCmdSetActionPerformed(evt);
            }
        });
        getContentPane().add(BCmdSet, new org.netbeans.lib.awtextra.AbsoluteConstraints(520, 560, 90, -1));

        BIN.setFont(new java.awt.Font("Monospaced", 0, 13)); // NOI18N
        BIN.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        BIN.setToolTipText("Binary Input Register");
        BIN.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        getContentPane().add(BIN, new org.netbeans.lib.awtextra.AbsoluteConstraints(590, 160, 110, 20));

        BReset.setIcon(new javax.swing.ImageIcon(getClass().getResource("/brivolio/reset.png"))); // NOI18N
        BReset.setText("Rst");
        BReset.setToolTipText("Reset");
        BReset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BResetActionPerformed(evt);
            }
        });
        getContentPane().add(BReset, new org.netbeans.lib.awtextra.AbsoluteConstraints(600, 440, 80, -1));

        BStep.setIcon(new javax.swing.ImageIcon(getClass().getResource("/brivolio/next.png"))); // NOI18N
        BStep.setText("Step");
        BStep.setToolTipText("Perform a step");
        BStep.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BStepActionPerformed(evt);
            }
        });
        getContentPane().add(BStep, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 560, 90, -1));

        SSpeed.setToolTipText("Execution Speed");
        SSpeed.setValue(20);
        SSpeed.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        getContentPane().add(SSpeed, new org.netbeans.lib.awtextra.AbsoluteConstraints(590, 390, 110, -1));

        BMicroStep.setIcon(new javax.swing.ImageIcon(getClass().getResource("/brivolio/next.png"))); // NOI18N
        BMicroStep.setText("Microstep");
        BMicroStep.setToolTipText("Perform a micro step");
        BMicroStep.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BMicroStepActionPerformed(evt);
            }
        });
        getContentPane().add(BMicroStep, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 560, 110, -1));

        jLabel2.setText("RTL Micro-Code (Pipeline-Info)");
        getContentPane().add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 480, 200, -1));

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // The '+' label sits left of the slider and '-' right of it, matching a timer delay that
        // grows with the slider value.
        jLabel3.setText("-");
        getContentPane().add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(670, 370, 20, -1));

        jLabel4.setText("+");
        getContentPane().add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(600, 370, 30, -1));

        BPlay.setIcon(new javax.swing.ImageIcon(getClass().getResource("/brivolio/run.png"))); // NOI18N
        BPlay.setText("Run");
        BPlay.setToolTipText("Perform a run automatically");
        // Run is a toggle, so its ItemListener sees both selection and deselection and starts or
        // stops the timer in either case.
        BPlay.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                BPlayItemStateChanged(evt);
            }
        });
        getContentPane().add(BPlay, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 560, 90, -1));

        LStack.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        LStack.setForeground(new java.awt.Color(0, 0, 255));
        LStack.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        LStack.setToolTipText("Stack Memory");
        LStack.setFocusable(false);
        jScrollPane4.setViewportView(LStack);

        getContentPane().add(jScrollPane4, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 20, 40, 120));

        LSP.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        LSP.setText("0");
        getContentPane().add(LSP, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 140, 40, -1));

        BSerial.setIcon(new javax.swing.ImageIcon(getClass().getResource("/brivolio/serial.png"))); // NOI18N
        BSerial.setText("Serial");
        // Serial uses an ActionListener and reads isSelected inside the handler to tell opening
        // from closing.
        BSerial.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BSerialActionPerformed(evt);
            }
        });
        getContentPane().add(BSerial, new org.netbeans.lib.awtextra.AbsoluteConstraints(589, 270, 110, -1));

        jLabel5.setText("Clks:");
        getContentPane().add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(580, 500, 30, 20));

        C_FLAG.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        C_FLAG.setText("0");
        getContentPane().add(C_FLAG, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 380, 10, -1));

        Z_FLAG.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        Z_FLAG.setText("0");
        getContentPane().add(Z_FLAG, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 380, 10, -1));

        P_FLAG.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        P_FLAG.setText("0");
        getContentPane().add(P_FLAG, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 380, 10, -1));

        LClks.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        LClks.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        getContentPane().add(LClks, new org.netbeans.lib.awtextra.AbsoluteConstraints(610, 500, 90, 20));

        LSR.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        LSR.setText("0");
        LSR.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        getContentPane().add(LSR, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 70, 40, -1));

        Icon.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        Icon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/brivolio/HAM Block.png"))); // NOI18N
        Icon.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // Added after all register labels, so Swing paints it beneath them and the values appear
        // on top of the diagram.
        getContentPane().add(Icon, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 10, 710, 530));

        jTextField1.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField1.setToolTipText("Input Register");
        jTextField1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jTextField1.setCursor(new java.awt.Cursor(java.awt.Cursor.TEXT_CURSOR));
        // keyTyped lets the handler consume a character before the field inserts it.
        jTextField1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jTextField1KeyTyped(evt);
            }
        });
        getContentPane().add(jTextField1, new org.netbeans.lib.awtextra.AbsoluteConstraints(449, 560, 40, -1));

        // Sizes the frame to the preferred size of the absolute layout's contents.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void BLoadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_BLoadActionPerformed
        // Only .mem files are offered, starting in the working directory, and the all-files choice
        // is removed.
        FileFilter filter = new FileNameExtensionFilter("HAM files", "mem");
        JFileChooser chooser = new JFileChooser("./");
        chooser.addChoosableFileFilter(filter);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        // Cancelling or closing the chooser skips everything below, so the machine and the tables
        // stay as they were.
        int ret = chooser.showOpenDialog(null);
        if(ret==JFileChooser.APPROVE_OPTION){
            String name = chooser.getSelectedFile().getAbsolutePath();
            // The machine is reset before reading, so a new file always starts from a cleared
            // state. If the read fails, Reset loads the last good file again, so the machine
            // matches the tables and buttons, which are left as they are.
            hs.resetHam();
            if(false==hs.readFileToMem(name)){
                BResetActionPerformed(evt);
                return;
            }
            // Stored as an absolute path, so later resets find the file regardless of the
            // chooser's directory.
            filename = name;
            mem = hs.getMem();
            DefaultTableModel pmodel = (DefaultTableModel)TProgram.getModel();
            DefaultTableModel dmodel = (DefaultTableModel)TData.getModel();
            // Old rows are dropped before refilling, so a second load does not append to the
            // first.
            pmodel.getDataVector().removeAllElements();
            dmodel.getDataVector().removeAllElements();

            int data_start_addr = hs.getDataAddr();
            int prg_start_addr = hs.getPrgAddr();
            int data_end_addr;
            int prg_end_addr;
            // The 256 addresses are split at whichever start is higher. With program start 0x00
            // and data start 0x80, program rows cover 0x00 to 0x7F and data rows 0x80 to 0xFF.
            // Entries below the lower start appear in neither table.
            if(data_start_addr>prg_start_addr){
                data_end_addr = 255;
                prg_end_addr = data_start_addr-1;
            }else{
                prg_end_addr = 255;
                data_end_addr = prg_start_addr-1;
            }
            // Addresses and values are shown as uppercase hex without padding; for example,
            // address 10 shows as "A".
            for(Mem line : mem) {
                if(line.getAddr()>=prg_start_addr && line.getAddr()<=prg_end_addr)
                    pmodel.addRow(new Object[]{Integer.toHexString(line.getAddr()).toUpperCase(),
                                              Integer.toHexString(line.getData()).toUpperCase()});
                if(line.getAddr()>=data_start_addr && line.getAddr()<=data_end_addr)
                    dmodel.addRow(new Object[]{Integer.toHexString(line.getAddr()).toUpperCase(),
                                              Integer.toHexString(line.getData()).toUpperCase()});
            }
            // Execution starts at the program start, so the highlighted row, pc minus that start,
            // is row 0.
            hs.setPc(hs.getPrgAddr());
            LPC.setText(Integer.toHexString(hs.getPc()).toUpperCase());
            TProgram.clearSelection();
            TProgram.changeSelection((hs.getPc()-hs.getPrgAddr()), 0, true, false);  // highlight
            BMicroStep.setEnabled(true);
            BReset.setEnabled(true);
            BStep.setEnabled(true);
            BPlay.setEnabled(true);
            SSpeed.setEnabled(true);
        }
    }//GEN-LAST:event_BLoadActionPerformed

    private void BExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_BExitActionPerformed
        System.exit(0);
    }//GEN-LAST:event_BExitActionPerformed

    private void TINActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_TINActionPerformed
        // The mask limits input to three hex digits, so the value lies in 0 to 0xFFF; for example
        // "1A3" becomes 419. The value reaches BrivoLio only when Return is pressed.
        hs.setIn(Integer.parseInt(TIN.getText(), 16));
    }//GEN-LAST:event_TINActionPerformed

    private void BCmdSetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_BCmdSetActionPerformed
        // Static text whose opcode and cycle columns follow the order of SCMD and the values in
        // CLK; a change to either needs the same change here.
        String str = "Mnem\tOp-code\tCycles\tDescription\n--------------------------------------------------------------------------------------\n" +
                "nop\t0\t3\tno operation\nlda x\t1\t6\tAC <- M(x), transfer content of memory location x to the accu\n" +
                "sta x\t2\t6\tM(x) <- AC, store accu at memory location x\nadd x\t3\t6\tAC <- AC+M(x), two's complement addition\nand x\t4\t6\tAC <- AC^M(x), bitwise and\n" +
                "jmp x\t5\t4\tPC <- x, uncondition branch to x\njpz x\t6\t5\tPC <- x, if AC=0 condition branch to x\n" +
                "neg\t7\t4\tAC <- !AC, one's complement accu\nrar\t8\t4\tAC <- AC>>1, ring-shift to the right\n" +
                "in\t9\t4\tAC <- IN, write IN-Reg to the accu\nout\tA\t4\tOUT <- AC, write accu to the OUT-Reg\n" +
                "ldi\tB\t8\tAC <- M(M(x)), read memory location as address of x to accu\n" +
                "sti\tC\t8\tM(M(x)) <- AC, write accu to memory location as address of x\n" +
                "jsr\tD\t5\tStack <-PC, PC <- x, uncondition branch to x\nrts\tE\t4\tPC <- Stack, uncondition branch to x\n" +
                "gps\tF\t4\tAC <- FR, store flag register in accu";
        // Shown in a text area with a fixed-width font so the tab-separated columns line up.
        JTextArea jta = new JTextArea(str);
        jta.setFont(new Font("Courier New", Font.PLAIN, 12));
        JOptionPane.showMessageDialog(null, jta, "Command Set", JOptionPane.PLAIN_MESSAGE);
    }//GEN-LAST:event_BCmdSetActionPerformed

    private void BResetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_BResetActionPerformed
        // Labels go back to "0" first, because printoutValues later parses them as hex to find
        // changed registers.
        resetFields();
        DefaultTableModel pmodel = (DefaultTableModel)TProgram.getModel();
        DefaultTableModel dmodel = (DefaultTableModel)TData.getModel();
        pmodel.getDataVector().removeAllElements();
        dmodel.getDataVector().removeAllElements();
        // The machine is cleared and the file read again, so memory contents come from the file
        // once more.
        hs.resetHam();
        // On a failed read, or with an empty filename, both tables stay empty and the buttons keep
        // their current state.
        if(false==hs.readFileToMem(filename))
            return;
        mem = hs.getMem();
        int data_start_addr = hs.getDataAddr();
        int prg_start_addr = hs.getPrgAddr();
        int data_end_addr;
        int prg_end_addr;
        // Same split of the 256 addresses as in Load.
        if(data_start_addr>prg_start_addr){
            data_end_addr = 255;
            prg_end_addr = data_start_addr-1;
        }else{
            prg_end_addr = 255;
            data_end_addr = prg_start_addr-1;
        }
        for(Mem line : mem) {
            if(line.getAddr()>=prg_start_addr && line.getAddr()<=prg_end_addr)
                pmodel.addRow(new Object[]{Integer.toHexString(line.getAddr()).toUpperCase(),
                                          Integer.toHexString(line.getData()).toUpperCase()});
            if(line.getAddr()>=data_start_addr && line.getAddr()<=data_end_addr)
                dmodel.addRow(new Object[]{Integer.toHexString(line.getAddr()).toUpperCase(),
                                          Integer.toHexString(line.getData()).toUpperCase()});
        }
        hs.setPc(hs.getPrgAddr());
        LPC.setText(Integer.toHexString(hs.getPc()).toUpperCase());
        TProgram.clearSelection();
        // Selects row 0, the program start, since pc was just set there.
        TProgram.changeSelection((hs.getPc()-hs.getPrgAddr()), 0, true, false);  // highlight
        BMicroStep.setEnabled(true);
        BReset.setEnabled(true);
        BStep.setEnabled(true);
        BPlay.setEnabled(true);
        SSpeed.setEnabled(true);
    }//GEN-LAST:event_BResetActionPerformed

    private void BStepActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_BStepActionPerformed
        // Colours are reset before stepping, so printoutValues marks in red only the registers
        // this step changed.
        resetColors();
        hs.normalStep();
        printoutValues();
    }//GEN-LAST:event_BStepActionPerformed

    private void BMicroStepActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_BMicroStepActionPerformed
        resetColors();
        // Advances one micro step instead of a whole instruction; the colour reset and printout
        // around it are the same as for Step.
        hs.microStep();
        printoutValues();
    }//GEN-LAST:event_BMicroStepActionPerformed

    private void BPlayItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_BPlayItemStateChanged
        // While running, Load, Reset and both step buttons are off, so nothing else changes the
        // machine between ticks. The speed slider stays usable and takes effect on the next tick.
        if(evt.getStateChange() == ItemEvent.SELECTED){
            BPlay.setText("Stop");
            BMicroStep.setEnabled(false);
            BStep.setEnabled(false);
            BLoad.setEnabled(false);
            BReset.setEnabled(false);
            timer.start();
        }else{
            BPlay.setText("Run");
            BMicroStep.setEnabled(true);
            BStep.setEnabled(true);
            BLoad.setEnabled(true);
            BReset.setEnabled(true);
            // Stopping leaves the machine where the last tick put it, so Step or Microstep can
            // continue from there.
            timer.stop();
        }
    }//GEN-LAST:event_BPlayItemStateChanged

    private void BSerialActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_BSerialActionPerformed
        // A new dialog is created on every selection, and deselecting disposes of the current one.
        // serial is always set before it can be deselected, since the toggle starts unselected.
        if(BSerial.isSelected()){
            serial = new SerialDialog();
            serial.setVisible(true);
        }else{
            serial.dispose();
        }
    }//GEN-LAST:event_BSerialActionPerformed

    private void jTextField1KeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextField1KeyTyped
        // The length is checked before the new key is inserted, so at three characters every key
        // is consumed.
        if(jTextField1.getText().length()<HEX_KEY_LEN){
            char ch = evt.getKeyChar();
            // Accepted characters are 0 to 9 and A to F in either case; anything else is consumed
            // and never reaches the field.
            if (Character.isDigit(ch) || (BIN_ENABLE && (ch == '0' || ch == '1')) ||   // dec input
                                        (ch >= 'A'    && ch <= 'F') ||
                                        (ch >= 'a'    && ch <= 'f') ) {
                // hex digit accepted
            } else {
                evt.consume();      // do not allow
            }
        }else
            evt.consume();      // do not allow
    }//GEN-LAST:event_jTextField1KeyTyped

    /**
     * Copies the machine state into the widgets after a step. Each register label still holds its
     * previous value as hex text, so parsing it and comparing it with the new value shows which
     * registers changed. Those turn red, and the rest keep the black set by resetColors.
     */
    private void printoutValues() {
        // With an invalid instruction register nothing is refreshed, so every label keeps its last
        // value and the neutral colours.
        if(false==hs.isCmdValid(hs.getIr()))        // check if current command is valid (for next step or microstep)!
            return;

        // changed register values are shown in red
        if (Integer.valueOf(LAC.getText(),16) != hs.getAc())
            LAC.setForeground(Color.red);
        // Three zero-padded hex digits; for example, an AC of 5 shows as "005" and one of 419 as
        // "1A3".
        LAC.setText(String.format("%03X", hs.getAc()));

        // IR shows a mnemonic rather than a number, so it is never parsed back for the change
        // check.
        LIR.setText(SCMD[hs.getIr()]);

        if (Integer.valueOf(LPC.getText(),16) != hs.getPc())
            LPC.setForeground(Color.red);
        LPC.setText(String.format("%03X", hs.getPc()));

        if (Integer.valueOf(LDR.getText(),16) != hs.getDr())
            LDR.setForeground(Color.red);
        LDR.setText(String.format("%03X", hs.getDr()));

        if (Integer.valueOf(LAR.getText(),16) != hs.getAr())
            LAR.setForeground(Color.red);
        LAR.setText(String.format("%03X", hs.getAr()));

        if (Integer.valueOf(LSP.getText(),16) != hs.getSp())
            LSP.setForeground(Color.red);
        // SP and SR are shown with two digits, the other registers with three.
        LSP.setText(String.format("%02X", hs.getSp()));

        if (Integer.valueOf(LSR.getText(),16) != hs.getSr())
            LSR.setForeground(Color.red);
        LSR.setText(String.format("%02X", hs.getSr()));

        if (Integer.valueOf(LOUT.getText(),16) != hs.getOut())
            LOUT.setForeground(Color.red);
        LOUT.setText(String.format("%03X", hs.getOut()));

        // Each flag label shows 1 when its bit is set; a status with only bit 1 set shows C=0, Z=1
        // and P=0.
        BitSet status = hs.getStatus();
        if(status.get(SC_FLAG))
            C_FLAG.setText("1");
        else
            C_FLAG.setText("0");
        if(status.get(SZ_FLAG))
            Z_FLAG.setText("1");
        else
            Z_FLAG.setText("0");
        if(status.get(SP_FLAG))
            P_FLAG.setText("1");
        else
            P_FLAG.setText("0");

        // JInfo shows the text from getState under the micro-code heading.
        JInfo.setText(hs.getState());
        // Names only the four ALU instructions; for any other instruction the label stays empty
        // because resetColors cleared it.
        if(hs.getIr()==ECMD.ADD.value || hs.getIr()==ECMD.AND.value || hs.getIr()==ECMD.NEG.value || hs.getIr()==ECMD.RAR.value)
            LAlu.setText(SCMD[hs.getIr()]);

        // The list is built from a shallow clone of the stack Vector, so it is filled from one
        // snapshot; each entry shows as two hex digits.
        Vector<Integer> copy = (Vector<Integer>)hs.getStackEntries().clone();
        DefaultListModel listModel = new DefaultListModel();
        listModel.clear();
        if(!copy.isEmpty()){
            for (int entry : copy) {
                listModel.addElement(String.format("%02X", entry));
            }
        }
        // A fresh model replaces the old one rather than being edited in place.
        LStack.setModel(listModel);
        // Only the data table is rebuilt here; the program table keeps the rows from the last Load
        // or Reset.
        mem = hs.getMem();

        int data_start_addr = hs.getDataAddr();
        int prg_start_addr = hs.getPrgAddr();
        int data_end_addr;
        int prg_end_addr;
        // Same address split as in Load and Reset.
        if(data_start_addr>prg_start_addr){
            data_end_addr = 255;
            prg_end_addr = data_start_addr-1;
        }else{
            prg_end_addr = 255;
            data_end_addr = prg_start_addr-1;
        }
        DefaultTableModel dmodel = (DefaultTableModel)TData.getModel();
        dmodel.getDataVector().removeAllElements();
        for(Mem line : mem) {
            if(line.getAddr()>=data_start_addr && line.getAddr()<=data_end_addr)
                dmodel.addRow(new Object[]{Integer.toHexString(line.getAddr()).toUpperCase(),
                                          Integer.toHexString(line.getData()).toUpperCase()});
        }
        // Shows the clock count reported by BrivoLio after this step.
        LClks.setText(String.valueOf(hs.getClks()));
        TProgram.clearSelection();
        // Moves the highlight to the row of the new pc; with program start 0x10 and pc 0x13, that
        // is row 3.
        TProgram.changeSelection((hs.getPc()-hs.getPrgAddr()), 0, true, false);
    }

    /**
     * Returns the widgets to a blank state. Register labels get "0" rather than empty text, so the
     * hex parse in printoutValues succeeds on the first step after a reset.
     */
    private void resetFields() {
        LAC.setText("0");
        TIN.setText("");
        BIN.setText("");
        BAC.setText("");
        LIR.setText("IR");
        LPC.setText("0");
        LDR.setText("0");
        BDR.setText("");
        LAR.setText("0");
        LSR.setText("0");
        LSP.setText("0");
        LOUT.setText("0");
        BOUT.setText("");
        LAlu.setText("");
        LClks.setText("");
        C_FLAG.setText("0");
        Z_FLAG.setText("0");
        P_FLAG.setText("0");
        // An empty list model clears the stack display.
        DefaultListModel listModel = new DefaultListModel();
        listModel.clear();
        LStack.setModel(listModel);
    }

    /**
     * Sets the register labels black and the labels whose names start with B green before each
     * step, and clears the ALU label so it only ever names the current ALU instruction.
     */
    private void resetColors() {
        LAC.setForeground(Color.black);
        BAC.setForeground(Color.green); // green
        LIR.setForeground(Color.black);
        LPC.setForeground(Color.black);
        LDR.setForeground(Color.black);
        LSR.setForeground(Color.black);
        LSP.setForeground(Color.black);
        BDR.setForeground(Color.green); // green
        LAR.setForeground(Color.black);
        BIN.setForeground(Color.green); // green
        LOUT.setForeground(Color.black);
        BOUT.setForeground(Color.green);    // green
        LAlu.setText("");
    }

    /**
     * Tests only the first character: it returns true for codes 32 to 126 and for CR or LF. For
     * example, "A" (65) is true and a tab (9) is false; an empty string makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    public static boolean isAsciiPrintable(String ch) {
       return ch.charAt(0) >= 32 && ch.charAt(0) < 127 || ch.charAt(0) == '\r' || ch.charAt(0) == '\n';
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel.
         */
        try {
            // Switches to Nimbus when it is installed; otherwise the default look and feel stays,
            // and any failure is only logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(MainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(MainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(MainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(MainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        if (1 == args.length) {
            File file = new File(args[0]);
            if(file.exists())
                filename = args[0]; // first argument is filename
        }
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                MainFrame mf = new MainFrame();
                mf.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel BAC;
    private javax.swing.JButton BCmdSet;
    private javax.swing.JLabel BDR;
    private javax.swing.JButton BExit;
    private javax.swing.JLabel BIN;
    private javax.swing.JButton BLoad;
    private javax.swing.JButton BMicroStep;
    private javax.swing.JLabel BOUT;
    private javax.swing.JToggleButton BPlay;
    private javax.swing.JButton BReset;
    private javax.swing.JToggleButton BSerial;
    private javax.swing.JButton BStep;
    private javax.swing.JLabel C_FLAG;
    private javax.swing.JLabel Icon;
    private javax.swing.JLabel JInfo;
    private javax.swing.JLabel LAC;
    private javax.swing.JLabel LAR;
    private javax.swing.JLabel LAlu;
    /**
     * Shows the clock count from getClks after each step; blank after a reset.
     */
    private javax.swing.JLabel LClks;
    private javax.swing.JLabel LDR;
    private javax.swing.JLabel LIR;
    private javax.swing.JLabel LOUT;
    private javax.swing.JLabel LPC;
    private javax.swing.JLabel LSP;
    private javax.swing.JLabel LSR;
    /**
     * Stack entries as two-digit hex strings, rebuilt after every step.
     */
    private javax.swing.JList<String> LStack;
    private javax.swing.JLabel P_FLAG;
    /**
     * Timer speed; the delay is read again on every tick.
     */
    private javax.swing.JSlider SSpeed;
    private javax.swing.JTable TData;
    /**
     * Three-digit hex input whose value goes to setIn only on Return.
     */
    private javax.swing.JFormattedTextField TIN;
    /**
     * Program rows; the selected row marks the current pc.
     */
    private javax.swing.JTable TProgram;
    private javax.swing.JLabel Z_FLAG;
    private javax.swing.JInternalFrame jInternalFrame1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    /**
     * Input field limited by jTextField1KeyTyped to three hex characters.
     */
    private javax.swing.JTextField jTextField1;
    // End of variables declaration//GEN-END:variables
}
