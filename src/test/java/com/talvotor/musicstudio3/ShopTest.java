/*
 * Checks the instrument shop against AppModel's package list and ShopActivity's rows: which
 * instruments an owned or downloaded package enables, how rows and descriptions are built, and
 * what the purchase and preview buttons report when they fail. Ownership is marked through
 * IabHelper's test hooks before the activity starts, and the After method clears it so no test
 * inherits another's purchases. The instrument helper adds fake instruments to the audio engine so
 * that refresh and the download check have something to match.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The shop: packages, previews, the stand-in store's unpaid answers and the purchase gate. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
  @After
  public void storeOwnsNothing() {
    // Ownership marked in one test would otherwise still count in the next.
    IabHelper.clearOwnedForTest();
  }

  /**
   * Appends a labelled instrument with the given category in lastIndex; lastUpdate, which
   * SongTest's setup uses as the instrument id, is 5000 plus the current list size, so with 40
   * instruments it is 5040 and each new one is distinct.
   */
  static ClipTrack instrument(AppModel app, String label, int category) {
    final ClipTrack instr = new ClipTrack();
    instr.label = label;
    instr.lastIndex = category;
    instr.lastUpdate = 5000 + app.audioEngine.instruments.size();
    app.audioEngine.instruments.add(instr);
    return instr;
  }

  @Test
  public void ownedPackageEnablesItsInstrumentsAndUnownedStayDisabled() throws Exception {
    IabHelper.markOwnedForTest("classicpackage");
    final AppModel app = StartTest.start().app;
    final ClipTrack violin = instrument(app, "Violin", 1);
    final ClipTrack sitar = instrument(app, "Sitar", 4);
    final ClipTrack own = instrument(app, "My Sampler", 1);
    // Starting the app writes the owned product ids into the preferences.
    assertEquals("classicpackage", app.getPreferences().getString("purchasedProductIds", ""));
    app.audioEngine.refresh();
    // Violin counts as the owned package's and Sitar as an unowned one's, while the sampler shares
    // Violin's category but has a label of its own and stays enabled.
    assertTrue(violin.enabled);
    assertFalse(sitar.enabled);
    assertTrue(own.enabled);
  }

  @Test
  public void shopListsFivePackagesAndAPurchaseEndsUnpaid() throws Exception {
    final AppModel app = StartTest.start().app;
    // Billing setup has already finished before the shop opens.
    assertTrue(app.undoManager.billingHelper.setupDone);
    final ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
    final LinearLayout list = shop.get().findViewById(R.id.shopList);
    assertEquals(5, list.getChildCount());
    final LinearLayout classic = (LinearLayout) list.getChildAt(1);
    // The first text line of a row holds the name, the instrument count and the price, and here no
    // price is available.
    assertEquals("Classic Package\n13 instruments\nPrice not available", ((TextView) classic.getChildAt(0)).getText().toString());
    // Child 2 is the row's buy button.
    classic.getChildAt(2).performClick();
    // The row is looked up again, so the check sees the list as it stands after the click.
    final LinearLayout row = (LinearLayout) ((LinearLayout) shop.get().findViewById(R.id.shopList)).getChildAt(1);
    assertTrue(((Button) row.getChildAt(2)).isEnabled());
    assertFalse(((ShopItem) app.undoManager.packages.get(1)).owned);
    assertEquals("", app.getPreferences().getString("purchasedProductIds", ""));
    // The failed purchase leaves the button enabled, the package unowned, the preference empty and
    // an error in the status line.
    assertTrue(((TextView) shop.get().findViewById(R.id.shopStatus)).getText().toString().startsWith("Error: Error purchasing"));
  }

  @Test
  public void aMissingPreviewFileIsAnError() {
    final AppModel app = StartTest.start().app;
    final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
    ((LinearLayout) ((LinearLayout) shop.findViewById(R.id.shopList)).getChildAt(2)).getChildAt(1).performClick();
    assertTrue(((TextView) shop.findViewById(R.id.shopStatus)).getText().toString().startsWith("Error: No preview for E-Piano Vintage"));
  }

  @Test
  public void bandPreviewsAreNamedAfterTheirOwnInstruments() {
    final AppModel app = StartTest.start().app;
    final ShopItem band = (ShopItem) app.undoManager.packages.get(2);
    // Each band item's preview sound is named after its own instrument.
    assertEquals("shop_preview_rhodes", ((ShopItem) band.items.get(0)).previewSound);
    assertEquals("shop_preview_rockorgan", ((ShopItem) band.items.get(1)).previewSound);
    assertEquals("shop_preview_hammondrock", ((ShopItem) band.items.get(3)).previewSound);
    final ShopItem trumpetMuted = (ShopItem) ((ShopItem) app.undoManager.packages.get(1)).items.get(7);
    assertEquals("shop_preview_trumpetmute", trumpetMuted.previewSound);
  }

  @Test
  public void aPackageCountsAsDownloadedOnlyWithItsOwnInstrumentsInstalled() {
    final AppModel app = StartTest.start().app;
    instrument(app, "Pick Bass", 2);
    // Product ids are stored joined by semicolons.
    app.getPreferences().edit().putString("downloadedProductIds", "classicpackage;bandpackage").commit();
    // A helper built after the preference is written reads the new list.
    final MusicStudioActivityHelper helper = new MusicStudioActivityHelper(app.context, app);
    // Classic is listed but lacks its instruments, so it does not count; Band does count once Pick
    // Bass is installed.
    assertFalse(((ShopItem) helper.packages.get(1)).downloaded);
    assertTrue(((ShopItem) helper.packages.get(2)).downloaded);
  }

  @Test
  public void descriptionsCountTheirLists() {
    final AppModel app = StartTest.start().app;
    for (Object p : app.undoManager.packages) {
      // Classic's description, for example, reads "13 instruments".
      assertEquals(((ShopItem) p).items.size() + " instruments", ((ShopItem) p).description);
    }
  }
}
