/*
 * Runs the tracks screen of the music editor. The constructor builds every sprite and label once
 * in painter layers and creates one handler per view mode, all sharing the same ruler and track
 * list. Gestures and buttons mostly write targets: ruler.targetStart/targetEnd,
 * trackList.targetScroll, the piano roll's target keys. They then raise AppModel flags such as
 * rulerDirty, playheadDirty or trackListDirty. Each update() call moves the shown values a step
 * toward those targets. It then clears the flags in a fixed order: ruler, playhead, LCD, toolbar
 * frames, list layout, minimap. An earlier stage can raise a later flag in the same call. setMode
 * and setVisible switch on the handler that matches the mode, and setMode also moves the ruler out
 * of or into the keyboard column.
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.InstrumentTypes;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Hsv;
import com.talvotor.musicstudio3.graphics.Kinds;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Motion;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;

import java.io.File;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * The tracks screen: toolbar, ruler, track list, zoom menu with minimap, tips and first-use hint.
 * Touches go to MixerControls, TrackEditMenu or PianoRollEditor according to mode, and drawing is driven by
 * dirty flags on AppModel that update() consumes each frame.
 */
public final class TracksView {
  /**
   * dragLoopStart and dragLoopEnd are cleared on every touch down and set only when it lands on a
   * loop marker. onTouchMove then moves that loop edge instead of scrolling or scrubbing.
   * onTouchUp reads dragLoopStart to move a stopped playhead to the new loop start.
   */
  private boolean dragLoopStart;
  private boolean dragLoopEnd;
  /**
   * Set the first time a scrub finds playback running and pauses it, so one gesture pauses only
   * once. onTouchUp sees the flag and calls togglePlay, which starts playback again from the
   * scrubbed position.
   */
  private boolean scrubPausedPlayback;
  /**
   * Holds a ViewMode value and starts at the int default 0. After subtracting one it also indexes
   * ModeSwitchMap.modes. The constructor's setMode(ViewMode.TRACKS) runs while visible is still
   * false, so that lookup is never made with mode 0.
   */
  int mode;
  /**
   * Raised whenever the zoom menu is open and anything the minimap shows may have moved: ruler,
   * length, loop or playhead. The last block of update() lays out the minimap markers and shades
   * and clears it.
   */
  boolean minimapDirty;
  /**
   * undoViewStart, undoViewEnd and undoSongLength hold the ruler targets and song length as they
   * were just before each undo request in undo().
   */
  long undoViewStart;
  long undoViewEnd;
  long undoSongLength;
  /**
   * While true, the first-use hint is shown at the next setVisible(true) or mode change, provided
   * no dialog is open and the song is longer than one bar. Showing it clears the flag, so it
   * appears once per setting.
   */
  boolean hintPending;
  /**
   * While the hint is up, onTouchDown only checks the OK button and onTouchMove and onTouchUp do
   * nothing. The hint therefore swallows all other input until it is dismissed.
   */
  boolean hintVisible;
  /**
   * Time the finger went down on the undo button, for UndoHoldCheck. It is zeroed at every touch
   * down, by undo() itself, and as soon as the finger slides off the button.
   */
  long undoPressTime;
  boolean visible = false;
  private boolean zoomMenuOpen = false;
  /**
   * Latches when a horizontal drag or a two-finger touch uses the tab bar. While set, onTouchUp
   * skips every toolbar button, so a pan or pinch ending over a button does not press it. It is
   * released only once no touch is left in the tab bar.
   */
  private boolean pinchOnTabBar = false;
  /**
   * Scratch points, sizes and a rect, refilled and passed to setPosition/setSize on each layout
   * pass so the per-frame code does not allocate.
   */
  private Point scrollPos = new Point();
  private Size scrollSize = new Size();
  private Point minimapPos = new Point();
  private Size minimapSize = new Size();
  private Point markerPos = new Point();
  private Size loopSize = new Size();
  private Point playheadPos = new Point();
  private Size playheadSize = new Size();
  private Point listPos = new Point();
  private Point tmpPoint = new Point();
  private Size tmpSize = new Size();
  private Point rulerPos = new Point();
  private Size rulerSize = new Size();
  private Rect touchRect = new Rect();
  public Painter painter;
  public AppModel studio;
  private Motion showMenuMotion;
  private Motion hideMenuMotion;
  /**
   * Time of the last tap on the left ruler cap. A second tap within 0.5 s outside NOTES mode opens
   * the tempo dialog.
   */
  private long lastRulerTap;
  private Group toolbar;
  private Sprite tabBar;
  private Sprite lcd;
  private Label lcdBarLabel;
  private Label lcdBeatLabel;
  private Sprite playButton;
  private Sprite pauseButton;
  private Sprite loopButton;
  private Sprite undoButton;
  private Sprite metronomeButton;
  private Sprite tempoButton;
  private Sprite zoomButton;
  private Sprite zoomInButton;
  private Sprite zoomOutButton;
  private Sprite zoomFullButton;
  private Sprite trackEditButton;
  private Sprite barEditButton;
  private Group rulerGroup;
  /**
   * The shared timeline. viewStart/viewEnd are the ticks currently drawn, and
   * targetStart/targetEnd are where gestures want the view to be. update() closes the gap each
   * frame, and savedViewStart/savedViewEnd keep the view to restore when leaving NOTES.
   */
  TimelineState ruler;
  private Sprite rulerLeft;
  private Label tempoLabel;
  private Sprite rulerRight;
  private Sprite loopStartMarker;
  private Sprite loopEndMarker;
  private Sprite loopArea;
  private Sprite playhead;
  private Group trackGroup;
  TrackList trackList;
  private Sprite scrollTrack;
  private Sprite scrollThumb;
  private Group zoomMenu;
  private Sprite menuBackground;
  private Sprite menuShadow;
  private Sprite minimapFrame;
  private WaveformView minimap;
  private Sprite minimapLoopStart;
  private Sprite minimapLoopEnd;
  private Sprite minimapPlayhead;
  private Sprite minimapLeftShade;
  private Sprite minimapRightShade;
  private Label positionLabel;
  private Label lengthLabel;
  private Sprite menuZoomOut;
  private Sprite menuZoomIn;
  private Group tipGroup;
  private Sprite tipBoardLeft;
  private Sprite tipBoardMiddle;
  private Sprite tipBoardRight;
  private Sprite tipSlide;
  private Label tipSlideLabel;
  private Sprite tipPinch;
  private Label tipPinchLabel;
  private Sprite layoutZoomOut;
  private Sprite layoutZoomIn;
  /**
   * Strip right of the piano keyboard column, between the menu bar and the tab bar. With the zoom
   * menu open, a horizontal drag or pinch starting here pans or zooms the time view the same way
   * the tab bar does.
   */
  private Rect keyboardArea;
  private Group hintGroup;
  Checkbox hintOkButton;
  /**
   * One handler per mode. Only the one matching mode gets setActive(true), and the zoom menu
   * disables it with setEnabled(false) while open.
   */
  MixerControls tracksMode;
  TrackEditMenu barEditor;
  PianoRollEditor noteEditor;

  /**
   * Builds the whole screen up front; later code only moves, shows, hides or re-frames these
   * sprites. It reads studio.song for the initial one-bar ruler range, so the model must already
   * hold a song. It registers listeners on the Events channels, each holding this view, so they
   * call back into it for song, track, selection, resize and settings events.
   */
  public TracksView(Painter painter, AppModel studio) {
    this.painter = painter;
    this.studio = studio;
    Events.songLoaded.add(new SongLoadedListener(this));
    Events.songClosed.add(new SongClosedListener(this));
    Events.SHOW_TRACKS.add(new SongClosedListener(this));
    Events.trackAdded.add(new TrackAddedListener(this));
    Events.trackRemoved.add(new TrackRemovedListener(this));
    Events.selectionChanged.add(new SelectionChangedListener(this));
    Events.trackSwipe.add(new TrackSwipeListener(this));
    Events.resized.add(new ResizedListener(this));
    Events.settingsChanged.add(new SettingsChangedListener(this));
    showMenuMotion = new Motion();
    showMenuMotion.type = Kinds.SLIDE;
    showMenuMotion.scale = 0.2F;
    showMenuMotion.active = false;
    showMenuMotion.originX = 0.0F;
    showMenuMotion.velocity = -Layout.size(Dim.menu_bar).height;
    showMenuMotion.originY = 0.0F;
    showMenuMotion.rotation = 0.0F;
    hideMenuMotion = new Motion(showMenuMotion);
    hideMenuMotion.velocity = 0.0F;
    hideMenuMotion.rotation = -Layout.size(Dim.menu_bar).height;
    lastRulerTap = System.currentTimeMillis();
    // All toolbar buttons are placed from Layout points with the toolbar button size. Their anchor
    // (top-left or top-right) decides which screen edge they hug when the layout changes.
    toolbar = painter.addLayer(90);
    toolbar.setVisible(false);
    // The tab bar's bounds().origin.y is the reference line for most vertical placement below: the
    // ruler bottom, the playhead, the scrollbar and the track list height are all measured from
    // it.
    tabBar = toolbar.addSprite(89, DrawableIds.tab_tracks);
    tabBar.setAnchor(Alignment.BOTTOM_LEFT);
    tabBar.setPosition(Layout.point(Dim.tab_tracks));
    tabBar.setSize(Layout.size(Dim.tab_tracks));
    tabBar.opaque = true;
    lcd = toolbar.addSprite(90, DrawableIds.lcd);
    lcd.setAnchor(Alignment.TOP_LEFT);
    lcd.setSize(Layout.size(Dim.lcd));
    lcd.setPosition(Layout.point(Dim.lcd));
    // The LCD is split into a right-aligned bar label and beat label. update() writes "bar." into
    // the first and the beat into the second, or a free-form message into the first alone.
    lcdBarLabel = toolbar.addLabel(91, studio.painter.font("lcdFont"));
    lcdBarLabel.setAnchor(Alignment.BOTTOM_RIGHT);
    lcdBarLabel.setSize(Layout.rect(Dim.lcd_bar).size);
    lcdBarLabel.setPosition(Layout.rect(Dim.lcd_bar).origin);
    lcdBarLabel.setColor(Painter.rgb(11184810));
    lcdBarLabel.textAlign = Paint.Align.RIGHT;
    lcdBarLabel.spacing = Layout.dim(Dim.lcd_spacing);
    lcdBarLabel.setText("1");
    lcdBeatLabel = toolbar.addLabel(91, studio.painter.font("lcdFont"));
    lcdBeatLabel.setAnchor(Alignment.BOTTOM_RIGHT);
    lcdBeatLabel.setSize(Layout.rect(Dim.lcd_beat).size);
    lcdBeatLabel.setPosition(Layout.rect(Dim.lcd_beat).origin);
    lcdBeatLabel.setColor(Painter.rgb(11184810));
    lcdBeatLabel.textAlign = Paint.Align.RIGHT;
    lcdBeatLabel.setText("1");
    // Play, pause, undo and the three zoom buttons are built with three frames. The others, built
    // from an Enum[] of two, only switch between normal and active frames in update().
    playButton = toolbar.addSprite(90, DrawableIds.btn_play_0, DrawableIds.btn_play_1, DrawableIds.btn_play_2);
    playButton.setAnchor(Alignment.TOP_LEFT);
    playButton.setSize(Layout.size(Dim.toolbar_button));
    playButton.setPosition(Layout.point(Dim.btn_play));
    pauseButton = toolbar.addSprite(90, DrawableIds.btn_pause_0, DrawableIds.btn_pause_1, DrawableIds.btn_pause_2);
    pauseButton.setAnchor(Alignment.TOP_LEFT);
    pauseButton.setSize(Layout.size(Dim.toolbar_button));
    pauseButton.setPosition(Layout.point(Dim.btn_pause));
    loopButton = toolbar.addSprite(90, new Enum[]{DrawableIds.btn_loop_r_0, DrawableIds.btn_loop_r_1});
    loopButton.setAnchor(Alignment.TOP_LEFT);
    loopButton.setSize(Layout.size(Dim.toolbar_button));
    loopButton.setPosition(Layout.point(Dim.btn_loop));
    undoButton = toolbar.addSprite(90, DrawableIds.btn_undo_0, DrawableIds.btn_undo_1, DrawableIds.btn_undo_2);
    undoButton.setAnchor(Alignment.TOP_LEFT);
    undoButton.setSize(Layout.size(Dim.toolbar_button));
    undoButton.setPosition(Layout.point(Dim.btn_undo));
    metronomeButton = toolbar.addSprite(90, new Enum[]{DrawableIds.btn_metronome_0, DrawableIds.btn_metronome_1});
    metronomeButton.setAnchor(Alignment.TOP_LEFT);
    metronomeButton.setSize(Layout.size(Dim.toolbar_button));
    metronomeButton.setPosition(Layout.point(Dim.btn_metronome));
    tempoButton = toolbar.addSprite(90, new Enum[]{DrawableIds.btn_tempo_0, DrawableIds.btn_tempo_1});
    tempoButton.setAnchor(Alignment.TOP_LEFT);
    tempoButton.setSize(Layout.size(Dim.toolbar_button));
    tempoButton.setPosition(Layout.point(Dim.btn_tempo));
    zoomButton = toolbar.addSprite(90, new Enum[]{DrawableIds.btn_zoom_0, DrawableIds.btn_zoom_1});
    zoomButton.setAnchor(Alignment.TOP_RIGHT);
    zoomButton.setSize(Layout.size(Dim.toolbar_button));
    zoomButton.setPosition(Layout.point(Dim.btn_zoom));
    zoomInButton = toolbar.addSprite(90, DrawableIds.btn_zoomin_0, DrawableIds.btn_zoomin_0, DrawableIds.btn_zoomin_2);
    zoomInButton.setAnchor(Alignment.TOP_RIGHT);
    zoomInButton.setSize(Layout.size(Dim.toolbar_button));
    zoomInButton.setPosition(Layout.point(Dim.btn_zoomin));
    zoomOutButton = toolbar.addSprite(90, DrawableIds.btn_zoomout_0, DrawableIds.btn_zoomout_0, DrawableIds.btn_zoomout_2);
    zoomOutButton.setAnchor(Alignment.TOP_RIGHT);
    zoomOutButton.setSize(Layout.size(Dim.toolbar_button));
    zoomOutButton.setPosition(Layout.point(Dim.btn_zoomout));
    zoomFullButton = toolbar.addSprite(90, DrawableIds.btn_zoom_full_0, DrawableIds.btn_zoom_full_0, DrawableIds.btn_zoom_full_2);
    zoomFullButton.setAnchor(Alignment.TOP_RIGHT);
    zoomFullButton.setSize(Layout.size(Dim.toolbar_button));
    zoomFullButton.setPosition(Layout.point(Dim.btn_zoom_full));
    trackEditButton = toolbar.addSprite(90, new Enum[]{DrawableIds.btn_trackedit_0, DrawableIds.btn_trackedit_1});
    trackEditButton.setAnchor(Alignment.TOP_RIGHT);
    trackEditButton.setSize(Layout.size(Dim.toolbar_button));
    trackEditButton.setPosition(Layout.point(Dim.btn_trackedit));
    barEditButton = toolbar.addSprite(90, new Enum[]{DrawableIds.btn_tracks_baredit_0, DrawableIds.btn_tracks_baredit_1});
    barEditButton.setAnchor(Alignment.TOP_RIGHT);
    barEditButton.setSize(Layout.size(Dim.toolbar_button));
    barEditButton.setPosition(Layout.point(Dim.btn_baredit));
    // The ruler layer starts hidden and initially spans exactly the first bar. Both target and
    // current values are set together so update() has nothing to ease on the first frame.
    rulerGroup = painter.addLayer(69);
    rulerGroup.setVisible(false);
    ruler = new TimelineState(studio);
    ruler.setTexture(painter.textures.get(DrawableIds.ruler_bg));
    ruler.zOrder = 20;
    ruler.setAnchor(Alignment.BOTTOM_LEFT);
    ruler.majorTickHeight = Layout.dim(Dim.ruler_major_tick);
    ruler.minorTickHeight = Layout.dim(Dim.ruler_minor_tick);
    ruler.labelPaint.setColor(Painter.rgb(7375770));
    ruler.tickPaint.setColor(Painter.rgb(7375770));
    ruler.setFont(painter.font("mediumFont"));
    rulerGroup.add(ruler);
    ruler.targetStart = 0L;
    ruler.setStart(0L);
    ruler.targetEnd = studio.song.ticksPerBar;
    ruler.setEnd(studio.song.ticksPerBar);
    // Caps filling the space left and right of the ruler. setMode resizes the left one to the
    // ruler's left offset and hides the right one in NOTES, where the ruler extends to the screen
    // edge.
    rulerLeft = rulerGroup.addSprite(32, DrawableIds.ruler_bg);
    rulerLeft.setAnchor(Alignment.BOTTOM_LEFT);
    rulerLeft.setPosition(new Point(0.0F, tabBar.bounds().origin.y));
    tempoLabel = rulerGroup.addLabel(33, painter.font("mediumFont"));
    tempoLabel.setAnchor(Alignment.BOTTOM_LEFT);
    tempoLabel.setSize(Layout.rect(Dim.tempo_label).size);
    tempoLabel.setPosition(Layout.rect(Dim.tempo_label).origin);
    tempoLabel.setColor(Painter.rgb(15465471));
    tempoLabel.textAlign = Paint.Align.LEFT;
    rulerRight = rulerGroup.addSprite(32, DrawableIds.ruler_bg);
    rulerRight.setAnchor(Alignment.BOTTOM_RIGHT);
    rulerRight.setPosition(new Point(painter.screenSize.width, tabBar.bounds().origin.y));
    rulerRight.setSize(new Size(Layout.dim(Dim.ruler_right), Layout.dim(Dim.ruler_height)));
    // The loop markers are top-anchored at opposite corners, left and right, so each sits on its
    // own side of its loop edge. updateRuler crops the start marker when it hangs past the ruler's
    // left edge.
    loopStartMarker = rulerGroup.addSprite(31, DrawableIds.ruler_marker_left);
    loopStartMarker.setSize(Layout.size(Dim.ruler_marker));
    loopStartMarker.setAnchor(Alignment.TOP_LEFT);
    loopStartMarker.setAlpha(0.7F);
    loopEndMarker = rulerGroup.addSprite(31, DrawableIds.ruler_marker_right);
    loopEndMarker.setSize(Layout.size(Dim.ruler_marker));
    loopEndMarker.setAnchor(Alignment.TOP_RIGHT);
    loopEndMarker.setAlpha(0.7F);
    // Translucent tint spanning the loop between the markers, sized by updateRuler and shown by
    // update() only while the song is looping.
    loopArea = rulerGroup.addRect(30);
    loopArea.setAnchor(Alignment.TOP_LEFT);
    loopArea.setColor(Painter.rgb(10081535));
    loopArea.setAlpha(0.1F);
    // Bottom-centre anchored so the playhead's x is its middle. update() stretches it from the tab
    // bar top up to the menu bar and hides it when its tick is off the ruler.
    playhead = rulerGroup.addRect(50);
    playhead.setAnchor(Alignment.BOTTOM_CENTER);
    playhead.setAlpha(0.9F);
    // clip is set on the track layer so rows scrolled past the menu bar or into the ruler area are
    // cut off rather than drawn over them.
    trackGroup = studio.painter.addLayer(30);
    trackGroup.clip = true;
    trackGroup.setVisible(false);
    trackList = new TrackList(studio, ruler);
    trackList.zOrder = 20;
    trackList.setAnchor(Alignment.BOTTOM_LEFT);
    // The list height is the space between the menu bar and the ruler: tab top minus ruler height
    // minus menu bar height. visibleRect below uses that same height starting under the menu bar.
    trackList.setSize(new Size(studio.painter.screenSize.width, tabBar.bounds().origin.y - Layout.dim(Dim.ruler_height) - Layout.size(Dim.menu_bar).height));
    trackList.setFont(studio.painter.font("mediumFont"));
    trackList.rowTextureOutside = studio.painter.textures.get(DrawableIds.tracks_bg0);
    trackList.rowTexture = studio.painter.textures.get(DrawableIds.tracks_bg1);
    trackList.altRowTexture = studio.painter.textures.get(DrawableIds.tracks_bg2);
    trackList.trackIcon = studio.painter.textures.get(DrawableIds.tracks_icon_underlay);
    trackList.currentRowTexture = studio.painter.textures.get(DrawableIds.tracks_bg_sel_r);
    trackList.selectedRowTexture = studio.painter.textures.get(DrawableIds.tracks_bg_mix_r);
    trackList.mixMutedBackground = studio.painter.textures.get(DrawableIds.tracks_bg_mix_muted_r);
    trackList.filterHeaderTexture = studio.painter.textures.get(DrawableIds.tracks_bg1);
    trackList.filterHeaderActiveTexture = studio.painter.textures.get(DrawableIds.tracks_bg_filter1);
    trackList.trackRowTexture = studio.painter.textures.get(DrawableIds.tracks_notearea);
    trackList.selectedNoteTexture = studio.painter.textures.get(DrawableIds.tracks_selection);
    trackList.recordIcon = studio.painter.textures.get(DrawableIds.popup_rec_m);
    trackList.muteIcon = studio.painter.textures.get(DrawableIds.tracks_mute);
    trackList.soloIcon = studio.painter.textures.get(DrawableIds.tracks_solo);
    trackList.fxIcon = studio.painter.textures.get(DrawableIds.tracks_fx);
    trackList.noFxIcon = studio.painter.textures.get(DrawableIds.tracks_nofx);
    trackList.currentRowOverlay = studio.painter.textures.get(DrawableIds.tracks_row2upper);
    trackList.dividerTexture = studio.painter.textures.get(DrawableIds.tracks_row2lower);
    trackList.volumeBackground = studio.painter.textures.get(DrawableIds.tracks_volume_bg);
    trackList.drumIcon = studio.painter.textures.get(DrawableIds.tracks_icon_audio);
    trackList.textColor = Painter.textColor;
    trackList.waveColor = Painter.rgb(3296664);
    trackList.meterColor = Painter.rgb(32512);
    trackList.gridAlpha = 0.1F;
    trackList.visibleRect = new Rect(0.0F, Layout.size(Dim.menu_bar).height, studio.painter.screenSize.width, trackList.size.height);
    trackList.clipToVisible = true;
    trackGroup.add(trackList);
    // Scrollbar track and thumb, both bottom-right anchored at the right screen edge. update()
    // sizes and shows them only when the rows overflow the visible height outside NOTES mode.
    scrollTrack = trackGroup.addRect(31);
    scrollTrack.setAnchor(Alignment.BOTTOM_RIGHT);
    scrollTrack.setColor(Painter.rgb(3554885));
    scrollThumb = trackGroup.addSprite(32, DrawableIds.scrollbar);
    scrollThumb.setAnchor(Alignment.BOTTOM_RIGHT);
    zoomMenu = studio.painter.addLayer(72);
    // The zoom menu starts transparent at its place; showMenuMotion slides it in from one bar
    // height off the screen.
    zoomMenu.setAlpha(0.0F);
    // Everything in the zoom menu is positioned relative to the layer origin, so one slide of the
    // layer moves the background, minimap, labels and buttons together.
    zoomMenu.setPosition(new Point(0.0F, 0.0F));
    menuBackground = zoomMenu.addSprite(88, DrawableIds.menu_bottom);
    menuBackground.setAnchor(Alignment.TOP_LEFT);
    menuBackground.setPosition(new Point(0.0F, 0.0F));
    menuBackground.setSize(Layout.size(Dim.menu_bar));
    menuBackground.opaque = true;
    menuShadow = zoomMenu.addSprite(87, DrawableIds.shadow);
    menuShadow.setAnchor(Alignment.TOP_LEFT);
    menuShadow.setPosition(new Point(0.0F, Layout.size(Dim.menu_bar).height));
    menuShadow.setSize(Layout.size(Dim.shadow));
    menuShadow.setRotation(180.0F);
    minimapFrame = zoomMenu.addSprite(89, DrawableIds.menu_minimap);
    minimapFrame.setAnchor(Alignment.TOP_LEFT);
    minimapFrame.setPosition(Layout.rect(Dim.minimap_frame).origin);
    minimapFrame.setSize(Layout.rect(Dim.minimap_frame).size);
    // Miniature of the selected track (or of nothing while the filter row is selected) across the
    // whole song. setZoomMenuOpen assigns its track and fill colour each time the menu opens.
    minimap = new WaveformView(studio);
    minimap.zOrder = 90;
    minimap.setAnchor(Alignment.TOP_LEFT);
    minimap.setSize(Layout.rect(Dim.minimap).size);
    minimap.setPosition(Layout.rect(Dim.minimap).origin);
    minimap.texture = studio.painter.textures.get(DrawableIds.tracks_notearea);
    minimap.color = Painter.rgb(16777215);
    zoomMenu.add(minimap);
    // Two loop ticks and a playhead line drawn over the minimap. update() places each at minimap x
    // + width × tick / song length.
    minimapLoopStart = zoomMenu.addRect(91);
    minimapLoopStart.setSize(new Size(Layout.dim(Dim.minimap_loop_marker), Layout.rect(Dim.minimap).size.height));
    minimapLoopStart.setAnchor(Alignment.TOP_CENTER);
    minimapLoopStart.setColor(Painter.rgb(2899788));
    minimapLoopEnd = zoomMenu.addRect(91);
    minimapLoopEnd.setSize(new Size(Layout.dim(Dim.minimap_loop_marker), Layout.rect(Dim.minimap).size.height));
    minimapLoopEnd.setAnchor(Alignment.TOP_CENTER);
    minimapLoopEnd.setColor(Painter.rgb(2899788));
    minimapPlayhead = zoomMenu.addRect(92);
    minimapPlayhead.setAnchor(Alignment.TOP_CENTER);
    minimapPlayhead.setSize(new Size(Layout.dim(Dim.playhead_width), Layout.rect(Dim.minimap).size.height));
    // Half-transparent shades over the parts of the song outside the current view. The left one
    // grows rightward from the minimap origin and the right one leftward from its right edge.
    minimapLeftShade = zoomMenu.addRect(93);
    minimapLeftShade.setAnchor(Alignment.TOP_LEFT);
    minimapLeftShade.setPosition(Layout.rect(Dim.minimap).origin);
    minimapLeftShade.setColor(Painter.shadeColor);
    minimapLeftShade.setAlpha(0.5F);
    minimapRightShade = zoomMenu.addRect(93);
    minimapRightShade.setAnchor(Alignment.TOP_RIGHT);
    minimapRightShade.setPosition(new Point(Layout.rect(Dim.minimap).origin.x + Layout.rect(Dim.minimap).size.width, Layout.rect(Dim.minimap).origin.y));
    minimapRightShade.setColor(Painter.shadeColor);
    minimapRightShade.setAlpha(0.5F);
    positionLabel = zoomMenu.addLabel(94, studio.painter.font("mediumFont"));
    positionLabel.textAlign = Paint.Align.LEFT;
    positionLabel.setAnchor(Alignment.TOP_LEFT);
    positionLabel.setSize(Layout.rect(Dim.minimap_position).size);
    positionLabel.setPosition(Layout.rect(Dim.minimap_position).origin);
    positionLabel.setText("0:00");
    lengthLabel = zoomMenu.addLabel(94, studio.painter.font("mediumFont"));
    lengthLabel.textAlign = Paint.Align.RIGHT;
    lengthLabel.setAnchor(Alignment.TOP_RIGHT);
    lengthLabel.setSize(Layout.rect(Dim.minimap_length).size);
    lengthLabel.setPosition(Layout.rect(Dim.minimap_length).origin);
    menuZoomOut = zoomMenu.addSprite(90, DrawableIds.btn_zoomout_0, DrawableIds.btn_zoomout_0, DrawableIds.btn_zoomout_2);
    menuZoomOut.setAnchor(Alignment.TOP_LEFT);
    menuZoomOut.setSize(Layout.size(Dim.minimap_button));
    menuZoomOut.setPosition(Layout.point(Dim.menu_zoomout));
    menuZoomIn = zoomMenu.addSprite(90, DrawableIds.btn_zoomin_0, DrawableIds.btn_zoomin_0, DrawableIds.btn_zoomin_2);
    menuZoomIn.setAnchor(Alignment.TOP_LEFT);
    menuZoomIn.setSize(Layout.size(Dim.minimap_button));
    menuZoomIn.setPosition(Layout.point(Dim.menu_zoomin));
    // The tip layer fades in and out together with the zoom menu. Its two zoom buttons, for the
    // piano roll key range, are only shown in NOTES mode.
    tipGroup = studio.painter.addLayer(72);
    tipGroup.setAlpha(0.0F);
    tipBoardLeft = tipGroup.addSprite(110, DrawableIds.tip_board_l);
    tipBoardLeft.setAnchor(Alignment.TOP_LEFT);
    tipBoardLeft.setSize(Layout.rect(Dim.tip_board_l).size);
    tipBoardLeft.setPosition(Layout.rect(Dim.tip_board_l).origin);
    tipBoardLeft.setAlpha(0.8F);
    tipBoardMiddle = tipGroup.addSprite(110, DrawableIds.tip_board_m);
    tipBoardMiddle.setAnchor(Alignment.TOP_LEFT);
    tipBoardMiddle.setSize(Layout.rect(Dim.tip_board_m).size);
    tipBoardMiddle.setPosition(Layout.rect(Dim.tip_board_m).origin);
    tipBoardMiddle.setAlpha(0.8F);
    tipBoardRight = tipGroup.addSprite(110, DrawableIds.tip_board_r);
    tipBoardRight.setAnchor(Alignment.TOP_LEFT);
    tipBoardRight.setSize(Layout.rect(Dim.tip_board_r).size);
    tipBoardRight.setPosition(Layout.rect(Dim.tip_board_r).origin);
    tipBoardRight.setAlpha(0.8F);
    tipSlide = tipGroup.addSprite(111, DrawableIds.tip_slide);
    tipSlide.setAnchor(Alignment.TOP_CENTER);
    tipSlide.setPosition(Layout.rect(Dim.tip_slide).origin);
    tipSlide.setSize(Layout.rect(Dim.tip_slide).size);
    tipSlideLabel = tipGroup.addLabel(112, studio.painter.font("mediumFont"));
    tipSlideLabel.setAnchor(Alignment.TOP_CENTER);
    tipSlideLabel.setPosition(Layout.rect(Dim.tip_slide_text).origin);
    tipSlideLabel.setSize(Layout.rect(Dim.tip_slide_text).size);
    tipSlideLabel.textAlign = Paint.Align.CENTER;
    tipSlideLabel.spacing = 0.0F;
    tipSlideLabel.setText("slide to scroll");
    tipPinch = tipGroup.addSprite(111, DrawableIds.tip_pinch);
    tipPinch.setAnchor(Alignment.TOP_LEFT);
    tipPinch.setPosition(Layout.rect(Dim.tip_pinch).origin);
    tipPinch.setSize(Layout.rect(Dim.tip_pinch).size);
    tipPinchLabel = tipGroup.addLabel(112, studio.painter.font("mediumFont"));
    tipPinchLabel.setAnchor(Alignment.TOP_CENTER);
    tipPinchLabel.setPosition(Layout.rect(Dim.tip_pinch_text).origin);
    tipPinchLabel.setSize(Layout.rect(Dim.tip_pinch_text).size);
    tipPinchLabel.textAlign = Paint.Align.CENTER;
    tipPinchLabel.spacing = 0.0F;
    tipPinchLabel.setText("pinch to resize");
    layoutZoomOut = tipGroup.addSprite(50, DrawableIds.layout_zoomout);
    layoutZoomOut.setAnchor(Alignment.TOP_LEFT);
    layoutZoomOut.setSize(Layout.size(Dim.layout_zoom_button));
    layoutZoomOut.setPosition(Layout.point(Dim.layout_zoomout));
    layoutZoomIn = tipGroup.addSprite(50, DrawableIds.layout_zoomin);
    layoutZoomIn.setAnchor(Alignment.TOP_LEFT);
    layoutZoomIn.setSize(Layout.size(Dim.layout_zoom_button));
    layoutZoomIn.setPosition(Layout.point(Dim.layout_zoomin));
    // Built once from the screen size at construction time and used as the pan/pinch area for
    // drags that start right of the keyboard while the zoom menu is open.
    keyboardArea = new Rect(Layout.dim(Dim.keyboard_width), Layout.size(Dim.menu_bar).height, studio.painter.screenSize.width - Layout.dim(Dim.keyboard_width),
        tabBar.bounds().origin.y - Layout.size(Dim.menu_bar).height);
    // First-use hint: a board with the slide and pinch pictures, text and an OK button. showHint
    // toggles the layer, and while it is visible onTouchDown tests only hintOkButton.
    hintGroup = studio.painter.addLayer(110);
    hintGroup.setVisible(false);
    Sprite hintBoard = hintGroup.addSprite(20, DrawableIds.tip_board_m);
    hintBoard.setAnchor(Alignment.TOP_LEFT);
    hintBoard.setSize(Layout.rect(Dim.hint_board).size);
    hintBoard.setPosition(Layout.rect(Dim.hint_board).origin);
    Sprite hintSlide = hintGroup.addSprite(30, DrawableIds.tip_slide);
    hintSlide.setAnchor(Alignment.TOP_LEFT);
    hintSlide.setPosition(Layout.rect(Dim.hint_slide).origin);
    hintSlide.setSize(Layout.rect(Dim.hint_slide).size);
    Sprite hintPinch = hintGroup.addSprite(30, DrawableIds.tip_pinch);
    hintPinch.setAnchor(Alignment.TOP_LEFT);
    hintPinch.setPosition(Layout.rect(Dim.hint_pinch).origin);
    hintPinch.setSize(Layout.rect(Dim.hint_pinch).size);
    Label hintLabel = hintGroup.addLabel(30, studio.painter.font("mediumFont"));
    hintLabel.setAnchor(Alignment.TOP_CENTER);
    hintLabel.setPosition(Layout.rect(Dim.hint_text).origin);
    hintLabel.setSize(Layout.rect(Dim.hint_text).size);
    hintLabel.textAlign = Paint.Align.CENTER;
    hintLabel.spacing = 0.0F;
    hintLabel.multiline = true;
    hintLabel.setText("Pinch anywhere on the menu to zoom,\nswipe to scroll.");
    hintLabel.setColor(Painter.textColor);
    hintOkButton = hintGroup.addButton(31, ButtonStyle.PLAIN - 1, null);
    hintOkButton.setAnchor(Alignment.TOP_LEFT);
    hintOkButton.setPosition(Layout.point(Dim.hint_ok));
    hintOkButton.padding = 2.0F;
    hintOkButton.setFont(studio.painter.font("mediumFont"));
    hintOkButton.setText("OK");
    hintOkButton.setTextColor(Painter.shadeColor);
    // MixerControls and TrackEditMenu share the ruler and the track list with this view;
    // PianoRollEditor gets only the ruler. Scroll, zoom and selection changes made here are
    // therefore seen directly by the handlers.
    tracksMode = new MixerControls(studio, ruler, trackList);
    barEditor = new TrackEditMenu(studio, ruler, trackList);
    // header is taken from the editor's bottomBar. The touch code uses header.size.height as the
    // boundary between that strip and the track rows.
    barEditor.studio = studio; barEditor.ruler = ruler; barEditor.trackList = trackList; barEditor.header = barEditor.bottomBar;
    noteEditor = new PianoRollEditor(studio, ruler);
    // mode is still 0 here, so setMode goes through: it closes the zoom menu, lays out the ruler
    // for TRACKS between the left and right caps, and marks the ruler and playhead dirty. Handler
    // activation is skipped because visible is false.
    setMode(ViewMode.TRACKS);
  }

  /**
   * Calls with an unchanged flag do nothing. Each real change shows or hides the layers, closes
   * the zoom menu and hint, and activates or deactivates the current mode's handler.
   */
  public final void setVisible(boolean visible) {
    if(this.visible != visible) {
      this.visible = visible;
      toolbar.setVisible(this.visible);
      rulerGroup.setVisible(this.visible);
      // The track layer is shown only in TRACKS and BARS; the piano roll draws its own content in
      // NOTES.
      trackGroup.setVisible(this.visible && (mode == ViewMode.TRACKS || mode == ViewMode.BARS));
      // Closing the zoom menu here re-enables the active handler before it is activated or
      // deactivated below, and drops any forced VIEW tool state tied to the menu.
      setZoomMenuOpen(false);
      if(hintVisible) {
        showHint(false);
      }
      if(this.visible) {
        // NOTES needs an instrument track. If the selected track changed to another kind while the
        // screen was hidden, showing it falls back to TRACKS before any handler is activated.
        if(mode == ViewMode.NOTES && studio.song.selectedTrack().mode != TrackType.INSTRUMENT) {
          setMode(ViewMode.TRACKS);
        }
        if(mode == ViewMode.TRACKS) {
          tracksMode.setActive(true);
        } else if(mode == ViewMode.BARS) {
          barEditor.setActive(true);
        } else if(mode == ViewMode.NOTES) {
          noteEditor.setActive(true);
        }
        // Forces the LCD back to bar.beat and a full relayout of ruler, playhead and list on the
        // next update(), since positions may have changed while hidden.
        studio.showPosition = true;
        studio.rulerDirty = true;
        studio.playheadDirty = true;
        studio.trackListDirty = true;
        trackList.refresh();
        if(hintPending && studio.dialogs.open.size() == 0 && studio.song.length > studio.song.ticksPerBar) {
          hintPending = false;
          showHint(true);
        }
      } else {
        // Finishes any running fade or slide at once, so a menu or tip animation does not resume
        // half-done the next time the screen is shown.
        zoomMenu.skipAnimations();
        tipGroup.skipAnimations();
        if(mode == ViewMode.TRACKS) {
          tracksMode.setActive(false);
        } else if(mode == ViewMode.BARS) {
          barEditor.setActive(false);
        } else if(mode == ViewMode.NOTES) {
          noteEditor.setActive(false);
        }
      }
      // painter.enabled is set on every path that changes something drawn; here it makes sure the
      // screen change is painted.
      painter.enabled = true;
    }
  }

  /**
   * The hint fades in over 0.2 s from alpha 0 but is hidden at once. stopAnimations first keeps a
   * pending fade from overriding a quick show/hide pair.
   */
  private void showHint(boolean show) {
    hintVisible = show;
    hintGroup.stopAnimations();
    if(show) {
      hintGroup.setAlpha(0.0F);
      hintGroup.setVisible(true);
      hintGroup.fadeIn(0.2F);
    } else {
      hintGroup.setVisible(false);
      studio.painter.enabled = true;
    }
  }

  /**
   * Opens or closes the zoom menu; a call with the current state does nothing unless
   * studio.relayout is set. On a relayout it reapplies the open state (tip positions, minimap
   * track) without the closing animation, because the close branch is skipped then.
   */
  private void setZoomMenuOpen(boolean open) {
    boolean off = false;
    if(this.zoomMenuOpen != open || studio.relayout) {
      this.zoomMenuOpen = open;
      zoomMenu.stopAnimations();
      tipGroup.stopAnimations();
      menuZoomOut.setVisible(this.zoomMenuOpen);
      menuZoomIn.setVisible(this.zoomMenuOpen);
      if(this.zoomMenuOpen) {
        // The filter row has no track, so the minimap gets no track and a fixed fill colour;
        // otherwise it shows the selected track in that track's colour. dirty makes it redraw with
        // the new content.
        if(trackList.filterSelected) {
          minimap.track = null;
          minimap.fillBuffer.copyFrom(Painter.rgb(36313));
        } else {
          Track track = studio.song.selectedTrack();
          minimap.track = track;
          minimap.fillBuffer.copyFrom(track.color);
        }
        minimap.dirty = true;
        tipSlide.setPosition(Layout.rect(Dim.tip_slide).origin);
        tipSlideLabel.setPosition(Layout.rect(Dim.tip_slide_text).origin);
        tipPinch.setVisible(true);
        tipPinchLabel.setVisible(true);
        zoomMenu.fadeIn(0.2F);
        tipGroup.fadeIn(0.2F);
        zoomMenu.animate(showMenuMotion);
        // With the menu open the active handler is disabled, and editing tools that would fight
        // the menu's pan and pinch gestures are dropped to VIEW. In BARS only VIEW, SELECT and
        // TOGGLE survive; in NOTES only VIEW, SELECT and ERASE.
        if(mode == ViewMode.TRACKS) {
          tracksMode.setEnabled(false);
        } else if(mode == ViewMode.BARS) {
          barEditor.setEnabled(false);
          if(barEditor.mode != BarTool.VIEW && barEditor.mode != BarTool.SELECT && barEditor.mode != BarTool.TOGGLE) {
            barEditor.setTool(BarTool.VIEW);
          }
        } else if(mode == ViewMode.NOTES) {
          noteEditor.setEnabled(false);
          if(noteEditor.mode != NoteTool.VIEW && noteEditor.mode != NoteTool.SELECT && noteEditor.mode != NoteTool.ERASE) {
            noteEditor.setTool(NoteTool.VIEW);
          }
        }
        // Animations are skipped, jumping straight to their end state, when animations are turned
        // off in settings or when playing with animateWhilePlaying off. The same test recurs for
        // every fade in this file.
        if(!studio.settings.animationsEnabled || studio.playing && !studio.settings.animateWhilePlaying) {
          zoomMenu.skipAnimations();
          tipGroup.skipAnimations();
        }
        // The key-range zoom buttons only make sense next to the piano roll, so they are shown
        // only in NOTES.
        layoutZoomOut.setVisible(mode == ViewMode.NOTES);
        layoutZoomIn.setVisible(mode == ViewMode.NOTES ? true : off);
        minimapDirty = true;
      } else if(!studio.relayout) {
        minimap.track = null;
        zoomMenu.fadeOut(0.2F);
        tipGroup.fadeOut(0.2F);
        zoomMenu.animate(this.hideMenuMotion);
        if(mode == ViewMode.TRACKS) {
          tracksMode.setEnabled(true);
        } else if(mode == ViewMode.BARS) {
          barEditor.setEnabled(true);
        } else if(mode == ViewMode.NOTES) {
          noteEditor.setEnabled(true);
        }
        if(!studio.settings.animationsEnabled || studio.playing && !studio.settings.animateWhilePlaying) {
          zoomMenu.skipAnimations();
          tipGroup.skipAnimations();
        }
      }
      // Screen.TRACKS is one-based, hence the -1. The same -1 pattern is used for every
      // dirtyScreens index and every ButtonFrame value passed to setFrame.
      studio.dirtyScreens[Screen.TRACKS - 1] = true;
    }
  }

  /**
   * Always closes the zoom menu first, then does nothing more if the mode is unchanged. A real
   * change runs under studio.lock: it deactivates the old handler, activates the new one, restores
   * the saved view when leaving NOTES and lays out the ruler for the new mode.
   */
  public final void setMode(int newMode) {
    boolean on = true;
    setZoomMenuOpen(false);
    if(mode != newMode) {
      // studio.lock is also taken by the bar editor's MOVE drag. Holding it here keeps a mode
      // switch from interleaving with selection and track changes made under the same lock.
      synchronized(studio.lock) {
        int previous = mode;
        mode = newMode;
        if(visible) {
          rulerGroup.setVisible(true);
          trackGroup.setVisible(!visible || mode != ViewMode.TRACKS && mode != ViewMode.BARS ? false : on);
          // ModeSwitchMap.modes turns a mode into case 1, 2 or 3 for the tracks, bars or notes
          // handler; other values fall to default and switch nothing.
          switch(ModeSwitchMap.modes[previous - 1]) {
          case 1:
            tracksMode.setActive(false);
            break;
          case 2:
            barEditor.setActive(false);
            break;
          case 3:
            noteEditor.setActive(false);
            break;
          default:
            break;
          }
          switch(ModeSwitchMap.modes[mode - 1]) {
          case 1:
            tracksMode.setActive(true);
            break;
          case 2:
            barEditor.setActive(true);
            break;
          case 3:
            noteEditor.setActive(true);
            break;
          default:
            break;
          }
          if(hintPending && studio.dialogs.open.size() == 0 && studio.song.length > studio.song.ticksPerBar) {
            hintPending = false;
            showHint(true);
          }
        }
        // Double-tapping a track row saves the view before zooming in for the piano roll. Leaving
        // NOTES puts that saved range back on both the target and the shown view, so there is no
        // easing back, and rebuilds the list rows for it.
        if(previous == ViewMode.NOTES) {
          ruler.targetStart = ruler.savedViewStart;
          ruler.targetEnd = ruler.savedViewEnd;
          ruler.setStart(ruler.savedViewStart);
          ruler.setEnd(ruler.savedViewEnd);
          trackList.refresh();
        }
        rulerGroup.setVisible(visible);
        if(mode != ViewMode.TRACKS && mode != ViewMode.BARS) {
          if(mode == ViewMode.NOTES) {
            // In NOTES the ruler starts right of the keyboard column and runs to the screen edge.
            // The left cap covers the keyboard width minus one pixel and the right cap is hidden.
            rulerPos.set(Layout.dim(Dim.keyboard_width), tabBar.bounds().origin.y);
            rulerSize.set(studio.painter.screenSize.width - Layout.dim(Dim.keyboard_width), Layout.dim(Dim.ruler_height));
            ruler.setPosition(rulerPos);
            ruler.setSize(rulerSize);
            rulerSize.set(Layout.dim(Dim.keyboard_width) - 1.0F, Layout.dim(Dim.ruler_height));
            rulerLeft.setSize(rulerSize);
            rulerRight.setVisible(false);
            // The piano roll is given at least one bar. For example, with ticksPerBar 1920 and a
            // 960-tick view, missing is 960. The end grows by that if it stays inside the song,
            // otherwise the start moves back if it stays above 0. If neither fits, the view stays
            // short.
            if(ruler.targetEnd - ruler.targetStart < studio.song.ticksPerBar) {
              long missing = studio.song.ticksPerBar - (ruler.targetEnd - ruler.targetStart);
              if(ruler.targetEnd + missing < studio.song.length) {
                TimelineState target = ruler;
                target.targetEnd = missing + target.targetEnd;
              } else if(ruler.targetStart - missing > 0L) {
                ruler.targetStart -= missing;
              }
            }
            ruler.setStart(ruler.targetStart);
            ruler.setEnd(ruler.targetEnd);
            noteEditor.showAll = false;
            noteEditor.showVelocity = false;
            int size = studio.song.tracks.size();
            for(int index = 0; index < size; index++) {
              Track track;
              try {
                track = studio.song.tracks.get(index);
              } catch (IndexOutOfBoundsException e) {
                continue;
              }
              // A bar selection made in BARS is carried into NOTES only for the selected track;
              // every other track's bar selection is cleared.
              if(index == studio.song.selectedTrack) {
                if(previous == ViewMode.BARS && track.selectedSteps > 0) {
                  track.updateSelection();
                } else {
                  track.clearBarSelection();
                }
              } else {
                track.clearBarSelection();
              }
            }
          }
        } else {
          // TRACKS and BARS place the ruler between the left cap (which holds the tempo label) and
          // the right cap. Its width is the screen width minus both cap widths, and the left cap
          // is one pixel narrower than its offset.
          rulerPos.set(Layout.dim(Dim.ruler_left), tabBar.bounds().origin.y);
          rulerSize.set(studio.painter.screenSize.width - Layout.dim(Dim.ruler_left) - Layout.dim(Dim.ruler_right), Layout.dim(Dim.ruler_height));
          ruler.setPosition(rulerPos);
          ruler.setSize(rulerSize);
          rulerSize.set(Layout.dim(Dim.ruler_left) - 1.0F, Layout.dim(Dim.ruler_height));
          rulerLeft.setSize(rulerSize);
          rulerRight.setVisible(true);
        }
        studio.showPosition = true;
        studio.playheadDirty = true;
        studio.rulerDirty = true;
        studio.dirtyScreens[Screen.TRACKS - 1] = true;
      }
    }
  }

  /**
   * Called once per frame. First it moves the view toward its targets, then it consumes the dirty
   * flags in order, so a flag raised early (for example playheadDirty from updateRuler) is handled
   * later in the same call. The ruler and playhead are processed in every mode; the list layout
   * applies to TRACKS and BARS and the key-range easing to NOTES.
   */
  public final void update() {
    float one = 1.0F;
    // revealSelection and resetRuler are requested through studio flags so they run here, on the
    // frame thread, rather than where the request was made.
    if(studio.revealSelection) {
      revealSelection();
    }
    if(studio.resetRuler) {
      resetRuler();
    }
    if(mode == ViewMode.TRACKS || mode == ViewMode.BARS || mode == ViewMode.NOTES) {
      // Each frame the start moves by |delta|^0.7 ticks in the target's direction, and by at least
      // one tick. For example viewStart 5000 and targetStart 4000 give 1000^0.7 ≈ 125.9, so the
      // start becomes 4874. Large jumps move quickly and the approach slows near the target.
      int startDelta = (int) (ruler.viewStart - ruler.targetStart);
      if(Math.abs(startDelta) > 0) {
        float sign;
        if(startDelta > 0) {
          sign = 1.0F;
        } else {
          sign = -1.0F;
        }
        float eased = MathUtils.pow(startDelta * sign, 0.7F) * sign;
        float step = !(Math.abs(eased) < 1.0F) ? eased : sign;
        float next = ruler.viewStart - step;
        // The start is held between 0 and one beat before the song end. At either bound the target
        // is pinned to the bound as well, so easing cannot keep pushing past it.
        if(next <= 0.0F) {
          ruler.setStart(0L);
          ruler.targetStart = 0L;
        } else if(next >= studio.song.length - studio.song.ticksPerBeat) {
          ruler.targetStart = studio.song.length - studio.song.ticksPerBeat;
          ruler.setStart(ruler.targetStart);
        } else {
          ruler.setStart((long) next);
        }
        // Every eased step redoes the ruler and rebuilds the list rows. In NOTES with the draw
        // tool, the note being drawn is updated so it follows the moving grid.
        studio.rulerDirty = true;
        this.trackList.refresh();
        if(mode == ViewMode.NOTES && this.noteEditor.mode == NoteTool.DRAW) {
          this.noteEditor.updateDrawing();
        }
      }
      int endDelta = (int) (ruler.viewEnd - ruler.targetEnd);
      if(Math.abs(endDelta) > 0) {
        float sign;
        if(endDelta > 0) {
          sign = 1.0F;
        } else {
          sign = -1.0F;
        }
        float eased = MathUtils.pow(endDelta * sign, 0.7F) * sign;
        float step = !(Math.abs(eased) < 1.0F) ? eased : sign;
        float next = ruler.viewEnd - step;
        // The current end is kept within [ticksPerBeat, length], with the target pinned to the
        // bound like the start above (the lower one only when closing in on it from above).
        if(next <= studio.song.ticksPerBeat && endDelta > 0) {
          ruler.targetEnd = studio.song.ticksPerBeat;
          ruler.setEnd(ruler.targetEnd);
        } else if(next >= studio.song.length) {
          ruler.targetEnd = studio.song.length;
          ruler.setEnd(ruler.targetEnd);
        } else {
          ruler.setEnd((long) next);
        }
        studio.rulerDirty = true;
        this.trackList.refresh();
        if(mode == ViewMode.NOTES && this.noteEditor.mode == NoteTool.DRAW) {
          this.noteEditor.updateDrawing();
        }
      } else if(mode == ViewMode.TRACKS && this.tracksMode.locked) {
        this.tracksMode.locked = false;
      } else if(mode == ViewMode.BARS && this.barEditor.locked) {
        this.barEditor.locked = false;
      }
      if(mode != ViewMode.TRACKS && mode != ViewMode.BARS) {
        if(mode == ViewMode.NOTES) {
          PianoRollEditor editor = this.noteEditor;
          // The piano roll key range eases like the ruler but uses 0.4 × |delta|^0.7 keys per
          // frame and stops within 0.1 key. For example a gap of 10 keys gives 10^0.7 ≈ 5.0, so
          // 2.0 keys. Passing minKey or maxKey snaps both the shown value and the target to that
          // limit.
          float lowDelta = editor.roll.viewMinKey - editor.roll.targetMinKey;
          if(Math.abs(lowDelta) > 0.1F) {
            float sign;
            if(lowDelta > 0.1F) {
              sign = 1.0F;
            } else {
              sign = -1.0F;
            }
            float speed = 0.4F * sign;
            float step = MathUtils.pow(sign * lowDelta, 0.7F) * speed;
            editor.roll.setLow(editor.roll.viewMinKey - step);
            if(editor.roll.viewMinKey <= editor.roll.minKey) {
              editor.roll.setLow((float) editor.roll.minKey);
              editor.roll.setTargetLow(editor.roll.minKey);
            }
            editor.roll.needsRedraw = true;
            if(editor.mode == NoteTool.DRAW) {
              editor.updateDrawing();
            }
          }
          float highDelta = editor.roll.viewMaxKey - editor.roll.targetMaxKey;
          if(Math.abs(highDelta) > 0.1F) {
            float sign;
            if(highDelta > 0.1F) {
              sign = 1.0F;
            } else {
              sign = -1.0F;
            }
            float speed = 0.4F * sign;
            float step = MathUtils.pow(sign * highDelta, 0.7F) * speed;
            editor.roll.setHigh(editor.roll.viewMaxKey - step);
            if(editor.roll.viewMaxKey >= editor.roll.maxKey) {
              editor.roll.setHigh(editor.roll.maxKey);
              editor.roll.setTargetHigh(editor.roll.maxKey);
            }
            editor.roll.needsRedraw = true;
            if(editor.mode == NoteTool.DRAW) {
              editor.updateDrawing();
            }
          }
        }
      } else {
        // List scroll eases by scroll_step × |delta|^0.7 per frame and stops once within one
        // scroll_step of targetScroll. Any scrolling clears both handlers' locked flags, so the
        // add-bar buttons follow the rows again.
        float scrollDelta = this.trackList.scrollPosition - this.trackList.targetScroll;
        if(Math.abs(scrollDelta) > Layout.dim(Dim.scroll_step)) {
          float sign;
          if(scrollDelta > Layout.dim(Dim.scroll_step)) {
            sign = 1.0F;
          } else {
            sign = -1.0F;
          }
          TrackList list = this.trackList;
          float scroll = list.scrollPosition;
          float speed = Layout.dim(Dim.scroll_step) * sign;
          list.scrollPosition = scroll - MathUtils.pow(sign * scrollDelta, 0.7F) * speed;
          this.tracksMode.locked = false;
          this.barEditor.locked = false;
          studio.trackListDirty = true;
        }
      }
    }
    // The bar editor's auto-scroll moves the view itself and raises mixerChanged: the ruler is
    // redone, which redraws the screen, so a finger held at the edge keeps it scrolling.
    if(studio.mixerChanged) {
      studio.mixerChanged = false;
      studio.rulerDirty = true;
    }
    // updateRuler sets playheadDirty, trackListDirty and the screen flag, which the blocks below
    // then handle in this same call.
    if(studio.rulerDirty) {
      updateRuler();
    }
    if(studio.settings.smoothPlayhead && studio.playing) {
      // With a smooth playhead the playhead is redrawn only every interval ticks, where interval
      // is ticksPerBar / (6 × ruler.scale), at least 1. For example ticksPerBar 1920 and scale 0.5
      // give 640. It is also redrawn only while playTick lies inside the shown range; playTick
      // must land exactly on a multiple of the interval.
      int interval = (int) Math.max(1.0F, studio.song.ticksPerBar / (6.0F * ruler.scale));
      if(studio.song.playTick % interval == 0 && studio.song.playTick >= ruler.viewStart && studio.song.playTick <= ruler.viewEnd) {
        studio.playheadDirty = true;
      }
    }
    if(studio.playheadDirty) {
      if(studio.showPosition) {
        // lcdText is shared with other code that writes LCD messages, so it is rebuilt under its
        // own monitor. The later LCD block reads it under the same lock.
        synchronized(studio.lcdText) {
          studio.lcdText.delete(0, studio.lcdText.length());
          Song song = studio.song;
          studio.lcdText.append(song.bar()).append(".").append(song.beat());
        }
        studio.lcdDirty = true;
      }
      // Following is triggered when playTick is outside the target range or past 85 % of it. For
      // example, with targets 0..7680 the view moves once playTick exceeds 6528.
      if(studio.followPlayhead && studio.playing && (studio.song.playTick < ruler.targetStart || studio.song.playTick > ruler.targetEnd || studio.song.playTick > ruler.targetStart + 0.85F * (ruler.targetEnd - ruler.targetStart))) {
        ruler.followPlayhead();
      }
      int position = Math.max(0, studio.song.playTick);
      // Without smooth playhead, a playing playhead snaps down to the beat: playTick 1000 with
      // ticksPerBeat 480 draws at 960. A negative playTick is drawn at 0.
      int tick = !studio.settings.smoothPlayhead && studio.playing ? position / studio.song.ticksPerBeat * studio.song.ticksPerBeat : position;
      float x = MathUtils.round(ruler.tickToX((long) tick));
      float menuHeight = Layout.size(Dim.menu_bar).height;
      playheadSize.set(Layout.dim(Dim.playhead_width), tabBar.bounds().origin.y - menuHeight);
      playhead.setSize(playheadSize);
      playheadPos.set(ruler.position.x + x, tabBar.bounds().origin.y);
      playhead.setPosition(playheadPos);
      // x is relative to the ruler, so the playhead is hidden whenever its tick falls left of the
      // ruler or past its right edge. This also covers the keyboard column in NOTES.
      playhead.setVisible(x >= 0.0F && x <= ruler.size.width);
      studio.dirtyScreens[Screen.TRACKS - 1] = true;
      studio.painter.enabled = true;
      studio.playheadDirty = false;
    }
    if(studio.refreshTrackList) {
      this.trackList.refresh();
      studio.trackListDirty = true;
      studio.refreshTrackList = false;
      studio.dirtyScreens[Screen.TRACKS - 1] = true;
    }
    // Keeps frames coming while the piano roll or the list still has pending drawing, even if
    // nothing else changed in this call.
    if(mode == ViewMode.NOTES && this.noteEditor.roll.needsRedraw || (mode == ViewMode.TRACKS || mode == ViewMode.BARS) && this.trackList.dirty) {
      studio.painter.enabled = true;
    }
    // A message shown in the LCD (pan or volume value, for example) sets messageUntil and clears
    // showPosition. Once that time passes, the bar.beat display returns.
    if(studio.messageUntil > 0L && System.currentTimeMillis() > studio.messageUntil) {
      studio.showPosition = true;
      studio.playheadDirty = true;
      studio.messageUntil = 0L;
    }
    if(studio.lcdDirty) {
      studio.lcdDirty = false;
      if(studio.showPosition) {
        String barText;
        String beatText;
        // The bar label only has room for three digits. From bar 1000 on, the digits move over:
        // bar 1234 shows "123." in the bar field and "4" in the beat field.
        if(studio.song.playTick / studio.song.ticksPerBar + 1 > 999) {
          float bar = studio.song.playTick / studio.song.ticksPerBar + 1;
          barText = Integer.toString((int) MathUtils.floor(bar / 10.0F));
          beatText = Integer.toString((int) (bar - 10.0F * MathUtils.floor(bar / 10.0F)));
        } else {
          barText = Integer.toString(studio.song.bar());
          beatText = Integer.toString(studio.song.beat());
        }
        lcdBarLabel.setText(barText + ".");
        lcdBeatLabel.setText(beatText);
      } else {
        // In message mode the whole text goes into the bar label. It is replaced only when it
        // differs, so an unchanged message does not retrigger a redraw.
        synchronized(studio.lcdText) {
          if(!MathUtils.contentEquals(lcdBarLabel.text, studio.lcdText)) {
            lcdBarLabel.setText(studio.lcdText);
            lcdBeatLabel.setText("");
            studio.painter.enabled = true;
          }
        }
      }
    }
    if(studio.dirtyScreens[Screen.TRACKS - 1]) {
      // Play shows active only while playing past tick 0. Pause is normal while playing, active
      // when stopped somewhere other than tick 0 or the loop start, and disabled otherwise.
      playButton.setFrame(studio.song.playTick > 0 && studio.playing ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
      pauseButton.setFrame(studio.playing ? ButtonFrame.NORMAL - 1 : studio.song.playTick != 0 && studio.song.playTick != studio.song.loopStart ? ButtonFrame.ACTIVE - 1 : ButtonFrame.DISABLED - 1);
      Sprite loop = loopButton;
      int loopFrame;
      if(studio.song.looping) {
        loopFrame = ButtonFrame.ACTIVE;
      } else {
        loopFrame = ButtonFrame.NORMAL;
      }
      loopFrame--;
      loop.setFrame(loopFrame);
      Sprite zoom = zoomButton;
      int zoomFrame;
      if(zoomMenuOpen) {
        zoomFrame = ButtonFrame.ACTIVE;
      } else {
        zoomFrame = ButtonFrame.NORMAL;
      }
      zoomFrame--;
      zoom.setFrame(zoomFrame);
      Sprite undo = undoButton;
      int undoFrame;
      // Undo is disabled only with nothing to undo or redo, and when not recording (or recording
      // at a negative tick). This matches undo(), which acts only when one of the counts is
      // non-zero.
      if(studio.undoCount() <= 0 && studio.redoCount() <= 0 && (!studio.recording || studio.song.playTick < 0)) {
        undoFrame = ButtonFrame.DISABLED;
      } else {
        undoFrame = ButtonFrame.NORMAL;
      }
      undoFrame--;
      undo.setFrame(undoFrame);
      Sprite trackEdit = trackEditButton;
      int trackEditFrame;
      if(mode == ViewMode.TRACKS) {
        trackEditFrame = ButtonFrame.ACTIVE;
      } else {
        trackEditFrame = ButtonFrame.NORMAL;
      }
      trackEditFrame--;
      trackEdit.setFrame(trackEditFrame);
      Sprite barEdit = barEditButton;
      int barEditFrame;
      if(mode == ViewMode.BARS) {
        barEditFrame = ButtonFrame.ACTIVE;
      } else {
        barEditFrame = ButtonFrame.NORMAL;
      }
      barEditFrame--;
      barEdit.setFrame(barEditFrame);
      // The zoom buttons are judged on the target span, not the shown one. Zoom-in is disabled at
      // 48 ticks or less, the same floor updateRuler and the pinch gesture keep. Zoom-out and full
      // are disabled once the span covers the whole song.
      long span = ruler.targetEnd - ruler.targetStart;
      if(mode != ViewMode.BARS) {
        int notesMode = ViewMode.NOTES;
      }
      Sprite zoomIn = zoomInButton;
      int zoomInFrame;
      if(span <= 48L) {
        zoomInFrame = ButtonFrame.DISABLED;
      } else {
        zoomInFrame = ButtonFrame.NORMAL;
      }
      zoomInFrame--;
      zoomIn.setFrame(zoomInFrame);
      Sprite zoomOut = zoomOutButton;
      int zoomOutFrame;
      if(span >= studio.song.length) {
        zoomOutFrame = ButtonFrame.DISABLED;
      } else {
        zoomOutFrame = ButtonFrame.NORMAL;
      }
      zoomOutFrame--;
      zoomOut.setFrame(zoomOutFrame);
      Sprite zoomFull = zoomFullButton;
      int zoomFullFrame;
      if(span >= studio.song.length) {
        zoomFullFrame = ButtonFrame.DISABLED;
      } else {
        zoomFullFrame = ButtonFrame.NORMAL;
      }
      zoomFullFrame--;
      zoomFull.setFrame(zoomFullFrame);
      Sprite menuOut = this.menuZoomOut;
      int menuOutFrame;
      if(span >= studio.song.length) {
        menuOutFrame = ButtonFrame.DISABLED;
      } else {
        menuOutFrame = ButtonFrame.NORMAL;
      }
      menuOutFrame--;
      menuOut.setFrame(menuOutFrame);
      Sprite menuIn = this.menuZoomIn;
      int menuInFrame;
      if(span <= 48L) {
        menuInFrame = ButtonFrame.DISABLED;
      } else {
        menuInFrame = ButtonFrame.NORMAL;
      }
      menuInFrame--;
      menuIn.setFrame(menuInFrame);
      // updateRuler pins a cropped start marker to the ruler's left edge, so this test hides the
      // marker only when it lies wholly left of the ruler.
      loopStartMarker.setVisible(loopStartMarker.position.x >= ruler.position.x);
      loopEndMarker.setVisible(true);
      loopArea.setVisible(studio.song.looping);
      tempoLabel.setText(String.format("%d bpm", Integer.valueOf((int) MathUtils.round(studio.song.tempo))));
      // The metronome button reflects the recording setting while recording and the playback
      // setting otherwise, matching how the tap in onTouchUp toggles them.
      boolean metronome = studio.recording ? studio.settings.recordMetronome : studio.settings.metronome;
      metronomeButton.setFrame(metronome ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
      if(mode == ViewMode.TRACKS) {
        this.tracksMode.refresh();
      } else if(mode == ViewMode.BARS) {
        this.barEditor.refresh();
      } else if(mode == ViewMode.NOTES) {
        PianoRollEditor editor = this.noteEditor;
        int hasSelection;
        // Piano roll toolbar: each tool button is lit when it is the current tool. Move, resize,
        // velocity, duplicate, repeat, delete and transpose are disabled unless at least one note
        // of the roll's sequence is selected.
        if(editor.roll.sequence.selectedNoteCount > 0) {
          hasSelection = 1;
        } else {
          hasSelection = 0;
        }
        Sprite selectTool = editor.selectButton;
        int selectFrame;
        if(editor.mode == NoteTool.SELECT) {
          selectFrame = ButtonFrame.ACTIVE;
        } else {
          selectFrame = ButtonFrame.NORMAL;
        }
        selectFrame--;
        selectTool.setFrame(selectFrame);
        Sprite eraseTool = editor.eraseButton;
        int eraseFrame;
        if(editor.mode == NoteTool.ERASE) {
          eraseFrame = ButtonFrame.ACTIVE;
        } else {
          eraseFrame = ButtonFrame.NORMAL;
        }
        eraseFrame--;
        eraseTool.setFrame(eraseFrame);
        Sprite drawTool = editor.editNotesButton;
        int drawFrame;
        if(editor.mode == NoteTool.DRAW) {
          drawFrame = ButtonFrame.ACTIVE;
        } else {
          drawFrame = ButtonFrame.NORMAL;
        }
        drawFrame--;
        drawTool.setFrame(drawFrame);
        Sprite moveTool = editor.moveButton;
        int moveFrame;
        if(editor.mode == NoteTool.MOVE) {
          moveFrame = ButtonFrame.ACTIVE;
        } else if(hasSelection != 0) {
          moveFrame = ButtonFrame.NORMAL;
        } else {
          moveFrame = ButtonFrame.DISABLED;
        }
        moveFrame--;
        moveTool.setFrame(moveFrame);
        Sprite resizeTool = editor.lengthButton;
        int resizeFrame;
        if(editor.mode == NoteTool.RESIZE) {
          resizeFrame = ButtonFrame.ACTIVE;
        } else if(hasSelection != 0) {
          resizeFrame = ButtonFrame.NORMAL;
        } else {
          resizeFrame = ButtonFrame.DISABLED;
        }
        resizeFrame--;
        resizeTool.setFrame(resizeFrame);
        Sprite velocityTool = editor.volumeButton;
        int velocityFrame;
        if(editor.mode == NoteTool.VELOCITY) {
          velocityFrame = ButtonFrame.ACTIVE;
        } else if(hasSelection != 0) {
          velocityFrame = ButtonFrame.NORMAL;
        } else {
          velocityFrame = ButtonFrame.DISABLED;
        }
        velocityFrame--;
        velocityTool.setFrame(velocityFrame);
        // Duplicate and repeat are re-framed only while repeat is not active, so an active repeat
        // button keeps its lit frame until its own code changes it.
        if(editor.repeatButton.frame != ButtonFrame.ACTIVE - 1) {
          Sprite copy = editor.duplicateButton;
          int copyFrame;
          if(hasSelection != 0) {
            copyFrame = ButtonFrame.NORMAL;
          } else {
            copyFrame = ButtonFrame.DISABLED;
          }
          copyFrame--;
          copy.setFrame(copyFrame);
          Sprite paste = editor.repeatButton;
          int pasteFrame;
          if(hasSelection != 0) {
            pasteFrame = ButtonFrame.NORMAL;
          } else {
            pasteFrame = ButtonFrame.DISABLED;
          }
          pasteFrame--;
          paste.setFrame(pasteFrame);
        }
        Sprite delete = editor.deleteButton;
        int deleteFrame;
        if(hasSelection != 0) {
          deleteFrame = ButtonFrame.NORMAL;
        } else {
          deleteFrame = ButtonFrame.DISABLED;
        }
        deleteFrame--;
        delete.setFrame(deleteFrame);
        Sprite transpose = editor.transposeButton;
        int transposeFrame;
        if(hasSelection != 0) {
          transposeFrame = ButtonFrame.NORMAL;
        } else {
          transposeFrame = ButtonFrame.DISABLED;
        }
        transposeFrame--;
        transpose.setFrame(transposeFrame);
        int atEnd;
        // The add-bar button is wanted when the view reaches the song end, the song is below a
        // fixed length cap, and no move, resize or velocity edit is under way. The cap is compared
        // in ticks.
        if(editor.ruler.viewEnd >= editor.studio.song.length && editor.studio.song.length < 16777216L && editor.mode != NoteTool.MOVE && editor.mode != NoteTool.RESIZE
            && editor.mode != NoteTool.VELOCITY) {
          atEnd = 1;
        } else {
          atEnd = 0;
        }
        // Fades run only after addBarReady, which is set once the view reaches the song end and
        // cleared by an add-bar tap. After adding a bar the button waits until the eased view has
        // caught up with the new end. The isAnimating checks stop a running fade from being
        // restarted every frame.
        if(editor.addBarReady) {
          if(atEnd != 0 && editor.addBarButton.alpha < 1.0F && !editor.addBarButton.isAnimating(Kinds.FADE_IN)) {
            editor.addBarButton.stopAnimations();
            editor.addBarButton.fadeIn(0.1F);
            if(!editor.studio.settings.animationsEnabled || editor.studio.playing && !editor.studio.settings.animateWhilePlaying) {
              editor.addBarButton.skipAnimations();
            }
          } else if(editor.addBarButton.alpha > 0.0F && !editor.addBarButton.isAnimating(Kinds.FADE_OUT) && atEnd == 0) {
            editor.addBarButton.stopAnimations();
            editor.addBarButton.fadeOut(0.1F);
            if(!editor.studio.settings.animationsEnabled || editor.studio.playing && !editor.studio.settings.animateWhilePlaying) {
              editor.addBarButton.skipAnimations();
            }
          }
        }
        if(editor.ruler.viewEnd >= editor.studio.song.length) {
          editor.addBarReady = true;
        }
        // The note-length and snap panel exists only for move, resize and draw. quantizeDivision 1
        // to 64 lights the matching length button, and 0 lights the off button.
        if(editor.mode == NoteTool.MOVE || editor.mode == NoteTool.RESIZE || editor.mode == NoteTool.DRAW) {
          Sprite length1 = editor.wholeNoteButton;
          int length1Frame;
          if(editor.quantizeDivision == 1) {
            length1Frame = ButtonFrame.ACTIVE;
          } else {
            length1Frame = ButtonFrame.NORMAL;
          }
          length1Frame--;
          length1.setFrame(length1Frame);
          Sprite length2 = editor.halfNoteButton;
          int length2Frame;
          if(editor.quantizeDivision == 2) {
            length2Frame = ButtonFrame.ACTIVE;
          } else {
            length2Frame = ButtonFrame.NORMAL;
          }
          length2Frame--;
          length2.setFrame(length2Frame);
          Sprite length4 = editor.quarterNoteButton;
          int length4Frame;
          if(editor.quantizeDivision == 4) {
            length4Frame = ButtonFrame.ACTIVE;
          } else {
            length4Frame = ButtonFrame.NORMAL;
          }
          length4Frame--;
          length4.setFrame(length4Frame);
          Sprite length8 = editor.eighthNoteButton;
          int length8Frame;
          if(editor.quantizeDivision == 8) {
            length8Frame = ButtonFrame.ACTIVE;
          } else {
            length8Frame = ButtonFrame.NORMAL;
          }
          length8Frame--;
          length8.setFrame(length8Frame);
          Sprite length16 = editor.sixteenthNoteButton;
          int length16Frame;
          if(editor.quantizeDivision == 16) {
            length16Frame = ButtonFrame.ACTIVE;
          } else {
            length16Frame = ButtonFrame.NORMAL;
          }
          length16Frame--;
          length16.setFrame(length16Frame);
          Sprite length32 = editor.thirtySecondNoteButton;
          int length32Frame;
          if(editor.quantizeDivision == 32) {
            length32Frame = ButtonFrame.ACTIVE;
          } else {
            length32Frame = ButtonFrame.NORMAL;
          }
          length32Frame--;
          length32.setFrame(length32Frame);
          Sprite length64 = editor.sixtyFourthNoteButton;
          int length64Frame;
          if(editor.quantizeDivision == 64) {
            length64Frame = ButtonFrame.ACTIVE;
          } else {
            length64Frame = ButtonFrame.NORMAL;
          }
          length64Frame--;
          length64.setFrame(length64Frame);
          Sprite lengthFree = editor.offButton;
          int lengthFreeFrame;
          if(editor.quantizeDivision == 0) {
            lengthFreeFrame = ButtonFrame.ACTIVE;
          } else {
            lengthFreeFrame = ButtonFrame.NORMAL;
          }
          lengthFreeFrame--;
          lengthFree.setFrame(lengthFreeFrame);
          Sprite showAll = editor.showAllButton;
          int showAllFrame;
          if(editor.showAll) {
            showAllFrame = ButtonFrame.ACTIVE;
          } else {
            showAllFrame = ButtonFrame.NORMAL;
          }
          showAllFrame--;
          showAll.setFrame(showAllFrame);
          Sprite showVelocity = editor.showVelocityButton;
          int showVelocityFrame;
          if(editor.showVelocity) {
            showVelocityFrame = ButtonFrame.ACTIVE;
          } else {
            showVelocityFrame = ButtonFrame.NORMAL;
          }
          showVelocityFrame--;
          showVelocity.setFrame(showVelocityFrame);
          Sprite snap = editor.snapButton;
          int snapFrame;
          if(editor.snap) {
            snapFrame = ButtonFrame.ACTIVE;
          } else {
            snapFrame = ButtonFrame.NORMAL;
          }
          snapFrame--;
          snap.setFrame(snapFrame);
          // The quantize button reflects a different flag per tool: stretchOn for RESIZE,
          // quantizeOn for the others.
          boolean quantize = editor.mode == NoteTool.RESIZE ? editor.stretchOn : editor.quantizeOn;
          Sprite quantizeButton = editor.quantizeButton;
          int quantizeFrame;
          if(quantize) {
            quantizeFrame = ButtonFrame.ACTIVE;
          } else {
            quantizeFrame = ButtonFrame.NORMAL;
          }
          quantizeFrame--;
          quantizeButton.setFrame(quantizeFrame);
        }
        editor.roll.needsRedraw = true;
        editor.studio.painter.enabled = true;
      }
      // Song length in m:ss, for example 125 seconds shows "2:05". The open zoom menu also raises
      // minimapDirty on every screen refresh.
      if(zoomMenuOpen) {
        int seconds = (int) studio.song.toSeconds(studio.song.length);
        lengthLabel.setText(String.format("%d:%02d", Integer.valueOf((int) MathUtils.floor(seconds / 60.0F)),
            Integer.valueOf(seconds % 60)));
        minimapDirty = true;
      }
      // The screen flag is cleared only after all toolbar frames and the mode's own refresh have
      // been applied.
      studio.dirtyScreens[Screen.TRACKS - 1] = false;
      studio.painter.enabled = true;
    }
    if(studio.trackListDirty) {
      // Content height is one row per track plus one, plus another for a filter row; when it
      // overflows, half a row of slack is added. For example 10 tracks of 60 px in 500 px give
      // 660, then 690, so maxScroll is 190.
      float visibleHeight = ruler.bounds().origin.y - Layout.size(Dim.menu_bar).height;
      float contentHeight = (studio.song.tracks.size() + 1) * Layout.dim(Dim.track_row);
      if(this.trackList.hasFilterRow) {
        contentHeight += Layout.dim(Dim.track_row);
      }
      if(contentHeight >= visibleHeight) {
        contentHeight += 0.5F * Layout.dim(Dim.track_row);
      }
      this.trackList.maxScroll = Math.max(0.0F, contentHeight - visibleHeight);
      // The list is bottom-anchored at the ruler top, and scrollPosition pushes it down by that
      // many pixels. revealSelection and the add buttons use the same geometry: rows stack upward
      // from the list's position.y.
      listPos.set(0.0F, ruler.bounds().origin.y + this.trackList.scrollPosition);
      this.trackList.setPosition(listPos);
      // Bus rows appear only in TRACKS and only when the mixer has more than one bus. The
      // tracksMode and barsMode flags tell the list how to draw its rows.
      this.trackList.showBuses = studio.mixer.busCount > 1 && mode == ViewMode.TRACKS;
      this.trackList.tracksMode = mode == ViewMode.TRACKS;
      this.trackList.barsMode = mode == ViewMode.BARS;
      this.trackList.dirty = true;
      boolean scrollable;
      if(contentHeight > visibleHeight && studio.song.tracks.size() > 0 && mode != ViewMode.NOTES) {
        scrollable = true;
      } else {
        scrollable = false;
      }
      scrollTrack.setVisible(scrollable);
      scrollThumb.setVisible(scrollable);
      if(scrollable) {
        float trackHeight = ruler.bounds().origin.y - Layout.size(Dim.menu_bar).height;
        scrollPos.set(studio.painter.screenSize.width, tabBar.bounds().origin.y - Layout.dim(Dim.ruler_height));
        scrollTrack.setPosition(scrollPos);
        scrollSize.set(Layout.dim(Dim.scrollbar_width), trackHeight);
        scrollTrack.setSize(scrollSize);
        float fraction = this.trackList.maxScroll > 0.0F ? this.trackList.scrollPosition / this.trackList.maxScroll : 0.0F;
        // Thumb height is (trackHeight / row) × trackHeight / tracks, capped at 80 % of the track.
        // For example 500 / 60 × 500 / 10 ≈ 417 is capped to 400. The thumb moves up from the
        // bottom by scroll fraction × (trackHeight − thumbHeight).
        float thumbHeight = Math.min(trackHeight / Layout.dim(Dim.track_row) * trackHeight / studio.song.tracks.size(), 0.8F * trackHeight);
        scrollPos.set(studio.painter.screenSize.width, tabBar.bounds().origin.y - Layout.dim(Dim.ruler_height) - fraction * (trackHeight - thumbHeight));
        scrollThumb.setPosition(scrollPos);
        scrollSize.set(Layout.dim(Dim.scrollbar_width), thumbHeight);
        scrollThumb.setSize(scrollSize);
      }
      if(mode == ViewMode.TRACKS) {
        MixerControls tracks = this.tracksMode;
        // top is the y just above the last row (tracks plus one, plus the filter row). The
        // add-track and add-bar buttons hang below it, so they sit just past the last row and
        // scroll with the list.
        float top = tracks.trackList.position.y - (tracks.studio.song.tracks.size() + 1) * Layout.dim(Dim.track_row);
        if(tracks.trackList.hasFilterRow) {
          top -= Layout.dim(Dim.track_row);
        }
        tracks.tmpPoint.set(Layout.rect(Dim.add_track).origin.x, Layout.rect(Dim.add_track).origin.y + top - Layout.dim(Dim.add_track_offset));
        tracks.addTrackButton.setPosition(tracks.tmpPoint);
        // Skipped while locked so the add-bar button, which a tap just used, does not jump while
        // the song grows and the ruler end eases to the new length.
        if(!tracks.locked) {
          tracks.tmpPoint.set(Layout.rect(Dim.add_bar).origin.x, MathUtils.round(top + Layout.rect(Dim.add_bar).origin.y - Layout.dim(Dim.add_track_offset)));
          tracks.addBarButton.setPosition(tracks.tmpPoint);
        }
      } else if(mode == ViewMode.BARS) {
        TrackEditMenu bars = this.barEditor;
        float top = bars.trackList.position.y - (bars.studio.song.tracks.size() + 1) * Layout.dim(Dim.track_row);
        if(bars.trackList.hasFilterRow) {
          top -= Layout.dim(Dim.track_row);
        }
        if(!bars.locked) {
          bars.addBarButton.setPosition(new Point(Layout.rect(Dim.add_bar).origin.x,
              MathUtils.round(top + Layout.rect(Dim.add_bar).origin.y)));
        }
      }
      studio.painter.enabled = true;
      studio.trackListDirty = false;
    }
    if(zoomMenuOpen && minimapDirty) {
      if(mode == ViewMode.NOTES) {
        // The key-range buttons dim to half alpha at their limits. Zoom-out dims once the range
        // reaches the full key span or max_key_range; zoom-in dims at min_key_range or below.
        int range = (int) (this.noteEditor.roll.targetMaxKey - this.noteEditor.roll.targetMinKey);
        int fullRange = this.noteEditor.roll.maxKey - this.noteEditor.roll.minKey;
        layoutZoomOut.setAlpha(range < fullRange && !(range >= Layout.dim(Dim.max_key_range)) ? 1.0F : 0.5F);
        layoutZoomIn.setAlpha(range <= Layout.dim(Dim.min_key_range) ? 0.5F : one);
      }
      // Width × tick / length maps song time into the minimap. Length is floored at 1 so an empty
      // song does not divide by zero. The shades cover 0..viewStart and viewEnd..length in the
      // same scale.
      minimapPos.set(0.0F, Layout.rect(Dim.minimap).origin.y);
      // WaveformView x is origin + width * tick / length. For example, width 300, length 7680 and
      // loopStart 1920 place the marker 75 px in.
      minimapPos.x = Layout.rect(Dim.minimap).origin.x + Layout.rect(Dim.minimap).size.width * studio.song.loopStart / Math.max(1L, studio.song.length);
      minimapLoopStart.setPosition(minimapPos);
      minimapPos.x = Layout.rect(Dim.minimap).origin.x + Layout.rect(Dim.minimap).size.width * studio.song.loopEnd / Math.max(1L, studio.song.length);
      minimapLoopEnd.setPosition(minimapPos);
      minimapPos.x = Layout.rect(Dim.minimap).origin.x + Layout.rect(Dim.minimap).size.width * studio.song.playTick / Math.max(1L, studio.song.length);
      minimapPlayhead.setPosition(minimapPos);
      minimapSize.set(0.0F, Layout.rect(Dim.minimap).size.height);
      minimapSize.width = Layout.rect(Dim.minimap).size.width * ruler.viewStart / Math.max(1L, studio.song.length);
      minimapLeftShade.setSize(minimapSize);
      minimapSize.width = Layout.rect(Dim.minimap).size.width * (studio.song.length - ruler.viewEnd) / Math.max(1L, studio.song.length);
      minimapRightShade.setSize(minimapSize);
      minimapDirty = false;
    }
  }

  /**
   * Keeps the targets inside [0, length] with a span of at least 48 ticks. It then redoes the
   * ruler layout, places the loop markers and tint, and raises the playhead, list and screen flags
   * so the rest of update() follows the new view.
   */
  final void updateRuler() {
    if(ruler.targetEnd > studio.song.length) {
      ruler.targetEnd = studio.song.length;
      ruler.setEnd(ruler.targetEnd);
    }
    if(mode != ViewMode.NOTES) {
      int barsMode = ViewMode.BARS;
    }
    // The 48-tick floor is kept by moving the start back. For example targets 980..1000 become
    // 952..1000, while an end below 48 gives a start of 0 and a shorter span.
    if(ruler.targetEnd - ruler.targetStart < 48L) {
      ruler.targetStart = Math.max(0L, ruler.targetEnd - 48L);
      ruler.setStart(ruler.targetStart);
    }
    ruler.markDirty(true);
    ruler.layout();
    float left = ruler.position.x;
    float markerY = ruler.bounds().origin.y - Layout.dim(Dim.marker_offset);
    markerPos.set(MathUtils.floor(ruler.tickToX(studio.song.loopStart) + left), markerY);
    float startX = MathUtils.floor(ruler.tickToX(studio.song.loopStart) + left);
    // The start marker stays visible until its whole width has left the ruler on the left. For
    // example with the ruler at x 80 and a 20-px marker, x 70 is still shown: it is cropped by 10
    // px and drawn at 80.
    loopStartMarker.setVisible(startX >= left - loopStartMarker.size.width && startX < painter.screenSize.width);
    if(loopStartMarker.visible && startX < left) {
      loopStartMarker.setCrop(true, new Point(left - startX, 0.0F));
      startX = left;
    } else {
      loopStartMarker.setCrop(false, new Point(0.0F, 0.0F));
    }
    loopStartMarker.setPosition(new Point(startX, markerY));
    // Start positions use floor and the end uses ceil, so the tinted area always reaches both
    // markers without a gap.
    markerPos.x = MathUtils.ceil(ruler.tickToX(studio.song.loopEnd) + left);
    loopEndMarker.setPosition(markerPos);
    // The tint runs from the start marker to the end marker, cut at both ruler edges, so a loop
    // wider than the view fills only the visible part.
    float areaStart = Math.max(loopStartMarker.position.x, left);
    float areaEnd = Math.min(loopEndMarker.position.x, left + ruler.size.width);
    markerPos.x = areaStart;
    loopArea.setPosition(markerPos);
    loopSize.set(areaEnd - areaStart, ruler.size.height);
    loopArea.setSize(loopSize);
    if(mode == ViewMode.NOTES) {
      noteEditor.roll.needsRedraw = true;
    }
    if(zoomMenuOpen) {
      minimapDirty = true;
    }
    studio.dirtyScreens[Screen.TRACKS - 1] = true;
    studio.playheadDirty = true;
    studio.trackListDirty = true;
    studio.painter.enabled = true;
    studio.rulerDirty = false;
  }

  /**
   * Scrolls the list only if the selected row is fully out of view. That means it lies entirely
   * above the menu bar's lower edge or begins below the ruler top, so a partly visible row is left
   * alone.
   */
  final void revealSelection() {
    float rowHeight = Layout.dim(Dim.track_row);
    int row;
    if(trackList.filterSelected) {
      // The filter row comes right after the tracks, so its index is the track count. A track's
      // row is its trackNumber minus one.
      row = studio.song.tracks.size();
    } else {
      row = studio.song.selectedTrack().trackNumber - 1;
    }
    float listTop = trackList.position.y;
    row++;
    // After the increment row is one-based, so rowTop is the row's upper edge: the list's anchor y
    // minus row × rowHeight.
    float rowTop = listTop - row * rowHeight;
    if(rowHeight + rowTop <= Layout.size(Dim.menu_bar).height || rowTop >= ruler.bounds().origin.y) {
      trackList.scrollToSelection();
    }
    studio.revealSelection = false;
  }

  /**
   * savedViewStart/End take the reset range, so a later return from NOTES restores this view
   * rather than one from before the reset.
   */
  final void resetRuler() {
    ruler.reset();
    ruler.savedViewStart = ruler.targetStart;
    ruler.savedViewEnd = ruler.targetEnd;
    studio.resetRuler = false;
  }

  /**
   * Does nothing while recording. Otherwise it pauses playback once per gesture and moves the song
   * to the tick under the finger, clamped to [0, length]. When the finger is over the ruler it
   * previews audible notes near that tick, at most one burst per 0.1 s.
   */
  final void scrubToTouch() {
    if(!this.studio.recording) {
      if(this.studio.playing && !scrubPausedPlayback) {
        scrubPausedPlayback = true;
        this.studio.pause();
      }
      float width = this.studio.painter.screenSize.width - Layout.dim(Dim.ruler_left) - Layout.dim(Dim.ruler_right);
      this.studio.song.setPosition((int) MathUtils.clamp(0.0F, ruler.xToTick(this.studio.touches.current.position.x - ruler.position.x), this.studio.song.length));
      this.studio.playheadDirty = true;
      this.studio.scrub();
      if(this.studio.touches.current.position.x >= ruler.position.x) {
        // The preview window is playTick ± radius, where radius is the ticks per screen pixel but
        // at most half a beat. For example length 7680 over 600 px gives 12.8, so 12 ticks.
        int radius = (int) Math.min(this.studio.song.length / width, this.studio.song.ticksPerBeat / 2);
        AppModel studio = this.studio;
        long from = this.studio.song.playTick - radius;
        long to = radius + this.studio.song.playTick;
        int size = studio.song.tracks.size();
        for(int index = 0; index < size; index++) {
          Track track;
          try {
            track = studio.song.tracks.get(index);
          } catch (IndexOutOfBoundsException e) {
            continue;
          }
          // A track is audible when it is unmuted with no solo active, or soloed while any solo is
          // active; empty tracks are skipped. Instrument tracks whose last note starts before the
          // window are skipped too. Audio tracks are kept because a long clip can still be
          // sounding.
          if((!track.muted && studio.song.soloCount == 0 || studio.song.soloCount != 0 && track.solo) && !track.notes.isEmpty()) {
            try {
              long lastTick = track.notes.last().start;
              if(track.mode != TrackType.AUDIO && lastTick < from) {
                continue;
              }
            } catch (NoSuchElementException e) {}
            for(Note note : (Iterable<Note>) track.notes) {
              // Once 0.1 s has not passed since the last preview, the method returns at the first
              // candidate note without updating lastScrubTime. The throttle is therefore measured
              // from the last burst that actually played.
              if(note.start <= to) {
                // Throttle scrub previews to one burst per 0.1 s
                if(!(Clock.secondsSince(studio.lastScrubTime) < 0.1F)) {
                  if(track.mode == TrackType.AUDIO) {
                    if(note.start + note.length >= from) {
                      // The clip is entered at the window's middle (the playhead) minus the note
                      // start, converted to seconds. It is played only if that point lies before
                      // the end of the sound.
                      long offset = (long) (from + 0.5 * (to - from)) - note.start;
                      float seconds = studio.song.toSeconds(offset);
                      if(track.sound != null && seconds < track.sound.getLengthSec()) {
                        InstrumentManager audio = studio.audio;
                        if(track != null && track.sound != null) {
                          Jni.Xound instance = Jni.Xound.getInstance();
                          PooledParams pooled = null;
                          try {
                            pooled = audio.obtainParams();
                            Jni.PlaybackParams params = (Jni.PlaybackParams) pooled.params;
                            params.trackId = track.serial;
                            params.instrId = Constants.kSourceIdNil;
                            params.noteId = 1;
                            params.key = Constants.kSourceIdNil;
                            params.sampleBaseKey = Constants.kSourceIdNil;
                            params.trackGain = 1.0F;
                            params.eventGain = 0.3F;
                            params.gain = params.trackGain * params.eventGain;
                            params.initialGain = 0.0F;
                            params.pan = 0.0F;
                            // inPoint converts that offset to samples at the engine rate. Gain is
                            // a fixed 0.3 with a short attack and 0.3 release, and releasing
                            // starts the sound already in release so it fades out by itself.
                            params.inPoint = (long) (seconds * instance.engine.getSampleRate());
                            params.attack = 0.01F;
                            params.release = 0.3F;
                            params.releasing = true;
                            params.pitchbend = 0.0F;
                            params.pitchbendOffset = 0.0F;
                            params.pitchbendRange = 24.0F;
                            params.priority = 0;
                            params.triggerNow = true;
                            Jni.Xound.getInstance().playSound(params, track.sound, audio.bus(track.transpose));
                          } finally {
                            ObjectPool.release(pooled);
                          }
                        }
                      }
                    }
                    continue;
                  }
                  // Instrument notes sound only if they start inside the window and that note id
                  // is not already playing on this track. A loaded source, a non-zero source gain
                  // and a zone for the pitch are required too.
                  if(note.start >= from) {
                    InstrumentManager audio = studio.audio;
                    int noteId = note.id;
                    if(track != null && note != null) {
                      Jni.Xound instance;
                      Jni.Xound xound = instance = Jni.Xound.getInstance();
                      if(!instance.player.isSourcePlaying(track.serial, Constants.kSourceIdAll, noteId,
                          Constants.kSourceIdAll) && track != null && track.source != null && track.source.isLoaded()
                          && !(track.source.zoomX <= 0.0F)) {
                        Clip zone = track.source.zoneFor(note.pitch);
                        if(zone != null) {
                          Sound sound = zone.sound;
                          if(sound != null && sound.isLoaded() && !(zone.gain <= 0.0F)) {
                            PooledParams pooled = null;
                            try {
                              pooled = audio.obtainParams();
                              Jni.PlaybackParams params = (Jni.PlaybackParams) pooled.params;
                              params.trackId = track.serial;
                              params.instrId = (int) track.source.lastUpdate;
                              params.noteId = noteId;
                              params.key = note.pitch;
                              params.sampleBaseKey = zone.baseKey;
                              params.trackGain = 1.0F;
                              float gain = track.source.zoomX * zone.gain;
                              // eventGain scales velocity from 0..127 by the source and zone gain
                              // and the fixed 0.3. For example velocity 127 with both gains 1
                              // gives 0.3.
                              params.eventGain = note.velocity * gain * 0.3F / 127.0F;
                              params.gain = params.trackGain * params.eventGain;
                              params.initialGain = 0.0F;
                              params.pan = 0.0F;
                              params.inPoint = (long) (track.offset * sound.getBufferLength()
                                  + zone.offsetRatio * sound.getSampleRate());
                              // An in-point within two samples of the buffer end plays nothing.
                              // continue moves to the next note; the pooled params are still
                              // released by the finally block.
                              if(params.inPoint >= sound.getBufferLength() - 2L) {
                                continue;
                              }
                              params.attack = params.inPoint > 0L ? Constants.kAttackTimeMin
                                  : 0.0F;
                              params.release = 0.3F;
                              params.releasing = true;
                              params.pitchbend = 0.0F;
                              params.pitchbendOffset = 0.0F;
                              params.pitchbendRange = 24.0F;
                              params.priority = 0;
                              params.triggerNow = true;
                              xound.playSound(params, sound, audio.bus(track.transpose));
                            } finally {
                              ObjectPool.release(pooled);
                            }
                          }
                        }
                      }
                    }
                  }
                  continue;
                }
                return;
              }
              // The first note starting after the window ends the scan of this track.
              break;
            }
          }
        }
        // Stamped only when the scan ran through every track without the throttle return, which
        // opens the next 0.1 s window.
        studio.lastScrubTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * Closes the zoom menu, then stops if playing and plays if not.
   */
  private void togglePlay() {
    if(zoomMenuOpen) {
      setZoomMenuOpen(false);
    }
    if(studio.playing) {
      if(zoomMenuOpen) {
        setZoomMenuOpen(false);
      }
      if(!studio.playing) {
        studio.song.rewind();
        studio.playheadDirty = true;
      } else {
        studio.stop();
      }
    } else {
      studio.play();
    }
    // Following the playhead is turned off when playback is toggled during bar move/copy/insert or
    // note draw/move/resize/velocity. The view then stays on the edit instead of jumping.
    if(mode == ViewMode.BARS && (barEditor.mode == BarTool.MOVE || barEditor.mode == BarTool.COPY || barEditor.mode == BarTool.INSERT)
        || mode == ViewMode.NOTES && (noteEditor.mode == NoteTool.DRAW || noteEditor.mode == NoteTool.MOVE || noteEditor.mode == NoteTool.RESIZE || noteEditor.mode == NoteTool.VELOCITY)) {
      studio.followPlayhead = false;
    }
  }

  /**
   * Any open dialog makes this a no-op. Otherwise recording is finished and playback stopped
   * before undoing. Undo runs at once when immediate, when quickUndo is on, when only redo steps
   * exist, or when the last action is one of the listed quick kinds. All other undos run on a new
   * thread through UndoTask.
   */
  final void undo(boolean immediate) {
    int no = 0;
    undoPressTime = 0L;
    if(studio.dialogs.open.size() <= 0) {
      if(studio.recording) {
        studio.finishRecording();
        studio.stop();
      } else if(studio.playing) {
        studio.stop();
      }
      if(studio.undoCount() != 0 || studio.redoCount() != 0) {
        if(zoomMenuOpen) {
          setZoomMenuOpen(false);
        }
        if(mode == ViewMode.NOTES && noteEditor.mode == NoteTool.DRAW) {
          noteEditor.cancelDraw();
        }
        // The targets and song length are taken before the undo so the pre-undo view is available
        // once the state has changed.
        undoViewStart = ruler.targetStart;
        undoViewEnd = ruler.targetEnd;
        undoSongLength = studio.song.length;
        int action = studio.lastUndoAction();
        int instant = studio.quickUndo || studio.undoCount() == 0 || action == UndoAction.TEMPO || action == UndoAction.LOOP || action == UndoAction.ADD_NOTES || action == UndoAction.RESIZE_NOTES || action == UndoAction.DELETE_NOTES
            || action == UndoAction.MOVE_NOTES || action == UndoAction.VELOCITY || action == UndoAction.MOVE_BARS && mode == ViewMode.BARS || action == UndoAction.PASTE_BARS || action == UndoAction.FILTER ? 1 : no;
        // The background path shows the button's active frame through setFrame with a 0.5 second
        // argument; the direct path sets it plainly and calls studio.undo() on this thread.
        if(!immediate && instant == 0) {
          undoButton.setFrame(ButtonFrame.ACTIVE - 1, 0.5F);
          new Thread(new UndoTask(this)).start();
        } else {
          undoButton.setFrame(ButtonFrame.ACTIVE - 1);
          studio.undo();
        }
      }
    }
  }

  /**
   * Lights the tempo button through the same two-argument setFrame and opens the TEMPO dialog with
   * empty title and text.
   */
  private void openTempoDialog() {
    tempoButton.setFrame(ButtonFrame.ACTIVE - 1, 0.5F);
    studio.dialogs.show(AlertType.TEMPO, "", "");
  }

  /**
   * At 4 bars or fewer the view jumps to a fixed tick span: 48 ticks in NOTES or BARS, 192 in
   * TRACKS. Above 4 bars it goes to a quarter of the bars, rounded, at least 1. For example 16
   * bars of 1920 ticks become 4, so each end moves in by 11520 ticks.
   */
  private void zoomIn() {
    float bars = (float) (ruler.targetEnd - ruler.targetStart) / studio.song.ticksPerBar;
    float targetBars = bars <= 4.0F ? mode == ViewMode.NOTES ? 48.0F / studio.song.ticksPerBar : mode == ViewMode.BARS ? 48.0F / studio.song.ticksPerBar : 192.0F / studio.song.ticksPerBar
        : MathUtils.round(Math.max(1.0F, bars * 0.25F));
    long shrink = (long) (ruler.targetEnd - ruler.targetStart - targetBars * studio.song.ticksPerBar);
    ruler.targetStart = ruler.targetStart + shrink / 2L;
    ruler.targetEnd = ruler.targetEnd - shrink / 2L;
    studio.dirtyScreens[Screen.TRACKS - 1] = true;
    studio.rulerDirty = true;
  }

  /**
   * Zoom out targets four times the visible bars, rounded and capped at the bar count, grown
   * evenly on both sides. For example 2 bars of 1920 ticks become 8 bars: grow is (15360 − 3840) /
   * 2 = 5760 per side, clipped to 0 and to the song length.
   */
  private void zoomOut() {
    long span = (long) (Math.min(MathUtils.round((float) (ruler.targetEnd - ruler.targetStart) / studio.song.ticksPerBar * 4.0F), studio.song.barCount)
        * studio.song.ticksPerBar);
    long grow = Math.max(1L, (span - (ruler.targetEnd - ruler.targetStart)) / 2L);
    ruler.targetStart = grow <= ruler.targetStart ? ruler.targetStart - grow : 0L;
    ruler.targetEnd = Math.min(grow + ruler.targetEnd, studio.song.length);
    // If a clipped side left the span short, the other side takes up the rest: at the song start
    // the end extends to span, at the song end the start moves back.
    if(ruler.targetEnd - ruler.targetStart < span) {
      if(ruler.targetStart == 0L) {
        ruler.targetEnd = Math.min(span, studio.song.length);
      } else if(ruler.targetEnd == studio.song.length) {
        ruler.targetStart = Math.max(0L, studio.song.length - span);
      }
    }
    studio.dirtyScreens[Screen.TRACKS - 1] = true;
    studio.rulerDirty = true;
  }

  /**
   * Centres the view on the touch. The visible window's width is the minimap width minus both
   * shades, and half of it is subtracted from the finger x. For example a 300-px minimap, length
   * 7680, a 75-px window and a touch 150 px in give x 112.5, so targets 2880..4800. The span is
   * kept and the start moved back if the end would pass the song end.
   */
  private void scrollMinimapToTouch() {
    float width = Layout.rect(Dim.minimap).size.width;
    float x = MathUtils.clamp(0.0F,
        studio.touches.current.position.x - Layout.rect(Dim.minimap).origin.x - 0.5F * (minimap.size.width - minimapLeftShade.size.width - minimapRightShade.size.width), width);
    long span = ruler.targetEnd - ruler.targetStart;
    ruler.targetStart = (long) (x * studio.song.length / width);
    if(ruler.targetStart + span > studio.song.length) {
      ruler.targetStart = studio.song.length - span;
    }
    ruler.targetEnd = span + ruler.targetStart;
    studio.followPlayhead = false;
    studio.dirtyScreens[Screen.TRACKS - 1] = true;
    studio.rulerDirty = true;
  }

  /**
   * Checks are made in priority order: the hint's OK button, the open zoom menu, the loop markers,
   * the ruler strip, the undo button, then the mode's own handling. The first match wins, so a
   * marker overlapping the ruler takes the touch before scrubbing.
   */
  public final void onTouchDown() {
    boolean yes = true;
    boolean no = false;
    TouchEvent touch = studio.touches.current;
    dragLoopStart = false;
    dragLoopEnd = false;
    scrubPausedPlayback = false;
    undoPressTime = 0L;
    if(hintVisible) {
      if(hintOkButton.bounds().contains(touch.position)) {
        showHint(false);
      }
    } else if(zoomMenuOpen) {
      if(Layout.rect(Dim.minimap).contains(touch.position)) {
        scrollMinimapToTouch();
      } else if(mode == ViewMode.NOTES && touch.position.y > Layout.size(Dim.menu_bar).height && touch.position.x < Layout.dim(Dim.keyboard_width)) {
        this.noteEditor.onTouchDown();
      }
    } else if(loopEndMarker.bounds().contains(touch.position) && loopEndMarker.visible && loopStartMarker.bounds().contains(touch.position) && loopStartMarker.visible) {
      dragLoopStart = touch.position.x > ruler.bounds().origin.x + ruler.size.width * 0.5F;
      dragLoopEnd = dragLoopStart ? false : yes;
    } else if(loopEndMarker.bounds().contains(touch.position) && loopEndMarker.visible) {
      dragLoopEnd = true;
    } else if(loopStartMarker.bounds().contains(touch.position) && loopStartMarker.visible) {
      dragLoopStart = true;
    } else if(touch.position.y >= ruler.bounds().origin.y && touch.position.y <= ruler.position.y && !barEditor.modal && rulerGroup.visible) {
      if(studio.touches.countIn(ruler.bounds()) > 1) {
        studio.touches.ignore(touch.event);
      } else if(rulerLeft.bounds().contains(touch.position) && mode != ViewMode.NOTES) {
        if(Clock.secondsSince(lastRulerTap) < 0.5F) {
          openTempoDialog();
        }
        lastRulerTap = System.currentTimeMillis();
      } else {
        scrubToTouch();
      }
    } else if(undoButton.bounds().contains(touch.position) && undoButton.frame != ButtonFrame.DISABLED - 1 && !barEditor.modal) {
      undoPressTime = System.currentTimeMillis();
      XMSActivity.post(new UndoHoldCheck(this));
    } else if(mode == ViewMode.TRACKS) {
      MixerControls tracks = this.tracksMode;
      TouchEvent tracksTouch = tracks.studio.touches.current;
      // Every touch starts with the mixer's gesture flags cleared. onTouchMove decides from the
      // first movement whether it becomes a scroll or swipe, and recolour or reorder are set
      // elsewhere.
      tracks.swiping = false;
      tracks.scrolling = false;
      tracks.recoloring = false;
      tracks.reordering = false;
      tracks.pressTime = 0L;
      if(tracksTouch.position.y < tracks.header.size.height) {
        if(tracks.muteButton.visible && tracks.muteButton.bounds().contains(tracksTouch.position)) {
          // On the filter row the mute button drives the filter. If the filter is off it is
          // switched on with transport disabled. If it is already on, transport.enabled toggles,
          // and turning it on starts filter recording.
          if(tracks.trackList.filterSelected) {
            if(tracks.studio.audio.filter.isEnabled()) {
              tracks.studio.song.transport.enabled = !tracks.studio.song.transport.enabled ? true : no;
              if(tracks.studio.song.transport.enabled) {
                tracks.studio.startFilterRecording();
              }
            } else {
              tracks.studio.audio.filter.setEnabled(true);
              tracks.studio.song.transport.enabled = false;
            }
          } else {
            // A track muted during playback has its voices stopped at once and the mixer updated,
            // so it falls silent without waiting for notes to end.
            tracks.studio.song.toggleMute(tracks.studio.song.selectedTrack);
            Track track = tracks.studio.song.selectedTrack();
            if(tracks.studio.playing && track.muted) {
              Jni.Xound.getInstance().player
                  .stopSources(track.serial, Constants.kSourceIdAll, Constants.kSourceIdAll,
                  Constants.kSourceIdAll, Constants.Urgency.StopNow);
              tracks.studio.mixer.update();
            }
          }
          tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
          tracks.studio.modified = true;
        } else if(tracks.soloButton.visible && tracks.soloButton.bounds().contains(tracksTouch.position)) {
          // Solo changes are made with audio held. Tracks audible beforehand are recorded first;
          // after the toggle, if any track is soloed, those that were audible and are not soloed
          // have their voices stopped at once.
          if(tracks.soloButton.frame != ButtonFrame.DISABLED - 1) {
            boolean playing = tracks.studio.playing;
            if(playing) {
              tracks.studio.holdAudio(true);
            }
            // wasAudible is indexed by slot, which counts only tracks actually read. Both passes
            // skip the same failed reads, so the slots line up between the two loops.
            boolean[] wasAudible = new boolean[tracks.studio.song.tracks.size()];
            if(playing) {
              int size = tracks.studio.song.tracks.size();
              int slot = 0;
              for(int index = 0; index < size; index++) {
                Track track;
                try {
                  track = tracks.studio.song.tracks.get(index);
                } catch (IndexOutOfBoundsException e) {
                  continue;
                }
                if(!track.muted && (tracks.studio.song.soloCount == 0 || track.solo)) {
                  wasAudible[slot] = true;
                }
                slot++;
              }
            }
            tracks.studio.song.toggleSolo(tracks.studio.song.selectedTrack);
            if(playing && tracks.studio.song.soloCount > 0) {
              tracks.studio.mixer.update();
              int size = tracks.studio.song.tracks.size();
              int slot = 0;
              for(int index = 0; index < size; index++) {
                Track track;
                try {
                  track = tracks.studio.song.tracks.get(index);
                } catch (IndexOutOfBoundsException e) {
                  continue;
                }
                if(!track.solo && wasAudible[slot]) {
                  Jni.Xound.getInstance().player
                      .stopSources(track.serial, Constants.kSourceIdAll, Constants.kSourceIdAll,
                      Constants.kSourceIdAll, Constants.Urgency.StopNow);
                }
                slot++;
              }
            }
            if(playing) {
              tracks.studio.holdAudio(false);
            }
            tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
            tracks.studio.modified = true;
          }
        } else if(tracks.outputButton.visible && tracks.outputButton.bounds().contains(tracksTouch.position)) {
          if(!tracks.trackList.filterSelected) {
            Track track = tracks.studio.song.selectedTrack();
            // Each tap moves the output value through 0, 1, 3 and back to 0, skipping 2: (3 + 1) %
            // 4 gives 0 and 1 + 1 gives 2, which becomes 3.
            track.transpose = (track.transpose + 1) % 4;
            if(track.transpose == 2) {
              track.transpose = 3;
            }
            tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
            tracks.studio.modified = true;
          }
        } else if(tracks.instrumentButton.visible && tracks.instrumentButton.bounds().contains(tracksTouch.position)) {
          tracks.openInstrument();
        } else if(tracks.duplicateButton.visible && tracks.duplicateButton.bounds().contains(tracksTouch.position) && tracks.duplicateButton.frame != ButtonFrame.DISABLED - 1) {
          // Duplication is refused at 127 tracks with a message dialog. Otherwise an undo point is
          // pushed, and instrument tracks copy the source while audio tracks copy the sound file
          // under a new name.
          if(tracks.studio.song.tracks.size() >= 127) {
            tracks.studio.dialogs.show(AlertType.MESSAGE, "Track limit reached",
                String.format("A song cannot have more than %d tracks.", Integer.valueOf(127)));
          } else {
            tracks.studio.pushUndo(UndoAction.DUPLICATE_TRACK, tracks.studio.song.selectedTrack + 1);
            Track source = tracks.studio.song.selectedTrack();
            Track copy;
            if(source.mode == TrackType.INSTRUMENT) {
              copy = tracks.studio.addInstrumentTrack(source.mode, source.source);
            } else {
              if(source.mode != TrackType.AUDIO) {
                return;
              }
              if(source.sound != null) {
                FileUtil files = tracks.studio.files;
                File file = FileUtil.copyName(new File(source.sound.getPath()));
                FileUtil sameFiles = tracks.studio.files;
                FileUtil.copy(new File(source.sound.getPath()), file);
                copy = tracks.studio.addAudioTrack(file);
                copy.reloadAudio();
              } else {
                copy = tracks.studio.addAudioTrack(null);
              }
            }
            // The copy is appended last and then moved by source.trackNumber − last. Since
            // trackNumber is one-based, this lands it directly after the source, for example from
            // index 5 to index 2 when the source is track 2.
            int last = tracks.studio.song.tracks.size() - 1;
            int offset = source.trackNumber - last;
            tracks.studio.song.moveTrack(tracks.studio.song.tracks.size() - 1, offset);
            tracks.studio.song.renumber();
            if(tracks.studio.playing) {
              copy.muted = true;
            }
            Song song = tracks.studio.song;
            Song.copyNotes(source, copy);
            Song sameSong = tracks.studio.song;
            Song.copyEvents(source, copy);
            // Notes, events and settings are copied and then mute and solo are cleared. The
            // source's solo (or else mute) state is then reapplied through toggleSolo/toggleMute,
            // so the song's solo count stays consistent.
            copy.copySettingsFrom(source);
            copy.muted = false;
            copy.solo = false;
            if(source.solo) {
              tracks.studio.song.toggleSolo(copy.trackNumber - 1);
            } else if(source.muted) {
              tracks.studio.song.toggleMute(copy.trackNumber - 1);
            }
            // The copy's hue is shifted by 0.05 and wrapped into 0..0.8, so 0.78 becomes 0.83 and
            // then 0.03. This keeps the copy's colour distinct from the source's.
            Hsv hsv = Painter.toHsv(source.color);
            hsv.hue += 0.05F;
            if(hsv.hue > 0.8F) {
              hsv.hue -= 0.8F;
            } else if(hsv.hue < 0.0F) {
              hsv.hue += 0.8F;
            }
            copy.color = Painter.fromHsv(hsv);
            tracks.studio.selectTrack(copy.trackNumber - 1);
            tracks.trackList.scrollToSelection();
            tracks.studio.updateTracks();
            tracks.studio.touches.cancelAll();
            tracks.trackList.refresh();
            tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
          }
        } else if(tracks.deleteButton.visible && tracks.deleteButton.bounds().contains(tracksTouch.position) && tracks.deleteButton.frame != ButtonFrame.DISABLED - 1) {
          // Deletion always goes through a dialog. The wording depends on whether the filter row,
          // an audio track or an instrument track is selected, and an instrument track's note
          // count is included when it has notes.
          if(tracks.trackList.filterSelected) {
            tracks.studio.dialogs.show(AlertType.CLEAR_FILTER, "Clear the filter track?", "Delete the recorded filter effect events?");
          } else if(tracks.studio.song.selectedTrack().mode == TrackType.AUDIO) {
            tracks.studio.dialogs.show(AlertType.DELETE_TRACK, "Delete the audio track?",
                "The source audio file will remain in the Audio folder.");
          } else {
            String message = !tracks.studio.song.selectedTrack().notes.isEmpty()
                ? String.format(Locale.US,
                "Delete will remove the selected track,\nclear will delete its %d notes.",
                Integer.valueOf(tracks.studio.song.selectedTrack().notes.size())) : "The track is empty. Delete it?";
            tracks.studio.dialogs.show(AlertType.DELETE_TRACK, "Delete or clear the track?", message);
          }
        } else if(tracks.volumeSlider.visible && tracks.volumeSlider.touchArea.contains(tracksTouch.position)) {
          tracks.dragVolume();
        } else if(tracks.panSlider.visible && tracks.panSlider.touchArea.contains(tracksTouch.position)) {
          tracks.dragPan();
        }
      } else if(tracksTouch.position.y < tracks.ruler.bounds().origin.y && tracksTouch.position.y > tracks.header.size.height && tracksTouch.position.x > tracks.trackList.position.x + Layout.rect(Dim.track_icon).origin.x
          && tracksTouch.position.x < tracks.trackList.position.x + Layout.rect(Dim.track_icon).origin.x + Layout.rect(Dim.track_icon).size.width && tracks.trackList.rowAt(tracksTouch.position) < tracks.studio.song.tracks.size()) {
        tracks.pressTime = System.currentTimeMillis();
        XMSActivity.post(new FadeInTask(tracks));
      }
    } else if(mode == ViewMode.BARS) {
      barEditor.onTouchDown();
    } else if(mode == ViewMode.NOTES) {
      this.noteEditor.onTouchDown();
    }
  }

  /**
   * Touch moves are ignored while the bar editor is modal. A horizontal drag on the tab bar, or
   * right of the keyboard with the zoom menu open, pans or pinch-zooms time; other moves go
   * through the same priority as touch down.
   */
  public final void onTouchMove() {
    TouchEvent touch = this.studio.touches.current;
    // Sliding off the undo button cancels the hold check, so lifting elsewhere neither holds nor
    // taps undo.
    if(undoButton.bounds().contains(touch.start) && !undoButton.bounds().contains(touch.position)) {
      undoPressTime = 0L;
    }
    if(!this.barEditor.modal) {
      int onTabBar;
      if(touch.horizontal && tabBar.bounds().contains(touch.start) && tabBar.bounds().contains(touch.position)) {
        onTabBar = 1;
      } else {
        onTabBar = 0;
      }
      int onKeyboard = touch.horizontal && zoomMenuOpen && keyboardArea.contains(touch.start) ? 1 : 0;
      // Two fingers in the tab bar also latch the flag, even before either has moved horizontally,
      // so a pinch started there is not taken as a button tap on release.
      pinchOnTabBar = pinchOnTabBar || onTabBar != 0 || this.studio.touches.countIn(tabBar.bounds()) == 2;
      if(onTabBar == 0 && onKeyboard == 0) {
        if(!hintVisible) {
          if(zoomMenuOpen) {
            // With the zoom menu open, drags starting on the minimap keep moving the view. In
            // NOTES, drags on the keyboard column go to the piano roll; every other drag is
            // ignored while the menu is open.
            if(Layout.rect(Dim.minimap).contains(touch.start)) {
              scrollMinimapToTouch();
            } else if(mode == ViewMode.NOTES && touch.start.y > Layout.size(Dim.menu_bar).height && touch.start.y < tabBar.bounds().origin.y && touch.start.x < Layout.dim(Dim.keyboard_width)) {
              noteEditor.onTouchMove();
            }
          } else if(dragLoopStart) {
            // Loop edits snap the finger's tick with studio.snapTick. The start stays between 0
            // and one beat before the loop end.
            long tick = this.studio.snapTick(ruler.xToTick(this.studio.touches.current.position.x - ruler.position.x));
            this.studio.song.setLoopStart((long) MathUtils.clamp(0.0F, tick, this.studio.song.loopEnd - this.studio.song.ticksPerBeat));
            this.studio.rulerDirty = true;
            this.studio.modified = true;
          } else if(dragLoopEnd) {
            long tick = this.studio.snapTick(ruler.xToTick(this.studio.touches.current.position.x - ruler.position.x));
            // With the view at the song end, a finger inside the rightmost loop_end_zone fraction
            // of the screen puts the loop end exactly at the song length. Otherwise the end stays
            // between one beat after the loop start and the length.
            if((ruler.viewEnd >= this.studio.song.length ? 1 : 0) != 0
                && this.studio.touches.current.position.x > this.studio.painter.screenSize.width * (1.0F - Layout.dim(Dim.loop_end_zone))) {
              this.studio.song.setLoopEnd(this.studio.song.length);
            } else {
              this.studio.song.setLoopEnd((long) MathUtils.clamp(this.studio.song.loopStart + this.studio.song.ticksPerBeat, tick,
                  this.studio.song.length));
            }
            this.studio.rulerDirty = true;
            this.studio.modified = true;
          } else if(ruler.bounds().contains(touch.start) && rulerGroup.visible && touch.horizontal) {
            scrubToTouch();
          } else if(mode == ViewMode.TRACKS) {
            MixerControls tracks = this.tracksMode;
            TouchEvent tracksTouch = tracks.studio.touches.current;
            // The first movement of a mixer touch in the row area fixes the gesture: vertical
            // becomes scrolling and horizontal becomes swiping. Both cancel the long-press timer,
            // which is also cancelled on every later move.
            if(!tracks.scrolling && !tracks.swiping && !tracks.recoloring && !tracks.reordering) {
              if(tracksTouch.start.y < tracks.ruler.bounds().origin.y && tracksTouch.start.y > tracks.header.size.height) {
                if(tracksTouch.vertical) {
                  tracks.scrolling = true;
                  tracks.pressTime = 0L;
                } else if(tracksTouch.horizontal) {
                  tracks.swiping = true;
                  tracks.pressTime = 0L;
                }
              }
            } else {
              tracks.pressTime = 0L;
            }
            // While reordering, the selected track moves to the row under the finger with audio
            // held. A finger in the bottom 4 % near the ruler scrolls by 0.2 row per move, as does
            // one in a 4 % band under the header, within 0 and maxScroll minus one row.
            if(tracks.reordering) {
              Point position = tracks.studio.touches.current.position;
              int row = tracks.trackList.rowAt(position);
              if(row != tracks.studio.song.selectedTrack) {
                boolean playing = tracks.studio.playing;
                if(playing) {
                  tracks.studio.holdAudio(true);
                }
                tracks.studio.song.moveTrack(tracks.studio.song.selectedTrack, row - tracks.studio.song.selectedTrack);
                tracks.trackList.refresh();
                tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                if(playing) {
                  tracks.studio.holdAudio(false);
                }
              }
              if(position.y > 0.96F * tracks.ruler.bounds().origin.y) {
                if(tracks.trackList.targetScroll > 0.0F) {
                  tracks.trackList.targetScroll = Math.max(0.0F, tracks.trackList.targetScroll - 0.2F * Layout.dim(Dim.track_row));
                }
              } else if(position.y < tracks.header.size.height + 0.04F * tracks.ruler.bounds().origin.y
                  && tracks.trackList.targetScroll < tracks.trackList.maxScroll - Layout.dim(Dim.track_row)) {
                tracks.trackList.targetScroll += 0.2F * Layout.dim(Dim.track_row);
              }
              tracks.studio.trackListDirty = true;
            }
            // Recolouring shifts the selected track's hue by 0.008 per pixel of horizontal
            // movement, so 50 px right adds 0.4.
            if(tracks.recoloring && tracksTouch.horizontal) {
              Track track = tracks.studio.song.selectedTrack();
              Hsv hsv = Painter.toHsv(track.color);
              float hue = hsv.hue;
              hsv.hue = (tracksTouch.position.x - tracksTouch.previous.x) * 0.008F + hue;
              track.color = Painter.fromHsv(hsv);
              tracks.studio.painter.enabled = true;
            } else if(tracks.scrolling) {
              TrackList list = tracks.trackList;
              float target = list.targetScroll;
              float step = Layout.dim(Dim.scroll_step);
              // Vertical finger movement times scroll_step is added to targetScroll, clamped to
              // [scrollStart, maxScroll]. update() then eases the list there.
              list.targetScroll = (tracksTouch.position.y - tracksTouch.previous.y) * step + target;
              tracks.trackList.targetScroll = MathUtils.clamp(tracks.trackList.scrollStart, tracks.trackList.targetScroll, tracks.trackList.maxScroll);
            } else if(tracks.swiping) {
              Events.trackSwipe.fire();
            } else if(tracks.volumeSlider.touchArea.contains(tracksTouch.start)) {
              tracks.dragVolume();
            } else if(tracks.panSlider.touchArea.contains(tracksTouch.start)) {
              tracks.dragPan();
            }
          } else if(mode == ViewMode.BARS) {
            TrackEditMenu bars = this.barEditor;
            TouchEvent barTouch = bars.studio.touches.current;
            // In BARS, a vertical drag starting left of the ruler (over the track headers)
            // scrolls; a horizontal drag with the VIEW tool swipes. Other drags go to the active
            // tool.
            if(!bars.scrolling && !bars.swiping && barTouch.start.y < bars.ruler.bounds().origin.y && barTouch.start.y > bars.header.size.height) {
              if(barTouch.vertical && barTouch.start.x < bars.ruler.position.x) {
                bars.scrolling = true;
              } else if(bars.mode == BarTool.VIEW && barTouch.horizontal) {
                bars.swiping = true;
              }
            }
            if(bars.scrolling) {
              TrackList list = bars.trackList;
              float target = list.targetScroll;
              float step = Layout.dim(Dim.scroll_step);
              list.targetScroll = (barTouch.position.y - barTouch.previous.y) * step + target;
              bars.trackList.targetScroll = MathUtils.clamp(bars.trackList.scrollStart, bars.trackList.targetScroll, bars.trackList.maxScroll);
            } else if(bars.swiping) {
              Events.trackSwipe.fire();
            } else if(bars.trackList.noteArea.contains(barTouch.position)) {
              if(barTouch.horizontal || barTouch.vertical) {
                bars.touchTime = 0L;
              }
              // MOVE runs under studio.lock so the shifted selection, length and list stay
              // consistent while the mode may change. Any open menu is closed first.
              if(bars.mode == BarTool.MOVE) {
                synchronized(bars.studio.lock) {
                  bars.closeMenu();
                  Point position = bars.studio.touches.current.position;
                  int bar = bars.ruler.xToBar(position.x - bars.ruler.bounds().origin.x);
                  // On the master row the transport points move. Playback is paused first, and
                  // nothing happens without points or outside the bars.
                  if(bars.masterRow) {
                    if(bars.studio.playing) {
                      bars.studio.pause();
                    }
                    if(((AutomationPoint[]) bars.studio.song.transport.points).length > 0 && bar >= 0 && bar < bars.studio.song.barCount
                        && (bar != bars.trackList.firstBar || !bars.wholeBars)) {
                      if(bars.wholeBars) {
                        // In whole-bar mode the shift is the bar difference times ticksPerBar,
                        // applied only if the transport would not start before tick 0.
                        int barShift = bar - bars.trackList.firstBar;
                        int tickShift = bars.studio.song.ticksPerBar * barShift;
                        if(bars.studio.song.transport.startTick() + tickShift >= 0) {
                          bars.studio.song.transport.shiftBars(barShift);
                          bars.studio.song.transport.move((long) tickShift);
                        }
                      } else {
                        // In free mode the tick delta since the last move is applied, limited so
                        // the start does not go below 0. The transport's bar offset then catches
                        // up by whole bars: floor for leftward, truncation for rightward.
                        long tick = bars.ruler.xToTick(position.x - bars.ruler.bounds().origin.x);
                        int delta = (int) (tick - bars.dragTick);
                        int shift = bars.studio.song.transport.startTick() + delta < 0 ? -bars.studio.song.transport.startTick() : delta;
                        bars.dragTick = tick;
                        bars.studio.song.transport.move((long) shift);
                        float barDelta = (float) bars.studio.song.transport.startTick() / bars.studio.song.ticksPerBar - bars.studio.song.transport.barOffset();
                        if(barDelta >= 1.0F) {
                          bars.studio.song.transport.shiftBars((int) barDelta);
                        } else if(barDelta < 0.0F) {
                          bars.studio.song.transport.shiftBars((int) MathUtils.floor(barDelta));
                        }
                      }
                      // A transport ending past the song grows the song to whole bars covering it.
                      // For example end 9000 with 1920-tick bars becomes ceil(4.69) = 5 bars, 9600
                      // ticks.
                      if(bars.studio.song.transport.endTick() > bars.studio.song.length) {
                        long end = bars.studio.song.transport.endTick();
                        Song song = bars.studio.song;
                        long barTicks = bars.studio.song.ticksPerBar;
                        song.setLength((long) MathUtils.ceil((float) end / bars.studio.song.ticksPerBar) * barTicks);
                        bars.studio.rulerDirty = true;
                      }
                      bars.trackList.firstBar = bar;
                      bars.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                      bars.trackList.refresh();
                    }
                  } else {
                    // A finger below the last row counts as the last track, and dragTrack is reset
                    // to it so the move below measures from there.
                    int row = bars.trackList.rowAt(position);
                    if(row >= bars.studio.song.tracks.size()) {
                      row = bars.studio.song.tracks.size() - 1;
                      bars.dragTrack = row;
                    }
                    if(bar >= 0 && bar < bars.studio.song.barCount && row >= 0 && row < bars.studio.song.tracks.size()
                        && (row != bars.dragTrack || bar != bars.trackList.firstBar || !bars.wholeBars)) {
                      long lengthBefore = bars.studio.song.length;
                      // Selected tracks move by the row difference. dragTrack advances only if the
                      // move happened, so a refused move is retried from the same origin.
                      boolean moved = bars.studio.song.moveSelectedTracks(row - bars.dragTrack);
                      if(bars.wholeBars) {
                        Song song = bars.studio.song;
                        int barShift = bar - bars.trackList.firstBar;
                        if(barShift != 0 && song.firstSelectedBar() + barShift >= 0) {
                          int size = song.tracks.size();
                          for(int index = 0; index < size; index++) {
                            Track track;
                            try {
                              track = song.tracks.get(index);
                            } catch (IndexOutOfBoundsException e) {
                              continue;
                            }
                            if(track.selectedSteps > 0) {
                              track.shiftBars(barShift);
                              track.rebuild(false);
                            }
                          }
                          // Shifting bars right past the song end calls fitLength(false) so the
                          // song covers the moved bars.
                          if(barShift > 0 && song.ticksPerBar * (song.lastSelectedBar() + barShift) > song.length) {
                            song.fitLength(false);
                          }
                        }
                      } else {
                        long tick = bars.ruler.xToTick(position.x - bars.ruler.bounds().origin.x);
                        long delta = tick - bars.dragTick;
                        bars.dragTick = tick;
                        long selectionStart = bars.studio.song.selectionStart();
                        // A leftward tick move is limited to the selection's start so no selection
                        // moves before tick 0. The list's own selection is shifted by the same
                        // delta, or held at 0 when it would go negative.
                        if(delta < 0L && selectionStart < -delta) {
                          delta = -selectionStart;
                        }
                        if(delta < 0L && bars.trackList.selectionStart < -delta) {
                          bars.trackList.selectionEnd -= bars.trackList.selectionStart;
                          bars.trackList.selectionStart = 0;
                        } else {
                          TrackList list = bars.trackList;
                          list.selectionStart = (int) (list.selectionStart + delta);
                          TrackList sameList = bars.trackList;
                          sameList.selectionEnd = (int) (sameList.selectionEnd + delta);
                        }
                        bars.studio.song.shiftSelection(delta);
                      }
                      if(lengthBefore < bars.studio.song.length) {
                        bars.studio.rulerDirty = true;
                      }
                      // During playback, a move across rows releases the affected voices. resync
                      // runs after any move so playback picks up the changed notes.
                      if(bars.studio.playing) {
                        if(row - bars.dragTrack != 0) {
                          Jni.Xound.getInstance().player
                              .stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll,
                              Constants.kSourceIdAllButNil, Constants.kSourceIdAll,
                              Constants.Urgency.ReleaseDefault);
                        }
                        bars.studio.song.resync();
                      }
                      if(moved) {
                        bars.dragTrack = row;
                      }
                      bars.trackList.firstBar = bar;
                      bars.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                      bars.trackList.refresh();
                    }
                  }
                }
              } else if(bars.mode == BarTool.COPY) {
                bars.dragCopy();
              } else if(bars.mode == BarTool.SELECT && !bars.addBarButton.bounds().contains(barTouch.start) && bars.touchTime == 0L) {
                Point position = new Point(bars.studio.touches.current.position);
                if(!bars.selectionCleared) {
                  bars.studio.song.clearSelection();
                  bars.selectionCleared = true;
                }
                bars.closeMenu();
                int row = bars.trackList.rowAt(position);
                int trackIndex;
                if(row < bars.studio.song.tracks.size()) {
                  trackIndex = row;
                } else {
                  trackIndex = -1;
                }
                int bar = bars.ruler.xToBar(position.x - bars.ruler.bounds().origin.x);
                // On the master row the transport selection is rebuilt from firstBar to the new
                // bar only when the finger reaches a different bar.
                if(bars.masterRow) {
                  if(row == bars.studio.song.tracks.size() && bar != bars.trackList.lastBar) {
                    bars.trackList.lastBar = bar;
                    int first = (int) MathUtils.lowerBound(bars.studio.song.barCount - 1, bars.trackList.firstBar,
                        bars.trackList.lastBar);
                    int last = MathUtils.clamp(bars.trackList.firstBar, bars.trackList.lastBar, bars.studio.song.barCount - 1);
                    bars.studio.song.transport.clearSelection();
                    for(; first <= last; first++) {
                      bars.studio.song.transport.selectBar(first);
                    }
                  }
                } else if(trackIndex >= 0 && trackIndex < bars.studio.song.tracks.size()) {
                  if(bars.trackList.firstTrack < 0) {
                    bars.trackList.firstTrack = bars.studio.song.tracks.size() - 1;
                  }
                  int firstTrack = (int) MathUtils.lowerBound(bars.studio.song.tracks.size() - 1, bars.trackList.firstTrack,
                      bars.trackList.lastTrack);
                  int lastTrack = MathUtils.clamp(bars.trackList.firstTrack, bars.trackList.lastTrack, bars.studio.song.tracks.size() - 1);
                  // Scans the selected track range: allAudio becomes 0 at the first non-audio
                  // track and 1 if the loop finishes. Tracks that cannot be read are skipped.
                  int scanIndex = firstTrack;
                  while(true) {
                    int allAudio;
                    scan: {
                      if(scanIndex <= lastTrack) {
                        check: {
                          Track track;
                          try {
                            track = bars.studio.song.tracks.get(scanIndex);
                          } catch (IndexOutOfBoundsException e) {
                            break check;
                          }
                          if(track.mode != TrackType.AUDIO) {
                            allAudio = 0;
                            break scan;
                          }
                        }
                        scanIndex++;
                        continue;
                      }
                      allAudio = 1;
                    }
                    boolean wasBarSelection = bars.barSelection;
                    bars.barSelection = allAudio == 0;
                    bars.trackList.tickSelection = !bars.barSelection;
                    // An all-audio range selects ticks rather than bars. Each track in the range
                    // gets selectRange from the press tick to the finger tick, within the song,
                    // through MathUtils.lowerBound and clamp.
                    if(!bars.barSelection) {
                      bars.trackList.lastTrack = trackIndex;
                      firstTrack = (int) MathUtils.lowerBound(bars.studio.song.tracks.size() - 1, bars.trackList.firstTrack, trackIndex);
                      lastTrack = MathUtils.clamp(bars.trackList.firstTrack, trackIndex, bars.studio.song.tracks.size() - 1);
                      bars.trackList.selectionEnd = (int) bars.ruler.xToTick(position.x - bars.ruler.bounds().origin.x);
                      long startTick = (long) MathUtils.lowerBound(bars.studio.song.length - 2L, bars.trackList.selectionStart,
                          bars.trackList.selectionEnd);
                      long endTick = (long) MathUtils.clamp(bars.trackList.selectionStart, bars.trackList.selectionEnd,
                          bars.studio.song.length - 1L);
                      bars.studio.song.clearSelection();
                      for(; firstTrack <= lastTrack; firstTrack++) {
                        Track track;
                        try {
                          track = bars.studio.song.tracks.get(firstTrack);
                        } catch (IndexOutOfBoundsException e) {
                          continue;
                        }
                        track.selectRange(startTick, endTick, 0, 84);
                      }
                      break;
                    }
                    // A bar selection is rebuilt only when the mode switched or the finger reached
                    // a new bar or track. It then covers every track between firstTrack and
                    // lastTrack and every bar between firstBar and lastBar, and each track then
                    // refreshes its selection.
                    if(bars.barSelection && bar >= 0 && bar < bars.studio.song.barCount
                        && (bars.barSelection != wasBarSelection || bar != bars.trackList.lastBar || trackIndex != bars.trackList.lastTrack)) {
                      bars.trackList.lastTrack = trackIndex;
                      bars.trackList.lastBar = bar;
                      int firstBar = (int) MathUtils.lowerBound(bars.studio.song.barCount - 1, bars.trackList.firstBar,
                          bars.trackList.lastBar);
                      int lastBar = MathUtils.clamp(bars.trackList.firstBar, bars.trackList.lastBar, bars.studio.song.barCount - 1);
                      int min = Math.min(bars.trackList.firstTrack, bars.trackList.lastTrack);
                      int max = Math.max(bars.trackList.firstTrack, bars.trackList.lastTrack);
                      bars.studio.song.clearSelection();
                      for(; min <= max; min++) {
                        Track track;
                        int barIndex;
                        try {
                          track = bars.studio.song.tracks.get(min);
                          barIndex = firstBar;
                        } catch (IndexOutOfBoundsException e) {
                          continue;
                        }
                        for(; barIndex <= lastBar; barIndex++) {
                          track.selectBar(barIndex);
                        }
                      }
                      Song song = bars.studio.song;
                      int size = song.tracks.size();
                      for(int index = 0; index < size; index++) {
                        Track track;
                        try {
                          track = song.tracks.get(index);
                        } catch (IndexOutOfBoundsException e) {
                          continue;
                        }
                        track.updateSelection();
                      }
                    }
                    break;
                  }
                }
                bars.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                bars.trackList.refresh();
              }
            }
          } else if(mode == ViewMode.NOTES) {
            noteEditor.onTouchMove();
          }
        }
      } else {
        // Panning and pinching count only touches inside the area the gesture started in: the tab
        // bar or the keyboard-side strip.
        touchRect.set(onTabBar != 0 ? tabBar.bounds() : keyboardArea);
        if(this.studio.touches.countIn(touchRect) == 1) {
          float dx = touch.previous.x - touch.position.x;
          // One finger pans. A move is skipped at the song start when dragging toward earlier
          // time, or at the end when dragging toward later time. The shift is dx × 3.5 × visible
          // bars in ticks: 10 px over 4 bars moves 140 ticks, and the start stays within [0,
          // length − span].
          if((ruler.targetStart != 0L || dx > 0.0F) && (ruler.targetEnd < this.studio.song.length || dx < 0.0F)) {
            float ticks = dx * (3.5F * (ruler.targetEnd - ruler.targetStart) / this.studio.song.ticksPerBar);
            ruler.targetStart = (long) MathUtils.clamp(0.0F, ticks + ruler.viewStart, this.studio.song.length - ruler.targetEnd + ruler.targetStart);
            ruler.targetEnd = Math.min(ruler.targetStart + ruler.viewEnd - ruler.viewStart, this.studio.song.length);
            this.studio.followPlayhead = false;
          }
        } else if(this.studio.touches.countIn(touchRect) == 2) {
          // Two fingers zoom by the change in their distance. The new span is the current span
          // minus growth × 0.5 × visible bars, clamped to [48, length], and changes over 3 ticks
          // are halved. For example 7680 ticks over 4 bars with growth 20 gives −40, halved to −20
          // per side.
          TouchEvent other = this.studio.touches.other(touchRect, touch.id, false);
          float previousDx = touch.previous.x - other.previous.x;
          float previousDy = touch.previous.y - other.previous.y;
          float previousDistance = MathUtils.sqrt(previousDx * previousDx + previousDy * previousDy);
          float dx = touch.position.x - other.position.x;
          float dy = touch.position.y - other.position.y;
          float growth = MathUtils.sqrt(dy * dy + dx * dx) - previousDistance;
          if(mode != ViewMode.NOTES) {
            int barsMode = ViewMode.BARS;
          }
          float visibleBars = Math.max(1.0F, (float) (ruler.targetEnd - ruler.targetStart) / this.studio.song.ticksPerBar);
          int span = (int) (ruler.viewEnd - ruler.viewStart);
          int change = MathUtils.clamp(48, (int) (span - growth * 0.5F * visibleBars), (int) this.studio.song.length) - span;
          if(Math.abs(change) > 3) {
            change /= 2;
          }
          ruler.targetEnd = Math.min((int) ruler.targetEnd + change, this.studio.song.length);
          ruler.targetStart = Math.max(0, (int) ruler.targetStart - change);
          // Pinch sets the shown range along with the target, so zoom follows the fingers without
          // easing.
          ruler.setStart(ruler.targetStart);
          ruler.setEnd(ruler.targetEnd);
          if(mode == ViewMode.TRACKS || mode == ViewMode.BARS) {
            this.trackList.refresh();
          }
          this.studio.rulerDirty = true;
        }
      }
    }
  }

  /**
   * Works only when the hint is hidden. It resumes a scrub-paused playback, moves a stopped
   * playhead to a dragged loop start, and then acts on taps. It ignores releases after a tab-bar
   * pinch until the tab bar is clear of fingers.
   */
  public final void onTouchUp() {
    boolean off = false;
    boolean on = true;
    TouchEvent touch = studio.touches.current;
    if(!hintVisible) {
      if(scrubPausedPlayback) {
        togglePlay();
      }
      if(dragLoopStart && !studio.playing) {
        studio.song.setPosition((int) studio.song.loopStart);
        studio.playheadDirty = true;
      }
      if(!this.barEditor.modal) {
        if(pinchOnTabBar) {
          if(studio.touches.countIn(tabBar.bounds()) == 0) {
            pinchOnTabBar = false;
          }
        } else {
          float bottom = Layout.rect(Dim.bottom_area).origin.y;
          // Lifting the last finger after a touch that both started and ended below bottom_area
          // shows the bottom bar.
          if(studio.touches.count == 0 && touch.position.y > bottom && touch.start.y > bottom && touch.start.y > Layout.rect(Dim.bottom_area).origin.y) {
            studio.showBottomBar = true;
          } else if(touch.start.y > tabBar.bounds().origin.y && !touch.horizontal) {
            if(playButton.bounds().contains(touch.position)) {
              togglePlay();
            } else if(pauseButton.bounds().contains(touch.position)) {
              // Pause during playback also releases every playing voice. When stopped away from
              // tick 0 it resumes playback through togglePlay.
              if(studio.playing) {
                studio.pause();
                Jni.Xound.getInstance().player
                    .stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll,
                    Constants.kSourceIdAll, Constants.kSourceIdAll,
                    Constants.Urgency.ReleaseDefault);
              } else if(studio.song.playTick > 0) {
                togglePlay();
              }
            } else if(loopButton.bounds().contains(touch.position)) {
              if(zoomMenuOpen) {
                setZoomMenuOpen(false);
              }
              // Turning looping on while recording past the song end first grows the song to whole
              // bars covering playTick and puts the loop end there. For example playTick 5000 with
              // 1920-tick bars gives 3 bars, 5760 ticks.
              if(!studio.song.looping && studio.recording && studio.song.playTick > 0 && studio.song.playTick >= studio.song.length) {
                studio.song.setLength((long) (studio.song.ticksPerBar
                    * (int) MathUtils.ceil((float) studio.song.playTick / studio.song.ticksPerBar)));
                studio.song.setLoopEnd(studio.song.length);
              }
              studio.song.looping = !studio.song.looping ? true : off;
              studio.dirtyScreens[Screen.TRACKS - 1] = true;
            } else if(undoButton.bounds().contains(touch.position)) {
              undo(false);
            } else if(metronomeButton.bounds().contains(touch.position)) {
              if(studio.recording) {
                studio.settings.recordMetronome = !studio.settings.recordMetronome ? true : off;
              } else {
                studio.settings.metronome = !studio.settings.metronome ? true : off;
              }
              studio.dirtyScreens[Screen.TRACKS - 1] = true;
            } else if(tempoButton.bounds().contains(touch.position)) {
              openTempoDialog();
            } else if(zoomButton.bounds().contains(touch.position)) {
              setZoomMenuOpen(zoomMenuOpen ? false : on);
            } else if(trackEditButton.bounds().contains(touch.position)) {
              setMode(ViewMode.TRACKS);
            } else if(barEditButton.bounds().contains(touch.position)) {
              // Leaving a bar move, copy or insert tool by tapping the bar-edit button drops it to
              // SELECT before the mode call, which is then a no-op if already in BARS.
              if(mode == ViewMode.BARS && (this.barEditor.mode == BarTool.COPY || this.barEditor.mode == BarTool.MOVE || this.barEditor.mode == BarTool.INSERT)) {
                this.barEditor.setTool(BarTool.SELECT);
              }
              setMode(ViewMode.BARS);
            } else if(zoomInButton.bounds().contains(touch.start) && zoomInButton.visible) {
              double bars = (double) (ruler.targetEnd - ruler.targetStart) / studio.song.ticksPerBar;
              // Unlike zoomIn(), the toolbar zoom-in decides the smallest span by
              // noteEditor.fineZoom rather than by mode. Above 4 bars it also goes to a quarter of
              // the bars, with Math.rint rounding.
              double targetBars = bars <= 4.0 ? this.noteEditor.fineZoom ? (double) (48.0F / studio.song.ticksPerBar) : 192.0F / studio.song.ticksPerBar
                  : Math.rint(Math.max(1.0, bars * 0.25));
              long shrink = (long) (ruler.targetEnd - ruler.targetStart - targetBars * studio.song.ticksPerBar);
              ruler.targetStart = ruler.targetStart + shrink / 2L;
              ruler.targetEnd = ruler.targetEnd - shrink / 2L;
              studio.rulerDirty = true;
              studio.dirtyScreens[Screen.TRACKS - 1] = true;
            } else if(zoomOutButton.bounds().contains(touch.start) && zoomOutButton.visible) {
              // Same computation as zoomOut(), with Math.rint in place of MathUtils.round for the
              // four-times bar count.
              long bars = (long) (double) (long) Math.min(Math.rint((double) (ruler.targetEnd - ruler.targetStart) / studio.song.ticksPerBar * 4.0),
                  studio.song.barCount);
              long span = studio.song.ticksPerBar * bars;
              long grow = Math.max(1L, (span - (ruler.targetEnd - ruler.targetStart)) / 2L);
              ruler.targetStart = (long) (grow <= ruler.targetStart ? ruler.targetStart - grow : 0.0);
              ruler.targetEnd = Math.min(ruler.targetEnd + grow, studio.song.length);
              if(ruler.targetEnd - ruler.targetStart < span) {
                if(ruler.targetStart == 0L) {
                  ruler.targetEnd = Math.min(span, studio.song.length);
                } else if(ruler.targetEnd == studio.song.length) {
                  ruler.targetStart = Math.max(0L, studio.song.length - span);
                }
              }
              studio.rulerDirty = true;
              studio.dirtyScreens[Screen.TRACKS - 1] = true;
            } else if(zoomFullButton.bounds().contains(touch.start) && zoomFullButton.visible) {
              ruler.targetStart = 0L;
              ruler.targetEnd = studio.song.length;
              studio.rulerDirty = true;
              studio.dirtyScreens[Screen.TRACKS - 1] = true;
            } else if(menuZoomOut.bounds().contains(touch.start) && menuZoomOut.visible) {
              zoomOut();
            } else if(menuZoomIn.bounds().contains(touch.start) && menuZoomIn.visible) {
              zoomIn();
            }
          } else if(touch.horizontal && ruler.bounds().contains(touch.start) && !dragLoopStart && !dragLoopEnd) {
            scrubToTouch();
          } else if(zoomMenuOpen) {
            // Layout zoom-out widens the key range by 30 %, up to max_key_range, split evenly with
            // floor and ceil: 24 keys become 31.2, so 3.6 per side. If the range still comes out
            // short at the bottom or top, the other end is pushed out to reach it.
            if(mode == ViewMode.NOTES && !touch.vertical && layoutZoomOut.bounds().contains(touch.position)) {
              float range = this.noteEditor.roll.targetMaxKey - this.noteEditor.roll.targetMinKey;
              float newRange = Math.min(1.3F * range, Layout.dim(Dim.max_key_range));
              float growth = newRange - range;
              this.noteEditor.roll.setTargetLow(MathUtils.floor(this.noteEditor.roll.targetMinKey - growth / 2.0F));
              this.noteEditor.roll.setTargetHigh(MathUtils.ceil(growth / 2.0F + this.noteEditor.roll.targetMaxKey));
              if(this.noteEditor.roll.targetMaxKey - this.noteEditor.roll.targetMinKey < newRange) {
                if(MathUtils.floor(this.noteEditor.roll.targetMinKey) <= 0.0F) {
                  this.noteEditor.roll.setTargetHigh(Math.min(newRange, this.noteEditor.roll.maxKey));
                } else if(MathUtils.ceil(this.noteEditor.roll.targetMaxKey) >= this.noteEditor.roll.maxKey) {
                  this.noteEditor.roll.setTargetLow(Math.max(this.noteEditor.roll.minKey, this.noteEditor.roll.maxKey - newRange));
                }
              }
              studio.dirtyScreens[Screen.TRACKS - 1] = true;
            } else if(mode == ViewMode.NOTES && !touch.vertical && layoutZoomIn.bounds().contains(touch.position)) {
              // Layout zoom-in narrows the range to 70 %, at least min_key_range, trimming both
              // ends equally: 40 keys become 28, removing 6 from each side.
              float range = this.noteEditor.roll.targetMaxKey - this.noteEditor.roll.targetMinKey;
              float shrink = range - Math.max(Layout.dim(Dim.min_key_range), 0.7F * range);
              this.noteEditor.roll.setTargetLow(this.noteEditor.roll.targetMinKey + shrink / 2.0F);
              this.noteEditor.roll.setTargetHigh(this.noteEditor.roll.targetMaxKey - shrink / 2.0F);
              studio.dirtyScreens[Screen.TRACKS - 1] = true;
            } else if(menuZoomOut.bounds().contains(touch.start) && menuZoomOut.frame != ButtonFrame.DISABLED - 1) {
              zoomOut();
            } else if(menuZoomIn.bounds().contains(touch.start) && menuZoomIn.frame != ButtonFrame.DISABLED - 1) {
              zoomIn();
            }
          } else {
            // Mode-specific tap handling. A NullPointerException in any branch ends the handling,
            // and break handled leaves without the final refresh in the BARS branch.
            handled: {
              try {
                if(mode == ViewMode.TRACKS) {
                  MixerControls tracks = this.tracksMode;
                  tracks.pressTime = 0L;
                  TouchEvent tracksTouch = tracks.studio.touches.current;
                  // While the mixer popup is showing, any release just fades it out and renumbers
                  // the tracks. Taps act only when the popup is hidden, no reorder is running and
                  // the touch did not move.
                  if(!(tracks.popup.alpha > 0.0F) && !tracks.reordering) {
                    if(!tracksTouch.horizontal && !tracksTouch.vertical) {
                      if(tracks.panSlider.bounds().contains(tracksTouch.start)) {
                        // Double-tapping the pan slider within 0.5 s centres the selected track's
                        // pan and shows the value in the LCD for 1.5 s. panChanged is raised only
                        // while the engine is busy.
                        if(Clock.secondsSince(tracks.lastPanTap) < 0.5F && !tracks.trackList.filterSelected) {
                          Track track = tracks.studio.song.selectedTrack();
                          track.setPan(0.0F);
                          synchronized(tracks.studio.lcdText) {
                            tracks.studio.lcdText.delete(0, tracks.studio.lcdText.length());
                            tracks.studio.lcdText.insert(0, (int) (track.pan * 100.0F));
                          }
                          tracks.studio.messageUntil = Clock.later(1.5F);
                          tracks.studio.showPosition = false;
                          tracks.studio.lcdDirty = true;
                          tracks.panChanged = Jni.Xound.getInstance().isIdle() ? false : on;
                          tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                          tracks.studio.modified = true;
                        }
                        tracks.lastPanTap = System.currentTimeMillis();
                      } else if(tracks.volumeSlider.bounds().contains(tracksTouch.start)) {
                        // Double-tapping the volume slider sets volume to 0.8 and shows 80 in the
                        // LCD for 1.5 s, with gainChanged handled like panChanged.
                        if(Clock.secondsSince(tracks.lastVolumeTap) < 0.5F && !tracks.trackList.filterSelected) {
                          Track track = tracks.studio.song.selectedTrack();
                          track.volume = 0.8F;
                          synchronized(tracks.studio.lcdText) {
                            tracks.studio.lcdText.delete(0, tracks.studio.lcdText.length());
                            tracks.studio.lcdText.insert(0, (int) (track.volume * 100.0F));
                          }
                          tracks.studio.messageUntil = Clock.later(1.5F);
                          tracks.studio.showPosition = false;
                          tracks.studio.lcdDirty = true;
                          tracks.gainChanged = Jni.Xound.getInstance().isIdle() ? false : on;
                          tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                          tracks.studio.modified = true;
                        }
                        tracks.lastVolumeTap = System.currentTimeMillis();
                      } else if(tracksTouch.position.y < tracks.ruler.bounds().origin.y && tracksTouch.position.y > tracks.header.size.height) {
                        // The add-track button is split in half: the left half adds an instrument
                        // track, the right half an audio track and then opens the browser. Both
                        // push an ADD_TRACK undo point first.
                        if(tracks.addTrackButton.bounds().contains(tracksTouch.position)) {
                          if(tracksTouch.position.x < tracks.addTrackButton.bounds().origin.x + tracks.addTrackButton.size.width / 2.0F) {
                            tracks.studio.pushUndo(UndoAction.ADD_TRACK, tracks.studio.song.selectedTrack + 2);
                            ClipTrack current = tracks.studio.song.selectedTrack().source;
                            // The new instrument track reuses the selected track's source only
                            // when it exists and is of the STANDARD type; otherwise it takes a
                            // source from audio.instrument.
                            ClipTrack instrument = current == null || current.firstIndex
                                != InstrumentTypes.STANDARD ? tracks.studio.audio.instrument(73L)
                                : current;
                            Track track = tracks.studio.addInstrumentTrack(TrackType.INSTRUMENT, instrument);
                            if(tracks.studio.song.track(1) != null) {
                              tracks.studio.song.track(1).lastIndex = 0;
                            }
                            track.lastIndex = 1;
                            tracks.studio.selectTrack(tracks.studio.song.tracks.size() - 1);
                            tracks.trackList.scrollToSelection();
                            tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                          } else if(tracksTouch.position.x > tracks.addTrackButton.bounds().origin.x + tracks.addTrackButton.size.width / 2.0F) {
                            tracks.studio.pushUndo(UndoAction.ADD_TRACK, tracks.studio.song.selectedTrack + 2);
                            if(tracks.studio.addAudioTrack(null) != null) {
                              tracks.studio.selectTrack(tracks.studio.song.tracks.size() - 1);
                              tracks.trackList.scrollToSelection();
                              tracks.studio.updateTracks();
                              tracks.studio.modified = true;
                              tracks.refresh();
                              tracks.studio.showScreen(Screen.BROWSER);
                            }
                          }
                        } else if(tracks.addBarButton.bounds().contains(tracksTouch.position) && tracks.addBarButton.alpha > 0.0F) {
                          tracks.studio.song.setLength(tracks.studio.song.length + tracks.studio.song.ticksPerBar);
                          // Adding a bar grows the song and the ruler target by one bar and points
                          // savedViewEnd at the new length. locked keeps the add-bar button in
                          // place until update() finishes easing the end.
                          tracks.locked = true;
                          tracks.ruler.targetEnd += (long) tracks.studio.song.ticksPerBar;
                          tracks.ruler.savedViewEnd = tracks.studio.song.length;
                          tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                          tracks.studio.modified = true;
                        } else {
                          int row = tracks.trackList.rowAt(tracksTouch.position);
                          // A tap on the row after the tracks selects the filter row when the list
                          // has one. A tap on another track selects it and leaves filter mode.
                          if(row == tracks.studio.song.tracks.size() && tracks.trackList.hasFilterRow) {
                            tracks.trackList.filterSelected = true;
                          } else if(row < tracks.studio.song.tracks.size()) {
                            Track track;
                            try {
                              track = tracks.studio.song.tracks.get(row);
                            } catch (IndexOutOfBoundsException e) {
                              track = null;
                            }
                            if(track != null) {
                              // A second tap within 0.5 s on the already selected track, right of
                              // its icon and over the ruler, saves the current view and turns off
                              // playhead following. It then opens the track's instrument, first
                              // zooming to the tap for non-audio tracks.
                              if(row == tracks.studio.song.selectedTrack && !tracks.trackList.filterSelected) {
                                if(tracks.studio.song.selectedTrack == row && (!(tracksTouch.position.x
                                    > tracks.trackList.position.x + Layout.rect(Dim.track_icon).origin.x) || !(tracksTouch.position.x
                                    < tracks.trackList.position.x + Layout.rect(Dim.track_icon).origin.x
                                    + Layout.rect(Dim.track_icon).size.width)) && tracksTouch.position.x >= tracks.ruler.position.x
                                    && Clock.secondsSince(tracks.lastTrackTap) < 0.5F) {
                                  tracks.ruler.savedViewStart = tracks.ruler.targetStart;
                                  tracks.ruler.savedViewEnd = tracks.ruler.targetEnd;
                                  tracks.studio.followPlayhead = false;
                                  if(track.mode != TrackType.AUDIO) {
                                    float x = tracksTouch.position.x - tracks.ruler.position.x;
                                    // The zoom window is one bar or the ticks under 20 px,
                                    // whichever is larger, centred on the tap. Its start is
                                    // rounded to a bar and its end clamped between one bar past
                                    // the start and the song length. For example a tap at tick
                                    // 9000 with a 1920-tick window starts at 7680 and ends at
                                    // 9600.
                                    int window = (int) Math.max(tracks.studio.song.ticksPerBar,
                                        tracks.ruler.xToTick(20.0F) - tracks.ruler.xToTick(0.0F));
                                    long max = Math.max(0L, tracks.ruler.xToTick(x) - window / 2);
                                    tracks.ruler.targetStart = (long) MathUtils.round((float) max
                                        / tracks.studio.song.ticksPerBar) * tracks.studio.song.ticksPerBar;
                                    tracks.ruler.targetEnd = (long) MathUtils.clamp(tracks.ruler.targetStart
                                        + tracks.studio.song.ticksPerBar, tracks.ruler.targetStart + window, tracks.studio.song.length);
                                  }
                                  tracks.openInstrument();
                                }
                              } else {
                                tracks.studio.selectTrack(row);
                                tracks.trackList.filterSelected = false;
                              }
                              tracks.lastTrackTap = System.currentTimeMillis();
                            }
                          }
                          tracks.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                        }
                      }
                    }
                  } else {
                    tracks.popup.stopAnimations();
                    tracks.popup.fadeOut(0.1F);
                    if(!tracks.studio.settings.animationsEnabled || tracks.studio.playing && !tracks.studio.settings.animateWhilePlaying) {
                      tracks.popup.skipAnimations();
                    }
                    tracks.studio.song.renumber();
                    tracks.studio.painter.enabled = true;
                  }
                } else if(mode == ViewMode.BARS) {
                  TrackEditMenu bars = this.barEditor;
                  TouchEvent barTouch = bars.studio.touches.current;
                  bars.touchTime = 0L;
                  // A MOVE drag in BARS saves its undo state at release if none has been saved
                  // yet. The saving and quiet flags are raised only around that call.
                  if(bars.mode == BarTool.MOVE && !bars.studio.undoSaved) {
                    bars.studio.saving = true;
                    bars.studio.quiet = true;
                    bars.studio.saveUndo();
                    bars.studio.saving = false;
                    bars.studio.quiet = false;
                  }
                  if(!barTouch.horizontal && !barTouch.vertical && barTouch.position.y < bars.ruler.bounds().origin.y && barTouch.position.y > bars.header.size.height) {
                    if(bars.addBarButton.bounds().contains(barTouch.position) && bars.addBarButton.alpha > 0.0F) {
                      bars.studio.song.setLength(bars.studio.song.length + bars.studio.song.ticksPerBar);
                      bars.locked = true;
                      bars.ruler.targetEnd += (long) bars.studio.song.ticksPerBar;
                      bars.ruler.savedViewEnd = bars.studio.song.length;
                      bars.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                    } else {
                      int row = bars.trackList.rowAt(barTouch.position);
                      // With SELECT or TOGGLE, a tap on a track icon selects all that track's
                      // bars, or clears them if every bar is already selected. SELECT first clears
                      // everything else.
                      if(bars.mode == BarTool.SELECT || bars.mode == BarTool.TOGGLE) {
                        if(barTouch.position.x > bars.trackList.position.x + Layout.rect(Dim.track_icon).origin.x
                            && barTouch.position.x < bars.trackList.position.x + Layout.rect(Dim.track_icon).origin.x + Layout.rect(Dim.track_icon).size.width) {
                          if(bars.mode == BarTool.SELECT) {
                            bars.studio.song.clearSelection();
                          }
                          if(row < bars.studio.song.tracks.size() && row >= 0) {
                            try {
                              Track track = bars.studio.song.tracks.get(row);
                              if(track.selectedSteps == bars.studio.song.barCount) {
                                track.clearBarSelection();
                              } else {
                                track.selectAllBars();
                              }
                            } catch (IndexOutOfBoundsException e) {}
                          }
                          bars.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                          bars.trackList.refresh();
                        } else if(bars.trackList.noteArea.contains(barTouch.position)) {
                          done: {
                            failed: {
                              int bar;
                              int trackIndex;
                              int size;
                              IndexOutOfBoundsException error;
                              try {
                                TouchEvent current = bars.studio.touches.current;
                                bar = bars.ruler.xToBar(current.position.x - bars.ruler.bounds().origin.x);
                                if(bars.mode == BarTool.SELECT && !bars.selectionCleared) {
                                  bars.studio.song.clearSelection();
                                }
                                // A tap on the master row selects that bar of the transport if it
                                // has points and the bar is not already selected.
                                if(bars.masterRow) {
                                  if(((AutomationPoint[]) bars.studio.song.transport.points).length > 0
                                      && !bars.studio.song.transport.selectedBars[bar]) {
                                    bars.studio.song.transport.selectBar(bar);
                                  }
                                  break done;
                                }
                                trackIndex = bars.trackList.rowAt(current.position);
                                size = bars.studio.song.tracks.size();
                              } catch (IndexOutOfBoundsException caught) {
                                error = caught;
                                break failed;
                              }
                              // A tap below the last track row ends the handler without the
                              // refresh.
                              if(trackIndex >= size || trackIndex < 0) {
                                return;
                              }
                              Track track;
                              try {
                                track = bars.studio.song.tracks.get(trackIndex);
                              } catch (IndexOutOfBoundsException caught) {
                                IndexOutOfBoundsException missing = caught;
                                break handled;
                              }
                              try {
                                // A bar is selected when the tool is TOGGLE or the bar is not yet
                                // selected, but not on an audio track with selected notes.
                                if((bars.mode == BarTool.TOGGLE || !track.selected[bar])
                                    && (track.mode != TrackType.AUDIO || track.selectedNoteCount == 0)) {
                                  track.selectBar(bar);
                                  track.updateSelection();
                                }
                              } catch (IndexOutOfBoundsException caught) {
                                error = caught;
                              }
                            }
                          }
                          bars.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                          bars.trackList.refresh();
                        }
                      }
                    }
                  }
                } else if(mode == ViewMode.NOTES) {
                  PianoRollEditor editor = this.noteEditor;
                  TouchEvent editorTouch = editor.studio.touches.current;
                  if(editor.followSelection) {
                    // With followSelection, when the end of the last selected bar lies past the
                    // ruler's right edge, the view slides right so it ends one bar later, capped
                    // at the song length. The span stays the same.
                    long end = editor.studio.song.ticksPerBar * (editor.studio.song.lastSelectedBar() + 1);
                    if(editor.ruler.tickToX(end) >= editor.ruler.bounds().size.width) {
                      long min = Math.min(end + editor.studio.song.ticksPerBar, editor.studio.song.length);
                      editor.ruler.targetStart = min - editor.ruler.targetEnd + editor.ruler.targetStart;
                      editor.ruler.targetEnd = min;
                      editor.studio.rulerDirty = true;
                    }
                  }
                  // A deferred rebuild of the roll's sequence runs here, at release, and all
                  // touches are cancelled so the rebuilt notes do not receive the rest of a stale
                  // gesture.
                  if(editor.rebuildPending) {
                    editor.roll.sequence.rebuild(false);
                    editor.rebuildPending = false;
                    editor.roll.needsRedraw = true;
                    editor.studio.touches.cancelAll();
                  }
                  // If the roll already handled the touch, only the handled flag is reset and the
                  // screen is marked dirty. Otherwise a note move without a saved undo state saves
                  // one now.
                  if(editor.roll.handled) {
                    editor.roll.handled = false;
                    editor.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                  } else if(editor.mode == NoteTool.MOVE && !editor.studio.undoSaved) {
                    editor.studio.saveUndo();
                  }
                  if(editor.commitPending) {
                    editor.commit();
                  }
                  if(!editorTouch.horizontal && !editorTouch.vertical) {
                    // Only a touch that did not move can press the piano roll's add-bar button. It
                    // adds one bar and clears addBarReady, so update() will not fade the button in
                    // again until the view catches up with the new end.
                    if(editor.addBarButton.bounds().contains(editorTouch.position) && editor.addBarButton.alpha > 0.0F) {
                      editor.studio.song.setLength(editor.studio.song.length + editor.studio.song.ticksPerBar);
                      editor.ruler.targetEnd += (long) editor.studio.song.ticksPerBar;
                      editor.ruler.savedViewEnd = editor.studio.song.length;
                      editor.addBarReady = false;
                      editor.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                      editor.studio.modified = true;
                    } else if(editor.mode == NoteTool.SELECT && editor.roll.contentRect.contains(editorTouch.position)) {
                      editor.studio.song.clearSelection();
                      editor.studio.dirtyScreens[Screen.TRACKS - 1] = true;
                    }
                  }
                }
              } catch (NullPointerException e) {}
            }
          }
        }
      }
    }
  }
}
