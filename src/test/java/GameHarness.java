import org.microemu.app.Headless;

/**
 * Starts the real GloftTCMP in MicroEmulator's headless host, in the test's own class loader, so
 * a test reads the game's statics and sends the phone's keys. Surefire gives each test class a
 * JVM of its own (pom.xml), so each starts a new game with RecordStores in memory.
 */
class GameHarness {
    static final String JAD = "GloftTCMP.jad";
    /** Where the RecordStores are kept: in memory (a new game), or in files (startSaved). */
    static String rms = "memory";

    /** Starts the MIDlet from the JAD (null: the shipped one) and waits for its first frame. */
    static void start(final String p_Jad) throws Exception {
        // Headless.main runs the emulator and does not return, so it gets a thread of its own. As
        // a daemon, that thread does not keep the JVM alive after the tests.
        Thread host = new Thread(new Runnable() {
            public void run() {
                // With the system class loader, the game's classes are the ones this test links
                // to, so their statics are shared.
                Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                        p_Jad == null ? JAD : p_Jad, "--rms", rms, "--resizableDevice", "320", "240", "GloftTCMP"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        // On timeout this returns without error. The next waitFor then fails.
        while (Graphics2.frameCounter == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Waits until the state machine is in p_State; false when it does not get there in time. */
    static boolean waitFor(int p_State, long p_Millis) throws Exception {
        long end = System.currentTimeMillis() + p_Millis;
        while (System.currentTimeMillis() < end) {
            // A state counts only once it has drawn more than two frames and no change is pending.
            // Otherwise a switch still in progress would pass as arrived.
            if (Graphics2.instance != null && MainGameCanvas.currentState == p_State
                    && !MainGameCanvas.stateChangePending && MainGameCanvas.stateFrameCount > 2) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Presses and releases a key of the phone (-1..-4 arrows, -5 fire, -6/-7 soft keys). */
    static void key(int p_Code) throws Exception {
        Graphics2.instance.keyPressed(p_Code);
        // Frames run between press and release, so the game loop sees the key held down.
        frames(3);
        Graphics2.instance.keyReleased(p_Code);
        frames(3);
    }

    /** Taps the screen at (p_X, p_Y). */
    static void tap(int p_X, int p_Y) throws Exception {
        Graphics2.instance.pointerPressed(p_X, p_Y);
        frames(3);
        Graphics2.instance.pointerReleased(p_X, p_Y);
        frames(3);
    }

    /** Lets p_Count frames run (the town's entry sets the frame counter back to 0). */
    static void frames(int p_Count) throws Exception {
        int last = Graphics2.frameCounter;
        long limit = System.currentTimeMillis() + 10000;
        // The 10 s limit stops a halted frame loop from hanging the test.
        for (int seen = 0; seen < p_Count && System.currentTimeMillis() < limit; ) {
            int now = Graphics2.frameCounter;
            // A counter lower than before (reset to 0 on entering the town) counts as one frame.
            // Going from 5 to 8 counts 3.
            seen += now < last ? 1 : now - last;
            last = now;
            Thread.sleep(5);
        }
    }

    /** Starts a new game and answers the sound question, so the town is loaded (state 14). */
    static void startInTown(String p_Jad) throws Exception {
        start(p_Jad);
        if (!waitFor(3, 30000)) throw new IllegalStateException("no sound question");
        key(-6);
        if (!waitFor(14, 30000)) throw new IllegalStateException("no town");
    }

    /**
     * Continues the game whose RecordStores a play saved in src/test/resources/p_Saved (the files
     * MicroEmulator keeps under ~/.microemulator), copied to a home of the test's own; the town is loaded.
     */
    static void startSaved(String p_Saved) throws Exception {
        java.io.File t_Home = java.nio.file.Files.createTempDirectory("home").toFile();
        // MicroEmulator reads the files from .microemulator/suite-null under the home set below.
        java.io.File t_Suite = new java.io.File(t_Home, ".microemulator/suite-null");
        t_Suite.mkdirs();
        // listFiles returns null for a missing directory, and the loop then throws.
        for (java.io.File t_File : new java.io.File("src/test/resources/" + p_Saved).listFiles()) {
            java.nio.file.Files.copy(t_File.toPath(), new java.io.File(t_Suite, t_File.getName()).toPath());
        }
        // Both settings must be in place before the start, which passes rms to the emulator.
        System.setProperty("user.home", t_Home.getPath());
        rms = "file";
        startInTown(null);
    }

    /** Waits until the tutorial is at stage p_Stage; false when it does not get there in time. */
    static boolean waitForStage(int p_Stage, long p_Millis) throws Exception {
        long end = System.currentTimeMillis() + p_Millis;
        while (System.currentTimeMillis() < end) {
            if (MainGameCanvas.stage == p_Stage) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Taps the middle of element p_Element of layout p_Layout. */
    static void tapElement(int p_Layout, int p_Element) throws Exception {
        int[] r = new int[4];
        TextRenderer.measureSlot(r, p_Layout, p_Element, false, false, 0, 0);
        // The rectangle holds two corners, so (10, 20, 50, 40) taps at (30, 30).
        tap((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
    }

    /** Taps the middle of element p_Element of layout p_Layout, drawn moved by (p_X, p_Y). */
    static void tapElement(int p_Layout, int p_Element, int p_X, int p_Y) throws Exception {
        int[] rect = new int[4];
        TextRenderer.measureSlot(rect, p_Layout, p_Element, false, false, p_X, p_Y);
        tap((rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2);
    }

    /** A copy of the shipped JAD with the keys p_Keys ("KEY: value" lines) replaced or added. */
    static String jad(String... p_Keys) throws Exception {
        String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(JAD)), "UTF-8");
        for (String key : p_Keys) {
            // The name keeps its colon, so "HAS-SKIP-TUTORIAL: 1" removes only lines starting
            // "HAS-SKIP-TUTORIAL:". Each key needs a colon. Without one the name is empty and
            // every line ending in a newline is removed.
            String name = key.substring(0, key.indexOf(':') + 1);
            // The new line is always appended at the end. A last line without a newline is not
            // matched.
            text = text.replaceAll("(?m)^" + java.util.regex.Pattern.quote(name) + ".*\\n", "") + key + "\n";
        }
        java.io.File file = java.io.File.createTempFile("test", ".jad");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }

    /** From the town: closes a hint that holds the keys, then opens the in-game menu (state 10). */
    static void openMenu() throws Exception {
        frames(10);
        // A blocking hint would take the soft key, so fire closes it first.
        if (Game.hint != null && Game.hint.isBlocking()) key(-5);
        key(-7);
        if (!waitFor(10, 5000)) throw new IllegalStateException("no menu");
    }

    /** A copy of the shipped JAD with HAS-SKIP-TUTORIAL: 1, in the temp dir: the town with no tutorial gates. */
    static String skipTutorialJad() throws Exception {
        java.io.File t_File = java.io.File.createTempFile("skip", ".jad");
        java.io.BufferedReader t_In = new java.io.BufferedReader(new java.io.FileReader(JAD));
        java.io.PrintWriter t_Out = new java.io.PrintWriter(t_File);
        for (String t_Line; (t_Line = t_In.readLine()) != null; ) {
            // Only an existing HAS-SKIP-TUTORIAL line is replaced. If the JAD has none, none is
            // added.
            t_Out.println(t_Line.startsWith("HAS-SKIP-TUTORIAL") ? "HAS-SKIP-TUTORIAL: 1" : t_Line);
        }
        t_In.close();
        t_Out.close();
        return t_File.getPath();
    }

    /**
     * Buys the shop's building of category p_Category, row p_Row as the shop does (ShopScreen.applyItem),
     * confirms its place, lets its build time pass, waits until it is built (level 1, idle) and leaves it unselected.
     */
    static Unit build(int p_Category, int p_Row) throws Exception {
        ShopScreen.applyItem(p_Category, p_Row);
        Unit t_Unit = Unit.selectedUnit;
        // This confirms the placement the purchase started.
        t_Unit.handleTouch(true);
        // The duration is in seconds and the time in milliseconds.
        t_Unit.lastActionTime -= 1000L * t_Unit.getActionDuration(); // its build time is over
        long t_End = System.currentTimeMillis() + 15000;
        // After 15 s the unit is returned even if it is not built.
        while (!(t_Unit.level() >= 1 && t_Unit.hasState(4)) && System.currentTimeMillis() < t_End) {
            Thread.sleep(20);
        }
        ShopScreen.setPurchaseActive(false);
        t_Unit.setSelected(false);
        frames(3);
        return t_Unit;
    }
}
