/**
 * The hub as GameLogic, GameScreens, BattleTownLogic, SaveManager and Unit name it.
 */
class Game extends MainGameCanvas {
    /** The sprite shown while loading ("/6" entry 33). */
    static Sprite loadingSprite;

    /** Gives GUI sprite p_Index its frame data from entry p_Index of the open pack ("/60"). */
    static void loadSpriteData(int p_Index) {
        if (sprites[p_Index] != null) sprites[p_Index].loadFrameData(0, Graphics2.readPackData(p_Index));
    }
}
