package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.DefaultContent;
import com.talvotor.musicstudio3.graphics.widgets.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The instruments screen: categories, instruments of a category, picking one, the purchase gate. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentsTabTest {
  final StartTest s = new StartTest();
  AppModel app;

  void startWithATrack() {
    DefaultContent.install(RuntimeEnvironment.getApplication());
    s.activity = StartTest.start();
    app = s.app = s.activity.app;
    final Track track = app.song.createTrack();
    track.mode = TrackType.INSTRUMENT;
    track.setSource(app.audioEngine.findInstrumentById(73));
  }

  static List<String> titles(List<ListItem> items) {
    final List<String> out = new ArrayList<>();
    for (ListItem item : items) out.add(item.title);
    return out;
  }

  @Test
  public void listsCategoriesAndTheOwnedInstrumentsOfEach() throws Exception {
    startWithATrack();
    ShopTest.instrument(app, "Violin", 1);
    app.showScreen(ViewIds.INSTRUMENTS);
    s.frames(2);
    final InstrumentsTab tab = app.instrumentsTab;
    assertEquals("[All, Symphonic, Classical, Band, Electronic, World, Drum kits, Shop]", titles(tab.instrumentListPanel.items).toString());
    // All lists the default piano; the unowned Violin stays out
    tab.instrumentListPanel.select(CategoryIds.ALL - 1);
    tab.reloadEffects();
    assertTrue(titles(tab.effectsListPanel.items).contains(app.audioEngine.findInstrumentById(73).label));
    assertTrue(!titles(tab.effectsListPanel.items).contains("Violin"));
    // Owned through a test's own call: Classical lists it, and the Shop row stays
    app.getPreferences().edit().putString("purchasedProductIds", "classicpackage").commit();
    Events.event35.fire();
    tab.instrumentListPanel.select(CategoryIds.CLASSICAL - 1);
    tab.reloadEffects();
    final List<String> classical = titles(tab.effectsListPanel.items);
    assertEquals(2, classical.size());
    assertEquals("Shop", tab.instrumentListPanel.items.lastElement().title);
  }
}
