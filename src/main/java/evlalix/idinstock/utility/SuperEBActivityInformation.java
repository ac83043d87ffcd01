/*
 * Plain holder for from-zone, to-zone and order data, with each kept both as a string array and as
 * a JSONObject. Setters store whatever reference is passed, null included, and getters return it
 * unchanged. The array form and the JSON form of the same item are set independently, and nothing
 * keeps them in step, so callers must set both when both are read.
 */
package evlalix.idinstock.utility;

import org.json.JSONObject;

public class SuperEBActivityInformation {
    private String[] mFromZone;
    private String[] mToZone;
    private String[] mOrder;
    private JSONObject mFromZoneJSON;
    private JSONObject mToZoneJSON;
    private JSONObject mOrderJSON;

    public String[] getFromZone() {
        return mFromZone;
    }

    public void setFromZone(String[] fromZone) {
        mFromZone = fromZone;
    }

    public String[] getToZone() {
        return mToZone;
    }

    public void setToZone(String[] toZone) {
        mToZone = toZone;
    }

    public String[] getOrder() {
        return mOrder;
    }

    public void setOrder(String[] order) {
        mOrder = order;
    }

    public JSONObject getFromZoneJSON() {
        return mFromZoneJSON;
    }

    public void setFromZoneJSON(JSONObject fromZoneJSON) {
        mFromZoneJSON = fromZoneJSON;
    }

    public JSONObject getToZoneJSON() {
        return mToZoneJSON;
    }

    public void setToZoneJSON(JSONObject toZoneJSON) {
        mToZoneJSON = toZoneJSON;
    }

    public JSONObject getOrderJSON() {
        return mOrderJSON;
    }

    public void setOrderJSON(JSONObject orderJSON) {
        mOrderJSON = orderJSON;
    }
}
