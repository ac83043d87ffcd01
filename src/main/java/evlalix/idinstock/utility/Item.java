/*
 * A Parcelable record for one item: its ids, product, size and company names, current and
 * destination zones, users, timestamps, cycle count, rssi and the id of the container holding it.
 * It can be built empty, from a code, from every field, as a copy, or from a Parcel. writeToParcel
 * and the Parcel constructor move the fields in the same order, and CREATOR ties them together. It
 * implements the raw Comparable, so compareTo accepts Object and sorts by rssi, lowest first.
 */
package evlalix.idinstock.utility;

import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable, Comparable {

    /**
     * Both default to false in the empty and code-only constructors.
     */
    private boolean isInTransaction, isIdentified;

    private String code, id, containerId,
            productId, sizeId, companyId,
            productName, sizeName, currentZone,
            destinationZone, companyName, currentUser,
            assignedUser, createdAt, lastMoveTime;

    /**
     * rssi is the only sort key used by compareTo; both default to 0.
     */
    private int cycles, rssi;

    /**
     * Also runs implicitly whenever a Container is constructed, which leaves Item's own fields at
     * their defaults.
     */
    public Item() {
    }

    public Item(String aCode) {
        this.code = aCode;
    }

    /**
     * Argument order differs from field order: cycles and rssi come before companyName, and
     * containerId is last.
     */
    public Item(boolean aIsInTransaction, boolean aIsIdentified, final String aCode, final String aId, final String aProductId, final String aSizeId,
                final String aCompanyId, final String aProductName, final String aSizeName, int aCycles, int aRssi,
                final String aCompanyName, final String aCurrentZone, String aDestinationZone, final String aCurrentUser, final String aAssignedUser,
                final String aCreatedAt, final String aLastMoveTime, String aContainerId) {

        this.isInTransaction = aIsInTransaction;
        this.isIdentified = aIsIdentified;
        this.code = aCode;
        this.id = aId;
        this.productId = aProductId;
        this.sizeId = aSizeId;
        this.companyId = aCompanyId;
        this.productName = aProductName;
        this.sizeName = aSizeName;
        this.cycles = aCycles;
        this.rssi = aRssi;
        this.currentZone = aCurrentZone;
        this.destinationZone = aDestinationZone;
        this.companyName = aCompanyName;
        this.currentUser = aCurrentUser;
        this.assignedUser = aAssignedUser;
        this.createdAt = aCreatedAt;
        this.lastMoveTime = aLastMoveTime;
        this.containerId = aContainerId;
    }

    /**
     * Copies Item's own fields directly. Given a Container, it copies Item's unset fields rather
     * than the Container's, so new Item(new Container("A")) has a null code.
     */
    public Item(Item source) {
        this.isInTransaction = source.isInTransaction;
        this.isIdentified = source.isIdentified;
        this.code = source.code;
        this.id = source.id;
        this.productId = source.productId;
        this.sizeId = source.sizeId;
        this.companyId = source.companyId;
        this.productName = source.productName;
        this.sizeName = source.sizeName;
        this.cycles = source.cycles;
        this.rssi = source.rssi;
        this.currentZone = source.currentZone;
        this.destinationZone = source.destinationZone;
        this.companyName = source.companyName;
        this.currentUser = source.currentUser;
        this.assignedUser = source.assignedUser;
        this.createdAt = source.createdAt;
        this.lastMoveTime = source.lastMoveTime;
        this.containerId = source.containerId;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, ending with containerId; changing
     * one side alone corrupts every later field.
     */
    protected Item(Parcel in) {
        isInTransaction = in.readByte() != 0;
        isIdentified = in.readByte() != 0;
        code = in.readString();
        id = in.readString();
        productId = in.readString();
        sizeId = in.readString();
        companyId = in.readString();
        productName = in.readString();
        sizeName = in.readString();
        cycles = in.readInt();
        rssi = in.readInt();
        companyName = in.readString();
        currentZone = in.readString();
        destinationZone = in.readString();
        currentUser = in.readString();
        assignedUser = in.readString();
        createdAt = in.readString();
        lastMoveTime = in.readString();
        containerId = in.readString();
    }

    /**
     * Used by Parcel and Intent extras to rebuild an Item from what writeToParcel produced.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public void setTransactionStatus(boolean transactionStatus) {
        isInTransaction = transactionStatus;
    }

    public boolean getTransactionStatus() {
        return isInTransaction;
    }

    public void setIdentifiedStatus(boolean identifiedStatus) {
        isIdentified = identifiedStatus;
    }

    public boolean getIdentifiedStatus() {
        return isIdentified;
    }

    public void setCode(String aCode) {
        code = aCode;
    }

    public String getCode() {
        return code;
    }

    public void setId(String aId) {
        id = aId;
    }

    public String getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String aProductId) {
        productId = aProductId;
    }

    public String getSizeId() {
        return sizeId;
    }

    public void setSizeId(String aSizeId) {
        sizeId = aSizeId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

    public void setSizeName(String sizeName) {
        this.sizeName = sizeName;
    }

    public String getSizeName() {
        return sizeName;
    }

    public void setCycles(int cycles) {
        this.cycles = cycles;
    }

    public int getCycles() {
        return cycles;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setCurrentZone(String currentZone) {
        this.currentZone = currentZone;
    }

    public String getCurrentZone() {
        return currentZone;
    }

    public void setDestinationZone(String destinationZone) {
        this.destinationZone = destinationZone;
    }

    public String getDestinationZone() {
        return destinationZone;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String aCompanyId) {
        companyId = aCompanyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void setAssignedUser(String assignedUser) {
        this.assignedUser = assignedUser;
    }

    public String getAssignedUser() {
        return assignedUser;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The only getter for createdAt in Item.
     */
    public String getCreactedAt() {
        return createdAt;
    }

    public void setLastMoveTime(String lastMoveTime) {
        this.lastMoveTime = lastMoveTime;
    }

    public String getLastMoveTime() {
        return lastMoveTime;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getContainerId() {
        return containerId;
    }

    @Override
    public boolean equals(Object o) {
        // Uses Object identity, so two Items with the same code are not equal; the inherited
        // hashCode stays consistent with this.
        return super.equals(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Booleans are written as bytes 1 or 0, and the field order must match the Parcel
        // constructor exactly.
        parcel.writeByte((byte) (isInTransaction ? 1 : 0));
        parcel.writeByte((byte) (isIdentified ? 1 : 0));
        parcel.writeString(code);
        parcel.writeString(id);
        parcel.writeString(productId);
        parcel.writeString(sizeId);
        parcel.writeString(companyId);
        parcel.writeString(productName);
        parcel.writeString(sizeName);
        parcel.writeInt(cycles);
        parcel.writeInt(rssi);
        parcel.writeString(companyName);
        parcel.writeString(currentZone);
        parcel.writeString(destinationZone);
        parcel.writeString(currentUser);
        parcel.writeString(assignedUser);
        parcel.writeString(createdAt);
        parcel.writeString(lastMoveTime);
        parcel.writeString(containerId);
    }

    @Override
    public int compareTo(Object o) {
        // Integer.compareTo avoids the overflow a subtraction could hit. With rssi -40 against -70
        // the result is positive, so -70 sorts first. A non-Item argument throws
        // ClassCastException.
        return ((Integer) this.rssi).compareTo(((Item) o).getRssi());
    }
}
