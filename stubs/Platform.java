/*
 * Stand-in for an outside service: a readiness check of the platform it runs on. The game's only
 * caller ignores the answer; the stand-in is always ready.
 */
final class Platform {

    static boolean isReady() {
        return true;
    }
}
