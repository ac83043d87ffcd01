/*
 * Wraps the native GPIO write and read calls from the hdkintrabet library. setPin and getPin first
 * check the id against the fifteen pin fields and return ERROR_WRONG_PARAMETER for anything else,
 * then call into native code. The pin fields are not final, so the check uses whatever values they
 * hold at call time.
 */
package fr.norvodor.cpcframework.cpchdkintrabet;

/**
 * Class that control the GPIOs on Intrabet
 */

public class Gpio {
    public static int GPIO_24 = 24;
    public static int GPIO_26 = 26;
    public static int GPIO_29 = 29;
    public static int GPIO_64 = 64;
    public static int GPIO_65 = 65;
    public static int GPIO_150 = 150;
    public static int GPIO_149 = 149;
    public static int GPIO_128 = 128;
    public static int GPIO_127 = 127;
    public static int GPIO_28 = 28;
    public static int GPIO_137 = 137;
    public static int GPIO_131 = 131;
    public static int GPIO_181 = 181;
    public static int GPIO_182 = 182;
    public static int GPIO_145 = 145;

    /**
     * All three codes are returned by setPin; getPin returns only ERROR_WRONG_PARAMETER from this
     * set and otherwise passes the native value through.
     */
    public static final int ERROR_FAIL = -1;
    public static final int ERROR_WRONG_PARAMETER = -2;
    public static final int ERROR_OK = 0;

    /**
     * @brief setPin  Set the state of a gpio
     * @param gpio Gpio Id
     * @param newVal Gpio New state
     * @return Errors
     */
    public static int setPin(int gpio,  boolean newVal) {

        /*Check Parameter value*/
        if (gpio != GPIO_24
                && gpio != GPIO_26
                && gpio != GPIO_29
                && gpio != GPIO_64
                && gpio != GPIO_65
                && gpio != GPIO_150
                && gpio != GPIO_149
                && gpio != GPIO_128
                && gpio != GPIO_127
                && gpio != GPIO_28
                && gpio != GPIO_137
                && gpio != GPIO_131
                && gpio != GPIO_181
                && gpio != GPIO_182
                && gpio != GPIO_145) {
            // An unlisted id is rejected here, so it never reaches the native library.
            return ERROR_WRONG_PARAMETER;
        }

        // true becomes 1 and false becomes 0; a native result above zero counts as success, while
        // zero or a negative result maps to ERROR_FAIL.
        if (setGpioState(gpio, newVal ? 1:0) > 0) {
            return ERROR_OK;
        } else { // error
            return ERROR_FAIL;
        }
    }
    /**
     * @brief getPin  get the state of a gpio
     * @param gpio Gpio Id
     * @return Gpio state
     */
    public static int getPin(int gpio) {

        /*Check Parameter value*/
        if (gpio != GPIO_24
                && gpio != GPIO_26
                && gpio != GPIO_29
                && gpio != GPIO_64
                && gpio != GPIO_65
                && gpio != GPIO_150
                && gpio != GPIO_149
                && gpio != GPIO_127
                && gpio != GPIO_28
                && gpio != GPIO_128
                && gpio != GPIO_137
                && gpio != GPIO_131
                && gpio != GPIO_181
                && gpio != GPIO_182
                && gpio != GPIO_145) {
            return ERROR_WRONG_PARAMETER;
        }

        // The native result is returned unchanged, not translated into the error codes.
        return getGpioState(gpio);
    }

    private static native int setGpioState(int gpio, int ioState);
    private static native int getGpioState(int gpio);

    static{
        // Runs once when the class is first used, so the natives are bound before any call; if the
        // library cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("hdkintrabet");
    }
}
