/**
 * Settings as most files name it.
 */
class Config extends Settings {
}
