/*
 * Runs an interactive two-dimensional cellular automaton as an AWT applet or as a standalone
 * frame. start builds the control panels and display canvas, seeds the grid and launches a thread
 * whose run loop advances generations, applies pending commands and repaints. Most button and
 * checkbox events become numeric commands through queueCommand, and processCommands carries them
 * out later on that thread. The grid lives in Automaton.currState as int words, each holding four
 * byte-wide sub-cells addressed at twice the grid resolution; drawing commands pass through
 * drawPoint or drawStroke to applyTool and plotCell. After each generation advance samples bits at
 * blob positions into a History, whose counts feed the statistics labels and saveHistory.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.ImageProducer;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * Every field is static, so the listeners, the simulation thread and the static helpers share one
 * set of controls and counters; a second instance's start would reassign them all.
 */
public class R2D extends Applet implements ActionListener, ItemListener, Runnable {
    /**
     * Receives pointsPerGen sampled bits after every generation; its setCount, totalCount and
     * byteCount feed the statistics labels and saveHistory.
     */
    public static History history;
    /**
     * Number of sample bits recorded per generation, taken from the Sample menu values 1 to 128.
     */
    public static int pointsPerGen = 64;
    public static int testNative = 0;
    /**
     * Sample points read by advance; createBlobs rebuilds it with blobCount entries and fixes
     * entry 0 at the grid centre.
     */
    public static Blob[] blobs;
    public static Button clearButton;
    public static Button findPeriodButton;
    public static Button randomiseButton;
    public static Button resetCellsButton;
    public static Button resetHistoryButton;
    public static Button resizeButton;
    public static Button restartButton;
    public static Button setButton;
    public static Button stepButton;
    public static Checkbox doubleBufferBox;
    public static Checkbox margolusBox;
    public static Checkbox pausedBox;
    public static Checkbox qbertBox;
    public static Checkbox starOfDavidBox;
    public static Checkbox reverseBox;
    public static Checkbox testNativeBox;
    public static Checkbox triumphantBox;
    public static Checkbox tri3Box;
    public static Checkbox tri4Box;
    public static Checkbox unusedBoxA;
    public static Checkbox unusedBoxB;
    public static Checkbox wolframBox;
    public static final Color panelColor = new Color(0xB0B0B0);
    public static Color gridColor = Color.gray;
    public static Font buttonFont = new Font("Dialog", Font.BOLD, 12);
    /**
     * Reused Command slots, 32 of them; queueCommand overwrites the fields of slot commandCount
     * instead of allocating.
     */
    public static Command[] commandQueue;
    public static DisplayCanvas display;
    public static Label generationLabel;
    public static Label historyLabel;
    public static Label proportionLabel;
    public static Label sizeLabel;
    public static Label stepSizeLabel;
    public static Label timeLabel;
    public static Label xLabel;
    public static Label yLabel;
    public static OptionChoice clickChoice;
    public static OptionChoice toolChoice;
    public static OptionChoice densityChoice;
    public static OptionChoice displayChoice;
    public static OptionChoice ruleChoice;
    public static OptionChoice sampleChoice;
    public static OptionChoice sampleFromChoice;
    public static OptionChoice sizeChoice;
    public static TextField stepField;
    public static TextField xField;
    public static TextField yField;
    public static volatile Thread runner;
    public static int bitDensity = 0x200;
    /**
     * Number of filled queue slots; processCommands resets it to 0 after draining, and
     * queueCommand drops new commands once it reaches 32.
     */
    public static int commandCount = 0;
    /**
     * When nonzero, processCommands queues command 1 at lastX, lastY after each drain, so the tool
     * keeps being applied at the last position every batch.
     */
    public static int dragging = 0;
    /**
     * 0 lets run advance generations; 1 stops advancing and enables the Step button and, through
     * updateControlsEnabled, the editing controls.
     */
    public static int paused = 0;
    /**
     * Generations left in a Step run; advance decrements it and pauses through stopStepping when
     * it reaches zero. Values of 0 or below mean no step run is counting down.
     */
    public static int stepsRemaining = 0;
    public static int blobBits;
    /**
     * Size of the blobs array; must be at least 1 because createBlobs always writes blobs[0].
     */
    public static int blobCount = 67;
    public static int historyLength;
    /**
     * 1 while a period search is active; command 24 toggles it and cancelPeriod clears it.
     */
    public static int periodSearching;
    /**
     * run keeps looping while this is 0; command 9 sets it to 1 to end the loop.
     */
    public static int runFlag;
    /**
     * Wall-clock milliseconds of the last timing update; updateStats divides the time since then
     * by the number of generations in between.
     */
    public static long lastTime = 0L;
    public static long now = 0L;
    /**
     * Set to 1 by main before the frame is built, which makes start size the applet to 320 by 512.
     */
    public static int standalone = 0;
    public static String lastItem;
    public static Panel ruleTypePanel;
    public static Panel toolLabelPanel;
    public static Panel clickPanel;
    public static Panel displayPanel;
    public static Panel sizePanel;
    public static Panel showPanel;
    public static Panel drawPanel;
    public static Panel reversePanel;
    public static Panel samplePanel;
    public static Panel generationPanel;
    public static Panel timePanel;
    public static Panel randomisePanel;
    public static Panel restartPanel;
    public static Panel pausedPanel;
    public static Panel stepPanel;
    public static Panel stepSizePanel;
    public static Panel clearPanel;
    public static Panel setPanel;
    public static Panel resetCellsPanel;
    public static Panel proportionPanel;
    public static Panel resizePanel;
    public static Panel testPanel;
    public static Panel delayPanel;
    public static Panel pointsPanel;
    public static Panel densityPanel;
    public static Panel shapePanel;
    public static Panel shapeButtonsPanel;
    public static Panel shapeLabelPanel;
    public static Panel historyPanel;
    public static Panel resetHistoryPanel;
    public static Panel findPeriodPanel;
    public static Panel westPanel;
    public static Panel southPanel;
    public static Panel eastPanel;
    public static OptionChoice showChoice;
    public static OptionChoice delayChoice;
    public static OptionChoice drawChoice;
    public static SeededRandom rng = new SeededRandom();
    /**
     * Scratch value shared by drawLine, createBlobs, updateStats, randomiseGrid and the listeners;
     * it carries no meaning between calls.
     */
    public static int tmp;
    /**
     * Active drawing tool: 0 pencil, 1 brush, 2 toothbrush, 3 aerosol, 4 potato printing, matching
     * toolChoice's values and the cases in applyTool and drawLine.
     */
    public static int toolMode = 1;
    /**
     * Requested grid size in cells; applyResize passes both to Automaton.resize, and the size menu
     * writes the same value to each.
     */
    public static int gridWidth = 56;
    public static int gridHeight = 56;
    /**
     * Effect of a plotted point: 0 ORs plotMask into the cell word, 1 clears those bits, 2 zeroes
     * the whole word.
     */
    public static int clickMode = 0;
    /**
     * Static loop counters reused by clearHistoryBits, randomiseGrid, clearGrid, createBlobs and
     * the brush shapes; none of these may call another of them from inside its loops, or the outer
     * position would be lost.
     */
    public static int loopX;
    public static int loopY;
    /**
     * Pattern drawn by seedPattern: 0 boxes, 1 rings, 2 hashes, 3 letters, 4 random line segments.
     */
    public static int drawStyle = 0;
    /**
     * Bit mask tested against Automaton.phase; a frame is painted when phase AND showEvery is 0,
     * so 7 paints generations 0, 8, 16 and so on.
     */
    public static int showEvery = 0;
    /**
     * Milliseconds slept after each painted frame; 0 skips the sleep.
     */
    public static int delayMs = 0;
    /**
     * Results of the last plotCell call: cell column, row and the bit mask applied; plotMask is
     * assigned only when Automaton.mode is 1.
     */
    public static int plotX;
    public static int plotY;
    public static int plotMask;
    /**
     * Previous tool position in sub-cell coordinates, where drawStroke ends its next line.
     */
    public static int lastX;
    public static int lastY;

    /**
     * Left empty; all construction happens in start.
     */
    public final void init() {}

    public final void start() {
        // Called before anything below reads Automaton.cols, rows or currState, such as
        // createBlobs, randomiseGrid and seedPattern.
        Automaton.setupDisplay(gridWidth, gridHeight);
        R2D.display = new DisplayCanvas(this);
        R2D.paused = 0;

        // create History object
        R2D.history = new History();
        // createBlobs depends on Automaton.mode and on the grid size set just above.
        createBlobs();
        westPanel = new Panel();
        westPanel.setLayout(new GridLayout(0, 1, 0, 0));
        southPanel = new Panel();
        eastPanel = new Panel();
        eastPanel.setLayout(new GridLayout(0, 1, 0, 0));
        ruleTypePanel = new Panel();
        toolLabelPanel = new Panel();
        clickPanel = new Panel();
        displayPanel = new Panel();
        sizePanel = new Panel();
        showPanel = new Panel();
        drawPanel = new Panel();
        reversePanel = new Panel();
        testPanel = new Panel();
        samplePanel = new Panel();
        generationPanel = new Panel();
        timePanel = new Panel();
        randomisePanel = new Panel();
        restartPanel = new Panel();
        pausedPanel = new Panel();
        stepPanel = new Panel();
        stepSizePanel = new Panel();
        clearPanel = new Panel();
        setPanel = new Panel();
        resetCellsPanel = new Panel();
        historyPanel = new Panel();
        resetHistoryPanel = new Panel();
        findPeriodPanel = new Panel();
        proportionPanel = new Panel();
        resizePanel = new Panel();
        delayPanel = new Panel();
        pointsPanel = new Panel();
        densityPanel = new Panel();
        shapePanel = new Panel();
        shapeButtonsPanel = new Panel();
        shapeLabelPanel = new Panel();
        setBackground(Color.black);
        southPanel.setBackground(gridColor);
        westPanel.setBackground(Color.lightGray);
        eastPanel.setBackground(Color.lightGray);
        reversePanel.setBackground(panelColor);
        reverseBox = new Checkbox("Reverse");
        reverseBox.addItemListener(this);
        reversePanel.add(reverseBox);
        R2D.ruleChoice = new OptionChoice(this);
        // buildRuleMenu clears and refills ruleChoice, so the choice must exist first; it also
        // moves Automaton.ruleSelector to a rule the current mode lists.
        buildRuleMenu();
        toolLabelPanel.add(new Label("Use", Label.RIGHT));
        toolLabelPanel.setBackground(panelColor);
        R2D.toolChoice = new OptionChoice(this);
        toolChoice.add("a pencil", 0);
        toolChoice.add("a brush", 1);
        toolChoice.add("a toothbrush", 2);
        toolChoice.add("an aerosol", 3);
        toolChoice.add("potato printing ", 4);
        // Selecting the name of the current value keeps the menu in step with toolMode; every menu
        // below follows the same pattern.
        toolChoice.choice.select(toolChoice.nameOf(toolMode));
        toolLabelPanel.add(toolChoice.choice);
        clickPanel.add(new Label("Click to", Label.RIGHT));
        R2D.clickChoice = new OptionChoice(this);
        clickChoice.add("destroy", 2);
        clickChoice.add("more gas ", 0);
        clickChoice.add("less gas ", 1);
        clickChoice.choice.select(clickChoice.nameOf(clickMode));
        clickPanel.add(clickChoice.choice);
        displayPanel.add(new Label("Display:", Label.RIGHT));
        R2D.displayChoice = new OptionChoice(this);
        displayChoice.add("main", 0);
        displayChoice.add("types", 1);
        displayChoice.add("h-smear", 2);
        displayChoice.add("v-smear", 3);
        displayChoice.add("plot 32", 4);
        displayChoice.add("plot 64", 5);
        displayChoice.add("plot 128", 6);
        displayChoice.add("plot 256", 7);
        displayChoice.choice.select(displayChoice.nameOf(Automaton.renderMode));
        displayPanel.add(displayChoice.choice);
        CheckboxGroup checkboxGroup = new CheckboxGroup();
        unusedBoxA = new Checkbox("", checkboxGroup, true);
        unusedBoxA.addItemListener(this);
        unusedBoxB = new Checkbox("", checkboxGroup, true);
        unusedBoxB.addItemListener(this);
        // buildSizeMenu and buildResizeRow place these components into their panels; buildSizeMenu
        // runs again on every mode change and reuses them.
        sizeChoice = new OptionChoice(this);
        sizeLabel = new Label("Size:", Label.RIGHT);
        xLabel = new Label("X:", Label.RIGHT);
        yLabel = new Label("Y:", Label.RIGHT);
        xField = new TextField("40", 0);
        yField = new TextField("36", 0);
        resizeButton = new Button("Resize");
        resizeButton.addActionListener(this);
        buildSizeMenu();
        buildResizeRow();
        showPanel.add(new Label("Show", Label.RIGHT));
        showChoice = new OptionChoice(this);
        // Values are masks of the form 2^n - 1 stored in showEvery; "one frame in four" is 3, so
        // phases 0, 4, 8 are painted.
        showChoice.add("every frame", 0);
        showChoice.add("every other frame", 1);
        showChoice.add("one frame in four", 3);
        showChoice.add("one frame in eight", 7);
        showChoice.add("frames rarely", 15);
        showChoice.add("very few frames", 31);
        showChoice.choice.select(showChoice.nameOf(showEvery));
        showPanel.add(showChoice.choice);
        delayPanel.add(new Label("Delay:", Label.RIGHT));
        delayChoice = new OptionChoice(this);
        delayChoice.add("0", 0);
        delayChoice.add("1", 1);
        delayChoice.add("2", 2);
        delayChoice.add("5", 5);
        delayChoice.add("10", 10);
        delayChoice.add("20", 20);
        delayChoice.add("50", 50);
        delayChoice.add("100", 100);
        delayChoice.add("200", 200);
        delayChoice.add("500 ", 500);
        delayChoice.choice.select(delayChoice.nameOf(delayMs));
        delayPanel.add(delayChoice.choice);
        CheckboxGroup checkboxGroup2 = new CheckboxGroup();
        // All mode boxes are created selected in one CheckboxGroup, which keeps only one on; the
        // setState call below leaves Triumphant selected.
        triumphantBox = new Checkbox("Triumphant", checkboxGroup2, true);
        triumphantBox.addItemListener(this);
        qbertBox = new Checkbox("Q*Bert", checkboxGroup2, true);
        qbertBox.addItemListener(this);
        starOfDavidBox = new Checkbox("Star of David", checkboxGroup2, true);
        starOfDavidBox.addItemListener(this);
        shapeButtonsPanel.add(starOfDavidBox);
        margolusBox = new Checkbox("Margolus", checkboxGroup2, true);
        margolusBox.addItemListener(this);
        wolframBox = new Checkbox("Wolfram", checkboxGroup2, true);
        wolframBox.addItemListener(this);
        tri3Box = new Checkbox("Tri(3)", checkboxGroup2, true);
        tri3Box.addItemListener(this);
        tri4Box = new Checkbox("Tri(4)", checkboxGroup2, true);
        tri4Box.addItemListener(this);
        triumphantBox.setState(true);
        shapePanel.setBackground(panelColor);
        shapeButtonsPanel.setBackground(panelColor);
        shapeLabelPanel.setBackground(panelColor);
        Panel doubleBufferPanel = new Panel();
        doubleBufferPanel.setBackground(panelColor);
        doubleBufferBox = new Checkbox("Double buffering");
        // Starts from Automaton.doubleBuffering; later toggles travel through command 29.
        doubleBufferBox.setState(Automaton.doubleBuffering);
        doubleBufferBox.addItemListener(this);
        doubleBufferPanel.add(doubleBufferBox);
        R2D.drawChoice = new OptionChoice(this);
        drawChoice.add("cells", 0);
        drawChoice.add("rings", 1);
        drawChoice.add("letters  ", 3);
        drawChoice.add("hashes ", 2);
        drawChoice.choice.select(drawChoice.nameOf(drawStyle));
        drawPanel.add(drawChoice.choice);
        pointsPanel.setBackground(panelColor);
        pointsPanel.add(new Label("Sample", Label.RIGHT));
        R2D.sampleChoice = new OptionChoice(this);
        // Values become pointsPerGen, the number of bits sampled per generation.
        sampleChoice.add("1", 1);
        sampleChoice.add("2", 2);
        sampleChoice.add("4", 4);
        sampleChoice.add("8", 8);
        sampleChoice.add("16", 16);
        sampleChoice.add("32", 32);
        sampleChoice.add("64", 64);
        sampleChoice.add("128", 128);
        sampleChoice.choice.select(sampleChoice.nameOf(pointsPerGen));
        pointsPanel.add(sampleChoice.choice);
        pointsPanel.add(new Label("points/gen", Label.LEFT));
        densityPanel.setBackground(panelColor);
        densityPanel.add(new Label("Bit density:", Label.RIGHT));
        R2D.densityChoice = new OptionChoice(this);
        densityChoice.add("25%", 256);
        densityChoice.add("40%", 410);
        densityChoice.add("50%", 512);
        densityChoice.add("60%", 614);
        densityChoice.add("75%", 758);
        densityChoice.choice.select(densityChoice.nameOf(bitDensity));
        densityPanel.add(densityChoice.choice);
        samplePanel.add(new Label("Sample from", Label.RIGHT));
        R2D.sampleFromChoice = new OptionChoice(this);
        // Values become blobCount; picking one rebuilds the sample points at once in
        // itemStateChanged.
        sampleFromChoice.add("131", 131);
        sampleFromChoice.add("97", 97);
        sampleFromChoice.add("67", 67);
        sampleFromChoice.add("31", 31);
        sampleFromChoice.add("13", 13);
        sampleFromChoice.add("7", 7);
        sampleFromChoice.add("3", 3);
        sampleFromChoice.add("1", 1);
        sampleFromChoice.choice.select(sampleFromChoice.nameOf(blobCount));
        samplePanel.add(sampleFromChoice.choice);
        samplePanel.add(new Label("points", Label.LEFT));
        generationPanel.add(new Label("Generation:", Label.RIGHT));
        // The long initial texts give each label enough width when the layout is first computed,
        // since an AWT Label's preferred size comes from its text.
        R2D.generationLabel = new Label("XXXXXX", Label.LEFT);
        generationPanel.add(generationLabel);
        timePanel.add(new Label("Time/gen:", Label.RIGHT));
        R2D.timeLabel = new Label("0  ", Label.LEFT);
        timePanel.add(timeLabel);
        proportionPanel.add(new Label("Set proportion:", Label.RIGHT));
        R2D.proportionLabel = new Label("0.000000000", Label.LEFT);
        proportionPanel.add(proportionLabel);
        historyPanel.add(new Label("History size:", Label.RIGHT));
        R2D.historyLabel = new Label("0000", Label.LEFT);
        historyPanel.add(historyLabel);
        testNativeBox = new Checkbox("Test native generator");
        testNativeBox.addItemListener(this);
        testPanel.add(testNativeBox);
        stepSizeLabel = new Label("Step size:", Label.RIGHT);
        stepField = new TextField("1", 0);
        stepSizePanel.add(stepSizeLabel);
        stepSizePanel.add(stepField);
        R2D.stepButton = new Button("Step");
        stepButton.addActionListener(this);
        stepButton.setFont(buttonFont);
        // BorderLayout with a single component makes the button fill its cell in the east grid.
        stepPanel.setLayout(new BorderLayout(0, 0));
        stepPanel.add(stepButton);
        R2D.pausedBox = new Checkbox("Paused");
        pausedBox.addItemListener(this);
        pausedPanel.add(pausedBox);
        randomisePanel.setBackground(panelColor);
        R2D.randomiseButton = new Button("Randomise");
        randomiseButton.addActionListener(this);
        randomiseButton.setFont(buttonFont);
        randomiseButton.setForeground(Color.red);
        randomisePanel.setLayout(new BorderLayout(0, 0));
        randomisePanel.add(randomiseButton);
        R2D.restartButton = new Button("Restart");
        restartButton.addActionListener(this);
        restartButton.setFont(buttonFont);
        restartButton.setForeground(Color.red);
        restartPanel.setLayout(new BorderLayout(0, 0));
        restartPanel.add(restartButton);
        R2D.resetCellsButton = new Button("Reset cells");
        resetCellsButton.addActionListener(this);
        resetCellsButton.setFont(buttonFont);
        resetCellsPanel.setLayout(new BorderLayout(0, 0));
        resetCellsPanel.add(resetCellsButton);
        R2D.resetHistoryButton = new Button("Reset history");
        resetHistoryButton.addActionListener(this);
        resetHistoryButton.setFont(buttonFont);
        resetHistoryPanel.setLayout(new BorderLayout(0, 0));
        resetHistoryPanel.add(resetHistoryButton);
        R2D.findPeriodButton = new Button("Find period");
        findPeriodButton.addActionListener(this);
        findPeriodButton.setFont(buttonFont);
        findPeriodPanel.setLayout(new BorderLayout(0, 0));
        findPeriodPanel.add(findPeriodButton);
        setPanel.setBackground(panelColor);
        R2D.setButton = new Button("Set");
        setButton.addActionListener(this);
        setButton.setFont(buttonFont);
        setButton.setForeground(Color.red);
        setPanel.setLayout(new BorderLayout(0, 0));
        setPanel.add(setButton);
        R2D.clearButton = new Button("Clear");
        clearButton.addActionListener(this);
        clearButton.setFont(buttonFont);
        clearButton.setForeground(Color.red);
        clearPanel.setLayout(new BorderLayout(0, 0));
        clearPanel.add(clearButton);
        // The canvas in the centre takes the remaining space; the east column holds the controls
        // and the south strip the generation and timing labels.
        setLayout(new BorderLayout(0, 0));
        add("East", eastPanel);
        add("South", southPanel);
        add("West", westPanel);
        add("Center", R2D.display);
        eastPanel.add(toolLabelPanel);
        eastPanel.add(clickPanel);
        eastPanel.add(sizePanel);
        eastPanel.add(resizePanel);
        eastPanel.add(delayPanel);
        eastPanel.add(drawPanel);
        eastPanel.add(restartPanel);
        eastPanel.add(doubleBufferPanel);
        eastPanel.add(stepSizePanel);
        eastPanel.add(stepPanel);
        eastPanel.add(pausedPanel);
        eastPanel.add(reversePanel);
        southPanel.add(generationPanel);
        southPanel.add(timePanel);
        // paused is 0 here, so Step starts disabled until the Paused box is ticked.
        updateStepEnabled();
        // queueCommand writes into existing slots, so all 32 must be allocated before the
        // simulation thread or the listeners use the queue.
        commandQueue = new Command[32];
        int i = 0;
        while (i < 32) {
            commandQueue[i] = new Command(0, 0, 0);
            i++;
        }
        randomiseGrid();
        seedPattern();
        // The off-screen buffer must exist before paintGrid draws into
        // DisplayCanvas.bufferGraphics.
        display.createBuffer();
        Automaton.paintGrid(DisplayCanvas.bufferGraphics);
        validate();
        // Started only after the grid, queue and buffer are ready; from here run changes the grid
        // while the AWT event thread handles input.
        runner = new Thread(this);
        runner.start();
        if (standalone != 0) {
            resize(320, 512);
        }
        validate();
    }

    /**
     * Moves Automaton.ruleSelector into the set the current mode offers, then rebuilds the Type
     * panel and choice with that mode's rules and selects the current one. Modes 0, 2, 4 and 5
     * keep only -4, -3, -1, 2, 3 and 13 and otherwise fall back to -2; mode 1 keeps anything below
     * 14; mode 3 always resets to 30; any other mode leaves it unchanged. For example, leaving
     * mode 1 with selector 5 for mode 0 gives -2, Non-uniform gas.
     */
    public static void buildRuleMenu() {
        switch (Automaton.mode) {
            case 0:
            case 2:
            case 4:
            case 5: {
                switch (Automaton.ruleSelector) {
                    case -4:
                    case -3:
                    case -1:
                    case 2:
                    case 3:
                    case 13:
                        break;
                    default:
                        Automaton.ruleSelector = -2;
                }
                break;
            }
            case 1: {
                if (Automaton.ruleSelector >= 14) {
                    Automaton.ruleSelector = -2;
                }
                break;
            }
            case 3: {
                Automaton.ruleSelector = 30;
            }
        }
        // Emptying the panel and choice first stops repeated calls, one per mode change, from
        // stacking duplicate labels or entries.
        ruleTypePanel.removeAll();
        ruleTypePanel.setBackground(panelColor);
        ruleTypePanel.add(new Label("Type:", Label.RIGHT));
        ruleChoice.clear();
        // Mode 3 lists single rule numbers and rule families; the other modes share the gas and
        // lichen entries and add mode-specific ones below.
        if (Automaton.mode == 3) {
            ruleChoice.add("Rule-30 (NL)", 30);
            ruleChoice.add("Rule-60 (L)", 60);
            ruleChoice.add("Rule-90 (L)", 90);
            ruleChoice.add("Rule-120 (NL)", 120);
            ruleChoice.add("Linear rules", 14);
            ruleChoice.add("Non-linear rules", 15);
            ruleChoice.add("HORTENSIUS", 16);
        } else {
            ruleChoice.add("Non-uniform gas", -2);
            ruleChoice.add("Lichen I", -1);
            ruleChoice.add("Lichen II", -3);
            if (Automaton.mode != 2) {
                ruleChoice.add("Ultra noise", -4);
            }
            if (Automaton.mode == 1) {
                ruleChoice.add("Bounce gas I", 3);
                ruleChoice.add("Bounce gas II", 4);
                ruleChoice.add("String thing", 1);
                ruleChoice.add("String thing II", 7);
                ruleChoice.add("Rotations I", 9);
                ruleChoice.add("Rotations II", 10);
                ruleChoice.add("Rotations III", 11);
                ruleChoice.add("Rotations IV", 12);
                ruleChoice.add("BBM", 2);
            } else if (Automaton.mode == 4) {
                ruleChoice.add("Near-static blob", 3);
                ruleChoice.add("Make triangles", 2);
                ruleChoice.add("Slight interactions", 17);
            } else {
                ruleChoice.add("Gaseous", 3);
                ruleChoice.add("Universal computation", 2);
            }
            if (Automaton.mode == 1) {
                ruleChoice.add("HPP-GAS", 0);
                ruleChoice.add("CRITTERS", 5);
                ruleChoice.add("TRON", 6);
            }
            if (Automaton.mode != 0) {
                switch (Automaton.mode) {
                    case 1: {
                        ruleChoice.add("SWAP-ON-DIAG", 8);
                        break;
                    }
                    case 4: {
                        ruleChoice.add("No interactions", 8);
                    }
                }
            }
            if (Automaton.mode != 4) {
                ruleChoice.add("Still life", 13);
            }
        }
        ruleChoice.choice.select(ruleChoice.nameOf(Automaton.ruleSelector));
        ruleTypePanel.add(ruleChoice.choice);
    }

    /**
     * Rebuilds the Size panel with the same six square sizes each time and a suffix chosen by
     * Automaton.mode: "(x3)" for modes 0, 4 and 5, "(x4)" for 1 and 6, none for 3 and "(x6)"
     * otherwise; the entry for gridWidth is then selected.
     */
    public static void buildSizeMenu() {
        String string = "(x6)";
        sizePanel.removeAll();
        sizeChoice.clear();
        sizePanel.setBackground(panelColor);
        sizePanel.add(sizeLabel);
        switch (Automaton.mode) {
            case 0:
            case 4:
            case 5: {
                string = "(x3)";
                break;
            }
            case 1:
            case 6: {
                string = "(x4)";
                break;
            }
            case 3: {
                string = "";
            }
        }
        sizeChoice.add("8x8 " + string, 8);
        sizeChoice.add("16x16 " + string, 16);
        sizeChoice.add("32x32 " + string, 32);
        sizeChoice.add("64x64 " + string, 64);
        sizeChoice.add("128x128 " + string, 128);
        sizeChoice.add("256x256 " + string, 256);
        sizeChoice.choice.select(sizeChoice.nameOf(64));
        sizeChoice.choice.select(sizeChoice.nameOf(gridWidth));
        sizePanel.add(sizeChoice.choice);
    }

    public static void buildResizeRow() {
        resizePanel.removeAll();
        resizePanel.setBackground(panelColor);
        resizePanel.add(xLabel);
        resizePanel.add(xField);
        resizePanel.add(yLabel);
        resizePanel.add(yField);
        resizePanel.add(resizeButton);
    }

    /**
     * Clears bits 8 to 13 (mask 0x3F00) of every cell word and keeps all other bits.
     */
    public static void clearHistoryBits() {
        loopX = Automaton.cols;
        while (loopX-- > 0) {
            loopY = Automaton.rows;
            while (loopY-- > 0) {
                Automaton.currState[loopX][loopY] = Automaton.currState[loopX][loopY] & ~0x3F00;
            }
        }
    }

    /**
     * Rebuilds the rule tables, then gives every cell fresh high bits. Mode 3 stores one rule
     * number per cell twice, in bits 16 to 23 and 24 to 31, keeping only bit 0 of the old word;
     * other modes keep the low 16 bits, fill bits 16 to 19 and 24 to 27 with random bits and zero
     * the rest of the upper half.
     */
    public static void randomiseGrid() {
        Automaton.buildTables();
        loopX = Automaton.cols;
        while (loopX-- > 0) {
            loopY = Automaton.rows;
            while (loopY-- > 0) {
                if (Automaton.mode == 3) {
                    switch (Automaton.ruleSelector) {
                        case 14: {
                            // Rule families pick per cell: the low 3 random bits index one of
                            // eight table entries, and for HORTENSIUS the low bit picks one of
                            // two.
                            tmp = RuleTable.linearTable[rng.nextInt() & 7];
                            break;
                        }
                        case 15: {
                            tmp = RuleTable.nonLinearTable[rng.nextInt() & 7];
                            break;
                        }
                        case 16: {
                            tmp = RuleTable.hortensiusTable[rng.nextInt() & 1];
                            break;
                        }
                        case 30:
                        case 60:
                        case 90:
                        case 120:
                        case 150:
                        case 180:
                        case 210:
                        // A single named rule gives every cell the same rule number.
                        case 240: {
                            tmp = Automaton.ruleSelector;
                            break;
                        }
                    }
                    Automaton.currState[loopX][loopY] = Automaton.currState[loopX][loopY] & 1 | tmp << 24 | tmp << 16;
                    continue;
                }
                // & binds tighter than ^, so this is (old & 0xFFFF) ^ (r1 & 0xF0000) ^ (r2 &
                // 0xF000000); the three terms share no bits, so the XOR simply merges them.
                Automaton.currState[loopX][loopY] = Automaton.currState[loopX][loopY] & 0xFFFF ^ rng.nextInt() & 0xF0000 ^ rng.nextInt() & 0xF000000;
            }
        }
        Automaton.needsRedraw = true;
    }

    public static void resetGrid() {
        clearGrid();
    }

    /**
     * Clears the grid, resets the generation counter and draws the pattern chosen by drawStyle.
     * Coordinates here are sub-cell coordinates, two per cell in each direction, so the drawable
     * width is cols << 1; setCell maps each point to one byte of a cell word.
     */
    public static void seedPattern() {
        clearGrid();
        Automaton.phase = 0;
        // The smaller grid dimension minus 2 bounds the ring insets; a 56 by 56 grid gives rings
        // at insets 0, 16, 32 and 48.
        int ringLimit = (Automaton.cols > Automaton.rows ? Automaton.rows : Automaton.cols) - 2;
        int ringStep = 16;
        switch (drawStyle) {
            case 0: {
                int x = 0;
                // Tiles repeat every 16 sub-cells and each box spans 13; the bound keeps the last
                // box inside. For cols 56 the width is 112, x runs 0 to 96 and the last box ends
                // at 108.
                while (x < (Automaton.cols << 1) - 15) {
                    int y = 0;
                    while (y < (Automaton.rows << 1) - 15) {
                        drawBox(x, y, x + 12, y + 12);
                        scatterRandom(x + 1, y + 1, x + 11, y + 11);
                        y += 16;
                    }
                    x += 16;
                }
                break;
            }
            case 1: {
                int inset = 0;
                while (inset < ringLimit) {
                    drawRingOuter(inset);
                    drawRingWalls(inset + 8);
                    inset += ringStep;
                }
                break;
            }
            case 2: {
                int x = 0;
                while (x < (Automaton.cols << 1) - 15) {
                    int y = 0;
                    while (y < (Automaton.rows << 1) - 15) {
                        drawHashes(x, y, x + 14, y + 14);
                        y += 16;
                    }
                    x += 16;
                }
                break;
            }
            case 3: {
                int x = 0;
                while (x < (Automaton.cols << 1) - 15) {
                    int y = 0;
                    while (y < (Automaton.rows << 1) - 15) {
                        // Bit 5 of x ^ y flips every 32 sub-cells, so the two forms alternate in
                        // blocks of two tiles: with y below 32, x of 0 and 16 use one form and x
                        // of 32 and 48 the other.
                        if (((x ^ y) & 0x20) == 0) {
                            drawTriangle(x, y, x + 12, y + 12);
                        } else {
                            drawTriangleFlipped(x, y, x + 12, y + 12);
                        }
                        y += 16;
                    }
                    x += 16;
                }
                break;
            }
            case 4: {
                int pass = 0;
                while (pass < 3) {
                    int line = 0;
                    while (line < (Automaton.cols << 1) - 1) {
                        // Each pass draws a segment on every second column and then every second
                        // row, from a random start with an extra length from
                        // rng.nextBoundedInt(15); three passes overlay them.
                        int start = rng.nextBoundedInt((Automaton.cols << 1) - 16);
                        drawVLine(line, start, start + rng.nextBoundedInt(15));
                        line += 2;
                    }
                    line = 0;
                    while (line < (Automaton.rows << 1) - 1) {
                        int start = rng.nextBoundedInt((Automaton.cols << 1) - 16);
                        drawHLine(start, start + rng.nextBoundedInt(15), line);
                        line += 2;
                    }
                    ++pass;
                }
            }
        }
    }

    /**
     * One ring: a box inset from every edge, with its interior sparsely filled by scatterRandom.
     */
    public static void drawRingOuter(int inset) {
        drawBox(inset, inset, (Automaton.cols << 1) - 1 - inset, (Automaton.rows << 1) - 1 - inset);
        scatterRandom(inset + 1, inset + 1, (Automaton.cols << 1) - 2 - inset, (Automaton.rows << 1) - 2 - inset);
    }

    /**
     * Inner wall 8 sub-cells further in; clearing inside it wipes the scatter there, leaving a
     * filled band between the two boxes and an empty area for the next ring.
     */
    public static void drawRingWalls(int inset) {
        drawBox(inset, inset, (Automaton.cols << 1) - 1 - inset, (Automaton.rows << 1) - 1 - inset);
        clearRect(inset + 1, inset + 1, (Automaton.cols << 1) - 2 - inset, (Automaton.rows << 1) - 2 - inset);
    }

    /**
     * Horizontal runs write 8 and vertical runs 2; the four corners are written last so their
     * values replace whatever the crossing lines left.
     */
    public static void drawBox(int left, int top, int right, int bottom) {
        drawHLine(left, right, top);
        drawHLine(left, right, bottom);
        drawVLine(left, top, bottom);
        drawVLine(right, top, bottom);
        setCell(left, top, 10);
        setCell(right, top, 2);
        setCell(left, bottom, 8);
        setCell(right, bottom, 0);
    }

    public static void drawTriangle(int left, int top, int right, int bottom) {
        // Precedence makes top + bottom >> 1 equal (top + bottom) >> 1, the middle row; for top 0
        // and bottom 12 that is 6, giving two uprights joined across the middle.
        drawHLine(left, right, top + bottom >> 1);
        drawVLine(left, top, bottom);
        drawVLine(right, top, bottom);
        setCell(left, top + bottom >> 1, 10);
    }

    public static void drawHashes(int left, int top, int right, int bottom) {
        // Lines sit at one and three quarters of the box: for left 0 and right 14, (14 * 3) >> 2
        // is 10 and 14 >> 2 is 3. The four crossings are then set to 10.
        drawHLine(left, right, top + ((bottom - top) * 3 >> 2));
        drawHLine(left, right, top + ((bottom - top) * 1 >> 2));
        drawVLine(left + ((right - left) * 3 >> 2), top, bottom);
        drawVLine(left + ((right - left) * 1 >> 2), top, bottom);
        setCell(left + ((right - left) * 1 >> 2), top + ((bottom - top) * 1 >> 2), 10);
        setCell(left + ((right - left) * 1 >> 2), top + ((bottom - top) * 3 >> 2), 10);
        setCell(left + ((right - left) * 3 >> 2), top + ((bottom - top) * 1 >> 2), 10);
        setCell(left + ((right - left) * 3 >> 2), top + ((bottom - top) * 3 >> 2), 10);
    }

    public static void drawTriangleFlipped(int left, int top, int right, int bottom) {
        // A centre upright with full-width bars at top and bottom; the top of the upright is
        // rewritten to 10 afterwards.
        drawVLine(left + right >> 1, top, bottom);
        drawHLine(left, right, top);
        drawHLine(left, right, bottom);
        setCell(left + right >> 1, top, 10);
    }

    /**
     * Inclusive of both ends; writes nothing when fromX is greater than toX.
     */
    public static void drawHLine(int fromX, int toX, int y) {
        int x = fromX;
        while (x <= toX) {
            setCell(x, y, 8);
            ++x;
        }
    }

    /**
     * Vertical counterpart of drawHLine, writing 2 to each point from fromY to toY inclusive.
     */
    public static void drawVLine(int x, int fromY, int toY) {
        int y = fromY;
        while (y <= toY) {
            setCell(x, y, 2);
            ++y;
        }
    }

    /**
     * Each point in the inclusive rectangle has a one-in-sixteen chance (low four random bits all
     * zero) of becoming 128; the rest keep their value.
     */
    public static void scatterRandom(int left, int top, int right, int bottom) {
        int x = left;
        while (x <= right) {
            int y = top;
            while (y <= bottom) {
                if ((rng.nextInt() & 0xF) == 0) {
                    setCell(x, y, 128);
                }
                ++y;
            }
            ++x;
        }
    }

    /**
     * Writes 0 to every point in the inclusive rectangle.
     */
    public static void clearRect(int left, int top, int right, int bottom) {
        int x = left;
        while (x <= right) {
            int y = top;
            while (y <= bottom) {
                setCell(x, y, 0);
                ++y;
            }
            ++x;
        }
    }

    // Writes one byte of a packed cell word, chosen by the low bits of x and y.
    public static void setCell(int x, int y, int value) {
        int col = x >> 1;
        int row = y >> 1;
        // Even x and even y pick bits 24 to 31, odd x with even y bits 16 to 23, even x with odd y
        // bits 8 to 15, both odd bits 0 to 7. For example setCell(5, 2, 8) writes 8 into bits 16
        // to 23 of currState[2][1].
        int shift = (x & 1) == 0 ? (y & 1) == 0 ? 24 : 8 : (y & 1) == 0 ? 16 : 0;
        // The shift binds tighter than ^, so the mask keeps every bit except the target byte.
        // value must lie in 0 to 255 or it spills into higher bytes; x >> 1 or y >> 1 outside the
        // arrays throws ArrayIndexOutOfBoundsException.
        Automaton.currState[col][row] = Automaton.currState[col][row] & (0xFFFFFFFF ^ 255 << shift) | value << shift;
    }

    public static void clearGrid() {
        loopX = Automaton.cols;
        while (loopX-- > 0) {
            loopY = Automaton.rows;
            while (loopY-- > 0) {
                // ANDing with 0 zeroes every bit of every word.
                Automaton.currState[loopX][loopY] &= 0;
            }
        }
    }

    /**
     * Rebuilds the sample points. In modes 1 and 2 blobBits is 3, so each point samples a random
     * mask of 1, 2, 4 or 8; in other modes blobBits is 0 and every mask is 1. Point 0 is always
     * the grid centre with mask 1.
     */
    public static void createBlobs() {
        blobBits = 0;
        switch (Automaton.mode) {
            case 1:
            case 2: {
                blobBits = 3;
            }
        }
        blobs = new Blob[blobCount];
        blobs[0] = new Blob(Automaton.cols >>> 1, Automaton.rows >>> 1, 1);
        if (blobCount > 1) {
            int i = 1;
            while (i < blobCount) {
                // The unsigned shift makes the random value non-negative, so the remainder is a
                // valid column or row index.
                loopX = (rng.nextInt() >>> 1) % Automaton.cols;
                loopY = (rng.nextInt() >>> 1) % Automaton.rows;
                tmp = 1 << (rng.nextInt() & blobBits);
                blobs[i] = new Blob(loopX, loopY, tmp);
                ++i;
            }
        }
    }

    /**
     * Simulation loop. With double buffering on, each pass advances one generation unless paused,
     * drains the command queue and, on shown frames, paints the grid into the off-screen buffer,
     * refreshes statistics and repaints; with it off, each pass only requests a repaint, sleeps
     * and yields.
     */
    public final void run() {
        runFlag = 0;
        while (runFlag == 0) {
            if (paused == 0 && Automaton.doubleBuffering) {
                advance();
            }
            if (Automaton.doubleBuffering && commandCount != 0) {
                processCommands();
            }
            // With double buffering, only generations whose phase shares no bits with showEvery
            // are painted and delayed; the others loop straight back to advance.
            if (!Automaton.doubleBuffering || (Automaton.phase & showEvery) == 0) {
                if (Automaton.doubleBuffering) {
                    Automaton.paintGrid(DisplayCanvas.bufferGraphics);
                    refreshStats();
                }
                display.repaint();
                if (delayMs > 0) {
                    try {
                        Thread.sleep(delayMs);
                    }
                    catch (InterruptedException e) {
                    }
                }
                // Gives the AWT event thread a turn so repaints and listener events are handled
                // between passes.
                Thread.yield();
            }
        }
        Thread.yield();
    }

    /**
     * Computes one generation, exchanges the current and next grid arrays, then records
     * pointsPerGen sample bits. After the exchange Automaton.history refers to the array that was
     * current before step.
     */
    public static void advance() {
        Automaton.step();
        Automaton.history = Automaton.currState;
        Automaton.currState = Automaton.nextState;
        Automaton.nextState = Automaton.history;
        int i = pointsPerGen;
        while (i-- > 0) {
            // The blob used is history.totalCount modulo the number of blobs, and the recorded bit
            // is whether that blob's mask finds a set bit in its cell word.
            Blob blob = blobs[history.totalCount % blobs.length];
            history.addBit((Automaton.currState[blob.x][blob.y] & blob.bit) != 0);
        }
        // Only a Step run sets stepsRemaining above 0; for a step size of 3, the third generation
        // brings it to 0 and pauses the simulation.
        if (stepsRemaining > 0 && --stepsRemaining == 0) {
            stopStepping();
        }
    }

    public static final void refreshStats() {
        R2D.updateStats();
    }

    /**
     * Ends a Step run: pauses, re-enables the controls that updateControlsEnabled ties to paused,
     * and restores the label so the next press queues Step again.
     */
    public static final void stopStepping() {
        stepsRemaining = 0;
        paused = 1;
        R2D.updateControlsEnabled();
        stepButton.setLabel("Step");
    }

    /**
     * Queues command 9 so the run loop ends once that command is processed, then removes every
     * component from the applet.
     */
    public final void stop() {
        R2D.queueCommand(9, 0, 0);
        Thread.yield();
        removeAll();
    }

    /**
     * Updates the generation label every call. The other figures update when phase is a multiple
     * of tmp + 1, where tmp is 15 unless showEvery is 14 or more, when showEvery is used; since
     * tmp then covers every bit of showEvery, each such phase is also a painted frame. Time/gen is
     * elapsed milliseconds over tmp + 1, so 800 ms across 16 generations shows 50.
     */
    private static final void updateStats() {
        R2D.generationLabel.setText("" + Automaton.phase);
        if (showEvery < 14) {
            tmp = 15;
        } else {
            tmp = showEvery;
        }
        if ((Automaton.phase & tmp) == 0) {
            now = System.currentTimeMillis();
            timeLabel.setText("" + (now - lastTime) / (tmp + 1));
            lastTime = now;
            // Floating-point division, so a totalCount of 0 shows NaN instead of throwing.
            proportionLabel.setText("" + (double)R2D.history.setCount / R2D.history.totalCount);
            // Integer division by 1024 truncates, so fewer than 1024 bytes shows 0Kb.
            historyLabel.setText(R2D.history.byteCount / 1024 + "Kb");
        }
    }

    // Runs the commands queued by the UI on the simulation thread.
    public static void processCommands() {
        // Commands run in queue order; the mode checkboxes rely on this, queueing a mode change,
        // then restart 4, then 14.
        int index = 0;
        while (index < commandCount) {
            switch (commandQueue[index].type) {
                case 4: {
                    // Restart: clears bits 8 to 13, then redraws the chosen pattern, which itself
                    // begins by zeroing the grid.
                    R2D.clearHistoryBits();
                    R2D.seedPattern();
                    Automaton.needsRedraw = true;
                    break;
                }
                case 6: {
                    // Clear uses Automaton.clearGrid, not this class's clearGrid.
                    Automaton.clearGrid();
                    Automaton.needsRedraw = true;
                    break;
                }
                case 23: {
                    // Resize from the text fields; text that does not parse as an int falls back
                    // to 32 for that dimension.
                    cancelPeriod();
                    try {
                        gridWidth = Integer.parseInt(xField.getText());
                    }
                    catch (Exception exception) {
                        gridWidth = 32;
                    }
                    try {
                        gridHeight = Integer.parseInt(yField.getText());
                    }
                    catch (Exception exception) {
                        gridHeight = 32;
                    }
                    applyResize();
                    break;
                }
                case 5: {
                    cancelPeriod();
                    // Size menu command: x carries the chosen side length and both dimensions take
                    // it.
                    gridHeight = gridWidth = commandQueue[index].x;
                    applyResize();
                    break;
                }
                case 1: {
                    drawPoint(commandQueue[index].x, commandQueue[index].y);
                    break;
                }
                case 2: {
                    drawStroke(commandQueue[index].x, commandQueue[index].y);
                    break;
                }
                case 9: {
                    // The flag is read when run next checks its loop condition, after the rest of
                    // this pass.
                    runFlag = 1;
                    break;
                }
                case 12: {
                    // The Randomise button's command; resetGrid zeroes every cell word.
                    resetGrid();
                    Automaton.needsRedraw = true;
                    break;
                }
                case 27: {
                    // The Reset cells button's command: randomiseGrid rebuilds the rule tables and
                    // refills the random high bits.
                    R2D.randomiseGrid();
                    break;
                }
                case 11: {
                    // Set: ORing with all ones sets every bit of every word, using Automaton.col
                    // and row as the counters.
                    Automaton.col = Automaton.cols;
                    while (Automaton.col-- > 0) {
                        Automaton.row = Automaton.rows;
                        while (Automaton.row-- > 0) {
                            Automaton.currState[Automaton.col][Automaton.row] |= 0xFFFFFFFF;
                        }
                    }
                    Automaton.needsRedraw = true;
                    break;
                }
                case 3: {
                    int x = commandQueue[index].x;
                    int y = commandQueue[index].y;
                    // Records the position only, so a later stroke ends here.
                    lastX = x;
                    lastY = y;
                    break;
                }
                case 7: {
                    // Step: unpauses and counts down the number in the step field; unparseable
                    // text gives 1, while 0 or a negative count never reaches stopStepping, so the
                    // simulation keeps running. The controls are disabled and the button
                    // relabelled Cancel, so its next press queues command 28.
                    paused = 0;
                    try {
                        stepsRemaining = Integer.parseInt(stepField.getText());
                    }
                    catch (Exception exception) {
                        stepsRemaining = 1;
                    }
                    R2D.updateControlsEnabled();
                    stepButton.setLabel("Cancel");
                    break;
                }
                case 28: {
                    stopStepping();
                    break;
                }
                case 8: {
                    // Toggles between 0 and 1; the Step button is enabled only while paused.
                    paused ^= 1;
                    R2D.updateStepEnabled();
                    break;
                }
                case 24: {
                    // A first press starts a search from the current grid and shift mask; a press
                    // while searching cancels it.
                    if (periodSearching == 0) {
                        periodSearching = 1;
                        PeriodFinder.find(Automaton.currState, Automaton.shiftMask);
                        findPeriodButton.setLabel("Finding period");
                        break;
                    }
                    cancelPeriod();
                    break;
                }
                // Mode switch; the seven cases differ only in the mode set: 26 gives 4, 21 gives
                // 5, 22 gives 6, 17 gives 1, 18 gives 0, 20 gives 3, 19 gives 2. Both menus are
                // rebuilt because buildRuleMenu may change ruleSelector for the new mode.
                case 26: {
                    Automaton.mode = 4;
                    DisplayCanvas.requestRedraw();
                    R2D.buildRuleMenu();
                    R2D.buildSizeMenu();
                    Automaton.needsRedraw = true;
                    Automaton.frameCountdown = 1;
                    break;
                }
                case 21: {
                    Automaton.mode = 5;
                    DisplayCanvas.requestRedraw();
                    R2D.buildRuleMenu();
                    R2D.buildSizeMenu();
                    Automaton.needsRedraw = true;
                    Automaton.frameCountdown = 1;
                    break;
                }
                case 22: {
                    Automaton.mode = 6;
                    DisplayCanvas.requestRedraw();
                    R2D.buildRuleMenu();
                    R2D.buildSizeMenu();
                    Automaton.needsRedraw = true;
                    Automaton.frameCountdown = 1;
                    break;
                }
                case 17: {
                    Automaton.mode = 1;
                    DisplayCanvas.requestRedraw();
                    R2D.buildRuleMenu();
                    R2D.buildSizeMenu();
                    Automaton.needsRedraw = true;
                    Automaton.frameCountdown = 1;
                    break;
                }
                case 18: {
                    Automaton.mode = 0;
                    DisplayCanvas.requestRedraw();
                    R2D.buildRuleMenu();
                    R2D.buildSizeMenu();
                    Automaton.needsRedraw = true;
                    Automaton.frameCountdown = 1;
                    break;
                }
                case 20: {
                    Automaton.mode = 3;
                    DisplayCanvas.requestRedraw();
                    R2D.buildRuleMenu();
                    R2D.buildSizeMenu();
                    Automaton.needsRedraw = true;
                    Automaton.frameCountdown = 1;
                    break;
                }
                case 19: {
                    Automaton.mode = 2;
                    DisplayCanvas.requestRedraw();
                    R2D.buildRuleMenu();
                    R2D.buildSizeMenu();
                    Automaton.needsRedraw = true;
                    Automaton.frameCountdown = 1;
                    break;
                }
                case 14: {
                    // Queued after a rule or mode change so the random high bits are rebuilt with
                    // the new tables.
                    R2D.randomiseGrid();
                    break;
                }
                case 29: {
                    // The buffer graphics are reinitialised for the new setting before the next
                    // paint; run only advances and drains commands while this flag is true.
                    Automaton.doubleBuffering = !Automaton.doubleBuffering;
                    DisplayCanvas.initBufferGraphics();
                    DisplayCanvas.requestRedraw();
                    break;
                }
                case 10: {
                    Automaton.reversed = !Automaton.reversed;
                    Automaton.stepSize = Automaton.reversed ? -1 : 1;
                }
            }
            ++index;
        }
        // Resetting after all commands ran lets the next batch reuse the slots from the start.
        commandCount = 0;
        // A drag keeps applying the tool at the last position by queueing command 1 for the next
        // batch.
        if (dragging != 0) {
            R2D.queueCommand(1, lastX, lastY);
        }
    }

    /**
     * Only resets the search flag and the button label.
     */
    public static final void cancelPeriod() {
        periodSearching = 0;
        findPeriodButton.setLabel("Find period");
    }

    /**
     * Order matters: the arrays are resized first, then the blobs are rebuilt so none refers to a
     * cell outside the new bounds, then bits 8 to 13 are cleared and the pattern is redrawn into
     * the new arrays.
     */
    public static final void applyResize() {
        DisplayCanvas.requestRedraw();
        Automaton.resize(gridWidth, gridHeight);
        R2D.createBlobs();
        R2D.clearHistoryBits();
        R2D.seedPattern();
        DisplayCanvas.requestRedraw();
        Automaton.needsRedraw = true;
        Automaton.frameCountdown = 1;
    }

    /**
     * Appends a command for processCommands; once 32 are pending, further commands are dropped
     * without notice until the next drain.
     */
    public static final void queueCommand(int type, int x, int y) {
        if (commandCount < 32) {
            commandQueue[commandCount].type = type;
            commandQueue[commandCount].x = x;
            commandQueue[commandCount].y = y;
            ++commandCount;
        }
    }

    /**
     * Dispatches a selected item by its label. Each menu's valueFor is tried in turn, and any
     * result other than -99 is taken to mean the label belongs to that menu; matching is by label
     * text alone, so a label present in several menus updates each of them. Checkbox labels are
     * then matched one by one.
     */
    public final void itemStateChanged(ItemEvent itemEvent) {
        lastItem = (String)itemEvent.getItem();
        if (clickChoice.valueFor(lastItem) != -99) {
            clickMode = clickChoice.valueFor(lastItem);
        }
        if (toolChoice.valueFor(lastItem) != -99) {
            toolMode = toolChoice.valueFor(lastItem);
        }
        if (displayChoice.valueFor(lastItem) != -99) {
            Automaton.renderMode = displayChoice.valueFor(lastItem);
            Automaton.needsRedraw = true;
        }
        // The rule is set at once, but the grid is re-randomised for it through command 14 on the
        // simulation thread.
        if (ruleChoice.valueFor(lastItem) != -99) {
            Automaton.ruleSelector = ruleChoice.valueFor(lastItem);
            R2D.queueCommand(14, 0, 0);
        }
        if (sizeChoice.valueFor(lastItem) != -99) {
            tmp = sizeChoice.valueFor(lastItem);
            R2D.queueCommand(5, tmp, 0);
        }
        if (showChoice.valueFor(lastItem) != -99) {
            showEvery = showChoice.valueFor(lastItem);
            Automaton.needsRedraw = true;
        }
        if (delayChoice.valueFor(lastItem) != -99) {
            delayMs = delayChoice.valueFor(lastItem);
        }
        if (sampleChoice.valueFor(lastItem) != -99) {
            pointsPerGen = sampleChoice.valueFor(lastItem);
        }
        if (sampleFromChoice.valueFor(lastItem) != -99) {
            blobCount = sampleFromChoice.valueFor(lastItem);
            // Rebuilds the sample points right away on the event thread instead of through the
            // queue.
            R2D.createBlobs();
        }
        if (drawChoice.valueFor(lastItem) != -99) {
            drawStyle = drawChoice.valueFor(lastItem);
            R2D.queueCommand(4, 0, 0);
        }
        if (densityChoice.valueFor(lastItem) != -99) {
            bitDensity = densityChoice.valueFor(lastItem);
            R2D.queueCommand(13, 0, 0);
        }
        if (lastItem == "Paused") {
            R2D.queueCommand(8, 0, 0);
        }
        if (lastItem == "Test native generator") {
            testNative ^= 1;
        }
        if (lastItem == "Reverse") {
            R2D.queueCommand(10, 0, 0);
        }
        // Each mode box queues three commands in order: the mode change, restart 4 to redraw the
        // pattern, and 14 to rebuild tables and random bits for the new mode.
        if (lastItem == "Triumphant") {
            R2D.queueCommand(26, 0, 0);
            R2D.queueCommand(4, 0, 0);
            R2D.queueCommand(14, 0, 0);
        }
        if (lastItem == "Q*Bert") {
            R2D.queueCommand(18, 0, 0);
            R2D.queueCommand(4, 0, 0);
            R2D.queueCommand(14, 0, 0);
        }
        if (lastItem == "Margolus") {
            R2D.queueCommand(17, 0, 0);
            R2D.queueCommand(4, 0, 0);
            R2D.queueCommand(14, 0, 0);
        }
        if (lastItem == "Star of David") {
            R2D.queueCommand(19, 0, 0);
            R2D.queueCommand(4, 0, 0);
            R2D.queueCommand(14, 0, 0);
        }
        if (lastItem == "Wolfram") {
            R2D.queueCommand(20, 0, 0);
            R2D.queueCommand(4, 0, 0);
            R2D.queueCommand(14, 0, 0);
        }
        if (lastItem == "Tri(3)") {
            R2D.queueCommand(21, 0, 0);
            R2D.queueCommand(4, 0, 0);
            R2D.queueCommand(14, 0, 0);
        }
        if (lastItem == "Tri(4)") {
            R2D.queueCommand(22, 0, 0);
            R2D.queueCommand(4, 0, 0);
            R2D.queueCommand(14, 0, 0);
        }
        if (lastItem.equals("Double buffering")) {
            R2D.queueCommand(29, 0, 0);
        }
    }

    /**
     * Maps button presses to command codes. Most buttons are recognised by their action command,
     * which AWT takes from the label, so the step button queues 7 as Step and 28 once relabelled
     * Cancel; Reset history and Find period are matched by source object, so the find button's
     * changing label does not affect it.
     */
    public final void actionPerformed(ActionEvent actionEvent) {
        String command = actionEvent.getActionCommand();
        Object source = actionEvent.getSource();
        if (command.equals("Restart")) {
            R2D.queueCommand(4, 0, 0);
        } else if (command.equals("Randomise")) {
            R2D.queueCommand(12, 0, 0);
        } else if (command.equals("Clear")) {
            R2D.queueCommand(6, 0, 0);
        } else if (command.equals("Set")) {
            R2D.queueCommand(11, 0, 0);
        } else if (source.equals(resetHistoryButton)) {
            R2D.queueCommand(25, 0, 0);
        } else if (source.equals(findPeriodButton)) {
            R2D.queueCommand(24, 0, 0);
        } else if (command.equals("Step")) {
            R2D.queueCommand(7, 0, 0);
        } else if (command.equals("Resize")) {
            R2D.queueCommand(23, 0, 0);
        } else if (command.equals("Reset cells")) {
            R2D.queueCommand(27, 0, 0);
        } else if (command.equals("Cancel")) {
            R2D.queueCommand(28, 0, 0);
        }
    }

    /**
     * Step is usable only while paused.
     */
    public static void updateStepEnabled() {
        boolean enabled = paused != 0;
        stepButton.setEnabled(enabled);
    }

    /**
     * The editing controls are enabled only while paused; command 7 disables them and stopStepping
     * enables them again.
     */
    public static void updateControlsEnabled() {
        boolean enabled = paused != 0;
        pausedBox.setEnabled(enabled);
        reverseBox.setEnabled(enabled);
        restartButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
        randomiseButton.setEnabled(enabled);
        setButton.setEnabled(enabled);
        resetCellsButton.setEnabled(enabled);
    }

    /**
     * Applies the current tool along the line from (fromX, fromY) toward (toX, toY). tmp is the
     * spacing between applications: 1 for the pencil, 4 brush, 16 toothbrush, 8 aerosol, 12 potato
     * printing. The end point itself is not reached, since the last application lands one step
     * short of it.
     */
    private static final void drawLine(int fromX, int fromY, int toX, int toY) {
        float x = fromX;
        float y = fromY;
        switch (toolMode) {
            default: {
                tmp = 1;
                break;
            }
            case 3: {
                tmp = 8;
                break;
            }
            case 1: {
                tmp = 4;
                break;
            }
            case 4: {
                tmp = 12;
                break;
            }
            case 2: {
                tmp = 16;
            }
        }
        // Length is 2 plus the truncated distance. Short lines get length + 2 steps, longer ones
        // length / spacing, never fewer than 2. A brush from (30, 40) to (0, 0) has distance 50
        // and length 52, so 13 steps of about -2.3 in x and -3.1 in y.
        float length = 2 + (int)Math.sqrt((fromX - toX) * (fromX - toX) + (fromY - toY) * (fromY - toY));
        float steps = length <= tmp ? length + 2.0F : length / tmp;
        if (steps < 2.0F) {
            steps = 2.0F;
        }
        float dx = (toX - fromX) / steps;
        float dy = (toY - fromY) / steps;
        int i = 0;
        while (i < (int)steps) {
            R2D.applyTool((int)x, (int)y);
            x += dx;
            y += dy;
            ++i;
        }
    }

    /**
     * Coordinates are halved to a cell and wrapped modulo the grid. In mode 1 the mask is the top
     * bit of the byte setCell uses for the same point: both even gives bit 31, odd x bit 23, odd y
     * bit 15, both odd bit 7.
     */
    private static final void plotCell(int x, int y) {
        plotX = (x >>> 1) % Automaton.cols;
        plotY = (y >>> 1) % Automaton.rows;
        switch (Automaton.mode) {
            case 1: {
                plotMask = 128;
                if ((x & 1) == 0) {
                    plotMask <<= 8;
                }
                if ((y & 1) == 0) {
                    plotMask <<= 16;
                }
            }
        }
        // clickMode decides the effect: 1 clears the mask bits, 0 sets them, 2 zeroes the whole
        // word whatever the mask.
        switch (clickMode) {
            case 1: {
                Automaton.currState[plotX][plotY] &= 0xFFFFFFFF ^ plotMask;
                break;
            }
            case 0: {
                Automaton.currState[plotX][plotY] |= plotMask;
                break;
            }
            case 2: {
                Automaton.currState[plotX][plotY] = 0;
            }
        }
    }

    /**
     * Draws from the new point toward the previous one, so the previous point, already done, is
     * skipped; the new point then becomes the end of the next stroke.
     */
    public static void drawStroke(int x, int y) {
        drawLine(x, y, lastX, lastY);
        lastX = x;
        lastY = y;
        // While running, the next painted frame shows the edit; while paused, the flag asks for a
        // redraw without a new generation.
        if (paused != 0) {
            Automaton.needsRedraw = true;
        }
    }

    /**
     * Applies the tool once and makes this point the end of the next stroke.
     */
    public static void drawPoint(int x, int y) {
        applyTool(x, y);
        lastX = x;
        lastY = y;
        if (paused != 0) {
            Automaton.needsRedraw = true;
        }
    }

    /**
     * Points whose halved coordinates fall outside the grid are ignored. Brush and potato printing
     * are solid circles of radius 8 and 16; aerosol and toothbrush are sparse diamonds of radius
     * 10 and 20, keeping about one point in 8 and one in 32.
     */
    public static void applyTool(int x, int y) {
        if (x < 0 || y < 0 || x >> 1 >= Automaton.cols || y >> 1 >= Automaton.rows) {
            return;
        }
        switch (toolMode) {
            case 1: {
                R2D.applyCircle(x, y, 8, 0);
                break;
            }
            case 3: {
                R2D.applyDiamond(x, y, 10, 7);
                break;
            }
            case 2: {
                R2D.applyDiamond(x, y, 20, 31);
                break;
            }
            case 0: {
                R2D.plotCell(x, y);
                break;
            }
            case 4: {
                R2D.applyCircle(x, y, 16, 0);
            }
        }
    }

    /**
     * Scans -radius to radius - 1 in each direction and keeps points where dx + dy and dx - dy
     * both lie strictly between -1.5 * radius and 1.5 * radius, trimming the square's corners into
     * an octagon; for radius 10, (9, 9) is dropped since 18 exceeds 15. The low random bits under
     * sparseMask must all be zero, one chance in sparseMask + 1, and + binds tighter than >>>, so
     * the bounds test checks the halved position.
     */
    public static void applyDiamond(int x, int y, int radius, int sparseMask) {
        loopX = -radius;
        while (loopX < radius) {
            loopY = -radius;
            while (loopY < radius) {
                if ((rng.nextInt() & sparseMask) == 0 && loopX + loopY > radius * -1.5 && loopX + loopY < radius * 1.5 && loopX - loopY > radius * -1.5 && loopX - loopY < radius * 1.5 && x + loopX >= 0 && x + loopX >>> 1 < Automaton.cols && y + loopY >= 0 && y + loopY >>> 1 < Automaton.rows) {
                    R2D.plotCell(x + loopX, y + loopY);
                }
                ++loopY;
            }
            ++loopX;
        }
    }

    /**
     * Same scan as applyDiamond but keeps points with dx * dx + dy * dy below radius * radius;
     * with sparseMask 0 every such point is plotted.
     */
    public static void applyCircle(int x, int y, int radius, int sparseMask) {
        loopX = -radius;
        while (loopX < radius) {
            loopY = -radius;
            while (loopY < radius) {
                if ((rng.nextInt() & sparseMask) == 0 && loopX * loopX + loopY * loopY < radius * radius && x + loopX >= 0 && x + loopX >>> 1 < Automaton.cols && y + loopY >= 0 && y + loopY >>> 1 < Automaton.rows) {
                    R2D.plotCell(x + loopX, y + loopY);
                }
                ++loopY;
            }
            ++loopX;
        }
    }

    public static void repaintWithLabel(String text) {
        display.repaint();
    }

    /**
     * Sets the redraw flag before asking the canvas to repaint.
     */
    public static void requestRedraw() {
        Automaton.needsRedraw = true;
        display.repaint();
    }

    public static void repaintDisplay(int value) {
        display.repaint();
    }

    /**
     * standalone is set before the frame is built so start sizes the applet.
     */
    public static void main(String[] args) {
        R2D applet = new R2D();
        standalone = 1;
        new MainFrame("Random2D", applet, 760, 640);
    }

    public final String getAppletInfo() {
        return "Membranes - in reversible cellular automata.";
    }

    /**
     * Writes the display buffer as a PNG. Without double buffering the buffer is first
     * reinitialised and painted with the current grid so it holds a current image; any exception
     * is printed and the method returns normally.
     */
    public static void savePng(String fileName) {
        try {
            if (!Automaton.doubleBuffering) {
                DisplayCanvas.initBufferGraphics();
                Automaton.needsRedraw = true;
                Automaton.paintGrid(DisplayCanvas.bufferGraphics);
            }
            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
            ImageProducer imageProducer = DisplayCanvas.buffer.getSource();
            new PngEncoder(imageProducer, fileOutputStream, 0).encode();
            fileOutputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the first history.byteCount bytes of history.data one at a time, after printing the
     * count to standard output; exceptions are printed, not thrown.
     */
    public static void saveHistory(String fileName) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
            DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
            historyLength = history.byteCount;
            System.out.println("LEN:" + historyLength);
            int i = 0;
            while (i < historyLength) {
                dataOutputStream.writeByte(history.data[i]);
                ++i;
            }
            fileOutputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
