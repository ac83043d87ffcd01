/*
 * Holds a group of scanned objects together with the ids and names of the product, size and
 * company they share, and a count. It is Parcelable, so a group can travel in a Bundle or Intent.
 * writeToParcel writes the six strings, the count and the list in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package evlalix.idinstock.utility;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Scanned objects (Item or Container) that share a product name and a size name. The ids are null
 * for "Unknown" groups.
 */
public class GroupItem implements Parcelable {

    /**
     * Any of these may be null; Parcel.writeString and readString carry null through.
     */
    private final String mProductId, mSizeId, mCompanyId, mProductName, mSizeName, mCompanyName;
    /**
     * Set by the caller; this class never derives it from mItemsList.
     */
    private final int mCount;
    private final ArrayList<Object> mItemsList;

    public GroupItem(String productId, String sizeId, String companyId, String productName,
                     String sizeName, String companyName, int count, ArrayList<Object> itemsList) {
        mProductId = productId;
        mSizeId = sizeId;
        mCompanyId = companyId;
        mProductName = productName;
        mSizeName = sizeName;
        mCompanyName = companyName;
        mCount = count;
        // The caller's list is stored as is, so later changes made by either side are shared.
        mItemsList = itemsList;
    }

    /**
     * The list is written with each element's class, so Containers come back as Containers.
     */
    protected GroupItem(Parcel in) {
        mProductId = in.readString();
        mSizeId = in.readString();
        mCompanyId = in.readString();
        mProductName = in.readString();
        mSizeName = in.readString();
        mCompanyName = in.readString();
        mCount = in.readInt();
        mItemsList = new ArrayList<>();
        // Item's class loader resolves each element's class. The read order must match
        // writeToParcel field for field, or values shift into the wrong fields.
        in.readList(mItemsList, Item.class.getClassLoader());
    }

    public static final Creator<GroupItem> CREATOR = new Creator<GroupItem>() {
        @Override
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        @Override
        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }
    };

    /**
     * The live list: changes to it change the group.
     */
    public ArrayList<Object> getItemsList() {
        return mItemsList;
    }

    public void add(Object item) {
        mItemsList.add(item);
    }

    public String getProductName() {
        return mProductName;
    }

    public String getSizeName() {
        return mSizeName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mProductId);
        parcel.writeString(mSizeId);
        parcel.writeString(mCompanyId);
        parcel.writeString(mProductName);
        parcel.writeString(mSizeName);
        parcel.writeString(mCompanyName);
        parcel.writeInt(mCount);
        // writeList fails at runtime on any element the Parcel cannot write, such as an object
        // that is neither Parcelable nor Serializable.
        parcel.writeList(mItemsList);
    }
}
