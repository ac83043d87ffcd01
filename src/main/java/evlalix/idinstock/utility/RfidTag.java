/*
 * Wraps a tag notification from the RFID library with an id string, an RSSI value, a read counter
 * and an ASCII rendering of the tag ID. Equality and hashing use only the raw tag ID bytes, so
 * collections treat two reads of the same tag as one. The static helpers read and write tag memory
 * through the tag's source, retrying when the library throws. On writes into memory bank 1 at
 * offset 4 or beyond, they also track the tag's changing ID so that later words still reach the
 * same tag.
 */
package evlalix.idinstock.utility;

import com.valrinor.RFIDLibrary.CAENRFIDException;
import com.valrinor.RFIDLibrary.CAENRFIDNotify;
import com.valrinor.RFIDLibrary.CAENRFIDTag;

import fr.norvodor.sdk.utils.core.CpcBytes;

import java.util.Arrays;

public class RfidTag {
    /**
     * Limits each read helper to three attempts, and each written word to three attempts.
     */
    private static int MAX_RETRY = 3;

    private String mId;
    private String ascii;
    private short mRssi;
    private int mCounter;
    private CAENRFIDNotify mTag;

    /**
     * Attempts the read up to three times. It returns the data from the first attempt that
     * succeeds, or null after the third library exception, because that exception is swallowed, so
     * callers must check for null.
     */
    public static byte[] ReadWithRetry(CAENRFIDTag tag, short MemBank, short Address, short Length) {

        int retry_count = 0;
        boolean retry = true;
        byte[] result = null;

        while(retry) {
            try {
                result = tag.GetSource().ReadTagData_EPC_C1G2(tag, MemBank, Address, Length);
                retry = false;
            } catch (CAENRFIDException e) {
                retry_count++;

                if (retry_count == MAX_RETRY) {
                    retry = false;
                }
            }
        }

        return result;
    }

    /**
     * Same retry rule as the overload above, with the password passed to every read attempt.
     */
    public static byte[] ReadWithRetry(CAENRFIDTag tag, short MemBank, short Address, short Length, int password) {

        int retry_count = 0;
        boolean retry = true;
        byte[] result = null;

        while(retry) {
            try {
                result = tag.GetSource().ReadTagData_EPC_C1G2(tag, MemBank, Address, Length, password);
                retry = false;
            } catch (CAENRFIDException e) {
                retry_count++;

                if (retry_count == MAX_RETRY) {
                    retry = false;
                }
            }
        }

        return result;
    }

    /**
     * Splits Value into 2-byte words and writes word i at address Address + 2*i. Each word gets up
     * to three attempts, and the third failure of any word rethrows, which leaves the words
     * written before it in place. For example, 5 bytes become 6 through padding and are written at
     * Address, Address+2 and Address+4.
     */
    public static void WriteWithRetry(CAENRFIDTag tag, short MemBank, short Address, byte[] Value) throws CAENRFIDException
    {
        int WORD = 2;
        int IDDefStartPos = 4;

        byte[] ID = null;

        // An odd-length value is padded with one trailing zero byte. Arrays.copyOf makes a new
        // array, so the caller's array is not changed.
        if (Value.length % WORD == 1)
        {
            Value = Arrays.copyOf(Value, Value.length+1);
            Value[Value.length-1] = 0x00;
        }

        for (int i = 0; i < Value.length / WORD; i++)
        {
            boolean retry = true;
            int retry_count = 0;

            byte[] tempArray = Arrays.copyOfRange(Value, i * WORD, i * WORD + WORD);

            while(retry) {
                try {
                    tag.GetSource().WriteTagData_EPC_C1G2(tag, MemBank, (short) (i * WORD + Address), (short) (WORD), tempArray);

                    // After writing into bank 1 inside the ID range, the same two bytes are copied
                    // into the ID at index 2*i + Address - 4, and the tag object is rebuilt from
                    // that ID. This lets the next word reach the tag under its updated ID. For
                    // example, Address 6 and i 1 patch ID[4] and ID[5]. The last word is skipped,
                    // and so is a value of only one word.
                    if (i * WORD + 1 < tag.GetLength() && MemBank == 0x01 && Address > 0x03 && Address > IDDefStartPos - 1 && i * WORD + Address < tag.GetLength() + IDDefStartPos && Value.length > WORD)
                    {
                        if (i < (Value.length / WORD) - 1)
                        {
                            ID = tag.GetId();
                            ID[i * WORD + Address - IDDefStartPos] = tempArray[0];
                            ID[i * WORD + Address - IDDefStartPos + 1] = tempArray[1];

                            tag = new CAENRFIDTag(ID, (short) ID.length, tag.GetSource());
                        }
                    }

                    retry = false;
                } catch (CAENRFIDException err) {

                    // On the first two failures of a word in that same ID range, the tag is
                    // searched for again, because earlier words may already have changed its ID.
                    // The retry counter then goes up either way.
                    if (retry_count < MAX_RETRY - 1 && MemBank == 0x01 && Address > 0x03 && Address > IDDefStartPos - 1 && i * WORD + Address < tag.GetLength() + IDDefStartPos && Value.length > WORD)
                    {
                        int tryRead = 0;
                        CAENRFIDTag[] tags = null;

                        if (i <= (Value.length / WORD) - 1)
                        {
                            // Offset = 2*i + Address - 4. When the offset is above 2, the search
                            // passes the ID as the mask, with the offset as its length, at
                            // position 0. Otherwise the mask is the ID bytes after the word being
                            // written, starting at offset + 2. For example, Address 4 and i 0 give
                            // offset 0, so the mask is ID[2..end] at position 2.
                            if (i * WORD + Address - IDDefStartPos > WORD)
                            {
                                // With tryRead running from 0 to 3, this allows up to four
                                // searches, stopping at the first one that returns a non-null
                                // result.
                                while (tags == null && tryRead <= MAX_RETRY)
                                {
                                    if (ID == null) ID = tag.GetId();

                                    tags = tag.GetSource().InventoryTag(ID, (short) (i * WORD + Address - IDDefStartPos), (short) 0);
                                    tryRead++;
                                }
                            }
                            else
                            {
                                while (tags == null && tryRead <= MAX_RETRY)
                                {
                                    byte[] mask = Arrays.copyOfRange(tag.GetId(), i * WORD + Address - IDDefStartPos + WORD, tag.GetId().length);
                                    tags = tag.GetSource().InventoryTag(mask, (short) mask.length, (short) (i * WORD + Address - IDDefStartPos + WORD));
                                    tryRead++;
                                }
                            }

                            // The first tag found replaces the current one. If no tag was found,
                            // the retry uses the old tag object.
                            if (tags != null) tag = tags[0];
                        }
                    }

                    retry_count++;
                    if (retry_count == MAX_RETRY) {
                        throw err;
                    }
                }
            }
        }
    }

    /**
     * Same algorithm as the overload above, with the password passed to each write call.
     */
    public static void WriteWithRetry(CAENRFIDTag tag, short MemBank, short Address, byte[] Value, int password) throws CAENRFIDException {
        int WORD = 2;
        byte[] ID = null;
        int IDDefStartPos = 4;

        if (Value.length % WORD == 1)
        {
            Value = Arrays.copyOf(Value, Value.length+1);
            Value[Value.length-1] = 0x00;
        }

        for (int i = 0; i < Value.length / WORD; i++)
        {
            boolean retry = true;
            int retry_count = 0;

            byte[] tempArray = Arrays.copyOfRange(Value, i * WORD, i * WORD + WORD);

            while(retry) {
                try {
                    tag.GetSource().WriteTagData_EPC_C1G2(tag, MemBank, (short) (i * WORD + Address), (short) (WORD), tempArray, password);
                    if (i * WORD + 1 < tag.GetLength() && MemBank == 0x01 && Address > IDDefStartPos - 1 && i * WORD + Address < tag.GetLength() + IDDefStartPos && Value.length > WORD)
                    {
                        if (i < (Value.length / WORD) - 1)
                        {
                            ID = tag.GetId();
                            ID[i * WORD + Address - IDDefStartPos] = tempArray[0];
                            ID[i * WORD + Address - IDDefStartPos + 1] = tempArray[1];

                            tag = new CAENRFIDTag(ID, (short) ID.length, tag.GetSource());
                        }
                    }
                    retry = false;
                } catch (CAENRFIDException err) {

                    if (retry_count < MAX_RETRY - 1 && MemBank == 0x01 && Address > 0x03 && Address > IDDefStartPos - 1 && i * WORD + Address < tag.GetLength() + IDDefStartPos && Value.length > WORD)
                    {
                        int tryRead = 0;
                        CAENRFIDTag[] tags = null;
                        if (i <= (Value.length / WORD) - 1)
                        {
                            if (i * WORD + Address - IDDefStartPos > WORD)
                            {
                                while (tags == null && tryRead <= MAX_RETRY)
                                {
                                    if (ID == null) ID = tag.GetId();

                                    tags = tag.GetSource().InventoryTag(ID, (short) (i * WORD + Address - IDDefStartPos), (short) 0);
                                    tryRead++;
                                }
                            }
                            else
                            {
                                while (tags == null && tryRead <= MAX_RETRY)
                                {
                                    byte[] mask = Arrays.copyOfRange(tag.GetId(), i * WORD + Address - IDDefStartPos + WORD, tag.GetId().length);
                                    tags = tag.GetSource().InventoryTag(mask, (short) mask.length, (short) (i * WORD + Address - IDDefStartPos + WORD));
                                    tryRead++;
                                }
                            }

                            if (tags != null) tag = tags[0];
                        }
                    }
                    retry_count++;
                    if (retry_count == MAX_RETRY) {
                        throw err;
                    }
                }
            }
        }
    }

    /**
     * The counter starts at 0, and the ASCII text is built from the notification's tag ID bytes,
     * up to its reported length.
     */
    public RfidTag(CAENRFIDNotify tag, String Id, short rssi) {
        mTag = tag;
        mId = Id;
        setRssi(rssi);
        setCounter(0);
        setAscii(CpcBytes.byteArrayToAsciiString(mTag.getTagID(), mTag.getTagLength()));
    }

    /**
     * Without an RSSI argument, mRssi keeps its default of 0.
     */
    public RfidTag(CAENRFIDNotify tag, String Id) {
        mTag = tag;
        mId = Id;
        setCounter(0);
        setAscii(CpcBytes.byteArrayToAsciiString(mTag.getTagID(), mTag.getTagLength()));
    }

    public CAENRFIDNotify getTag() {
        return mTag;
    }

    @Override
    public boolean equals(Object o) {

        if (getClass() != o.getClass()) {
            return false;
        }

        final RfidTag tag = (RfidTag) o;

        byte[] A = tag.getTag().getTagID();
        byte[] B = mTag.getTagID();

        if (tag.getTag().getTagID().length != mTag.getTagID().length)
        {
            return false;
        }

        for (int i = 0; i < A.length; i++) {
            if (A[i] != B[i]) {
                return false;
            }

        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same ID bytes that equals compares, so equal tags give equal hash codes.
        return Arrays.hashCode(mTag.getTagID());
    }

    @Override
    public String toString() {
        // Converting the tag to a string yields the id string, not the ASCII text or the raw
        // bytes.
        return mId;
    }


    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public short getRssi() {
        return mRssi;
    }

    public void setRssi(short rssi) {
        mRssi = rssi;
    }

    public int getCounter() {
        return mCounter;
    }

    public void setCounter(int counter) {
        mCounter = counter;
    }

    public String getAscii() {
        return ascii;
    }

    public void setAscii(String ascii) {
        this.ascii = ascii;
    }
}
