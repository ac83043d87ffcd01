/* Stand-in for libhdkcizi: scan engine lines of the Cizi (trigger active high). */
#include "lines.h"

BARCODE_CLASS(fr_norvodor_cpcframework_hdkcizi_Barcode, 1)
