/**
 * SoundPlayer as GameScreens names it.
 */
class Sound extends SoundPlayer {
}
