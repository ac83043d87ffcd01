// Stand-in (stubs/) for the CAEN RFID reader device that RfidTag reads and writes through.
package com.valrinor.RFIDLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the CAEN RFID reader device (its logical source), with the calls RfidTag makes.
 * The field holds EPC Class 1 Gen 2 tags, each as its four memory banks (0 reserved, 1 EPC,
 * 2 TID, 3 user); bank 1 holds 4 bytes (CRC, PC) before the EPC, which is the tag's ID. A call
 * reaches the tag whose EPC equals the given tag's ID; addresses and lengths are in bytes.
 * Access passwords are not checked.
 */
public class CAENRFIDReader {
    /** Tags in the field, each as its memory banks. */
    public final List<byte[][]> mTags = new ArrayList<>();
    /** Number of coming read or write attempts that fail, as with a tag at the edge of the field. */
    public int mFailures;

    public byte[] ReadTagData_EPC_C1G2(CAENRFIDTag tag, short bank, short address, short length)
            throws CAENRFIDException {
        return Arrays.copyOfRange(bank(tag, bank), address, address + length);
    }

    public byte[] ReadTagData_EPC_C1G2(CAENRFIDTag tag, short bank, short address, short length, int password)
            throws CAENRFIDException {
        return ReadTagData_EPC_C1G2(tag, bank, address, length);
    }

    public void WriteTagData_EPC_C1G2(CAENRFIDTag tag, short bank, short address, short length, byte[] data)
            throws CAENRFIDException {
        System.arraycopy(data, 0, bank(tag, bank), address, length);
    }

    public void WriteTagData_EPC_C1G2(CAENRFIDTag tag, short bank, short address, short length, byte[] data,
            int password) throws CAENRFIDException {
        WriteTagData_EPC_C1G2(tag, bank, address, length, data);
    }

    /**
     * The tags whose EPC holds the first maskLength bytes of mask at position, or null if none.
     */
    public CAENRFIDTag[] InventoryTag(byte[] mask, short maskLength, short position) {
        List<CAENRFIDTag> found = new ArrayList<>();
        for (byte[][] banks : mTags) {
            byte[] epc = epc(banks);
            if (position + maskLength <= epc.length && Arrays.equals(Arrays.copyOf(mask, maskLength),
                    Arrays.copyOfRange(epc, position, position + maskLength))) {
                found.add(new CAENRFIDTag(epc, (short) epc.length, this));
            }
        }
        return found.isEmpty() ? null : found.toArray(new CAENRFIDTag[0]);
    }

    private byte[] bank(CAENRFIDTag tag, short bank) throws CAENRFIDException {
        if (mFailures > 0) {
            mFailures--;
            throw new CAENRFIDException("Tag not present");
        }
        for (byte[][] banks : mTags) {
            if (Arrays.equals(epc(banks), Arrays.copyOf(tag.GetId(), tag.GetLength()))) {
                return banks[bank];
            }
        }
        throw new CAENRFIDException("Tag not present");
    }

    private static byte[] epc(byte[][] banks) {
        return Arrays.copyOfRange(banks[1], 4, banks[1].length);
    }
}
