/*
 * Stand-in for an outside service: the portal behind menu items 46 and 107. It answers with
 * KeyState, so both items are available exactly when they are shown. It opens no connection.
 */
final class Portal {

    /** Item 46 can be used. */
    static boolean isAvailable() {
        return KeyState.isFirstExtraShown();
    }

    /** Item 107 can be used. */
    static boolean isLinkAvailable() {
        return KeyState.isSecondExtraShown();
    }

    /**
     * Opens nothing. The game has already gone to screen 7, where the overlay shows and a key
     * leaves it.
     */
    static void openLink() {
    }
}
