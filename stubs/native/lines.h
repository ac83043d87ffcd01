/* Stand-in for the GPIO lines of the device, shared by the stand-in native libraries: each line
 * keeps the last level written on it, so a later read returns it. */
#include <jni.h>

#define LINES 512

static jint lines[LINES];

#define JNI_(cls, name) JNIEXPORT jint JNICALL Java_##cls##_##name
#define JNI(cls, name) JNI_(cls, name)

/* Writes a fixed line; 0 is success */
#define SET_LINE(cls, name, line) \
    JNI(cls, name)(JNIEnv *env, jclass c, jint v) { lines[line] = v; return 0; }

/* Reads a fixed line */
#define GET_LINE(cls, name, line) \
    JNI(cls, name)(JNIEnv *env, jclass c) { return lines[line]; }

/* Gpio class of the Intrabet and voter devices: lines by number; 1 is success, -1 a bad number */
#define GPIO_CLASS(cls) \
    JNI(cls, setGpioState)(JNIEnv *env, jclass c, jint gpio, jint v) { \
        if (gpio < 0 || gpio >= LINES) return -1; \
        lines[gpio] = v; \
        return 1; \
    } \
    JNI(cls, getGpioState)(JNIEnv *env, jclass c, jint gpio) { \
        return (gpio < 0 || gpio >= LINES) ? -1 : lines[gpio]; \
    }

/* Barcode class: scan engine lines. The engine reports a good read (0) while it is powered and its
 * trigger line is at trigger_on; otherwise -1. */
#define SCAN_POWER 100
#define SCAN_TRIGGER 101
#define BARCODE_CLASS(cls, trigger_on) \
    SET_LINE(cls, setScanPowerGPIO, SCAN_POWER) \
    SET_LINE(cls, setScanTriggerGPIO, SCAN_TRIGGER) \
    SET_LINE(cls, setScanWakeupGPIO, 102) \
    SET_LINE(cls, setScanBusEnableGPIO, 103) \
    JNI(cls, getReadGoodGPIO)(JNIEnv *env, jclass c, jint v) { \
        return (lines[SCAN_POWER] == 1 && lines[SCAN_TRIGGER] == (trigger_on)) ? 0 : -1; \
    }
