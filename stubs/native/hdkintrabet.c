/* Stand-in for libhdkintrabet: GPIOs and LED brightness of the Intrabet. */
#include "lines.h"

GPIO_CLASS(fr_norvodor_cpcframework_cpchdkintrabet_Gpio)

static jint leds[3];

JNI(fr_norvodor_cpcframework_cpchdkintrabet_Led, setLedBrightness)(JNIEnv *env, jclass c, jint led, jint b) {
    if (led < 0 || led > 2) return -1;
    leds[led] = b;
    return 1;
}

JNI(fr_norvodor_cpcframework_cpchdkintrabet_Led, getLedBrightness)(JNIEnv *env, jclass c, jint led) {
    return (led < 0 || led > 2) ? -1 : leds[led];
}
