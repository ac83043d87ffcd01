/* Stand-in for libhdkcone: expansion port GPIOs (each input reads its output), touch screen lock
 * and scan engine (trigger active low) of the Cone. */
#include "lines.h"

#define PORT fr_norvodor_cpcframework_hdkcone_ExpansionPort

SET_LINE(PORT, setExternalGPIOCout1, 1)
SET_LINE(PORT, setExternalGPIOCout2, 2)
SET_LINE(PORT, setExternalGPIOCout3, 3)
SET_LINE(PORT, setExternalGPIOCout4, 4)
GET_LINE(PORT, getExternalGPIOCinput1, 1)
GET_LINE(PORT, getExternalGPIOCinput2, 2)
GET_LINE(PORT, getExternalGPIOCinput3, 3)
GET_LINE(PORT, getExternalGPIOCinput4, 4)
SET_LINE(fr_norvodor_cpcframework_hdkcone_TouchScreen, disable, 10)
BARCODE_CLASS(fr_norvodor_cpcframework_hdkcone_Barcode, 0)
