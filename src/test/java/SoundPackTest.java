import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sounds load as step 38 and SaveManager's sound requests load them: the MIME types from
 * "/0", then each of the 41 sounds of "/4" through SoundPlayer and the pack reader.
 */
public class SoundPackTest {
    @Test
    public void loadsEverySoundWithItsMimeType() {
        Graphics2.loadSoundPack("/0");
        // 41 slots, one for each sound of the pack loaded below.
        SoundPlayer.init(41);
        for (int i = 0; i < 41; i++) {
            SoundPlayer.loadSound("/4", i);
            assertTrue("sound " + i, SoundPlayer.isLoaded(i));
            // getMimeType is keyed by soundSizes[i]; every one of the 41 gives audio/x-wav.
            assertEquals("audio/x-wav", Graphics2.getMimeType(SoundPlayer.soundSizes[i]));
        }
        // Loading "/0" leaves no resource directory set.
        assertEquals(null, Graphics2.getResourceDir());
    }
}
