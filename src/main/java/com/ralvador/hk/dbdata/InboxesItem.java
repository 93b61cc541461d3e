/*
 * Defines the inbox-message row that OrmLite stores alongside products and cart items. Each
 * annotated field becomes a column of the same name, with status and num held as integers and the
 * rest as strings.
 */
package com.ralvador.hk.dbdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

public class InboxesItem extends Database implements Parcelable {
    @DatabaseField
    public String id2;
    @DatabaseField
    public String member_id;
    @DatabaseField
    public String message;
    @DatabaseField
    public int status;
    @DatabaseField
    public String avatar;
    @DatabaseField
    public String senderName;
    @DatabaseField
    public String subject;
    @DatabaseField
    public String mediaLib;
    @DatabaseField
    public String date;
    @DatabaseField
    public String serverTime;
    @DatabaseField
    public int num;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
