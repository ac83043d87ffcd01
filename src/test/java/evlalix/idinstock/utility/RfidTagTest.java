/*
 * Checks the retry wrappers of RfidTag against an in-memory reader holding one tag whose EPC bank
 * reads "ABCD". Reads and writes are expected to survive failures set on the reader and to give up
 * after three. Writes are also expected to keep going word by word after the first word has
 * changed the tag's ID.
 */
package evlalix.idinstock.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.valrinor.RFIDLibrary.CAENRFIDException;
import com.valrinor.RFIDLibrary.CAENRFIDReader;
import com.valrinor.RFIDLibrary.CAENRFIDTag;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class RfidTagTest {
    private static final short EPC_BANK = 1;
    /**
     * Offsets are in bytes: 4 skips the CRC and PC words, as the copies of bytes 4 to 8 in the
     * assertions show.
     */
    private static final short EPC_START = 4;

    private final CAENRFIDReader mReader = new CAENRFIDReader();
    /** Banks of the tag in the field: reserved, EPC (CRC, PC, then "ABCD"), TID, user. */
    private final byte[][] mBanks = {new byte[8], {0, 0, 0x10, 0, 'A', 'B', 'C', 'D'}, new byte[4], new byte[8]};
    private CAENRFIDTag mTag;

    @Before
    public void setUp() {
        // The PC byte 0x10 gives an EPC length of 0x10 >> 3 = 2 words, which are the four bytes of
        // "ABCD" and match the length 4 given to the tag.
        mReader.mTags.add(mBanks);
        mTag = new CAENRFIDTag("ABCD".getBytes(), (short) 4, mReader);
    }

    @Test
    public void readRetriesThenGivesUp() {
        mReader.mFailures = 1;
        assertArrayEquals("ABCD".getBytes(), RfidTag.ReadWithRetry(mTag, EPC_BANK, EPC_START, (short) 4));
        mReader.mFailures = 3;
        assertNull(RfidTag.ReadWithRetry(mTag, EPC_BANK, EPC_START, (short) 4, 0));
    }

    @Test
    public void writeRetriesEachWordAndFollowsTheNewId() throws Exception {
        // The first word fails once; the second is written to the tag under its changed ID
        mReader.mFailures = 1;
        // After the first word is written the EPC reads "WXCD", so the second word has to be
        // addressed to the tag under that ID.
        RfidTag.WriteWithRetry(mTag, EPC_BANK, EPC_START, "WXYZ".getBytes());
        assertArrayEquals("WXYZ".getBytes(), Arrays.copyOfRange(mBanks[1], 4, 8));
    }

    @Test
    public void writeFromTheSecondIdWordFollowsTheNewId() throws Exception {
        byte[][] banks = {new byte[8], {0, 0, 0x18, 0, 'E', 'F', 'G', 'H', 'I', 'J'}, new byte[4], new byte[8]};
        mReader.mTags.add(banks);
        // 0x18 >> 3 gives 3 words, so this ID is the six bytes "EFGHIJ". Writing at offset 6 keeps
        // "EF" and makes the ID "EFWXIJ" after the first word.
        RfidTag.WriteWithRetry(new CAENRFIDTag("EFGHIJ".getBytes(), (short) 6, mReader), EPC_BANK, (short) 6, "WXYZ".getBytes());
        assertArrayEquals("EFWXYZ".getBytes(), Arrays.copyOfRange(banks[1], 4, 10));
        RfidTag.WriteWithRetry(new CAENRFIDTag("EFWXYZ".getBytes(), (short) 6, mReader), EPC_BANK, (short) 6, "KLMN".getBytes(), 0);
        assertArrayEquals("EFKLMN".getBytes(), Arrays.copyOfRange(banks[1], 4, 10));
    }

    @Test(expected = CAENRFIDException.class)
    public void writeThrowsAfterThreeFailures() throws Exception {
        mReader.mFailures = 3;
        // Bank 3 is user memory, so none of the written words changes the ID here.
        RfidTag.WriteWithRetry(mTag, (short) 3, (short) 0, "xyz".getBytes(), 0);
    }
}
