import org.microemu.app.Headless;

/**
 * Starts the real GloftTCMP in MicroEmulator's headless host, in the test's own class loader, so
 * a test reads the game's statics and sends the phone's keys. Surefire gives each test class a
 * JVM of its own (pom.xml), so each starts a new game with RecordStores in memory.
 */
class GameHarness {
    static final String JAD = "GloftTCMP.jad";

    /** Starts the MIDlet from the JAD (null: the shipped one) and waits for its first frame. */
    static void start(final String p_Jad) throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                        p_Jad == null ? JAD : p_Jad, "--rms", "memory", "GloftTCMP"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(1, 20000);
    }

    /** Waits until the state machine is in p_State; false when it does not get there in time. */
    static boolean waitFor(int p_State, long p_Millis) throws Exception {
        long end = System.currentTimeMillis() + p_Millis;
        while (System.currentTimeMillis() < end) {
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

    /** Lets p_Count frames run. */
    static void frames(int p_Count) throws Exception {
        int end = Graphics2.frameCounter + p_Count;
        long limit = System.currentTimeMillis() + 10000;
        while (Graphics2.frameCounter < end && System.currentTimeMillis() < limit) {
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

    /** A copy of the shipped JAD, in a temporary file, with p_Key set to p_Value. */
    static String jadWith(String p_Key, String p_Value) throws Exception {
        java.io.File t_File = java.io.File.createTempFile("GloftTCMP", ".jad");
        t_File.deleteOnExit();
        StringBuffer t_Text = new StringBuffer();
        java.io.BufferedReader t_In = new java.io.BufferedReader(new java.io.FileReader(JAD));
        for (String t_Line; (t_Line = t_In.readLine()) != null; ) {
            t_Text.append(t_Line.startsWith(p_Key + ":") ? p_Key + ": " + p_Value : t_Line).append('\n');
        }
        t_In.close();
        java.io.FileWriter t_Out = new java.io.FileWriter(t_File);
        t_Out.write(t_Text.toString());
        t_Out.close();
        return t_File.getPath();
    }

    /** Taps the middle of element p_Element of layout p_Layout, where the screen draws it. */
    static void tapElement(int p_Layout, int p_Element) throws Exception {
        int[] t_Rect = {-1, -1, -1, -1};
        TextRenderer.measureSlot(t_Rect, p_Layout, p_Element, false, false, 0, 0);
        tap((t_Rect[0] + t_Rect[2]) / 2, (t_Rect[1] + t_Rect[3]) / 2);
    }
}
