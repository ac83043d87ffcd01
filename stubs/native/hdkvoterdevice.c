/* Stand-in for libhdkvoterdevice: GPIOs of the voter device. */
#include "lines.h"

GPIO_CLASS(fr_norvodor_cpcframework_cpchdkvoterdevice_Gpio)
