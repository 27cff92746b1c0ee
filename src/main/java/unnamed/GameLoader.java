/*
 * Loads and frees the game's images, board and music in numbered states on a background thread,
 * and keeps the player's saved numbers in a record store. setState records a new state, marks
 * loading and starts a LoaderThread when none is recorded. That thread calls runState again and
 * again; a loading state counts progressSteps toward progressTarget and sets state back to 0 when
 * it finishes, and state 0 then waits up to a second, clears loading and drops the thread
 * reference so the thread stops. drawLoadingBar reads the same two counters. Many working
 * variables are static, so all instances and methods share them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game data loader that manages resources, states, and audio playback.
 */
public final class GameLoader {

    /**
     * crystalAnimation has twenty entries: sixteen 0s, then two 1s and two 2s.
     */
    public static final int[] crystalAnimation;
    /**
     * Six frame numbers, 10, 11 and 12, each shown for two entries.
     */
    public static final int[] clearAnimation;
    public static final int[] effectAnimation;
    /**
     * Five values from NumberTable.encode: the first four take a second argument of 1 and the last
     * takes one argument, the same form used for missPenalty and turnTimeFull.
     */
    public static final long[] turnTimeDrain;
    public static final long missPenalty;
    public static final long turnTimeFull;
    public static final String[] helpText;
    public static final String[] confirmPrompt;
    public static final String[] quitPrompt;
    public static final String[][] mainMenuItems;
    public static final String[][] soundOptions;
    public static final String[][] pauseMenuItems;
    public static final String[][] okCancelOptions;
    public static final String[][] okOptions;
    public static final String[][] selectOptions;
    public static final String[][] yesNoOptions;
    /**
     * In each column the second row is double the first, e.g. 12 and 24, 36 and 72, as in
     * playerAttackRange where 18 becomes 36.
     */
    public static final int[][] enemyAttackRanges;
    public static final int[] enemyDefenseRates;
    public static final int[] playerAttackRange;
    public static final String[] aboutText;
    public static final String[][] levelNames;
    public static final String[] demoLabels;
    public static final String[] playAgainPrompt;
    public static final String[] demoPrompt;
    public static final String[] soundPrompt;

    // Public game objects
    public TileSheet smallTiles;
    public TileSheet largeTiles;
    public TileSheet effectTiles;
    public TileSheet blockTiles;
    public TileSheet blankTiles;
    public TileSheet fallbackTiles;
    /**
     * Holds the whole resource pack only while state 5 runs; it is nulled at the start of that
     * state and again after the last entry is read.
     */
    private byte[] resourceBytes;
    /**
     * Filled by state 5 from pack entry 2 through Grid.setCells.
     */
    public Grid board;
    public Cursor cursor;
    public Image tileSheetImage;
    /**
     * Three images from pack entries 3 to 5; the first is the one cut into largeTiles.
     */
    public Image[] largeTileImages;
    public Image effectImage;
    /**
     * Two images from pack entries 7 and 8; the first is cut into effectTiles.
     */
    public Image[] effectImages;
    public Image blockImage;
    public Image[] sceneImages;
    public Image logoImage;
    public Image titleImage;
    /**
     * Each holder is a one-element array, so loadRecordInto can write a stored value through the
     * reference it is handed; slot 0 is the only slot used.
     */
    public long[] turnTime = new long[1];
    public int[] levelData;
    public int[] levelStars = new int[1];
    public int[] livesLeft = new int[1];
    public int[] totalScore = new int[1];
    public int[] enemyHealth = new int[1];
    public int[] playerHealth = new int[1];
    public int[] levelIndex = new int[1];
    /**
     * Five separate one-element holders, so each row can be passed alone to loadRecordInto.
     */
    public int[][] levelScores = new int[5][1];
    public int[] savedRegistration = new int[1];
    public int[] registered = new int[1];
    public int[] levelScore = new int[1];
    public int[] musicMode = new int[1];
    public int[] soundOn = new int[1];
    public int[] highestLevel = new int[1];
    public int[] requestedCrystal = new int[1];
    public int[] roundTime = new int[1];
    public Map map;
    public Viewport screen;
    public MusicManager musicManager;
    public boolean loading;
    /**
     * progressSteps counts finished steps of the current load and progressTarget the steps it
     * expects; setState resets both, and while progressTarget is 0 drawLoadingBar draws no fill.
     */
    private int progressSteps;
    private int progressTarget;
    /**
     * 0 means idle; runState handles 1, 4, 5, 6 and 7 as load steps, and any other value does
     * nothing there.
     */
    public int state;
    /**
     * Set to this by init and returned by getOwner so LoaderThread can reach the loader it was
     * built with.
     */
    private GameLoader owner;
    /**
     * Shared success flag reused by create, init and runState to chain results with &=.
     */
    private static boolean loadOk;
    private static ByteArrayOutputStream outBuffer;
    /**
     * Set to one byte in the static block, so readPackedData copies the resource one byte per
     * read.
     */
    private static byte[] copyBuffer;
    /**
     * After readPackedData this holds the whole pack; each readEntry call replaces it with a new
     * array, while resourceBytes keeps the pack array.
     */
    private static byte[] pageBytes;
    private static byte[] packBytes;
    private static DataInputStream mapInput;
    private static DataInputStream reader;
    /**
     * The loops count these ...Left variables down and derive the matching index as size minus
     * left, e.g. rowsLeft 4 gives rowIndex 0.
     */
    private static int colsLeft;
    private static int tempIndex;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] mapTiles;
    private static int recordIndex;
    private static int byteIndex;
    private static int recordLength;
    private static int recordCount;
    private static int formatVersion;
    private static int headerSkip;
    private static int cellIndex;
    private static int colIndex;
    private static int rowIndex;
    private static int packLength;
    private static int barFilled;
    private static int barUnit;
    private static int barX;
    private static int barY;
    private static int rowsLeft;
    private static InputStream resourceStream;
    /**
     * Points at musicManager.players from the end of init, so releasing or creating players in
     * state 6 changes the same array MusicManager holds.
     */
    private static Player[] players;
    /**
     * Static, so one loader thread is recorded for all instances; LoaderThread.run loops only
     * while this field names it, and setting it to null in state 0 ends the loop.
     */
    private static LoaderThread loaderThread;
    private static String checkString;

    /**
     * Reads record recordId as decimal text, one char per byte, and stores the parsed int in
     * target[0], e.g. bytes '4' and '2' give 42. A null target or an id outside 1 to 10 gives
     * false; a store with no records leaves target unchanged and gives true; a missing store or
     * unreadable record throws inside and gives false.
     */
    private static boolean loadRecordInto(int[] target, int recordId) {
        if (target == null) {
            return false;
        }
        if (recordId <= 0 || recordId > 10) {
            return false;
        }
        try {
            RecordStore record = RecordStore.openRecordStore("Magic_Crystal_2_Demo_", false);
            if (record.getNumRecords() != 0) {
                byte[] data = null;
                String blob = "";
                data = record.getRecord(recordId);
                // idx runs from data.length down to 1, so data[data.length - idx] walks the bytes
                // front to back.
                for (int idx = data.length; idx > 0; idx--) {
                    blob = blob + (char) data[data.length - idx];
                }
                // Text that is not a decimal int makes parseInt throw, which the catch below turns
                // into false.
                target[0] = Integer.parseInt(blob);
            }
            record.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes value as decimal text, e.g. 150 becomes the three bytes '1', '5', '0', which
     * loadRecordInto reads back. The store is opened without creating it, so init's
     * ensureRecordStore must have run first; if the store holds no records nothing is written and
     * true is still returned.
     */
    public static boolean saveRecord(int value, int recordId) {
        if (recordId <= 0 || recordId > 10) {
            return false;
        }
        try {
            RecordStore record = RecordStore.openRecordStore("Magic_Crystal_2_Demo_", false);
            byte[] data = null;
            String blob = Integer.toString(value);
            data = blob.getBytes();
            if (record.getNumRecords() != 0) {
                record.setRecord(recordId, data, 0, data.length);
            }
            record.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Paints load progress in a 100-pixel bar at (38, 99) while loading is set; the outline is
     * drawn whether or not any fill is.
     */
    public static void drawLoadingBar(GameLoader loader, Graphics gr) {
        if (loader == null || gr == null || !loader.loading) {
            return;
        }
        barX = 38;
        barY = 99;
        if (loader.progressTarget != 0) {
            if (loader.progressSteps != loader.progressTarget) {
                barFilled = 0;
                // Integer division gives each step a whole number of pixels: a target of 6 gives
                // 16 per step, so three steps fill 48.
                barUnit = 100 / loader.progressTarget;
                barFilled = barUnit * loader.progressSteps;
                gr.setColor(0xffff00);
                gr.fillRect(barX, barY, barFilled, 10);
            } else {
                gr.setColor(0xffff00);
                gr.fillRect(barX, barY, 100, 10);
            }
        }
        gr.setColor(0x808000);
        gr.drawRect(barX - 1, barY - 1, 100, 10);
    }

    // Reads the whole resource pack and checks its version and signature header.
    private static byte[] readPackedData(GameLoader loader) {
        try {
            resourceStream = loader.getClass().getResourceAsStream("/res/DATA.res");
            outBuffer = new ByteArrayOutputStream();
            // read returns -1 only at end of stream, and with a one-byte buffer each pass appends
            // exactly one byte.
            while (resourceStream.read(copyBuffer, 0, copyBuffer.length) != -1) {
                packLength = resourceStream.available();
                outBuffer.write(copyBuffer, 0, copyBuffer.length);
            }
            pageBytes = outBuffer.toByteArray();
            resourceStream.close();
            resourceStream = null;
            outBuffer.close();
            outBuffer = null;
            // Header layout: an int version that must be 1, an int signature length above 0, then
            // that many bytes that must spell the signature text; any mismatch returns null.
            reader = new DataInputStream(new ByteArrayInputStream(pageBytes));
            formatVersion = reader.readInt();
            if (formatVersion != 1) {
                return null;
            }
            packLength = reader.readInt();
            if (packLength <= 0) {
                return null;
            }
            packBytes = new byte[packLength];
            reader.read(packBytes, 0, packBytes.length);
            reader.close();
            reader = null;
            // Each signature byte becomes one char, so the comparison below checks the raw bytes.
            checkString = "";
            tempIndex = 0;
            while (tempIndex < packLength) {
                checkString = checkString + (char) packBytes[tempIndex];
                tempIndex++;
            }
            if (checkString.compareTo("PNGPackageBuilder") != 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Returns the whole file, header included, because readEntry parses the header again from
        // the start.
        return pageBytes;
    }

    // Returns the bytes of the 1-based entry in the pack, after skipping its header.
    private byte[] readEntry(int index, byte[] data) {
        // Parses the version int, then an int length and that many header bytes to skip, then the
        // record count, then for each record an int length and its bytes. Index 3 skips records 1
        // and 2 by length and copies the third; an index above the count, or any read exception,
        // gives null.
        synchronized (this) {
            if (index <= 0) {
                return null;
            }
            if (data == null) {
                return null;
            }
            try {
                System.gc();
                reader = new DataInputStream(new ByteArrayInputStream(data));
                formatVersion = reader.readInt();
                headerSkip = reader.readInt();
                reader.skipBytes(headerSkip);
                recordCount = reader.readInt();
                if (recordCount < index) {
                    return null;
                }
                recordIndex = 0;
                while (recordIndex < index) {
                    recordLength = reader.readInt();
                    // Only the wanted record is copied into a new pageBytes array, and the loop
                    // ends right after it, so later records are never touched.
                    if (recordIndex == index - 1) {
                        pageBytes = new byte[recordLength];
                        byteIndex = 0;
                        while (byteIndex < recordLength) {
                            pageBytes[byteIndex] = reader.readByte();
                            byteIndex++;
                        }
                    } else {
                        reader.skipBytes(recordLength);
                    }
                    recordIndex++;
                }
                reader.close();
                reader = null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return pageBytes;
        }
    }

    /**
     * Decodes one pack entry into an image; a null entry gives null, and bytes Image.createImage
     * cannot decode make it throw, which runState's catch turns into false.
     */
    private Image readImage(int index, byte[] data) {
        synchronized (this) {
            pageBytes = readEntry(index, data);
            if (pageBytes == null) {
                return null;
            }
            return Image.createImage(pageBytes, 0, pageBytes.length);
        }
    }

    /**
     * Requests made while a load is running, or for the state already set, are dropped, not
     * queued. Counters are reset under the lock before the loader thread can see the new state.
     */
    public final void setState(int newState) {
        if (state == newState || loading) {
            return;
        }
        synchronized (this) {
            loading = true;
            progressSteps = 0;
            progressTarget = 0;
            state = newState;
        }
        // A thread is started only when none is recorded; the recorded one clears itself in state
        // 0 once a load ends.
        synchronized (this) {
            if (loaderThread == null) {
                loaderThread = new LoaderThread(this, null);
                loaderThread.start();
            }
        }
    }

    /**
     * Returns null when init fails, that is when MusicManager.create gives null or any of the ten
     * record reads fails.
     */
    public static GameLoader create() {
        GameLoader loader = new GameLoader();
        loadOk = loader.init();
        if (!loadOk) {
            return null;
        }
        return loader;
    }

    /**
     * ensureRecordStore runs first so records 1 to 10 exist before they are read. The defaults set
     * here are then replaced by stored values; livesLeft starts at 1 and is not stored.
     */
    private boolean init() {
        ensureRecordStore();
        turnTime[0] = 0L;
        levelStars[0] = 0;
        livesLeft[0] = 1;
        totalScore[0] = 0;
        enemyHealth[0] = 0;
        playerHealth[0] = 0;
        levelIndex[0] = 0;
        levelScores[0][0] = 0;
        levelScores[1][0] = 0;
        levelScores[2][0] = 0;
        levelScores[3][0] = 0;
        levelScores[4][0] = 0;
        savedRegistration[0] = 0;
        registered[0] = 0;
        levelScore[0] = 0;
        musicMode[0] = 0;
        soundOn[0] = 0;
        highestLevel[0] = 0;
        musicManager = MusicManager.create();
        if (musicManager == null) {
            return false;
        }
        loading = false;
        progressSteps = 0;
        progressTarget = 0;
        state = 0;
        owner = this;
        // Record ids: 1 totalScore, 2 to 6 levelScores[0..4], 7 savedRegistration, 8 musicMode, 9
        // soundOn, 10 highestLevel. The non-short-circuit &= still attempts every read after one
        // fails.
        loadOk = loadRecordInto(totalScore, 1);
        loadOk &= loadRecordInto(levelScores[0], 2);
        loadOk &= loadRecordInto(levelScores[1], 3);
        loadOk &= loadRecordInto(levelScores[2], 4);
        loadOk &= loadRecordInto(levelScores[3], 5);
        loadOk &= loadRecordInto(levelScores[4], 6);
        loadOk &= loadRecordInto(savedRegistration, 7);
        loadOk &= loadRecordInto(musicMode, 8);
        loadOk &= loadRecordInto(soundOn, 9);
        loadOk &= loadRecordInto(highestLevel, 10);
        if (!loadOk) {
            return false;
        }
        // From here the static players array and musicManager.players are the same array.
        players = musicManager.players;
        return true;
    }

    /**
     * Creates the store if absent and, when it holds no records, adds ten records of "0"; record
     * ids in a record store start at 1, so these get ids 1 to 10 in order, matching init. Failures
     * are only printed, so a later read reports them.
     */
    private static void ensureRecordStore() {
        try {
            byte[] data;
            RecordStore record = RecordStore.openRecordStore("Magic_Crystal_2_Demo_", true);
            if (record.getNumRecords() == 0) {
                data = null;
                String val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
                data = null;
                val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
                data = null;
                val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
                data = null;
                val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
                data = null;
                val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
                data = null;
                val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
                data = null;
                val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
                data = null;
                val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
                data = null;
                val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
                data = null;
                val = Integer.toString(0);
                data = val.getBytes();
                record.addRecord(data, 0, data.length);
            }
            record.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One pass of the loader thread for the current state. It returns false when a resource step
     * fails or an exception is caught, and LoaderThread reports that through
     * MIDletGame.handleLoadFailure.
     */
    private boolean runState() {
        try {
            switch (state) {
                // Where a load ends: it waits up to one second on this loader, clears loading and
                // drops the static thread reference, which makes LoaderThread.run leave its loop.
                // When not loading it returns at once.
                case 0:
                    synchronized (this) {
                        if (loading) {
                            wait(1000L);
                            loading = false;
                            if (loaderThread != null) {
                                loaderThread = null;
                            }
                        }
                        return true;
                    }
                // Loads nothing and counts its single step, so the bar fills and the load ends.
                case 1:
                    progressTarget = 1;
                    System.gc();
                    synchronized (this) {
                        progressSteps++;
                    }
                    synchronized (this) {
                        state = 0;
                    }
                    System.gc();
                    return true;
                // Loads the logo image from its own resource file in one step.
                case 4:
                    progressTarget = 1;
                    System.gc();
                    logoImage = Image.createImage("/res/LOGO.png");
                    if (logoImage == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    synchronized (this) {
                        progressSteps++;
                    }
                    synchronized (this) {
                        state = 0;
                    }
                    System.gc();
                    return true;
                // Drops every image, tile sheet, board, map, cursor and level array under the
                // lock, so the old set can be collected before the new one is built; the logo and
                // title are dropped too, so states 4 and 7 must run again to bring them back.
                case 5:
                    synchronized (this) {
                        smallTiles = null;
                        largeTiles = null;
                        effectTiles = null;
                        blockTiles = null;
                        blankTiles = null;
                        fallbackTiles = null;
                        resourceBytes = null;
                        cursor = null;
                        board = null;
                        tileSheetImage = null;
                        if (largeTileImages != null) {
                            for (tempIndex = 3; tempIndex > 0; tempIndex--) {
                                largeTileImages[tempIndex - 1] = null;
                            }
                            largeTileImages = null;
                        }
                        effectImage = null;
                        if (effectImages != null) {
                            for (tempIndex = 2; tempIndex > 0; tempIndex--) {
                                effectImages[tempIndex - 1] = null;
                            }
                            effectImages = null;
                        }
                        blockImage = null;
                        if (sceneImages != null) {
                            for (tempIndex = 6; tempIndex > 0; tempIndex--) {
                                sceneImages[tempIndex - 1] = null;
                            }
                            sceneImages = null;
                        }
                        logoImage = null;
                        titleImage = null;
                        levelData = null;
                        map = null;
                        screen = null;
                        System.gc();
                    }
                    // Six steps: pack read, images decoded, tile sheets cut, board filled,
                    // viewport, map and cursor built, and pack released; drawLoadingBar shows 16
                    // pixels per step.
                    progressTarget = 6;
                    System.gc();
                    resourceBytes = readPackedData(this);
                    if (resourceBytes == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    synchronized (this) {
                        progressSteps++;
                    }
                    System.gc();
                    System.gc();
                    // Pack entries are fixed: 1 tileSheetImage, 2 map data, 3 to 5
                    // largeTileImages, 6 effectImage, 7 and 8 effectImages, 9 blockImage, 10 to 15
                    // sceneImages. Reordering the pack requires changing these indices.
                    tileSheetImage = readImage(1, resourceBytes);
                    if (tileSheetImage == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    System.gc();
                    largeTileImages = new Image[3];
                    largeTileImages[0] = readImage(3, resourceBytes);
                    if (largeTileImages[0] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    largeTileImages[1] = readImage(4, resourceBytes);
                    if (largeTileImages[1] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    largeTileImages[2] = readImage(5, resourceBytes);
                    if (largeTileImages[2] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    System.gc();
                    effectImage = readImage(6, resourceBytes);
                    if (effectImage == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    System.gc();
                    effectImages = new Image[2];
                    effectImages[0] = readImage(7, resourceBytes);
                    if (effectImages[0] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    effectImages[1] = readImage(8, resourceBytes);
                    if (effectImages[1] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    System.gc();
                    blockImage = readImage(9, resourceBytes);
                    if (blockImage == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    System.gc();
                    sceneImages = new Image[6];
                    sceneImages[0] = readImage(10, resourceBytes);
                    if (sceneImages[0] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    sceneImages[1] = readImage(11, resourceBytes);
                    if (sceneImages[1] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    sceneImages[2] = readImage(12, resourceBytes);
                    if (sceneImages[2] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    sceneImages[3] = readImage(13, resourceBytes);
                    if (sceneImages[3] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    sceneImages[4] = readImage(14, resourceBytes);
                    if (sceneImages[4] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    sceneImages[5] = readImage(15, resourceBytes);
                    if (sceneImages[5] == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    synchronized (this) {
                        progressSteps++;
                    }
                    System.gc();
                    smallTiles = TileSheet.create(16, tileSheetImage);
                    if (smallTiles == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    // A 4 by 4 sheet of 16-pixel tiles: tile row*4+col is taken from x col*16, y
                    // row*16, e.g. row 2, col 3 is tile 11 at (48, 32).
                    for (rowsLeft = 4; rowsLeft > 0; rowsLeft--) {
                        rowIndex = 4 - rowsLeft;
                        for (colsLeft = 4; colsLeft > 0; colsLeft--) {
                            colIndex = 4 - colsLeft;
                            loadOk = TileSheet.cutTile(smallTiles, rowIndex * 4 + colIndex, colIndex * 16, rowIndex * 16, 16, 16);
                            if (!loadOk) {
                                synchronized (this) {
                                    state = 0;
                                }
                                return false;
                            }
                        }
                    }
                    // The same 4 by 4 layout cut from the first large image with 48-pixel tiles,
                    // e.g. tile 5 at (48, 48).
                    largeTiles = TileSheet.create(16, largeTileImages[0]);
                    if (largeTiles == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    for (rowsLeft = 4; rowsLeft > 0; rowsLeft--) {
                        rowIndex = 4 - rowsLeft;
                        for (colsLeft = 4; colsLeft > 0; colsLeft--) {
                            colIndex = 4 - colsLeft;
                            loadOk = TileSheet.cutTile(largeTiles, rowIndex * 4 + colIndex, colIndex * 48, rowIndex * 48, 48, 48);
                            if (!loadOk) {
                                synchronized (this) {
                                    state = 0;
                                }
                                return false;
                            }
                        }
                    }
                    // One row of two 48-pixel tiles from the first effect image: tile 0 at x 0 and
                    // tile 1 at x 48.
                    effectTiles = TileSheet.create(2, effectImages[0]);
                    if (effectTiles == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    for (rowsLeft = 1; rowsLeft > 0; rowsLeft--) {
                        rowIndex = 1 - rowsLeft;
                        for (colsLeft = 2; colsLeft > 0; colsLeft--) {
                            colIndex = 2 - colsLeft;
                            loadOk = TileSheet.cutTile(effectTiles, rowIndex * 2 + colIndex, colIndex * 48, rowIndex * 48, 48, 48);
                            if (!loadOk) {
                                synchronized (this) {
                                    state = 0;
                                }
                                return false;
                            }
                        }
                    }
                    // Two rows of six 48-pixel tiles, index row*6+col, e.g. row 1, col 2 is tile 8
                    // at (96, 48), filling all 12 slots the sheet was created with.
                    blockTiles = TileSheet.create(12, blockImage);
                    if (blockTiles == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    for (rowsLeft = 2; rowsLeft > 0; rowsLeft--) {
                        rowIndex = 2 - rowsLeft;
                        for (colsLeft = 6; colsLeft > 0; colsLeft--) {
                            colIndex = 6 - colsLeft;
                            loadOk = TileSheet.cutTile(blockTiles, rowIndex * 6 + colIndex, colIndex * 48, rowIndex * 48, 48, 48);
                            if (!loadOk) {
                                synchronized (this) {
                                    state = 0;
                                }
                                return false;
                            }
                        }
                    }
                    // A one-tile sheet on a new 16 by 16 mutable image, which Image.createImage
                    // fills with white; it and fallbackTiles, the same object as smallTiles, are
                    // handed to Viewport.create.
                    blankTiles = TileSheet.create(1, Image.createImage(16, 16));
                    if (blankTiles == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    fallbackTiles = smallTiles;
                    synchronized (this) {
                        progressSteps++;
                    }
                    System.gc();
                    board = Grid.create(23, 11);
                    if (board == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    // Entry 2 holds two ints, width then height, then one byte per cell in row
                    // order; readByte sign-extends, so bytes above 0x7F become negative values. A
                    // 23 by 11 map, for example, reads 253 cell bytes.
                    mapInput = new DataInputStream(new ByteArrayInputStream(readEntry(2, resourceBytes)));
                    mapWidth = mapInput.readInt();
                    mapHeight = mapInput.readInt();
                    mapTiles = new int[mapWidth * mapHeight];
                    cellIndex = 0;
                    for (tempIndex = mapWidth * mapHeight; tempIndex > 0; tempIndex--) {
                        cellIndex = mapWidth * mapHeight - tempIndex;
                        mapTiles[cellIndex] = mapInput.readByte();
                    }
                    // levelData gets its own copy of the cell values, so it stays a separate array
                    // from the mapTiles array passed to setCells.
                    levelData = new int[mapWidth * mapHeight];
                    for (tempIndex = mapWidth * mapHeight; tempIndex > 0; tempIndex--) {
                        cellIndex = mapWidth * mapHeight - tempIndex;
                        levelData[cellIndex] = mapTiles[cellIndex];
                    }
                    loadOk = Grid.setCells(board, mapTiles);
                    if (!loadOk) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    mapInput.close();
                    mapInput = null;
                    System.gc();
                    synchronized (this) {
                        progressSteps++;
                    }
                    System.gc();
                    // The viewport is built over the board with 176 and 208 as given, then limited
                    // to the range 0 through 160; if either setter fails the load fails.
                    screen = Viewport.create(board, 176, 208, blankTiles, fallbackTiles);
                    if (screen == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    loadOk = Viewport.setRangeMin(screen, 0);
                    loadOk &= Viewport.setRangeMax(screen, 160);
                    if (!loadOk) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    // A 6 by 6 map read from a raw file outside the pack.
                    map = Map.create(6, 6);
                    if (map == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    loadOk = Map.load(map, "/res/BLOCK_RAW.raw");
                    if (!loadOk) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    cursor = Cursor.create(9, 2, 2, board, screen);
                    if (cursor == null) {
                        synchronized (this) {
                            state = 0;
                        }
                        return false;
                    }
                    // Nine placements in a 3 by 3 grid, matching the 9 passed to Cursor.create:
                    // each 2 by 2 block sits at (col*2, row*2) and becomes tile row*3+col with
                    // cursor.lane, e.g. row 1, col 2 goes to (4, 2) as tile 5.
                    for (rowsLeft = 3; rowsLeft > 0; rowsLeft--) {
                        rowIndex = 3 - rowsLeft;
                        for (colsLeft = 3; colsLeft > 0; colsLeft--) {
                            colIndex = 3 - colsLeft;
                            loadOk = Cursor.place(cursor, map, colIndex * 2, rowIndex * 2, 2, 2);
                            loadOk &= Cursor.setTile(cursor, rowIndex * 3 + colIndex, cursor.lane);
                            if (!loadOk) {
                                synchronized (this) {
                                    state = 0;
                                }
                                return false;
                            }
                        }
                    }
                    synchronized (this) {
                        progressSteps++;
                    }
                    System.gc();
                    // The pack is released once the last entry is read; the step below brings
                    // progressSteps to 6, equal to the target, so the bar shows full.
                    resourceBytes = null;
                    synchronized (this) {
                        progressSteps++;
                    }
                    synchronized (this) {
                        state = 0;
                    }
                    System.gc();
                    return true;
                // Rebuilds music players from the sound settings. With sound on, mode 1 expects 3
                // steps and every other mode 1; with sound off the players are only released, in
                // one step.
                case 6:
                    if (soundOn[0] != 0) {
                        switch (musicMode[0]) {
                            case 0:
                                progressTarget = 1;
                                break;
                            case 1:
                                progressTarget = 3;
                                break;
                            default:
                                progressTarget = 1;
                                break;
                        }
                        System.gc();
                        // Releases players[1] then players[0]: stop, deallocate, close, then null
                        // the slot in the array shared with musicManager.
                        for (tempIndex = 2; tempIndex > 0; tempIndex--) {
                            if (players[tempIndex - 1] != null) {
                                players[tempIndex - 1].stop();
                                players[tempIndex - 1].deallocate();
                                players[tempIndex - 1].close();
                                players[tempIndex - 1] = null;
                            }
                        }
                        synchronized (this) {
                            progressSteps++;
                        }
                        switch (musicMode[0]) {
                            case 1:
                                // Both slots were emptied above, so two MIDI players are made from
                                // MusicManager.trackNames, realized, set to play once and made to
                                // report events to musicManager, bringing progressSteps from 1 to
                                // 3.
                                for (tempIndex = 2; tempIndex > 0; tempIndex--) {
                                    if (players[tempIndex - 1] == null) {
                                        synchronized (this) {
                                            players[tempIndex - 1] = Manager.createPlayer(getClass().getResourceAsStream(MusicManager.trackNames[tempIndex - 1]), "audio/midi");
                                            synchronized (this) {
                                                players[tempIndex - 1].realize();
                                            }
                                            players[tempIndex - 1].setLoopCount(1);
                                            players[tempIndex - 1].addPlayerListener(musicManager);
                                        }
                                        System.gc();
                                    }
                                    synchronized (this) {
                                        progressSteps++;
                                    }
                                }
                                break;
                        }
                    } else {
                        // Sound off: both players are released the same way and one step is
                        // counted.
                        progressTarget = 1;
                        System.gc();
                        for (tempIndex = 2; tempIndex > 0; tempIndex--) {
                            if (players[tempIndex - 1] != null) {
                                players[tempIndex - 1].stop();
                                players[tempIndex - 1].deallocate();
                                players[tempIndex - 1].close();
                                players[tempIndex - 1] = null;
                            }
                        }
                        synchronized (this) {
                            progressSteps++;
                        }
                    }
                    synchronized (this) {
                        state = 0;
                    }
                    System.gc();
                    return true;
                // Loads the title image in one step.
                case 7:
                    progressTarget = 1;
                    System.gc();
                    titleImage = Image.createImage("/res/TITLE.png");
                    synchronized (this) {
                        progressSteps++;
                    }
                    synchronized (this) {
                        state = 0;
                    }
                    System.gc();
                    return true;
            }
            // States the switch does not handle return true and change nothing.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * LoaderThread.run compares this with its own thread on every pass of its loop.
     */
    public static LoaderThread getLoaderThread() {
        return loaderThread;
    }

    public static GameLoader getOwner(GameLoader loader) {
        return loader.owner;
    }

    /**
     * Lets LoaderThread run one pass of the private runState.
     */
    public static boolean runStateOf(GameLoader loader) {
        return loader.runState();
    }

    static {

        crystalAnimation = new int[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 1, 1, 2, 2
        };

        clearAnimation = new int[] {10, 10, 11, 11, 12, 12};

        // Twelve entries: the pattern 0, 0, 1, 1 three times.
        effectAnimation = new int[] {0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1};

        turnTimeDrain = new long[] {
            NumberTable.encode(12, 1),
            NumberTable.encode(14, 1),
            NumberTable.encode(16, 1),
            NumberTable.encode(18, 1),
            NumberTable.encode(2)
        };

        missPenalty = NumberTable.encode(50);
        turnTimeFull = NumberTable.encode(100);

        // A single string with lines separated by \n.
        helpText = new String[] {
            "You have to bring 3 or more matching crystals in vertical or horizontal order to remove them.\n" +
            "If you can remove more your score will multiply.\n" +
            "Press or hold key fire or 5 to choose or cancel first crystal then choose second cystal near the first one in 8 directions and use key left, right, up, and down to move cursor in the desired direction.\n" +
            "Use function keys to confirm or to cancel options and to pause game while playing.\n" +
            "Enjoy!"
        };

        confirmPrompt = new String[] {"Are you sure?"};
        quitPrompt = new String[] {"Quit : Are you sure?"};

        mainMenuItems = new String[][] {
            {"New Game", "Options", "Score", "Help", "About", "Exit"}
        };

        (new String[1][])[0] = new String[] {"Sound"};

        soundOptions = new String[][] {
            {"Silence", "Sound"}
        };

        pauseMenuItems = new String[][] {
            {"Resume Game", "Options", "Help", "Main Menu", "Exit"}
        };

        okCancelOptions = new String[][] {{"Ok", "Cancel"}};
        okOptions       = new String[][] {{"Ok", ""}};
        selectOptions   = new String[][] {{"Select"}};
        yesNoOptions    = new String[][] {{"Yes", "No"}};

        // Each row here has five entries, like enemyDefenseRates, levelNames, demoLabels and the
        // five levelScores holders.
        enemyAttackRanges = new int[][] {
            {12, 18, 24, 30, 36},
            {24, 36, 48, 60, 72}
        };

        enemyDefenseRates = new int[] {35, 40, 45, 50, 55};
        playerAttackRange = new int[] {18, 36};

        aboutText = new String[] {
            "\nSample Studio, Magic Crystal 2.\n" +
            "Developed by http://studio.example"
        };

        levelNames = new String[][] {
            {"Level Demo", "Level Demo", "Level Demo", "Level Demo", "Level Demo"}
        };

        demoLabels = new String[] {"Demo", "Demo", "Demo", "Demo", "Demo"};

        playAgainPrompt = new String[] {"Play again?"};
        demoPrompt      = new String[] {"Play demo game"};
        soundPrompt     = new String[] {"Sound On?"};

        // Resets the shared static working variables; copyBuffer is made one byte long, which sets
        // how readPackedData copies the pack.
        loadOk = false;
        outBuffer = null;
        copyBuffer = new byte[1];
        pageBytes = null;
        packBytes = null;
        mapInput = null;
        reader = null;
        colsLeft = 0;
        tempIndex = 0;
        mapWidth = 0;
        mapHeight = 0;
        mapTiles = null;
        recordIndex = 0;
        byteIndex = 0;
        recordLength = 0;
        recordCount = 0;
        formatVersion = 0;
        headerSkip = 0;
        cellIndex = 0;
        colIndex = 0;
        rowIndex = 0;
        packLength = 0;
        barFilled = 0;
        barUnit = 0;
        barX = 0;
        barY = 0;
        rowsLeft = 0;
        resourceStream = null;
        players = null;
        loaderThread = null;
        checkString = null;
    }
}
