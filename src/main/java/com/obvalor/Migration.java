/*
 * Reads the serialized list of unlocked assets from the app's default shared preferences and
 * flattens it into one pipe-delimited string, or removes that stored list. getUnlockedAssets looks
 * up each asset's prize code in a fixed table of trigger strings, then appends the asset's expiry
 * time and coupon code. Both methods work on the same "unlockedAssets" key.
 */
package com.obvalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syritec.android.common.utils.UnityApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;

public class Migration {
  /**
   * Returns null when the context or preferences are missing, when deserialization yields null or
   * throws, and when the stored list is empty. For example, prize code "A" with no expiry and
   * coupon "X1" gives 0003_t1|app|BAJ_FREESPOON|NULL|X1||.
   */
  public static String getUnlockedAssets()
  {
    Context context =UnityApplicationContext.getApplicationContext();
    if(context==null)
    {
      Log.i("Native","UnityApplicationContext.getApplicationContext(): is Null");
      return null;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if(prefs==null)
    {
      Log.i("Native","PreferenceManager.getDefaultSharedPreferences(context): is Null ");
      return null;
    }

    ArrayList<UnlockAsset> storedUnlockedAssets=null;
    HashMap assetMap=null;
    StringBuffer buffer= new StringBuffer();
    try
    {
      storedUnlockedAssets = (ArrayList<UnlockAsset>) ObjectSerializer.deserialize(prefs.getString("unlockedAssets", null));
      if(storedUnlockedAssets==null)
      {
        Log.i("Native"," failed deserializing storedUnlockedAssets ");
        return null;
      }
      assetMap=crearteUnlockAssetHashMap();
      Log.i("Native", "created the AssetMap");
      for(int i=0;i<storedUnlockedAssets.size();i++)
      {
        // unknown prize codes have no trigger and fall back to NULL placeholders
        Object mapped=assetMap.get(storedUnlockedAssets.get(i).prizeCode);
        String trigger=mapped!=null ? mapped.toString() : null;
        if(trigger!=null)
          buffer.append(trigger);
        else
         buffer.append("NULL|NULL|NULL");
        buffer.append("|");
        if(storedUnlockedAssets.get(i).expiryDate!=null)
        {
          // Expiry is written as epoch milliseconds from Date.getTime, so the field is a plain
          // number.
          long milliseconds= storedUnlockedAssets.get(i).expiryDate.getTime();
          buffer.append(milliseconds);
        }
        else {
          buffer.append("NULL");
        }
        buffer.append("|");
        if(storedUnlockedAssets.get(i).couponCode!=null)
          buffer.append(storedUnlockedAssets.get(i).couponCode);
        else {
          buffer.append("NULL");
        }
        // A double pipe closes every record, including the last. Each record therefore holds five
        // single-pipe fields: three from the trigger, then expiry and coupon.
        buffer.append("||");
      }
       // Every loop pass appends text, so the buffer is empty only for an empty list, which falls
       // through to return null.
       if(buffer.length()>0)
       {
         System.out.println("returning the formated string : ");
         return buffer.toString();
       }
    }catch(Exception e)
    {
      Log.e("Exception in getting UnlockAsset : ", e.toString());
      e.printStackTrace();
      return null;
    }
    return null;
  }

  /**
   * Removes the unlockedAssets key from the default shared preferences, leaving the others;
   * commit writes before returning.
   */
  public static void deleteUnlockedAssets()
  {
    Context context =UnityApplicationContext.getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().remove("unlockedAssets").commit();
  }


    /**
     * Builds a new raw map on each call, from prize code to a trigger string of three
     * pipe-separated parts, which matches the width of the NULL|NULL|NULL placeholder. Several
     * codes share one value: DOM1, DOM2 and 0013_a1.
     */
    private static HashMap crearteUnlockAssetHashMap()
    {
      HashMap hm=new HashMap();
      hm.put("0001_a1","0001_t3|alreza|151904");
      hm.put("0006_a1", "0006_t1|alreza|151904");
      hm.put("A", "0003_t1|app|BAJ_FREESPOON");
      hm.put("B", "0004_t1|app|BAJ_ONESCOOP");
      hm.put("C", "0005_t1|app|BAJ_TWOSCOOP");
      hm.put("popcorn", "0008_t1|alreza|151907");
      hm.put("0010_a1","0010_t1|alreza|151904");
      hm.put("foxepic-april13","0011_t1|alreza|151908");
      hm.put("0012_a1","0012_t1|image|RXBpY19UZWFzZXI");
      hm.put("DOM1","0013_t1|alreza|151909");
      hm.put("DOM2", "0013_t1|alreza|151909");
      hm.put("0013_a1","0013_t1|alreza|151909");


      return hm;
    }
}
