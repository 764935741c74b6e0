// Stand-in for the Yandex Mobile Ads SDK (not available here): impression details as a JSON string.
package com.yandex.mobile.ads.common;

public class ImpressionData {
    private final String rawData;

    public ImpressionData(String adUnitId) {
        String id = adUnitId == null ? "" : adUnitId.replace("\\", "\\\\").replace("\"", "\\\"");
        this.rawData = "{\"ad_unit_id\":\"" + id + "\"}";
    }

    public String getRawData() {
        return rawData;
    }
}
