/*
 * A Parcelable container record that extends Item and adds a list of Items as its content. It
 * declares private copies of the fields Item has, and redeclares each accessor Item defines for
 * them, so calls reach its own copies. The fields inherited from Item stay at their defaults; only
 * the containerId accessors and equals are inherited, so getContainerId returns null unless set
 * after construction. The Parcel constructor and writeToParcel move the fields in the same order,
 * with the content list last.
 */
package evlalix.idinstock.utility;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Container extends Item implements Parcelable {
    /**
     * These shadow Item's private fields of the same names; Item's own copies in a Container are
     * never written by these constructors.
     */
    private boolean isInTransaction, isIdentified;
    private String code, id, productId, sizeId, companyId, productName, sizeName;
    private String companyName, currentZone, destinationZone, currentUser, assignedUser, createdAt, lastMoveTime;
    private int cycles, rssi;
    /**
     * Null after the single-argument constructor. It may hold Containers as well as Items, since
     * writeList records each element's type.
     */
    private ArrayList<Item> content;

    /**
     * Only the code is set; strings and content stay null and cycles and rssi stay 0.
     */
    public Container(String aCode) {
        this.code = aCode;
    }

    /**
     * The content list is stored by reference, so later changes to the caller's list show up here.
     */
    public Container(boolean aIsInTransaction, boolean aIsIdentified, String aCode, String aId, String aProductId, String aSizeId,
                     String aCompanyId, String aProductName, String aSizeName, int aCycles, int aRssi,
                     String aCompanyName, String aCurrentZone, String aDestinationZone, String aCurrentUser, String aAssignedUser,
                     String aCreatedAt, String aLastMoveTime, ArrayList<Item> aContent) {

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
        this.content = aContent;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; one field out of place
     * shifts every later value.
     */
    protected Container(Parcel in) {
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
        // Uses Item's class loader to find each element's CREATOR, rebuilding Items and Containers
        // alike; a null list written with writeList reads back as null.
        content = in.readArrayList(Item.class.getClassLoader());
    }

    /**
     * Used by Parcel and Intent extras to rebuild a Container from what writeToParcel produced.
     */
    public static final Creator<Container> CREATOR = new Creator<Container>() {
        @Override
        public Container createFromParcel(Parcel in) {
            return new Container(in);
        }

        @Override
        public Container[] newArray(int size) {
            return new Container[size];
        }
    };

    public boolean isInTransaction() {
        return isInTransaction;
    }

    public void setInTransaction(boolean inTransaction) {
        isInTransaction = inTransaction;
    }

    public boolean isIdentified() {
        return isIdentified;
    }

    public void setIdentified(boolean identified) {
        isIdentified = identified;
    }

    // The status accessors of Item, on this class's own fields.
    public void setTransactionStatus(boolean transactionStatus) {
        setInTransaction(transactionStatus);
    }

    public boolean getTransactionStatus() {
        return isInTransaction();
    }

    public void setIdentifiedStatus(boolean identifiedStatus) {
        setIdentified(identifiedStatus);
    }

    public boolean getIdentifiedStatus() {
        return isIdentified();
    }

    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSizeName() {
        return sizeName;
    }

    public void setSizeName(String sizeName) {
        this.sizeName = sizeName;
    }

    public String getCurrentZone() {
        return currentZone;
    }

    public void setCurrentZone(String aCurrentZone) {
        this.currentZone = aCurrentZone;
    }

    public String getDestinationZone() {
        return destinationZone;
    }

    public void setDestinationZone(String destinationZone) {
        this.destinationZone = destinationZone;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String aCompanyName) {
        this.companyName = aCompanyName;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    @Override
    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    public String getAssignedUser() {
        return assignedUser;
    }

    @Override
    public void setAssignedUser(String assignedUser) {
        this.assignedUser = assignedUser;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Overrides Item's getter of this spelling so it returns this class's createdAt, not Item's
     * unset one.
     */
    public String getCreactedAt() {
        return getCreatedAt();
    }

    public void setCreatedAt(String atCreatedAt) {
        this.createdAt = atCreatedAt;
    }

    public String getLastMoveTime() {
        return lastMoveTime;
    }

    public void setLastMoveTime(String aLastMoveTime) {
        this.lastMoveTime = aLastMoveTime;
    }

    public int getCycles() {
        return cycles;
    }

    public void setCycles(int cycles) {
        this.cycles = cycles;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getSizeId() {
        return sizeId;
    }

    @Override
    public void setSizeId(String sizeId) {
        this.sizeId = sizeId;
    }

    public String getCompanyId() {
        return companyId;
    }

    @Override
    public void setCompanyId(String aCompanyId) {
        this.companyId = aCompanyId;
    }

    public ArrayList<Item> getContent() {
        return content;
    }

    public void setContent(ArrayList<Item> content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Booleans travel as bytes 1 or 0; the Parcel constructor maps any non-zero byte back to
        // true.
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
        // containerId is not written, so it is lost across a parcel round trip.
        parcel.writeList(content);
    }

    @Override
    public int compareTo(Object o) {
        // Orders by rssi ascending: with -40 and -70, -70 sorts first. The argument must be an
        // Item or Container, or the cast throws ClassCastException.
        return ((Integer) this.rssi).compareTo(((Item) o).getRssi());
    }
}
