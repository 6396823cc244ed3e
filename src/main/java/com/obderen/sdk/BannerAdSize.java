package com.obderen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

/**
 * This class enumerates the fixed size banner ads that can be displayed.

 */
public enum BannerAdSize implements Parcelable
{
    /**
     * Ad type ids 4 to 10 are unique. getBannerAdSize relies on that, and BannerAdHelper passes
     * them into the ads config.
     */
    SIZE_300x50(300, 50, 4),
    SIZE_320x50(320, 50, 5),
    SIZE_300x250(300, 250, 6),
    SIZE_320x480(320, 480, 7),
    SIZE_480x320(480, 320, 8),
    SIZE_768x1024(768, 1024, 9),
    SIZE_1024x768(1024, 768, 10);
    
    public static final String TAG = "obderen.BannerAdSize";
    
    /**
     * Lists every constant; a new constant must be added here too.
     */
    public static final EnumSet<BannerAdSize> ALL_SIZES = 
            EnumSet.of(SIZE_300x50, SIZE_320x50, SIZE_300x250, SIZE_320x480, SIZE_480x320, SIZE_768x1024, SIZE_1024x768);
    
    private int width, height;
    private int adTypeId;
    
    /*
     * Valid Ad types:
     *     AD_TYPE_ID == 4                     ==> 300x50
     *     AD_TYPE_ID == 5                     ==> 320x50
     *     AD_TYPE_ID == 6                     ==> 300x250
     *     AD_TYPE_ID == 7                     ==> 320x480
     *     AD_TYPE_ID == 8                     ==> 480x320
     *     AD_TYPE_ID == 9                     ==> 768x1024
     *     AD_TYPE_ID == 10                    ==> 1024x768
     */
    
    public static BannerAdSize getBannerAdSize(int adTypeId)
    {
        // An unknown id logs an error and falls back to SIZE_320x480, so the result is never null.
        // For example, getBannerAdSize(3) returns SIZE_320x480.
        BannerAdSize result = SIZE_320x480;
        boolean found = false;
        for (BannerAdSize adSize : BannerAdSize.values())
        {
            if(adSize.adTypeId == adTypeId)
            {
                result = adSize;
                found = true;
                break;
            }
        }
        if(!found)
            ObderenLogger.e(TAG, "Requested unknown ad type " + adTypeId);
        return result;
    }
    
    
    /**
     * A private constructor for the enumeration.
     * @param width The width of the banner ad size
     * @param height The height of the banner ad size
     * @param adTypeId The ad type id of the banner ad size
     */
    private BannerAdSize(int width, int height, int adTypeId)
    {
        this.width = width;
        this.height = height;
        this.adTypeId = adTypeId;
    }
    
    /**
     * A method for the width of the size with a known hardcoded value.
     * @return The width of the given size
     */
    public int getWidth()
    {
        return width;
    }
    
    /**
     * A method for the height of the size with a known hardcoded value.
     * @return The height of the given size
     */
    public int getHeight()
    {
        return height;
    }
    
    public int getAdTypeId() 
    {
        return adTypeId;
    }
    
    @Override
    public String toString()
    {
        return String.format("[BannerAdSize width=%d height=%d adTypeId=%d]", width, height, adTypeId);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the ordinal is written, so reordering or inserting constants changes what earlier
        // parcels decode to. Ordinal 1 is SIZE_320x50 only while the order stays as declared.
        dest.writeInt(ordinal());
    }
    
    public static final Parcelable.Creator CREATOR = new BannerAdSizeCreator();
}
