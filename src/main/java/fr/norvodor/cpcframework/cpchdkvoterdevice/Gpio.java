package fr.norvodor.cpcframework.cpchdkvoterdevice;

/**
 * Class that control the GPIOs on CIT
 */

public class Gpio {
    /**
     * This pin list is separate from the Intrabet one; GPIO_137 appears in both, but each class
     * checks only its own list.
     */
    public static int GPIO_12 = 12;
    public static int GPIO_13 = 13;
    public static int GPIO_19 = 19;
    public static int GPIO_20 = 20;
    public static int GPIO_55 = 55;
    public static int GPIO_57 = 57;
    public static int GPIO_137 = 137;
    public static int GPIO_18 = 18;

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
        if (gpio != GPIO_12
                && gpio != GPIO_13
                && gpio != GPIO_19
                && gpio != GPIO_20
                && gpio != GPIO_55
                && gpio != GPIO_57
                && gpio != GPIO_137
                && gpio != GPIO_18)
        {
            return ERROR_WRONG_PARAMETER;
        }

        // Only a strictly positive native result counts as success; zero and negatives map to
        // ERROR_FAIL.
        if (setGpioState(gpio, newVal ? 1:0) > 0) {
            return ERROR_OK;
        } else { // error
            return ERROR_FAIL;
        }
    }
    /**
     * @brief getPin  get the state of a gpio
     * @param gpio Gpio id
     * @return Gpio state, -2 if wrong gpio
     */
    public static int getPin(int gpio) {

        /*Check Parameter value*/
        if (gpio != GPIO_12
                && gpio != GPIO_13
                && gpio != GPIO_19
                && gpio != GPIO_20
                && gpio != GPIO_55
                && gpio != GPIO_57
                && gpio != GPIO_137
                && gpio != GPIO_18) {
            return ERROR_WRONG_PARAMETER;
        }

        // The native result is returned unmapped, so -2 from the check shares the return value
        // with pin states.
        return getGpioState(gpio);
    }

    private static native int setGpioState(int gpio, int ioState);
    private static native int getGpioState(int gpio);

    static{
        // Binds to hdkvoterdevice, not hdkintrabet, so the two Gpio classes with the same method
        // names reach different native code.
        System.loadLibrary("hdkvoterdevice");
    }
}
