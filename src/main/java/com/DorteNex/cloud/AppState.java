/*
 * Holds the app's process-wide state as static fields and drives its start-up and shut-down. The
 * Application hands control in through initApp, onAppStart and onAppStop. onAppStart runs
 * initialize once, which moves step by step through storage checks, choosing a profile, creating
 * the service objects, loading goods and the transaction log, a start or password screen, and
 * finally starting services and setting running. onAppStop sets paused and schedules shutdown a
 * second later, which goes ahead only if onAppStart has not cleared paused by then. The
 * initialized, running, paused and currentProfile flags are shared by all these paths, so the
 * order in which they are set matters.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

final class AppState {

    /**
     * Settings and state of the current session. mode starts at -1, so canStart and canSync are
     * false until a real mode has been assigned.
     */
    static final class Session {
        boolean active = false;
        byte mode = -1;
        byte kind;
        String host;
        String user;
        int port;
        int pending;
        int retryCount = 0;
        int errorCode;
        String password;
        boolean verbose;
        String url;
        String login;
        int retries;
        int timeout;
        boolean enabled = true;
        int rate;
        int speed;
        String token;
        int delay;
        int width = 90, height = 120;
        int limit = 0;
        String name;
        String alias;
        String title;
        int connectType;
        String netName;
        int netTimeout;
        String btName;
        String licenseKey;
        String fiscalLicense;
        String deviceName, deviceTitle;
        int portCount;
        int version, revision;
        boolean dhcp;
        int dockIp, dockGate, dockMask, dockDns;
        boolean primaryMode;
        String headerName, headerId, headerCode;
        int headerFirst, headerSecond;

        /**
         * True only when the session is active, has no error code, and mode is 0, 3 or 4. For
         * example, active with errorCode 0 and mode 5 gives false here but true in canSync.
         */
        boolean canStart() {
            return active
                    && errorCode == 0
                    && (mode == 0
                    || mode == 3
                    || mode == 4);
        }

        /**
         * Same checks as canStart, but modes 5, 6 and 7 also pass.
         */
        boolean canSync() {
            return active && errorCode == 0 && (
                    mode == 0
                            || mode == 3
                            || mode == 4
                            || mode == 5
                            || mode == 6
                            || mode == 7
            );
        }
    }

    /**
     * Layout and device configuration, held twice: as settings and as tableSettings. The defaults
     * here stay in effect until something loads other values.
     */
    static final class Config {
        int version = 0;
        String label;
        String header = "";
        int align = 0;
        String caption = "";
        boolean enabled = true;
        String footer = "";
        boolean debug = false;
        String subtitle = "";
        int width = 7;
        int columns = 1;
        boolean bold = false;
        int rows = 0;
        int left = 0;
        int right = 0;
        int top = 0;
        String font = null;
        int printerType;
        int port;
        String portName;
        int codePage;
        boolean codePage1251;
        int printBarcode;
        int checkPaper;
        int cutPaper;
        int builtinType;
        String taxpayerId;
        String locationId;
        String cashId;
        boolean noDph;
        boolean dontPrintDic;
        ProfileSlots lines = new ProfileSlots();
        /**
         * Seven printable lines: four above and three below. Each Slot starts with null text and
         * no double size.
         */
        static final class ProfileSlots {
            Slot head1 = new Slot();
            Slot head2 = new Slot();
            Slot head3 = new Slot();
            Slot head4 = new Slot();
            Slot tail1 = new Slot();
            Slot tail2 = new Slot();
            Slot tail3 = new Slot();
            static final class Slot {
                String text = null; boolean doubleHeight = false; boolean doubleWidth = false;
            }
        }
    }

    /**
     * Status of one terminal, held twice as statusA and statusB. current points at the selected
     * driver entry, or is null.
     */
    static final class StatusInfo {
        String detail = "";
        int count;
        int flags = 0;
        int scale = 1;
        String text = "";
        ListItem current = null;
        int code = 0;
        int terminalType = 0;
        int port = 0;
        String portName = "";
        String netAddress = "";
        int netPort = 0;
        int printMode = 1;
    }

    /**
     * Entry in a singly linked driver list chained through next. The static heads headItems,
     * pageItems and toolItems each point at the first entry of one list.
     */
    abstract static class ListItem {
        ListItem next;
        /**
         * Each entry is pushed onto the front of its list, so the lists end up in reverse order of
         * creation. toolItems runs Nexgo, ProtocolB, Gpe. pageItems runs datecs, cas, midl, dup.
         * In headItems, Logo sits before Pdf, and Pdf is present only from API 19.
         */
        private static final void initItems() {
            if (Build.VERSION.SDK_INT >= 19) {
                ListItem lvDrv = PdfPrinter.createFactory();
                lvDrv.next = headItems;
                headItems = lvDrv;
            }
            ListItem lvDrv = LogoPrinter.createFactory();
            lvDrv.next = headItems;
            headItems = lvDrv;

            lvDrv = ScaleDriver.dupFactory();
            lvDrv.next = pageItems;
            pageItems = lvDrv;
            lvDrv = ScaleDriver.midlFactory();
            lvDrv.next = pageItems;
            pageItems = lvDrv;
            lvDrv = ScaleDriver.casFactory();
            lvDrv.next = pageItems;
            pageItems = lvDrv;
            lvDrv = ScaleDriver.datecsFactory();
            lvDrv.next = pageItems;
            pageItems = lvDrv;

            lvDrv = GpeTerminal.createDriver();
            lvDrv.next = toolItems;
            toolItems = lvDrv;
            lvDrv = ProtocolBTerminal.createDescriptor();
            lvDrv.next = toolItems;
            toolItems = lvDrv;
            lvDrv = NexgoTerminal.create();
            lvDrv.next = toolItems;
            toolItems = lvDrv;
        }

        int id;
        boolean visible = false;
        String label;
        boolean enabled = false, checked = false, selectable = false;
        boolean clickable = true;
        boolean pinned = false;
        boolean expanded = true;
        boolean hasIcon = false, hasSeparator = false;
        int order = 0;
        boolean showBadge = true;
        boolean dirty = false;
        boolean active = false, hasPrintMode = false, hasPort = true;
        boolean hasNetwork = false, hasSerialPorts = false, hasDevicePorts = false, hasNetPort = false;
        int defaultNetPort = 0;
        boolean hasLines = false, hasTextWidth = false, hasBarcode = false, hasCodePage = false;

        ListItem(int id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Default does nothing and returns null. A subclass can override it to act on the
         * connection.
         */
        Object handle(Connectors link, Object arg) {
            Object result = null;
            return result;
        }

        /**
         * Default entry is null. An overriding subclass supplies its own.
         */
        ActionRouter.Terminal getEntry() {
            return null;
        }

        /**
         * Default reports every command as not handled.
         */
        boolean onCommand(short opcode, short flags, String text) {
            boolean handled = false;
            return handled;
        }
    }
    
    /**
     * Shared singletons. Every static below lives for the whole process and is read and written
     * from the lifecycle methods in this class.
     */
    static Session session = new Session();
    static Config settings = new Config();
    static Config tableSettings = new Config();
    static StatusInfo statusA = new StatusInfo();
    static StatusInfo statusB = new StatusInfo();
    /**
     * -1 means no profile has been selected. showStartScreen and shutdown depend on this value.
     */
    static int selectedIndex = -1;
    static int pendingIndex = -1;
    static boolean profileLoaded = false;
    static String currentProfile;
    static boolean autoSelect;
    static String lastProfile = "";
    static boolean busy = false;
    private static boolean initialized = false;
    static boolean ready = false;
    static boolean tablesDirty = false;
    static int columnCount, rowCount, cellSize, sliceCount, pageIndex;
    static String prefsName;
    static SharedPreferences prefs;
    static String storageRoot;
    static boolean debugEnabled;
    static String versionName;
    static boolean storageReady;
    static boolean dataReady;
    static GoodsList profileStore;
    static String backupPath;
    static KeyHandler screen;
    static int screenCount;
    static String tablesPath;
    static String pendingPath;
    static TransactionLog dataHolder;
    static int maxRetries;
    static Spooler cloudClient;
    static String lastError;
    static boolean loggedIn;
    static int lastIndex;
    static DocEditor sessionState;
    static ScaleDriver syncTask;
    static Context appContext;
    static boolean canShowMenu;
    static boolean canWrite;
    static boolean optionEnabled;
    @SuppressLint("StaticFieldLeak")
    static Application application;
    static ListItem headItems = null, pageItems = null, toolItems = null;
    private static boolean running = false;
    static int startCount = 1;
    static int modeIndex = 0;
    static int maxOutput = 100;
    static boolean pendingSync = false, pendingBackup = false, pendingFlush = false, pendingRestore = false;
    static boolean enabledFlag = true;
    static boolean hidden = false;
    static int toggleState = 0;
    static boolean started = false;
    static boolean debugEnabledFlag;
    static boolean retryEnabled = true;
    static boolean moveDone = true;
    static boolean stopped = false;
    static boolean closing = false;
    static int minLevel = 2;
    static int maxLevel = 3;
    static String headerText = "";
    static String footerText = "";
    static boolean debugCloud = false;
    static boolean cloud2 = false;
    static boolean syncing;
    static String prefix = "", suffix = "";
    static String devName;
    static boolean resumePending, showKeys, coloredKeys;
    static boolean askReturnCheckNumber = false;
    static boolean purchaseEnabled = false;

    /**
     * Fixed array of 16 slots. Its length never changes, only its contents.
     */
    final static String[] pendingArgs = new String[16];

    static Charset charset = Charset.defaultCharset();
    // Fixed single-byte text: ASCII plus windows-1251 Cyrillic, which LogoPrinter.toCodePage
    // remaps to KOI8-U.
    static final Charset ASCII_CHARSET = Charset.forName("windows-1251");
    /**
     * Profile records. Index 0 is the main entry, which hasMultipleProfiles and openTable treat
     * specially.
     */
    static List<Flags.UserRecord> profileList = new ArrayList<>();
    static String charsetName = null;
    /**
     * Set when initApp switches charsetName. initialize then reloads goods and rebuilds the log,
     * and clears the flag.
     */
    private static boolean charsetChanged = false;

    /**
     * Used by initialize whenever screen is null, for example after onProfileChosen has reset it.
     */
    private static final KeyHandler defaultScreen = new KeyHandler();

    static DeviceConnection mainController = null;
    static Transport uploader = null;
    static BluetoothDeviceManager syncWorker = null;
    static UsbDeviceMonitor timerTask = null;
    static PortManager reportWorker = null;

    /**
     * Below API 23 permissions are granted at install, so the result is true. Otherwise it returns
     * true only if the permission is already held. If not, it asks the system and returns false,
     * and the answer arrives later under requestCode. An exception is shown and also gives false.
     */
    static final boolean ensurePermission(String permission, int requestCode) {
        boolean granted = false;
        do {
            try {
                if (Build.VERSION.SDK_INT < 23) {
                    granted = true;
                    break;
                }
                if (appContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
                application.requestPermissions(new String[]{permission}, requestCode);
            } catch (Exception error) {
                MessageDialog.showError(error);
            }
        } while (false);
        return granted;
    }

    /**
     * Returns true only when initialize may go on. Every false path either schedules another try
     * or comes back later through the permission answer or the data-move thread.
     */
    private static final boolean checkStorage() {
        boolean ready = false;
        do {
            try {
                // A copy is already running on its own thread and calls initialize itself when it
                // ends.
                if (movingData) {
                    break;
                }
                // Storage is not mounted yet. Show busy once, change the title, and retry every
                // 200 ms through scheduleRetry.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (!progressShown) {
                        AppState2.beginBusy();
                        progressShown = true;
                    }
                    AppState2.setTitle(getString2(R.string.disk_not_mounted));
                    scheduleRetry();
                    break;
                }
                // From API 30, data lives in the app-specific directory. An old shared POSDATA
                // folder is copied there once, but only while the old write permission is still
                // held.
                if (Build.VERSION.SDK_INT >= 30) {
                    if (!dataMoved) {
                        if (AppState.appContext.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                            final File oldDir = new File(Environment.getExternalStorageDirectory(), "POSDATA/");
                            if (oldDir.exists()) {
                                if (!progressShown) {
                                    AppState2.beginBusy();
                                    progressShown = true;
                                }
                                AppState2.setTitle(getString2(R.string.move_data));
                                movingData = true;
                                // The copy runs off the main thread. This call returns false right
                                // away, and the final step calls initialize again on the main
                                // thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            FileUtils.copyTree(oldDir, getBaseDir(), 0);
                                            if (oldDir.exists()) {
                                                try {
                                                    // Renaming to POSDATA-del keeps the old folder from
                                                    // matching the exists check on the next launch, so
                                                    // the copy is not repeated.
                                                    File newDir = new File(Environment.getExternalStorageDirectory(), "POSDATA-del");
                                                    oldDir.renameTo(newDir);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                            AppState2.runOnMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (progressShown) {
                                                            AppState2.endBusy();
                                                            progressShown = false;
                                                        }
                                                        movingData = false;
                                                        dataMoved = true;
                                                        initialize();
                                                    } catch (Exception error) {
                                                        MessageDialog.showError(error);
                                                    }
                                                }
                                            });
                                        } catch (Exception error) {
                                            if (progressShown) {
                                                AppState2.endBusy();
                                                progressShown = false;
                                            }
                                            // On failure movingData is cleared only after the user
                                            // confirms, and the task goes to the background. Until
                                            // then checkStorage keeps returning false.
                                            MessageDialog.showErrorMessage(FileUtils.errorText(error) + "\n\n" + getString2(R.string.move_data_failed), new MessageDialog.DialogCallback() {
                                                @Override
                                                void onConfirm() {
                                                    try {
                                                        movingData = false;
                                                        Activity activity = application;
                                                        if (activity != null) {
                                                            activity.moveTaskToBack(true);
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }).start();
                                break;
                            }
                        }
                        // Reached when there was no permission or no old folder, so there is
                        // nothing to move.
                        dataMoved = true;
                    }
                    if (progressShown) {
                        AppState2.endBusy();
                        progressShown = false;
                    }
                } else {
                    if (progressShown) {
                        AppState2.endBusy();
                        progressShown = false;
                    }
                    // Before API 30, storage is the shared POSDATA folder, which needs the write
                    // permission.
                    ready = ensurePermission("android.permission.WRITE_EXTERNAL_STORAGE", 1);
                    break;
                }
                ready = true;
            } catch (Exception error) {
                MessageDialog.showError(error);
            }
        } while (false);
        return ready;
    }

    /**
     * The default profile uses the "settings" file, and a named profile uses "Profile_" plus its
     * name. For example, profile "Bar" reads "Profile_Bar". All Flags pages are reloaded from the
     * new prefs.
     */
    static final void loadProfilePrefs() {
        String name = "settings";
        do {
            String prefixed = "Profile_";
            if (currentProfile != null && currentProfile.length() > 0) {
                name = prefixed + currentProfile;
            }
            prefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
            (new Flags()).loadAllPages();
        } while (false);
    }

    static Object startLock = null;
    static Bitmap tableBitmap = null;
    static long tableModified = 0L;
    static ArrayList<TableEntry> tableEntries = null;
    static Object resumeLock = null;
    static String pendingMessage = null;
    static AppState2.Callback pendingCallback = null;
    static boolean tableLoaded = false;
    static boolean tableDirtyFlag = false;

    /**
     * One table marker: its number and its x, y position.
     */
    static final class TableEntry {
        int number, x, y;

        TableEntry(int number, int x, int y) {
            this.number = number;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Loads the TablesMap bitmap and its markers. The bitmap is decoded again only when the file's
     * modification time differs from tableModified. Decoding again also drops tableEntries, so the
     * XML is read again as well.
     */
    static final void loadTablesMap() {
        try {
            File bmpFile = FileUtils.childOf(resolveFile(tablesPath), "TablesMap");
            long modified;
            do {
                // With no image file, it returns right away. The fallback marker at the end is not
                // added on this path.
                if (bmpFile == null) {
                    tableBitmap = null;
                    modified = 0L;
                    tableModified = modified;
                    return;
                }
                if (tableBitmap != null && bmpFile.lastModified() == tableModified) {
                    break;
                }
                FileInputStream input = new FileInputStream(bmpFile);
                Bitmap loaded = BitmapFactory.decodeStream(input);
                // A mutable ARGB copy, so that markers can be drawn onto it.
                tableBitmap = loaded.copy(Bitmap.Config.ARGB_8888, true);
                modified = bmpFile.lastModified();
                tableModified = modified;
                tableEntries = null;
            } while (false);

            if (tableEntries == null) {
                tableDirtyFlag = false;
                tableEntries = new ArrayList<>();

                File entriesDir = new File(resolveFile(tablesPath), "TablesMap.xml");
                do {
                    if (!entriesDir.exists()) {
                        break;
                    }
                    if (!entriesDir.canRead()) {
                        break;
                    }
                    Properties props = new Properties();
                    FileInputStream input = new FileInputStream(entriesDir);
                    props.loadFromXML(input);

                    // Keys outside 1 to 99 are skipped. Each value is "x,y", and each part is
                    // clamped to 0 to 4000. For example, "7" with "-5,4200" becomes TableEntry(7,
                    // 0, 4000). A bad number throws, ends the loop, and leaves the entries read so
                    // far.
                    for (String key : props.stringPropertyNames()) {
                        String value = props.getProperty(key);
                        int number = Integer.parseInt(key);
                        if (number >= 1) {
                            if (number <= 99) {
                                int comma = value.indexOf(',');
                                int width = Integer.parseInt(value.substring(0, comma));
                                if (width < 0) width = 0;
                                if (width > 4000) width = 4000;
                                int height = Integer.parseInt(value.substring(comma + 1));
                                if (height < 0) height = 0;
                                if (height > 4000) height = 4000;
                                tableEntries.add(new TableEntry(number, width, height));
                            }
                        }
                    }
                } while (false);
            }
        } catch (Exception error) {
            logError(error);
        }

        if (tableEntries == null) {
            tableEntries = new ArrayList<>();
        }
        // There is always at least one marker: number slot + 1 at position 4, 4. This needs
        // dataHolder to be set.
        if (tableEntries.isEmpty()) {
            tableEntries.add(new TableEntry(dataHolder.slot + 1, 4, 4));
        }
    }

    /**
     * Notice level and text are ignored.
     */
    static final void onNotice(int level, String text) {
        return;
    }

    static final void onWarning(String message) {
        return;
    }

    /**
     * Can run more than once. Only the application reference is always replaced. The context,
     * prefs and driver lists are set up only if they are still missing.
     */
    static final void initApp(Application app) {
        try {
            application = app;
            if (appContext == null) {
                appContext = app.getApplicationContext();
            }
            try {
                String cfg = getString2(R.string.default_charset);
                // A change in the configured charset is recorded in charsetChanged, so that
                // initialize reloads data in the new encoding.
                if (charsetName == null || !charsetName.equals(cfg)) {
                    charsetChanged = true;
                    charsetName = cfg;
                    charset = Charset.forName(cfg);
                }
            } catch (Exception ignored) {
            }
            if (prefs == null) {
                loadProfilePrefs();
            }
            // headItems being null marks that the driver lists have not been built. This keeps
            // initItems from pushing duplicates.
            if (headItems == null) {
                ListItem.initItems();
                DocOps.onIdle();
            }
        } catch (Exception error) {
            MessageDialog.showError(error);
        }
    }

    /**
     * Runs pauseServices, then delivers a queued message to its callback once. Both are cleared
     * even if the callback throws, so the message never fires twice.
     */
    static final void flushPending() {
        pauseServices();
        if (pendingMessage != null && pendingCallback != null) {
            try {
                pendingCallback.onResult(pendingMessage);
            } catch (Exception ignored) {
            }
        }
        pendingMessage = null;
        pendingCallback = null;
    }

    static final void onAppStart(Application app) {
        application = app;
        // Clearing paused makes any shutdown that onAppStop scheduled do nothing.
        paused = false;
        if (!initialized) {
            initialized = true;
            initialize();
        }
        if (pendingMessage != null && pendingCallback != null) {
            try {
                pendingCallback.onResult(pendingMessage);
            } catch (Exception ignored) {
            }
        }
        pendingMessage = null;
        pendingCallback = null;
        // Wakes any thread waiting on startLock. Clearing the field inside the lock makes sure the
        // notify happens only once.
        Object lock = startLock;
        if (lock != null) {
            synchronized (lock) {
                if (startLock != null) {
                    startLock = null;
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * If a thread is waiting on resumeLock, it is woken and nothing else happens. Otherwise
     * shutdown is scheduled, unless work is busy, a callback is pending, or skipCheck is set.
     */
    static final void onAppStop(Activity activity) {
        Object lock = resumeLock;
        if (lock != null) {
            synchronized (lock) {
                if (resumeLock != null) {
                    resumeLock = null;
                    lock.notifyAll();
                    return;
                }
            }
        }
        if (initialized && !AppState2.isBusy() && pendingCallback == null && !skipCheck) {
            paused = true;
            // shut down only if the app has not come back within a second
            AppState2.runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused && initialized) {
                        initialized = false;
                        shutdown();
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Sets session.active, which both canStart and canSync require, then refreshes the view.
     */
    static final void setDebugEnabled(boolean enabled) {
        session.active = enabled;
        AppState2.updateView();
    }

    static final void logError(Exception error) {
        MessageDialog.showError(error);
    }

    /**
     * Sets both the current and the pending index, then runs initialize again. An index outside
     * profileList is caught and logged before initialize is reached, and the indexes stay set.
     */
    static final void selectIndex(int index) {
        try {
            selectedIndex = index;
            pendingIndex = index;
            int id = profileList.get(index).ecrId;
            long pwd = profileList.get(selectedIndex).ecrPassword;
            initialize();
        } catch (Exception error) {
            logError(error);
        }
    }

    static final void refresh() {
        initialize();
    }

    /**
     * With a single profile that has no password there is nothing to choose, so nothing changes.
     */
    static final void resetSelection() {
        if (hasMultipleProfiles()) {
            selectedIndex = -1;
            showStartScreen();
        }
    }

    /**
     * Calls autoConnect on the device connection and scheduleScan on the USB monitor. Both are
     * skipped while no application is attached.
     */
    static final void pauseServices() {
        do {
            if (application == null) {
                break;
            }
            if (mainController != null) {
                mainController.autoConnect();
            }
            if (timerTask != null) {
                timerTask.scheduleScan();
            }
        } while (false);
    }

    /**
     * With a blank login, the device connection stops connecting.
     */
    static final void refreshCloud() {
        do {
            if (mainController == null) {
                break;
            }
            if (FileUtils.isBlank(session.login)) {
                mainController.stopConnecting();
            }
        } while (false);
    }

    /**
     * Covers the case where the delayed shutdown cleared initialized but the busy check inside
     * shutdown kept running set. This call tries the stop again.
     */
    static final void shutdownIfRunning() {
        if (!initialized && running) {
            shutdown();
        }
    }

    /**
     * The app is left by a double Back only when it could also shut down: not busy and no
     * callback pending.
     */
    static final boolean canExit() {
        return application != null && !AppState2.isBusy() && pendingCallback == null;
    }

    static final void exit() {
        application.moveTaskToBack(true);
    }

    /**
     * A full stop followed by a new start. The service objects themselves are kept, because only a
     * null mainController makes initialize create them.
     */
    static final void restart() {
        shutdown();
        initialize();
    }

    /**
     * Returns true when it has taken over the flow, so the caller must stop its own start-up. With
     * one profile and no password, selectIndex(0) runs initialize again, and that nested run finds
     * selectedIndex 0 and goes on. On an exception the result is still true.
     */
    static final boolean showStartScreen() {
        boolean handled = false;

        do {
            if (selectedIndex >= 0) {
                break;
            }

            if (!hasMultipleProfiles()) {
                selectIndex(0);
                handled = true;
                break;
            }

            try {
                FragmentManager fm = application.getFragmentManager();

                // A password dialog that is already showing counts as handled, so a second one is
                // never stacked on it.
                Fragment dialog = fm.findFragmentByTag(PasswordDialogFragment.class.getName());
                if (dialog != null) {
                    if (dialog instanceof PasswordDialogFragment) {
                        handled = true;
                        break;
                    }
                }

                int mode;
                // The dialog mode is -3 when the Flags screen is open and -1 otherwise.
                mode = (Application.Screen.findByTag(Flags.class.getName()) != null) ? -3 : -1;

                Application.showOrQueueDialog(new PasswordDialogFragment(mode));
                handled = true;
            } catch (Exception error) {
                logError(error);
            }
            handled = true;

        } while (false);

        return handled;
    }

    /**
     * tableNo is used as an index into profileList, and a negative value means the current
     * selection. Once Flags.saved is set, only the first profile or an admin profile may continue.
     * Any other gets a password dialog in mode -2. The index is written shifted left by 8: for
     * example, 3 becomes 768.
     */
    static final void openTable(int tableNo) {
        try {
            if (Flags.saved) {
                if (tableNo < 0) {
                    tableNo = selectedIndex;
                }

                if (tableNo < 0) {
                    return;
                }

                boolean allowed = (selectedIndex == 0) || profileList.get(tableNo).admin;
                if (!allowed) {
                    PasswordDialogFragment dialog = new PasswordDialogFragment(-2);
                    Application.showOrQueueDialog(dialog);
                    return;
                }

                if (dataHolder != null) {
                    dataHolder.writeState((byte) 0, tableNo << 8);
                }
            }

            // Moving to a different profile clears the selection, so the start screen asks again.
            if (selectedIndex != tableNo) {
                selectedIndex = -1;
            }

            if (Application.Screen.findByTag(Flags.class.getName()) != null) {
                return;
            }

            new Flags().show();
        } catch (Exception error) {
            logError(error);
        }
    }

    /**
     * Writes tableEntries back in the same format that loadTablesMap reads: the number as key and
     * "x,y" as value. tableDirtyFlag is cleared only when the write succeeds. On failure the
     * stream is closed and the error is logged.
     */
    static final void saveTablesMap() {
        Properties props = new Properties();
        FileOutputStream out = null;
        try {
            Iterator<TableEntry> entries = tableEntries.iterator();

            while(entries.hasNext()) {
                TableEntry entry = entries.next();
                props.setProperty("" + entry.number, entry.x + "," + entry.y);
            }

            File file = new File(resolveFile(tablesPath), "TablesMap.xml");
            if (file.exists()) {
                file.delete();
            }

            out = new FileOutputStream(file);
            props.storeToXML(out, (String)null);
            out.close();
            tableDirtyFlag = false;
        } catch (Exception error) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            logError(error);
        }

    }

    /**
     * Releases what the next initialize has to rebuild. dataHolder and profileStore are set to
     * null so they get reloaded. Each stop has its own try, so one failing service does not leave
     * the later ones running.
     */
    private static final void releaseResources() {
        running = false;
        application.applyTheme();
        AppState2.refreshFooter();
        dataHolder = null;
        profileStore = null;
        try {
            if (syncTask != null) {
                syncTask.disconnect();
            }
        } catch (Exception err) {
            logError(err);
        }
        FiscalManager.closeAll();
        ActionRouter.closeSessions();
        try {
            if (cloudClient != null) {
                cloudClient.cancel();
            }
        } catch (Exception err) {
            logError(err);
        }
        try {
            if (reportWorker != null) {
                reportWorker.stop();
            }
        } catch (Exception err) {
            logError(err);
        }
        try {
            if (timerTask != null) {
                timerTask.stop();
            }
        } catch (Exception err) {
            logError(err);
        }
        try {
            if (syncWorker != null) {
                syncWorker.stop();
            }
        } catch (Exception err) {
            logError(err);
        }
        try {
            if (mainController != null) {
                mainController.stopConnecting();
            }
        } catch (Exception err) {
            logError(err);
        }
    }

    /**
     * Each step that can defer start-up breaks out of the loop, and the step that caused the break
     * later calls initialize again. Any exception shows a dialog, and confirming it calls
     * initialize again.
     */
    private static final void initialize() {
        try {
            Spooler createdCloud;
            do {
                // Does nothing before onAppStart has set initialized, or after a shutdown has
                // cleared it.
                if (!initialized || application == null) {
                    break;
                }
                if (screen == null) {
                    screen = defaultScreen;
                }
                if (!checkStorage()) {
                    break;
                }
                if (promptProfile()) {
                    break;
                }
                // Already running: only restart logging and cloud processing, unless the start
                // screen takes over first.
                if (running) {
                    if (showStartScreen()) {
                        break;
                    }
                    if (dataHolder != null && pendingCallback == null) {
                        dataHolder.startLogging();
                    }
                    if (cloudClient != null) {
                        cloudClient.process();
                    }
                    break;
                }
                // Service objects are created once per process; mainController being null marks
                // that nothing has been built yet. The cloud client kind depends on
                // Flags.firstRun at that moment.
                if (mainController == null) {
                    syncTask = new ScaleDriver();
                    // The DebugCloud and Cloud2 marker files are checked only when Flags.firstRun
                    // selects CloudSync.
                    if (Flags.firstRun) {
                        try {
                            File dbgCloud = new File(resolveFile(""), "DebugCloud");
                            debugCloud = dbgCloud.exists();
                        } catch (Exception ignored) {
                        }
                        try {
                            File dbgCloud = new File(resolveFile(""), "Cloud2");
                            cloud2 = dbgCloud.exists();
                        } catch (Exception ignored) {
                        }
                        createdCloud = new CloudSync();
                    } else {
                        createdCloud = new LocalSpooler();
                    }
                    cloudClient = createdCloud;
                    mainController = new DeviceConnection();
                    Transport transport = new Transport();
                    uploader = transport;
                    BluetoothDeviceManager bluetoothDeviceManager = new BluetoothDeviceManager();
                    syncWorker = bluetoothDeviceManager;
                    UsbDeviceMonitor usbDeviceMonitor = new UsbDeviceMonitor();
                    timerTask = usbDeviceMonitor;
                    PortManager portManager = new PortManager();
                    reportWorker = portManager;
                }
                mainController.startConnecting();
                // Goods are loaded again when missing or when the charset changed. dataHolder is
                // set to null first, so the second block also reopens the transaction log.
                if (profileStore == null || charsetChanged) {
                    dataHolder = null;
                    profileStore = new GoodsList();
                    String err = profileStore.loadGoods();
                    if (err != null) {
                        MessageDialog.showMessage(err);
                    }
                    if (charsetChanged && dataHolder != null) {
                        err = profileStore.refresh();
                        if (err != null) {
                            MessageDialog.showMessage(err);
                        }
                        dataHolder.rebuild(false);
                    }
                    charsetChanged = false;
                    CardDatabase.load(true);
                }
                // If the log fails to open it stays null and the error is thrown, so a retry from
                // the error dialog opens it again.
                if (dataHolder == null) {
                    dataHolder = new TransactionLog();
                    String err = dataHolder.openMain();
                    if (err != null) {
                        dataHolder = null;
                        throw new Exception(err);
                    }
                    err = profileStore.refresh();
                    if (err != null) {
                        MessageDialog.showMessage(err);
                    }
                    dataHolder.rebuild(true);
                }
                // Profile or password choice happens only after data is loaded, and it has to
                // finish before any service starts.
                if (showStartScreen()) {
                    break;
                }

                FiscalManager.start2();

                ActionRouter.initSessions();
                if (syncWorker != null) {
                    syncWorker.start();
                }
                if (timerTask != null) {
                    timerTask.start();
                }
                if (reportWorker != null) {
                    reportWorker.start();
                }
                cloudClient.process();
                dataHolder.startLogging();
                try {
                    syncTask.connect();
                } catch (Exception error) {
                    MessageDialog.showError(error);
                }
                loadTablesMap();
                screen.showNext();
                // The flag is kept in the current profile's prefs, so the start help runs once for
                // each profile.
                if (prefs.getBoolean("firstStart", true)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("firstStart", false);
                    editor.apply();
                    new HelpDialogFragment(HelpDialogFragment.HelpPage.WORK_START, getString2(R.string.to_checks_input));
                }
                // Set last, so that only a start-up that went all the way through counts as
                // running.
                running = true;
            } while (false);
        } catch (Exception error) {
            MessageDialog.showErrorMessage(
                    FileUtils.errorText(error),
                    new MessageDialog.DialogCallback() {
                        @Override
                        void onConfirm() {
                            initialize();
                        }
                    }
            );
        }
    }

    /**
     * Records the result as state 1 for success or 2 for failure. On success, resources are
     * released so that data is reloaded. After that it starts again with the current selection, or
     * from scratch if there is none.
     */
    static final void onSyncResult(boolean success) {
        if (dataHolder != null) {
            dataHolder.writeState((byte) 0, success ? 1 : 2);
        }
        if (success) {
            releaseResources();
        }
        if (selectedIndex < 0 || currentProfile == null) {
            initialize();
            return;
        }
        selectIndex(selectedIndex);
    }
    static File getProfileDir() {
        return profileDirFor(currentProfile);
    }
    /**
     * A null or empty name gives the app's internal files directory. Otherwise it creates, if
     * needed, and returns the directory under ProfilesEx/ named by currentProfile.
     */
    static File profileDirFor(String name) {
        File base = appContext.getFilesDir();
        if (name == null || name.length() == 0) {
            return base;
        }

        File profileDir = new File(base, "ProfilesEx/" + currentProfile);
        profileDir.mkdirs();
        return profileDir;
    }


    /**
     * Builds a path under getBaseDir and creates it as a directory. For example, profile "Bar"
     * with child "Tables" gives base/ProfilesEx/Bar/Tables. With the default profile and an empty
     * child it returns the base itself and creates nothing.
     */
    static File resolveFile(String child) {
        String path = "";
        if (currentProfile != null && currentProfile.length() > 0) {
            path = "ProfilesEx/" + currentProfile + "/";
        }
        if (child != null) {
            path = path + child;
        }
        File result = getBaseDir();
        if (!path.isEmpty()) {
            result = new File(result, path);
            result.mkdirs();
        }
        return result;
    }
    private static boolean profileDialogOpen = false;

    /**
     * Returns true while a profile choice is still open. The profile is asked for only when
     * currentProfile is null. With no profile directories, the default profile "" is used and
     * start-up goes on.
     */
    static final boolean promptProfile() {
        boolean handled = false;
        do {
            try {
                if (currentProfile == null) {
                    if (profileDialogOpen) {
                        handled = true;
                        break;
                    }
                    File profilesDir = getProfilesDir();
                    ArrayList<String> names = new ArrayList<>();
                    File[] children = profilesDir.listFiles();
                    for (int i = 0; i < children.length; ++i) {
                        if (children[i].isDirectory()) {
                            names.add(children[i].getName());
                        }
                    }

                    if (names.size() == 0) {
                        currentProfile = "";
                    } else {
                        // Item 0 is the default profile, so the directory names start at index 1.
                        // This lets onProfileChosen use the chosen index directly.
                        String[] items = new String[names.size() + 1];
                        items[0] = getString2(R.string.backup_add_profile_default);
                        for (int i = 0; i < names.size(); ++i) {
                            items[i + 1] = names.get(i);
                        }
                        // While the list is open, repeated initialize calls return early instead
                        // of opening another list.
                        profileDialogOpen = true;
                        MessageDialog.showListAndOk(
                                getString2(R.string.backup_add_profile_select),
                                items,
                                new MessageDialog.DialogCallback(items) {
                                    @Override
                                    void onAlternate() {
                                        try {
                                            profileDialogOpen = false;
                                            onProfileChosen((Long) value, (String[]) tag);
                                        } catch (Exception error) {
                                            logError(error);
                                        }
                                    }
                                }
                        );
                        handled = true;
                        break;
                    }
                }
            } catch (Exception error) {
                MessageDialog.showError(error);
            }
        } while (false);
        return handled;
    }


    static final File getProfilesDir() {
        File dir = new File(getBaseDir(), "ProfilesEx");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }




    /**
     * From API 30 the app-specific external directory is used. Earlier versions use the shared
     * POSDATA folder, creating it if needed.
     */
    static final File getBaseDir() {
        File dir;
        if (Build.VERSION.SDK_INT >= 30) {
            dir = appContext.getExternalFilesDir(null);
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), "POSDATA/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dir;
    }

    /**
     * A blank resource string is replaced by a readable placeholder that includes the id.
     */
    static final String getString2(int resId) {
        String result = appContext.getResources().getString(resId);
        if (!FileUtils.isBlank(result)) {
            return result;
        } else {
            return "Unknown string id " + resId;
        }
    }

    /**
     * Requires selectedIndex to be a valid index. A missing or empty name becomes "???".
     */
    static final String currentProfileName() {
        String name = profileList.get(selectedIndex).name;
        if (name == null || name.length() == 0) {
            return "???";
        }
        return name;
    }


    /**
     * which 0 means the default profile. Any other value indexes the list items directly.
     */
    private static final void onProfileChosen(long which, String[] items) {
        try {
            if (which == 0L) {
                currentProfile = "";
            } else {
                currentProfile = items[(int) which];
            }
            // Only a real change, ignoring case, does the full switch: shutdown, restoring the
            // name that shutdown may have set to null, loading the new prefs, releasing resources,
            // and dropping the screen.
            if (!currentProfile.equalsIgnoreCase(lastProfile)) {
                lastProfile = currentProfile;
                shutdown();
                currentProfile = lastProfile;
                loadProfilePrefs();
                releaseResources();
                screen = null;
            }
            initialize();
        } catch (Exception error) {
            MessageDialog.showError(error);
            // On any error it falls back to the default profile and starts again.
            currentProfile = "";
            initialize();
        }
    }




    private static boolean movingData = false;
    private static boolean dataMoved = false;

    /**
     * When set, onAppStop does not schedule the delayed shutdown.
     */
    static boolean skipCheck = false;


    /**
     * Entry 0 always counts, and each active later entry adds one. For example, entries 1 (active)
     * and 2 (inactive) give a count of 2, which is true. A password on entry 0 alone is also
     * enough. profileList must not be empty.
     */
    static final boolean hasMultipleProfiles() {

        boolean result = false;
        int activeCount = 1;
        if(profileList.size() > 1) {
            for (int i = 1; i < profileList.size(); ++i) {
                if (profileList.get(i).active) {
                    ++activeCount;
                }
            }
        }

        if(activeCount > 1 || (profileList.get(0).password != null && profileList.get(0).password.length() != 0)) {
            result = true;
        }

        return result;
    }


    /**
     * True if any profile directory exists. Otherwise the answer comes from hasMultipleProfiles.
     */
    static final boolean hasData() {
        File profileDirs [] = getProfilesDir().listFiles();
        for (int i = 0; i < profileDirs.length; ++i) {
            if (profileDirs[i].isDirectory()) {
                return true;
            }

        }
        return hasMultipleProfiles();

    }


    /**
     * Logging and the cloud client are always stopped. The rest of the teardown happens only when
     * nothing is busy and no callback is pending. Otherwise running stays true, and
     * shutdownIfRunning can try again.
     */
    private static final void shutdown() {
            if (dataHolder != null) {
                dataHolder.stopLogging();
            }
            try {
                Spooler spooler = cloudClient;
                if (spooler != null) {
                    spooler.cancel();
                }
            } catch (Exception err) {
                logError(err);
            }

            if(!AppState2.isBusy() && pendingCallback == null) {
                running = false;
                selectedIndex = -1;
                // currentProfile is set to null only when the sale screen is the last screen and
                // no dialog is open. The next initialize then offers the profile choice again.
                if (screen instanceof SaleInput) {
                    if (Application.Screen.getScreenCount() <= 1) {
                        FragmentManager fm = application.getFragmentManager();
                        Fragment dialog = fm.findFragmentByTag(MessageDialog.class.getName());
                        if (dialog == null) {
                            dialog = fm.findFragmentByTag(HelpDialogFragment.class.getName());
                        }
                        if (dialog == null) {
                            dialog = fm.findFragmentByTag(PasswordDialogFragment.class.getName());
                        }
                        if (dialog == null) {
                            //никакой другой диалог не открыт
                            currentProfile = null;
                        }
                    }
                }
                FiscalManager.stopWorker();
                ActionRouter.prepareStop();
                try {
                    PortManager portManager = reportWorker;
                    if (portManager != null) {
                        portManager.stop();
                    }
                } catch (Exception err) {
                    logError(err);
                }
                try {
                    UsbDeviceMonitor monitor = timerTask;
                    if (monitor != null) {
                        monitor.stop();
                    }
                } catch (Exception err) {
                    logError(err);
                }
                try {
                    BluetoothDeviceManager btManager = syncWorker;
                    if (btManager != null) {
                        btManager.stop();
                    }
                } catch (Exception err) {
                    logError(err);
                }
                try {
                    DeviceConnection controller = mainController;
                    if (controller != null) {
                        controller.stopConnecting();
                    }
                } catch (Exception err) {
                    logError(err);
                }
            }
    }

    /**
     * Flips toggleState between 0 and 1 and applies the theme again.
     */
    static final void toggleMode() {
        try {
            do {
                if (application == null) {
                    break;
                }
                if (toggleState == 0) {
                    toggleState = 1;
                } else {
                    toggleState = 0;
                }
                application.applyTheme();
            } while (false);
        } catch (Exception error) {
            logError(error);
        }
    }

    /**
     * Set by onAppStop and cleared by onAppStart. It tells the delayed shutdown and scheduleRetry
     * whether the app is still in the background.
     */
    private static boolean paused = false;
    private static boolean progressShown = false;

    /**
     * Polls every 200 ms. While paused it only schedules itself again. Once the app is back it
     * calls initialize, and if initialized has been cleared it stops.
     */
    private static final void scheduleRetry() {
        AppState2.runDelayed(new Runnable() {
            @Override
            public void run() {
                do {
                    if (!initialized) {
                        break;
                    }
                    if (paused) {
                        scheduleRetry();
                        break;
                    }
                    initialize();
                } while (false);
            }
        }, 200L);
    }

}
