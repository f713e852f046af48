/**
 * What the game needs to know of the device.
 */
final class DeviceInfo {

    /**
     * True: the game draws one screen, 240 x 320 (a 320 x 240 logical screen turned on its side),
     * and sizes its layouts for it.
     */
    static boolean isLargeScreen() {
        return true;
    }
}
