/*
 * Stand-in for an outside service: the game loop gives it one tick a frame. The game does not
 * depend on the tick, so the stand-in does nothing.
 */
final class Ticker {

    static void tick() {
    }
}
