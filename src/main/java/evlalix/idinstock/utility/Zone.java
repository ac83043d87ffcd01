package evlalix.idinstock.utility;

import java.util.HashMap;

/**
 * A storage place from the server's zones list. Zones order by name.
 */
public class Zone implements Comparable<Zone> {

    private final String mId, mName, mCompanyId, mCompanyName, mSiteId, mSiteName;

    /**
     * The identifiers (identifier id -> tag code) are not kept: nothing reads them back.
     */
    public Zone(String id, String name, String companyId, String companyName, String siteId,
                String siteName, HashMap<String, String> identifiers) {
        mId = id;
        mName = name;
        mCompanyId = companyId;
        mCompanyName = companyName;
        mSiteId = siteId;
        mSiteName = siteName;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getCompanyId() {
        return mCompanyId;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getSiteName() {
        return mSiteName;
    }

    @Override
    public int compareTo(Zone other) {
        return mName.compareTo(other.mName);
    }
}
