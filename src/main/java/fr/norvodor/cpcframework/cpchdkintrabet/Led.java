package fr.norvodor.cpcframework.cpchdkintrabet;

/**
 * @brief Class that control the leds on Intrabet
 */

public class Led {
    /**
     * Not final; setLed and getLed compare against the current field values.
     */
    public static int GREEN_LED = 1;
    public static int RED_LED = 2;
    public static final int ERROR_FAIL = -1;
    public static final int ERROR_WRONG_PARAMETER = -2;
    public static final int ERROR_OK = 0;

    /**
     * @brief setLed  Set the brightness of a selected led
     * @brief A value of 0 turn off the led, a value of 255 turn it on with maximum level.
     * @param led Led Id
     * @param newBrightness New brightness
     * @return Errors
     */
    public static int setLed(int led,  int newBrightness) {

        /*Check Parameter value*/
        if (led != GREEN_LED && led != RED_LED) {
            return ERROR_WRONG_PARAMETER;
        }
        // The valid range is 0 to 255 inclusive; -1 or 256 returns ERROR_WRONG_PARAMETER without
        // reaching the native call.
        if (newBrightness < 0 || newBrightness > 255) {
            return ERROR_WRONG_PARAMETER;
        }
        // Only a positive native result is ERROR_OK; zero and negatives map to ERROR_FAIL.
        if (setLedBrightness(led, newBrightness) > 0) {
            return ERROR_OK;
        } else { // error
            return ERROR_FAIL;
        }
    }
    /**
     * @brief getLed  Get the brightness of a selected led
     * @brief A value of 0 is off, and 255 is maximum brightness
     * @param led Led Id
     * @return Led brightness
     */
    public static int getLed(int led) {

        /*Check Parameter value*/
        if (led != GREEN_LED && led != RED_LED) {
            return ERROR_WRONG_PARAMETER;
        }

        // The native brightness is returned unmapped.
        return getLedBrightness(led);
    }

    private static native int setLedBrightness(int led, int brightness);
    private static native int getLedBrightness(int led);

    static{
        System.loadLibrary("hdkintrabet");
    }
}
