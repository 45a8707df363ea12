package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.DefaultContent;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.ListBox;
import com.talvotor.musicstudio3.graphics.widgets.ListItem;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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

  // Touches (y up): category rows hang 80 apart from y 620 at x 150, instrument rows 70 apart at
  // x 600; the sliders span y 190..470; Preview, Default, the row buttons and the lock as laid out
  void show() {
    DefaultContent.install(RuntimeEnvironment.getApplication());
    s.activity = StartTest.start();
    app = s.app = s.activity.app;
    s.frames(2);
    app.showScreen(ViewIds.INSTRUMENTS);
    s.frames(2);
  }

  void move(float x, float y) {
    s.touch(MotionEvent.ACTION_MOVE, x, y);
  }

  @Test
  public void tappingACategoryListsItsInstruments() {
    show();
    final InstrumentsTab tab = app.instrumentsTab;
    final StringBuilder seen = new StringBuilder();
    for (int row = 0; row < 7; row++) {
      s.tap(150, 580 - 80 * row);
      seen.append(tab.instrumentListPanel.selectedIndex).append(titles(tab.effectsListPanel.items));
    }
    assertEquals("0[Drum Kit, Grand Piano]1[]2[Grand Piano]3[]4[]5[]6[Drum Kit]", seen.toString());
  }

  @Test
  public void listsScrollByDragFlingAndTheirScrollbarStrips() throws Exception {
    startWithATrack();
    app.getPreferences().edit().putString("purchasedProductIds", "classicpackage").commit();
    for (int i = 0; i < 10; i++) ShopTest.instrument(app, "Violin " + i, 1);
    Events.event35.fire();
    app.showScreen(ViewIds.INSTRUMENTS);
    // Showing scrolls the list to the track's instrument in 0.2 s; that move is let finish first
    Thread.sleep(250);
    s.frames(2);
    final InstrumentsTab tab = app.instrumentsTab;
    s.tap(150, 420);
    final ListBox list = tab.effectsListPanel;
    assertEquals(11, list.items.size());
    // 11 rows of 70 in 560: the list scrolls 210 from its top at 620; the thumb starts at the top
    assertEquals(830, list.maxScroll.y, 0.01);
    final java.lang.reflect.Field field = InstrumentsTab.class.getDeclaredField("effectsScrollbar");
    field.setAccessible(true);
    final Sprite thumb = (Sprite) field.get(tab);
    assertEquals(620, thumb.getBounds().origin.y + thumb.size.height, 0.5);
    // A drag moves the list with the finger; the lift leaves it flinging on
    s.touch(MotionEvent.ACTION_DOWN, 600, 200);
    final float landed = list.position.y;
    for (int i = 1; i <= 5; i++) move(600, 200 + 20 * i);
    final float lifted = list.position.y;
    assertEquals(landed + 100, lifted, 0.01);
    s.touch(MotionEvent.ACTION_UP, 600, 300);
    Thread.sleep(20);
    s.frames(2);
    assertTrue(list.position.y > lifted);
    // A tap on the strip at the bottom jumps near the end; the thumb follows inside the strip
    s.tap(840, 80);
    Thread.sleep(250);
    s.frames(2);
    assertEquals(812.5, list.position.y, 1);
    final Rect bar = thumb.getBounds();
    assertTrue(bar.origin.y >= 60 && bar.origin.y < 80 && bar.origin.y + bar.size.height < 620);
    assertEquals(-1, list.selectedIndex);
  }

  @Test
  public void tappingAnInstrumentPicksItForTheRowsTrackWithUndo() {
    show();
    final Track track = app.song.getTrack(1);
    s.tap(600, 515);
    assertEquals("Grand Piano", track.source.label);
    app.undo();
    assertEquals("Drum Kit", app.song.getTrack(1).source.label);
  }

  // A category tapped while the list still slides to the track's instrument lists from the top
  @Test
  public void aCategoryTappedWhileTheListSlidesShowsItsTop() throws Exception {
    startWithATrack();
    app.getPreferences().edit().putString("purchasedProductIds", "classicpackage").commit();
    for (int i = 0; i < 10; i++) ShopTest.instrument(app, "Violin " + i, 1);
    Events.event35.fire();
    app.showScreen(ViewIds.INSTRUMENTS);
    s.tap(150, 420);    // Classical
    Thread.sleep(250);
    s.frames(2);
    assertEquals(620, app.instrumentsTab.effectsListPanel.position.y, 0.01);
  }

  // A pick highlights the picked row, and it stays highlighted after the list is rebuilt
  @Test
  public void thePickedInstrumentShowsSelected() {
    show();
    final ListBox list = app.instrumentsTab.effectsListPanel;
    s.tap(600, 515);    // Grand Piano, the second row of All
    s.frames(1);
    assertEquals(1, list.selectedIndex);
    s.tap(150, 500);    // Symphonic, then All again
    s.tap(150, 580);
    s.frames(1);
    assertEquals(1, list.selectedIndex);
  }

  // Right after a pick (Grand Piano, not loaded at start)
  @Test
  public void previewPlaysAndADragPlaysTheNotesItCrosses() {
    show();
    s.tap(600, 515);
    final Jni.Player player = Jni.Xound.getInstance().player;
    final int all = Constants.kSourceIdAll;
    s.touch(MotionEvent.ACTION_DOWN, 903, 594);
    assertTrue(player.isSourcePlaying(app.song.getTrack(1).serial, all, all, all));
    final int first = app.instrumentsTab.lastDragPosition;
    for (int i = 1; i <= 3; i++) move(903 + 20 * i, 594);
    assertEquals(first + 3, app.instrumentsTab.lastDragPosition);
    assertTrue(player.isSourcePlaying(all, all, 9999, first + 3));
    s.touch(MotionEvent.ACTION_UP, 963, 594);
  }

  @Test
  public void slidersSetTheTrackAndADoubleTapOrDefaultResets() {
    show();
    final Track track = app.song.getTrack(1);
    s.tap(920, 330);
    s.tap(1010, 330);
    s.tap(1100, 330);
    s.tap(1190, 330);
    s.frames(1);
    assertEquals(0.5f, track.volume, 0.01);
    assertEquals(0.45f, track.offset, 0.01);
    assertEquals(1.5f, track.attack, 0.01);
    assertEquals(1.505f, track.release, 0.01);
    assertEquals("50%", app.instrumentsTab.volumeSlider.valueLabel.text);
    s.drag(920, 330, 920, 400);
    assertEquals(0.75f, track.volume, 0.01);
    for (int x = 920; x <= 1190; x += 90) {
      s.tap(x, 400);
      s.tap(x, 400);
    }
    assertEquals(0.8f, track.volume, 0.01);
    assertEquals(0, track.offset, 0.01);
    assertEquals(track.source.zoomY, track.attack, 0.01);
    assertEquals(Math.max(0.01f, track.source.panX), track.release, 0.01);
    track.volume = 0.1f;
    track.setRelease(2.5f);
    s.tap(1093, 594);
    assertEquals(0.8f, track.volume, 0.01);
    assertEquals(track.source.panY, track.offset, 0.01);
    assertEquals(Math.max(0.01f, track.source.panX), track.release, 0.01);
  }

  @Test
  public void rowButtonsSwitchRowsAndTheLockCopiesTheFirstRowsSettings() {
    show();
    s.tap(1060, 60);
    assertEquals(AlertType.ENABLE_SECOND_ROW, app.dialogs.getType());
    app.dialogs.dismiss();
    app.keyboard.rowCount = 2;   // no row-2 track, as after the rows button at the track limit
    s.tap(1060, 60);
    assertEquals(0, app.keyboard.currentRow);
    final Track first = app.song.getTrack(1);
    final Track second = app.song.createTrack();
    second.setLastIndex(2);
    s.tap(1060, 60);
    assertEquals(1, app.keyboard.currentRow);
    assertEquals(second, app.song.getSelectedTrack());
    s.tap(950, 60);
    assertEquals(0, app.keyboard.currentRow);
    first.volume = 0.3f;
    s.tap(1190, 60);
    assertTrue(app.settingsChanged.rowsLocked);
    assertEquals(0.3f, second.volume, 0.001);
    s.tap(1190, 60);
    assertFalse(app.settingsChanged.rowsLocked);
  }

  @Test
  public void theShopRowOpensTheShop() {
    show();
    s.drag(150, 300, 150, 400);
    s.frames(5);
    s.tap(150, 100);
    final Intent started = Shadows.shadowOf(s.activity).getNextStartedActivity();
    assertEquals(ShopActivity.class.getName(), started.getComponent().getClassName());
  }
}
