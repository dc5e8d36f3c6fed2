/*
 * Serializable record of one unlocked asset. Its package-private fields are read directly, and
 * Migration uses only prizeCode, expiryDate and couponCode.
 */
package com.obvalor;

import java.io.Serializable;
import java.util.Date;

public class UnlockAsset implements Serializable {

    String couponCode;
    Date unlockedDate;
    int lockedForMinutes;
    String prizeCode;
    String assetUniqueID;
    String assetURL;
    String assetTitle;
    String assetDescription;
    String assetImageThumb;
    String assetImageSpot;
    Boolean  allowMultiple;
    Date expiryDate;
    String assetType;
    String notificationText;
    int notificationAfterSeconds;
    String termsURL;
    Boolean showPopup;

    }
