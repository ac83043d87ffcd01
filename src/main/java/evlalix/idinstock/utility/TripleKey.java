/*
 * Holds a product name, a size name and an optional company name as one key that can be compared,
 * hashed, sorted and sent through a Parcel. Both constructors cast their generic arguments to
 * String, so any other argument type throws ClassCastException when the key is built. equals
 * always checks product and size, and checks the company only when this key has one. compareTo
 * orders by product name alone. writeToParcel and the Parcel constructor must handle the three
 * fields in the same order.
 */
package evlalix.idinstock.utility;

import android.os.Parcel;
import android.os.Parcelable;

public class TripleKey<K1, K2, K3> implements Parcelable, Comparable<TripleKey> {
    private final String productName;
    private final String sizeName;
    private final String companyName;

    /**
     * Leaves the company null, which makes equals skip the company check for this key.
     */
    public TripleKey(K1 key1, K2 key2) {
        productName = (String) key1;
        sizeName = (String) key2;
        companyName = null;
    }

    public TripleKey(K1 key1, K2 key2, K3 key3) {
        productName = (String) key1;
        sizeName = (String) key2;
        companyName = (String) key3;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. A null company survives the round
     * trip, so a two-part key comes back as a two-part key.
     */
    protected TripleKey(Parcel in) {
        productName = in.readString();
        sizeName = in.readString();
        companyName = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        boolean isEquals = true;
        if (this == o) return true;
        if (!(o instanceof TripleKey)) return false;

        TripleKey that = (TripleKey) o;
        // A key with a null product or size equals no other object, only itself through the
        // identity check above. For example, ("Shirt","M") equals ("Shirt","M","X"), because this
        // key has no company to compare.
        if (this.productName != null && this.sizeName != null) {
            if (!this.productName.equals(that.productName)) isEquals = false;
            if (!this.sizeName.equals(that.sizeName)) isEquals = false;

            if (this.companyName != null) if (!this.companyName.equals(that.companyName))
                isEquals = false;
            return isEquals;
        }
        return false;
    }

    @Override
    public int hashCode() {

        int result = 23; // We start with a prime
        // Null product or size leaves the base 23 alone. The company is left out, as equals may
        // ignore it: a two-part key must hash like the three-part keys it equals.
        if (this.productName != null && this.sizeName != null) {
            result = 31 * result + this.productName.hashCode();
            result = 31 * result + this.sizeName.hashCode();
        }

        return result;
    }

    public String getKey1() {
        return productName;
    }

    public String getKey2() {
        return sizeName;
    }

    public String getKey3() {
        return companyName;
    }

    @Override
    public int compareTo(TripleKey o) {

        // Keys with the same product but different sizes compare as 0, so sorted collections treat
        // them as ties. A null product name on this key throws NullPointerException.
        return this.productName.compareTo(o.getKey1());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order without changing the Parcel constructor would mix up the fields on
        // read.
        dest.writeString(productName);
        dest.writeString(sizeName);
        dest.writeString(companyName);
    }

    public static final Creator<TripleKey> CREATOR = new Creator<TripleKey>() {
        @Override
        public TripleKey createFromParcel(Parcel in) {
            return new TripleKey(in);
        }

        @Override
        public TripleKey[] newArray(int size) {
            return new TripleKey[size];
        }
    };
}
