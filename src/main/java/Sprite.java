/** tmp */
class Sprite {
}
