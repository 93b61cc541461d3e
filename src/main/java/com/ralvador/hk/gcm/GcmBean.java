/*
 * Holds the fields of one incoming push message so that MyGcmListenerService can turn them into
 * JSON with Gson. Gson uses the field names as JSON keys, so capitalised names such as ToAppPage
 * and ToExternalUrl are the exact keys sendNotification reads back, and renaming a field changes
 * its key. Fields left unset stay null and, with Gson's default settings, are omitted from the
 * JSON.
 */
package com.ralvador.hk.gcm;

public class GcmBean {

    String alert;
    String sound;
    String ToAppPage;
    String ReferenceId;
    String ToExternalUrl;
    String giftItemList;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getToAppPage() {
        return ToAppPage;
    }

    public void setToAppPage(String toAppPage) {
        ToAppPage = toAppPage;
    }

    public String getReferenceId() {
        return ReferenceId;
    }

    public void setReferenceId(String referenceId) {
        ReferenceId = referenceId;
    }

    public String getToExternalUrl() {
        return ToExternalUrl;
    }

    public void setToExternalUrl(String toExternalUrl) {
        ToExternalUrl = toExternalUrl;
    }

    public String getGiftItemList() {
        return giftItemList;
    }

    public void setGiftItemList(String giftItemList) {
        this.giftItemList = giftItemList;
    }
}
