/*
 * Defines the product row that OrmLite keeps in its own table. Its columns overlap with the
 * product fields of CartItem and add therapistsRecommendList, and every column is stored as a
 * string.
 */
package com.ralvador.hk.dbdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

public class ProductItem extends Database implements Parcelable {

    @DatabaseField
    public String id2;
    @DatabaseField
    public String name;
    @DatabaseField
    public String directions;
    @DatabaseField
    public String leadIn;
    @DatabaseField
    public String isHeroProduct;
    @DatabaseField
    public String mediaLib;
    @DatabaseField
    public String mappingPackageId;
    @DatabaseField
    public String mappingProductId;
    @DatabaseField
    public String isDisplay;
    @DatabaseField
    public String indicatorIdList;
    @DatabaseField
    public String indicatorCatIdList;
    @DatabaseField
    public String member_id;
    @DatabaseField
    public String price;
    @DatabaseField
    public String benefits;
    @DatabaseField
    public String totalDosage;
    @DatabaseField
    public String noOfStar;
    @DatabaseField
    public String modifiedAt;
    @DatabaseField
    public String therapistsRecommendList;

    /**
     * OrmLite needs this no-argument constructor to create an object for each row it reads.
     */
    public ProductItem() {

    }

    /**
     * Returns 0 because the object carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

}
