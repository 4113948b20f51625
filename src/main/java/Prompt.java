/**
 * ScrollText as ScreenFlow names it (the tutorial stage prompt).
 */
class Prompt extends ScrollText {
}
