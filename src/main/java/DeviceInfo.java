/**
 * What the game needs to know of the device.
 */
final class DeviceInfo {

    /**
     * Whether the menus hold the outside service's items: the layouts GameCanvas picks on this
     * answer differ only by items 46 and 107 (wideLayouts and compactLayouts hold them,
     * narrowLayouts and compactNarrowLayouts do not). It agrees with the stand-in KeyState, so while the
     * service is absent the main menu lists no hidden item and its pages hold no gap.
     */
    static boolean isLargeScreen() {
        // Both the layout choice and the main menu's item list read this one flag, so they always
        // agree.
        return KeyState.isFirstExtraShown();
    }
}
