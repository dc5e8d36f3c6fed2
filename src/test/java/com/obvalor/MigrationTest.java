/*
 * Checks Migration against the default shared preferences of a launched player activity.
 * getUnlockedAssets must turn a stored, serialized list of UnlockAsset into an expected record
 * string, and give null when nothing usable is stored. deleteUnlockedAssets must remove the
 * unlockedAssets key and leave other keys alone.
 */
package com.obvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvalor.android.syritecQCAR.SyritecQCARPlayerNativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
            Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup().get());

    @Test
    public void getUnlockedAssetsGivesOneRecordPerStoredAsset() throws Exception {
        assertNull(Migration.getUnlockedAssets());
        UnlockAsset known = new UnlockAsset(), unknown = new UnlockAsset();
        known.prizeCode = "A";
        known.expiryDate = new Date(1000);
        known.couponCode = "FREE1";
        unknown.prizeCode = "Z";
        ArrayList<UnlockAsset> assets = new ArrayList<UnlockAsset>();
        assets.add(known);
        assets.add(unknown);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(assets);
        out.close();
        StringBuilder text = new StringBuilder();
        // This is the text encoding ObjectSerializer reads back: the high nibble then the low
        // nibble, each as 'a' plus its value. The & 15 drops the sign extension of negative bytes,
        // so 0xAC (-84) gives 'k' then 'm'.
        for (byte b : bytes.toByteArray())
            text.append((char) ('a' + ((b >> 4) & 15))).append((char) ('a' + (b & 15)));
        // commit writes synchronously, so the value is in place before Migration reads it.
        prefs.edit().putString("unlockedAssets", text.toString()).commit();
        assertEquals("0003_t1|app|BAJ_FREESPOON|1000|FREE1||NULL|NULL|NULL|NULL|NULL||", Migration.getUnlockedAssets());
        // An empty stored string must give null again, just as having no stored value did at the
        // start.
        prefs.edit().putString("unlockedAssets", "").commit();
        assertNull(Migration.getUnlockedAssets());
    }

    @Test
    public void deleteUnlockedAssetsRemovesOnlyThatKey() {
        prefs.edit().putString("unlockedAssets", "ab").putString("wechat", "kept").commit();
        Migration.deleteUnlockedAssets();
        assertFalse(prefs.contains("unlockedAssets"));
        assertEquals("kept", prefs.getString("wechat", null));
    }
}
