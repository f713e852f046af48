/*
 * Stand-in for an outside service: whether its menu items can be selected. It answers with
 * KeyState, so an item is enabled exactly when it is shown.
 */
final class FeatureCheck {

    /** Item 46 can be selected. */
    static boolean isMemoryEnabled() {
        return KeyState.isFirstExtraShown();
    }

    /** Item 107 can be selected. */
    static boolean isExtrasEnabled() {
        return KeyState.isSecondExtraShown();
    }
}
