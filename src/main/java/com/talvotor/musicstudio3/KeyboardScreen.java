/*
 * Builds and runs the keyboard screen of a music app: two scrollable, zoomable rows of 85 piano
 * keys with note labels, a strip of transport and tool buttons, an LCD readout, tip overlays, and
 * a waveform editing mode used when the selected track is an audio track. The constructor and
 * createKeys build the whole scene graph once, and setVisible, updateVisibility and the fade
 * helpers decide what shows. update is the per-frame step: it eases row scrolling and the waveform
 * view toward their targets, lays the keys out again when asked, and refreshes the LCD and button
 * frames. The touch handlers turn finger movement into noteOn and noteOff calls, scrolling, pinch
 * zoom, selection edits and button actions. They communicate with update mostly through flags on
 * the host (keysDirty, layoutDirty, labelsDirty, lcdDirty and the dirtyViews slots), which they
 * set and update consumes and clears. The mode field picks between KEYS and WAVEFORM, and most
 * branches test it first.
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.Hsv;
import com.talvotor.musicstudio3.graphics.Kinds;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Motion;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.render.Font;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;
import com.talvotor.musicstudio3.graphics.widgets.Scroller;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * In every per-row array, index 0 is the upper row and 1 the lower row. Key arrays are indexed by
 * key number 0 to 84, and label arrays by white-key index 0 to 49.
 */
public final class KeyboardScreen {
    /**
     * Set by layoutKeys: with one row it is the whole space between the menu and the input tab,
     * with two rows half of that space minus the row gap. blackRowHeight is 0.61 or 0.56 of it.
     */
    float rowHeight;
    float blackRowHeight;
    /**
     * While true, handleTouchUp will not open the key-labels menu from the key-labels button.
     */
    boolean keyLabelMenuLocked;
    /**
     * Row (0 or 1) that drag scrolling, pinch zoom, octave buttons, the minimap and the row shade
     * act on. Several paths reset it to 0.
     */
    int activeHalf;
    /**
     * setSidePanel only lets this become true in KEYS mode. While it is true, layoutKeys places
     * the octave buttons and the row shade, and dragging over the keys area scrolls instead of
     * only playing.
     */
    boolean sidePanelOpen;
    boolean visible = false;
    /**
     * KeyboardMode.KEYS shows the piano rows; KeyboardMode.WAVEFORM shows the wave editor through
     * trackController. syncModeWithTrack switches it from the selected track's type.
     */
    int mode = KeyboardMode.KEYS;
    boolean dirty = false;
    boolean layoutPending = false;
    /**
     * Raised during the audio-track branch of syncModeWithTrack and lowered again before that
     * method returns.
     */
    boolean trackSwitching = false;
    boolean refreshPending = false;
    boolean resetPending = false;
    /**
     * One node per row for each layer: white keys, black keys, coloured label backgrounds, the C
     * labels and the other note labels. They are split so updateVisibility can show each label
     * kind on its own.
     */
    Group[] whiteKeys = new Group[2];
    Group[] blackKeys = new Group[2];
    Group[] labelBackgrounds = new Group[2];
    Group[] octaveLabels = new Group[2];
    Group[] noteLabels = new Group[2];
    Group[] menuPanels = new Group[2];
    /**
     * keyButtons[row][key] holds the sprite for each key, white or black, so layoutKeys can place
     * it by key number.
     */
    Sprite[][] keyButtons;
    /**
     * Screen rectangle between the top of the menu and the input tab, set by layoutKeys. A drag
     * that starts and stays inside it scrolls the active row while the side panel is open.
     */
    Rect touchArea;
    /**
     * labelY[row][0] is the label y for a key at rest and labelY[row][1] the y for a key whose
     * sprite shows the pressed frame.
     */
    float[][] labelY;
    Sprite[][] keyLabels;
    Label[][] noteNames;
    /**
     * labelStyles[0] holds the brighter colour (HSV value 0.7) for each white key and
     * labelStyles[1] a darker one (value 0.4). createKeys tints the label backgrounds with the
     * first set.
     */
    Color[][] labelStyles;
    /**
     * Semitone offsets of the seven white notes of an octave, followed by the five black ones.
     */
    int[] noteOrder;
    /**
     * The minimap, cursor and marker arrays fill only index 0; index 1 stays null, and code that
     * reads them tests keyboardButtons[1] to choose between a shared minimap and a per-row one.
     */
    Sprite[] minimapButtons;
    Sprite[] keyboardButtons;
    Sprite[] keyboardCursors;
    Sprite[] keyboardMarkers;
    /**
     * Down and up octave buttons per row. The up buttons reuse the same drawable rotated by 180
     * degrees.
     */
    Sprite[] octaveDownButtons;
    Sprite[] octaveUpButtons;
    /**
     * When set, update shows the tip board once no dialog is open and the screen is in KEYS mode,
     * then clears it.
     */
    boolean tipsPending;
    boolean tipsVisible;
    /**
     * Set while a drag on the input tab is in progress, in either mode. handleTouchUp snaps the
     * active row and clears it once no touch is left on the tab.
     */
    boolean dragged;
    public Painter root;
    public AppModel host;
    boolean keyLabelMenuOpen;
    /**
     * Tint for the lower row's key sprites. The 1280x752 resolution gets plain white; every other
     * resolution gets a fixed colour.
     */
    Color labelColor;
    /**
     * Motion templates: menuLayout, sideLayout and minimapLayout are copied from baseLayout or
     * from each other in the constructor and then have single fields changed.
     */
    Motion baseLayout;
    Motion menuLayout;
    Motion sideLayout;
    Motion minimapLayout;
    Group buttonLayer;
    Sprite inputTab;
    Group waveformLayer;
    Sprite waveformTab;
    Sprite playButton;
    Sprite pauseButton;
    Sprite loopButton;
    Sprite recordButton;
    Sprite undoButton;
    Sprite metronomeButton;
    Sprite tempoButton;
    Sprite zoomButton;
    Sprite rowsButton;
    Sprite keyLabelsButton;
    Sprite accelButton;
    Sprite lcdMain;
    Sprite lcdTime;
    Label lcdBar;
    Label lcdBeat;
    Group tipLayer;
    Checkbox okButton;
    /**
     * Layout and playback controller for the waveform editor. updateVisibility activates it only
     * while the screen is visible in WAVEFORM mode.
     */
    WaveformRulerLayout trackController;
    Sprite zoomFitButton;
    Sprite zoomInButton;
    Sprite zoomOutButton;
    Sprite zoomFullButton;
    Sprite loadButton;
    Sprite saveButton;
    Sprite deleteButton;
    /**
     * Drop-down for the key-label options. It lives on host.painter rather than root and starts
     * fully transparent, so only its alpha fade shows or hides it.
     */
    Group keyLabelMenu;
    Sprite keyLabelOff;
    Sprite keyLabelC;
    Sprite keyLabelCd;
    Sprite keyLabelColor;
    Group menuBottom;
    Group tipsLayer;
    Sprite menuBottomButton;
    Sprite shadow;
    /**
     * Translucent black blank that layoutKeys stretches over the row not being scrolled when two
     * rows and the side panel are shown.
     */
    Sprite octaveSlider;
    /**
     * Copy of the slide and pinch hints, faded in by setWaveZoom while waveform zoom is active.
     */
    Group hintLayer;

    /**
     * Builds the complete scene graph once: button strip, LCD, tip board, waveform buttons,
     * key-label menu, key rows, bottom menu, minimap and hint layers. It also registers four
     * listeners on the global Events. Most nodes start hidden or transparent, and setVisible,
     * updateVisibility and the fades reveal them later.
     */
    public KeyboardScreen(Painter root, AppModel host) {
        int[] keyDims = {2, 85};
        // 85 keys per row is seven octaves of 12 plus a final C (7 * 12 + 1). The label arrays
        // below hold the 50 white keys among them (7 * 7 + 1).
        keyButtons = (Sprite[][]) Array.newInstance(Sprite.class, keyDims);
        touchArea = new Rect();
        int[] labelYDims = {2, 2};
        labelY = (float[][]) Array.newInstance(float.class, labelYDims);
        int[] keyLabelDims = {2, 50};
        keyLabels = (Sprite[][]) Array.newInstance(Sprite.class, keyLabelDims);
        int[] noteNameDims = {2, 50};
        noteNames = (Label[][]) Array.newInstance(Label.class, noteNameDims);
        int[] labelStyleDims = {2, 50};
        labelStyles = (Color[][]) Array.newInstance(Color.class, labelStyleDims);
        noteOrder = new int[]{0, 2, 4, 5, 7, 9, 11, 1, 3, 6, 8, 10};
        minimapButtons = new Sprite[2];
        keyboardButtons = new Sprite[2];
        keyboardCursors = new Sprite[2];
        keyboardMarkers = new Sprite[2];
        octaveDownButtons = new Sprite[2];
        octaveUpButtons = new Sprite[2];
        tipsPending = false;
        tipsVisible = false;
        dragged = false;
        this.root = root;
        this.host = host;
        // Each listener is handed this screen, so the events can reach its methods whenever they
        // fire.
        Events.keyboardLayoutChanged.addListener(new KeyboardLayoutListener(this));
        Events.playPositionChanged.addListener(new PlayPositionListener(this));
        Events.refreshRequested.addListener(new RefreshListener(this));
        Events.resetRequested.addListener(new ResetListener(this));
        keyLabelMenuOpen = false;
        labelColor = host.resolution == Resolution.s1280x752 ? Painter.WHITE : Painter.colorFromHex(15527148);
        baseLayout = new Motion();
        baseLayout.type = Kinds.DEFAULT;
        baseLayout.scale = 0.2F;
        baseLayout.active = false;
        baseLayout.originX = 0.0F;
        baseLayout.velocity = -EnumUtils.sizeOf(DimenIds.MENU_BOTTOM).height;
        baseLayout.originY = 0.0F;
        baseLayout.rotation = 0.0F;
        baseLayout = new Motion();
        baseLayout.type = Kinds.DEFAULT;
        baseLayout.scale = 0.2F;
        baseLayout.active = false;
        baseLayout.originX = 0.0F;
        baseLayout.velocity = -EnumUtils.sizeOf(DimenIds.MENU_BOTTOM).height;
        baseLayout.originY = 0.0F;
        baseLayout.rotation = 0.0F;
        // menuLayout starts as a copy of baseLayout; the menu-height offset then moves from
        // velocity into rotation, and velocity becomes 0.
        menuLayout = new Motion(baseLayout);
        menuLayout.velocity = 0.0F;
        menuLayout.rotation = -EnumUtils.sizeOf(DimenIds.MENU_BOTTOM).height;
        // sideLayout takes the waveform overview height as its velocity; minimapLayout below
        // copies menuLayout and takes that same height as its rotation.
        sideLayout = new Motion(baseLayout);
        sideLayout.velocity = EnumUtils.dimenValue(DimenIds.WAVE_OVERVIEW_HEIGHT);
        sideLayout.rotation = 0.0F;
        minimapLayout = new Motion(menuLayout);
        minimapLayout.velocity = 0.0F;
        minimapLayout.rotation = sideLayout.velocity;
        // The button strip is node 90 on root and stays hidden until updateVisibility shows it
        // with the screen.
        buttonLayer = root.addNode(90);
        buttonLayer.setVisible(false);
        // The input tab is both a drag handle for scrolling the keys and the upper limit of the
        // key area, because layoutKeys reads its bounds' origin as the top of the rows.
        inputTab = buttonLayer.addSprite(89, DrawableIds.tab_input);
        inputTab.setAlignment(Alignment.BOTTOM_LEFT);
        inputTab.setPosition(EnumUtils.positionOf(DimenIds.TAB_INPUT));
        inputTab.setSize(EnumUtils.sizeOf(DimenIds.TAB_INPUT));
        inputTab.touchable = true;
        // The waveform tab stays on its own always-visible node. updateWaveformTab decides whether
        // the tab shows and which of its two frames it uses.
        waveformLayer = root.addNode(91);
        waveformLayer.setVisible(true);
        waveformTab = waveformLayer.addSprite(90, new Enum[]{DrawableIds.tab_waveform_0, DrawableIds.tab_waveform_1});
        waveformTab.setAlignment(Alignment.BOTTOM_LEFT);
        waveformTab.setPosition(EnumUtils.positionOf(DimenIds.TAB_WAVEFORM));
        waveformTab.setSize(EnumUtils.sizeOf(DimenIds.TAB_WAVEFORM));
        waveformTab.touchable = true;
        // Buttons with three drawables can show normal, active and disabled frames. Every setFrame
        // call here passes a ButtonFrame constant minus one, so a sprite's frame index is that
        // constant less one.
        playButton = buttonLayer.addSprite(90, DrawableIds.btn_play_0, DrawableIds.btn_play_1, DrawableIds.btn_play_2);
        playButton.setAlignment(Alignment.TOP_LEFT);
        playButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        playButton.setPosition(EnumUtils.positionOf(DimenIds.PLAY));
        pauseButton = buttonLayer.addSprite(90, DrawableIds.btn_pause_0, DrawableIds.btn_pause_1, DrawableIds.btn_pause_2);
        pauseButton.setAlignment(Alignment.TOP_LEFT);
        pauseButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        pauseButton.setPosition(EnumUtils.positionOf(DimenIds.PAUSE));
        // Loop, record and the other two-drawable toggles are only ever set to the normal or
        // active frame.
        loopButton = buttonLayer.addSprite(90, new Enum[]{DrawableIds.btn_loop_0, DrawableIds.btn_loop_1});
        loopButton.setAlignment(Alignment.TOP_LEFT);
        loopButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        loopButton.setPosition(EnumUtils.positionOf(DimenIds.LOOP));
        recordButton = buttonLayer.addSprite(90, new Enum[]{DrawableIds.btn_rec_0, DrawableIds.btn_rec_1});
        recordButton.setAlignment(Alignment.TOP_LEFT);
        recordButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        recordButton.setPosition(EnumUtils.positionOf(DimenIds.RECORD));
        undoButton = buttonLayer.addSprite(90, DrawableIds.btn_undo_0, DrawableIds.btn_undo_1, DrawableIds.btn_undo_2);
        undoButton.setAlignment(Alignment.TOP_LEFT);
        undoButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        undoButton.setPosition(EnumUtils.positionOf(DimenIds.UNDO));
        metronomeButton = buttonLayer.addSprite(90, new Enum[]{DrawableIds.btn_metronome_0, DrawableIds.btn_metronome_1});
        metronomeButton.setAlignment(Alignment.TOP_RIGHT);
        metronomeButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        metronomeButton.setPosition(EnumUtils.positionOf(DimenIds.METRONOME));
        tempoButton = buttonLayer.addSprite(90, new Enum[]{DrawableIds.btn_tempo_0, DrawableIds.btn_tempo_1});
        tempoButton.setAlignment(Alignment.TOP_RIGHT);
        tempoButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        tempoButton.setPosition(EnumUtils.positionOf(DimenIds.TEMPO));
        zoomButton = buttonLayer.addSprite(90, new Enum[]{DrawableIds.btn_zoom_0, DrawableIds.btn_zoom_1});
        zoomButton.setAlignment(Alignment.TOP_RIGHT);
        zoomButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        zoomButton.setPosition(EnumUtils.positionOf(DimenIds.ZOOM));
        rowsButton = buttonLayer.addSprite(90, new Enum[]{DrawableIds.btn_rows_0, DrawableIds.btn_rows_1});
        rowsButton.setAlignment(Alignment.TOP_RIGHT);
        rowsButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        rowsButton.setPosition(EnumUtils.positionOf(DimenIds.ROWS));
        keyLabelsButton = buttonLayer.addSprite(90, new Enum[]{DrawableIds.btn_keylabels_0, DrawableIds.btn_keylabels_1});
        keyLabelsButton.setAlignment(Alignment.TOP_RIGHT);
        keyLabelsButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        keyLabelsButton.setPosition(EnumUtils.positionOf(DimenIds.KEY_LABELS));
        accelButton = buttonLayer.addSprite(90, new Enum[]{DrawableIds.btn_accel_0, DrawableIds.btn_accel_1});
        accelButton.setAlignment(Alignment.TOP_RIGHT);
        accelButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        accelButton.setPosition(EnumUtils.positionOf(DimenIds.ACCEL));
        // The LCD is placed for KEYS mode here; update moves it and its text to the WAVE positions
        // whenever the mode is WAVEFORM.
        lcdMain = buttonLayer.addSprite(90, DrawableIds.lcd);
        lcdMain.setAlignment(Alignment.TOP_LEFT);
        lcdMain.setSize(EnumUtils.sizeOf(DimenIds.LCD));
        lcdMain.setPosition(EnumUtils.positionOf(DimenIds.LCD_KEYS));
        // Blank sprite in front of the LCD that update fills with the instrument or audio icon;
        // autoScale is turned off so the icon keeps the frame size set here.
        lcdTime = buttonLayer.addSprite(91);
        lcdTime.setAlignment(Alignment.TOP_LEFT);
        lcdTime.setSize(EnumUtils.frameOf(DimenIds.LCD_ICON).size);
        lcdTime.setPosition(EnumUtils.frameOf(DimenIds.LCD_ICON).position);
        lcdTime.autoScale = false;
        lcdTime.setColor(Painter.colorFromHex(5620220));
        // lcdBar shows the major number followed by a dot and lcdBeat the minor number, both
        // right-aligned; "1" is shown until updateLcd first runs.
        lcdBar = buttonLayer.addLabel(91, root.getFont("lcdFont"));
        lcdBar.setAlignment(Alignment.BOTTOM_RIGHT);
        lcdBar.setSize(EnumUtils.frameOf(DimenIds.LCD_BAR).size);
        lcdBar.setPosition(EnumUtils.frameOf(DimenIds.LCD_BAR_KEYS).position);
        lcdBar.setColor(Painter.colorFromHex(11184810));
        lcdBar.textAlign = Paint.Align.RIGHT;
        lcdBar.lineSpacing = EnumUtils.dimenValue(DimenIds.LCD_BAR_SPACING);
        lcdBar.setText("1");
        lcdBeat = buttonLayer.addLabel(91, root.getFont("lcdFont"));
        lcdBeat.setAlignment(Alignment.BOTTOM_RIGHT);
        lcdBeat.setSize(EnumUtils.frameOf(DimenIds.LCD_BEAT).size);
        lcdBeat.setPosition(EnumUtils.frameOf(DimenIds.LCD_BEAT_KEYS).position);
        lcdBeat.setColor(Painter.colorFromHex(11184810));
        lcdBeat.textAlign = Paint.Align.RIGHT;
        lcdBeat.setText("1");
        // Node 110 sits above the other nodes created here, so the tip board covers the screen
        // while showTips has it visible.
        tipLayer = root.addNode(110);
        tipLayer.setVisible(false);
        Sprite tipBoard = tipLayer.addSprite(20, DrawableIds.tip_board_m);
        tipBoard.setAlignment(Alignment.TOP_LEFT);
        tipBoard.setSize(EnumUtils.frameOf(DimenIds.TIP_BOARD).size);
        tipBoard.setPosition(EnumUtils.frameOf(DimenIds.TIP_BOARD).position);
        Sprite tabTip = tipLayer.addSprite(30, DrawableIds.tip_tab);
        tabTip.setAlignment(Alignment.TOP_LEFT);
        tabTip.setPosition(EnumUtils.frameOf(DimenIds.TIP_TAB).position);
        tabTip.setSize(EnumUtils.frameOf(DimenIds.TIP_TAB).size);
        Sprite slideTip = tipLayer.addSprite(30, DrawableIds.tip_slide);
        slideTip.setAlignment(Alignment.TOP_LEFT);
        slideTip.setPosition(EnumUtils.frameOf(DimenIds.TIP_SLIDE).position);
        slideTip.setSize(EnumUtils.frameOf(DimenIds.TIP_SLIDE).size);
        Sprite pinchTip = tipLayer.addSprite(30, DrawableIds.tip_pinch);
        pinchTip.setAlignment(Alignment.TOP_LEFT);
        pinchTip.setPosition(EnumUtils.frameOf(DimenIds.TIP_PINCH).position);
        pinchTip.setSize(EnumUtils.frameOf(DimenIds.TIP_PINCH).size);
        Label tipText = tipLayer.addLabel(30, root.getFont("mediumFont"));
        tipText.setAlignment(Alignment.TOP_CENTER);
        tipText.setPosition(EnumUtils.frameOf(DimenIds.TIP_TEXT).position);
        tipText.setSize(EnumUtils.frameOf(DimenIds.TIP_TEXT).size);
        tipText.textAlign = Paint.Align.CENTER;
        tipText.lineSpacing = 0.0F;
        tipText.multiline = true;
        tipText.setText("You can scroll and zoom with the\nslide and pinch gesture anywhere over the menu.\n\nHint: this also works in the tracks screen.");
        tipText.setColor(Painter.WHITE);
        // The OK button is the only control on the tip board, drawn with the text style and black
        // text.
        okButton = tipLayer.addButton(30, ButtonStyle.TEXT - 1, null);
        okButton.setAlignment(Alignment.TOP_LEFT);
        okButton.setPosition(EnumUtils.positionOf(DimenIds.TIP_OK));
        okButton.textScale = 2.0F;
        okButton.setFont(root.getFont("mediumFont"));
        okButton.setText("OK");
        okButton.setTextColor(Painter.BLACK);
        trackController = new WaveformRulerLayout(host);
        // zoomFitButton toggles waveform zoom through setWaveZoom; it is a separate sprite from
        // zoomButton, which toggles the keys side panel.
        zoomFitButton = buttonLayer.addSprite(90, DrawableIds.btn_zoom_0, DrawableIds.btn_zoom_1, DrawableIds.btn_zoom_2);
        zoomFitButton.setAlignment(Alignment.TOP_LEFT);
        zoomFitButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        zoomFitButton.setPosition(EnumUtils.positionOf(DimenIds.ZOOM_FIT));
        zoomInButton = buttonLayer.addSprite(90, DrawableIds.btn_zoomin_0, DrawableIds.btn_zoomin_0, DrawableIds.btn_zoomin_2);
        zoomInButton.setAlignment(Alignment.TOP_LEFT);
        zoomInButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        zoomInButton.setPosition(EnumUtils.positionOf(DimenIds.ZOOM_IN));
        zoomOutButton = buttonLayer.addSprite(90, DrawableIds.btn_zoomout_0, DrawableIds.btn_zoomout_0, DrawableIds.btn_zoomout_2);
        zoomOutButton.setAlignment(Alignment.TOP_LEFT);
        zoomOutButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        zoomOutButton.setPosition(EnumUtils.positionOf(DimenIds.ZOOM_OUT));
        zoomFullButton = buttonLayer.addSprite(90, DrawableIds.btn_zoom_full_0, DrawableIds.btn_zoom_full_0, DrawableIds.btn_zoom_full_2);
        zoomFullButton.setAlignment(Alignment.TOP_LEFT);
        zoomFullButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        zoomFullButton.setPosition(EnumUtils.positionOf(DimenIds.ZOOM_FULL));
        loadButton = buttonLayer.addSprite(90, DrawableIds.btn_wave_load_0, DrawableIds.btn_wave_load_0, DrawableIds.btn_wave_load_2);
        loadButton.setAlignment(Alignment.TOP_RIGHT);
        loadButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        loadButton.setPosition(EnumUtils.positionOf(DimenIds.WAVE_LOAD));
        saveButton = buttonLayer.addSprite(90, DrawableIds.btn_wave_save_0, DrawableIds.btn_wave_save_0, DrawableIds.btn_wave_save_2);
        saveButton.setAlignment(Alignment.TOP_RIGHT);
        saveButton.setSize(EnumUtils.sizeOf(DimenIds.SAVE_BUTTON));
        saveButton.setPosition(EnumUtils.positionOf(DimenIds.WAVE_SAVE));
        deleteButton = buttonLayer.addSprite(90, DrawableIds.btn_delete_0, DrawableIds.btn_delete_1, DrawableIds.btn_delete_2);
        deleteButton.setAlignment(Alignment.TOP_RIGHT);
        deleteButton.setSize(EnumUtils.sizeOf(DimenIds.BUTTON));
        deleteButton.setPosition(EnumUtils.positionOf(DimenIds.WAVE_DELETE));
        // The key-label menu is built transparent; closeKeyLabelMenu and handleTouchUp fade it in
        // 0.1 seconds.
        keyLabelMenu = host.painter.addNode(90);
        keyLabelMenu.setAlpha(0.0F);
        Sprite comboBox = keyLabelMenu.addSprite(90, DrawableIds.combobox_keylabels);
        comboBox.setAlignment(Alignment.TOP_LEFT);
        comboBox.setSize(new Size(EnumUtils.frameOf(DimenIds.KEY_LABELS_COMBO).size));
        comboBox.setPosition(new Point(EnumUtils.frameOf(DimenIds.KEY_LABELS_LIST).position));
        keyLabelOff = keyLabelMenu.addSprite(90, DrawableIds.btn_keylabels_off);
        keyLabelOff.setAlignment(Alignment.TOP_LEFT);
        keyLabelOff.setSize(new Size(EnumUtils.sizeOf(DimenIds.KEY_LABELS_OPTION)));
        keyLabelOff.setPosition(new Point(EnumUtils.frameOf(DimenIds.KEY_LABELS_OFF).position));
        keyLabelC = keyLabelMenu.addSprite(90, DrawableIds.btn_keylabels_only_c);
        keyLabelC.setAlignment(Alignment.TOP_LEFT);
        keyLabelC.setSize(new Size(EnumUtils.sizeOf(DimenIds.KEY_LABELS_OPTION)));
        keyLabelC.setPosition(new Point(EnumUtils.frameOf(DimenIds.KEY_LABELS_ONLY_C).position));
        keyLabelCd = keyLabelMenu.addSprite(90, DrawableIds.btn_keylabels_cd);
        keyLabelCd.setAlignment(Alignment.TOP_LEFT);
        keyLabelCd.setSize(new Size(EnumUtils.sizeOf(DimenIds.KEY_LABELS_OPTION)));
        keyLabelCd.setPosition(new Point(EnumUtils.frameOf(DimenIds.KEY_LABELS_CD).position));
        keyLabelColor = keyLabelMenu.addSprite(91, DrawableIds.btn_keylabels_color);
        keyLabelColor.setAlignment(Alignment.TOP_LEFT);
        keyLabelColor.setSize(new Size(EnumUtils.sizeOf(DimenIds.KEY_LABELS_OPTION)));
        keyLabelColor.setPosition(new Point(EnumUtils.frameOf(DimenIds.KEY_LABELS_COLOR).position));
        // Keys are created after labelColor is set, because createKeys tints the lower row with
        // it, and before menuBottom exists.
        createKeys();
        // With the menu placed at minus its own height, layoutKeys computes the keys' bottom edge
        // as that position plus the menu height, which is zero.
        menuBottom = this.root.addNode(70);
        menuBottom.setAlpha(0.0F);
        menuBottom.setPosition(new Point(0.0F, -EnumUtils.sizeOf(DimenIds.MENU_BOTTOM).height));
        tipsLayer = this.root.addNode(50);
        tipsLayer.setAlpha(0.0F);
        menuBottomButton = menuBottom.addSprite(87, DrawableIds.menu_bottom);
        menuBottomButton.setAlignment(Alignment.TOP_LEFT);
        menuBottomButton.setPosition(new Point(0.0F, 0.0F));
        menuBottomButton.setSize(EnumUtils.sizeOf(DimenIds.MENU_BOTTOM));
        menuBottomButton.touchable = true;
        // The shadow sits at the menu's far edge, turned by 180 degrees.
        shadow = menuBottom.addSprite(86, DrawableIds.shadow);
        shadow.setAlignment(Alignment.TOP_LEFT);
        shadow.setPosition(new Point(0.0F, EnumUtils.sizeOf(DimenIds.MENU_BOTTOM).height));
        shadow.setSize(EnumUtils.sizeOf(DimenIds.SHADOW));
        shadow.setRotation(180.0F);
        // Only one minimap is built; these null slots mark that the second row shares it.
        menuPanels[1] = null;
        minimapButtons[1] = null;
        keyboardButtons[1] = null;
        keyboardCursors[1] = null;
        keyboardMarkers[1] = null;
        menuPanels[0] = this.root.addNode(71);
        menuPanels[0].setAlpha(0.0F);
        minimapButtons[0] = menuPanels[0].addSprite(88, DrawableIds.menu_minimap);
        minimapButtons[0].setAlignment(Alignment.TOP_LEFT);
        minimapButtons[0].setVisible(true);
        keyboardButtons[0] = menuPanels[0].addSprite(89, DrawableIds.menu_keyboard);
        keyboardButtons[0].setAlignment(Alignment.TOP_LEFT);
        keyboardButtons[0].setVisible(true);
        // The cursor and marker blanks shade the parts of the minimap that lie left and right of
        // the visible keys. The marker is aligned to its right edge because layoutKeys anchors it
        // at the minimap's right end.
        keyboardCursors[0] = menuPanels[0].addBlank(90);
        keyboardCursors[0].setAlignment(Alignment.TOP_LEFT);
        keyboardCursors[0].setColor(Painter.colorFromHex(2242645));
        keyboardCursors[0].setAlpha(0.5F);
        keyboardCursors[0].setVisible(true);
        keyboardMarkers[0] = menuPanels[0].addBlank(90);
        keyboardMarkers[0].setAlignment(Alignment.TOP_RIGHT);
        keyboardMarkers[0].setColor(Painter.colorFromHex(2242645));
        keyboardMarkers[0].setAlpha(0.5F);
        keyboardMarkers[0].setVisible(true);
        // Index 0 buttons shift the upper row and index 1 the lower row; layoutKeys shows index 1
        // only when two rows are shown.
        octaveDownButtons[0] = tipsLayer.addSprite(50, DrawableIds.btn_layout_oct);
        octaveDownButtons[0].setSize(EnumUtils.frameOf(DimenIds.OCTAVE_DOWN_SINGLE).size);
        octaveUpButtons[0] = tipsLayer.addSprite(50, DrawableIds.btn_layout_oct);
        octaveUpButtons[0].setSize(EnumUtils.frameOf(DimenIds.OCTAVE_DOWN_LOWER).size);
        octaveUpButtons[0].setRotation(180.0F);
        octaveDownButtons[1] = tipsLayer.addSprite(50, DrawableIds.btn_layout_oct);
        octaveDownButtons[1].setSize(EnumUtils.frameOf(DimenIds.OCTAVE_UP_SINGLE).size);
        octaveUpButtons[1] = tipsLayer.addSprite(50, DrawableIds.btn_layout_oct);
        octaveUpButtons[1].setSize(EnumUtils.frameOf(DimenIds.OCTAVE_UP_LOWER).size);
        octaveUpButtons[1].setRotation(180.0F);
        // Slide and pinch hints shown with the side panel, drawn just above the octave buttons.
        Sprite sideTipBoard = tipsLayer.addSprite(51, DrawableIds.tip_board_m);
        sideTipBoard.setAlignment(Alignment.TOP_LEFT);
        sideTipBoard.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_BOARD).size);
        sideTipBoard.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_BOARD).position);
        sideTipBoard.setAlpha(0.8F);
        Sprite sideSlideTip = tipsLayer.addSprite(52, DrawableIds.tip_slide);
        sideSlideTip.setAlignment(Alignment.TOP_CENTER);
        sideSlideTip.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_SLIDE).position);
        sideSlideTip.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_SLIDE).size);
        Label sideSlideText = tipsLayer.addLabel(52, this.root.getFont("mediumFont"));
        sideSlideText.setAlignment(Alignment.TOP_CENTER);
        sideSlideText.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_SLIDE_TEXT).position);
        sideSlideText.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_SLIDE_TEXT).size);
        sideSlideText.textAlign = Paint.Align.CENTER;
        sideSlideText.lineSpacing = 0.0F;
        sideSlideText.setText("slide to scroll");
        Sprite sidePinchTip = tipsLayer.addSprite(52, DrawableIds.tip_pinch);
        sidePinchTip.setAlignment(Alignment.TOP_LEFT);
        sidePinchTip.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_PINCH).position);
        sidePinchTip.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_PINCH).size);
        Label sidePinchText = tipsLayer.addLabel(52, this.root.getFont("mediumFont"));
        sidePinchText.setAlignment(Alignment.TOP_CENTER);
        sidePinchText.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_PINCH_TEXT).position);
        sidePinchText.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_PINCH_TEXT).size);
        sidePinchText.textAlign = Paint.Align.CENTER;
        sidePinchText.lineSpacing = 0.0F;
        sidePinchText.setText("pinch to resize");
        // The row shade is drawn just below the tips so it darkens keys but not the buttons.
        octaveSlider = tipsLayer.addBlank(49);
        octaveSlider.setAlignment(Alignment.BOTTOM_LEFT);
        octaveSlider.setColor(Painter.BLACK);
        octaveSlider.setAlpha(0.3F);
        // Second copy of the slide and pinch hints, faded in for waveform zoom.
        hintLayer = this.root.addNode(50);
        hintLayer.setAlpha(0.0F);
        Sprite hintBoard = hintLayer.addSprite(51, DrawableIds.tip_board_m);
        hintBoard.setAlignment(Alignment.TOP_LEFT);
        hintBoard.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_BOARD).size);
        hintBoard.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_BOARD).position);
        hintBoard.setAlpha(0.8F);
        Sprite hintSlide = hintLayer.addSprite(52, DrawableIds.tip_slide);
        hintSlide.setAlignment(Alignment.TOP_CENTER);
        hintSlide.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_SLIDE).size);
        hintSlide.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_SLIDE).position);
        Label hintSlideText = hintLayer.addLabel(52, this.host.painter.getFont("mediumFont"));
        hintSlideText.setAlignment(Alignment.TOP_CENTER);
        hintSlideText.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_SLIDE_TEXT).size);
        hintSlideText.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_SLIDE_TEXT).position);
        hintSlideText.textAlign = Paint.Align.CENTER;
        hintSlideText.lineSpacing = 0.0F;
        hintSlideText.setText("slide to scroll");
        Sprite hintPinch = hintLayer.addSprite(52, DrawableIds.tip_pinch);
        hintPinch.setAlignment(Alignment.TOP_LEFT);
        hintPinch.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_PINCH).size);
        hintPinch.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_PINCH).position);
        Label hintPinchText = hintLayer.addLabel(52, this.host.painter.getFont("mediumFont"));
        hintPinchText.setAlignment(Alignment.TOP_CENTER);
        hintPinchText.setSize(EnumUtils.frameOf(DimenIds.ZOOM_TIP_PINCH_TEXT).size);
        hintPinchText.setPosition(EnumUtils.frameOf(DimenIds.ZOOM_TIP_PINCH_TEXT).position);
        hintPinchText.textAlign = Paint.Align.CENTER;
        hintPinchText.lineSpacing = 0.0F;
        hintPinchText.setText("pinch to resize");
        mode = KeyboardMode.KEYS;
    }

    /**
     * Fills the label colours, then for each row creates its five layer nodes, 85 key sprites, and
     * a background sprite and text label for each of the 50 white keys. Positions and sizes are
     * left to layoutKeys.
     */
    private void createKeys() {
        // The 1920x1080 resolution uses the large font for key labels; every other resolution uses
        // the medium one.
        Font labelFont = host.resolution == Resolution.s1920x1080 ? root.getFont("largeFont") : root.getFont("mediumFont");
        Hsv hsv = new Hsv();
        hsv.saturation = 0.8F;
        // Hue falls by 0.12 per octave of white keys and by 0.008 per white key inside the octave.
        // For label 9: floor(9 / 7) = 1 and 9 % 7 = 2, so hue = 0.73 - 0.12 - 0.016 = 0.594.
        for (int label = 0; label < 50; label++) {
            hsv.hue = 0.73F - 0.12F * MathUtils.floor(label / 7.0F) - 0.008F * (label % 7);
            hsv.value = 0.7F;
            labelStyles[0][label] = Painter.colorFromHsv(hsv);
            hsv.value = 0.4F;
            labelStyles[1][label] = Painter.colorFromHsv(hsv);
        }
        for (int row = 0; row < 2; row++) {
            // Layers run white keys 30, black keys 31, label backgrounds 32, C labels 33, other
            // labels 34. The white and label-background nodes are batched.
            whiteKeys[row] = root.addNode(30);
            whiteKeys[row].batched = true;
            whiteKeys[row].setVisible(false);
            blackKeys[row] = root.addNode(31);
            blackKeys[row].setVisible(false);
            labelBackgrounds[row] = root.addNode(32);
            labelBackgrounds[row].batched = true;
            labelBackgrounds[row].setVisible(false);
            octaveLabels[row] = root.addNode(33);
            octaveLabels[row].setVisible(false);
            noteLabels[row] = root.addNode(34);
            noteLabels[row].setVisible(false);
            // whiteIndex counts white keys along the row (0 to 49) and selects the label slot.
            // octave goes up at each C, so the first key is named C1.
            int whiteIndex = 0;
            int octave = 0;
            // Sets an initial key width from the row zoom before any layout; layoutKeys sets it
            // again each time it runs.
            host.keyboard.rows[row].keyWidth = EnumUtils.dimenValue(DimenIds.KEY_WIDTH) * host.keyboard.rows[row].zoom;
            for (int key = 0; key < 85; key++) {
                int note = key % 12;
                int black;
                if (!host.keyboard.isWhiteKey(key)) {
                    black = 1;
                } else {
                    black = 0;
                }
                int layer;
                if (black != 0) {
                    layer = 31;
                } else {
                    layer = 30;
                }
                Sprite keySprite;
                if (black == 0) {
                    keySprite = whiteKeys[row].addSprite(layer, new Enum[]{DrawableIds.key_white0, DrawableIds.key_white1});
                } else {
                    keySprite = blackKeys[row].addSprite(layer, new Enum[]{DrawableIds.key_black0, DrawableIds.key_black1});
                }
                keyButtons[row][key] = keySprite;
                keySprite.setAlignment(Alignment.BOTTOM_CENTER);
                // Only white key sprites are touchable. Note input in this class goes through
                // keyboard.rowAt/keyAt and the cell bounds set in layoutKeys, not through sprite
                // hits.
                keySprite.touchable = black == 0;
                // Only the lower row is tinted with labelColor.
                if (row == 1) {
                    keySprite.setColor(labelColor);
                }
                if (black == 0) {
                    // The octave number goes up before the C is named. Key 0 becomes C1, key 11
                    // B1, key 12 C2 and key 84 C8.
                    if (note == 0) {
                        octave++;
                    }
                    keyLabels[row][whiteIndex] = labelBackgrounds[row].addSprite(32, DrawableIds.key_label);
                    keyLabels[row][whiteIndex].setColor(labelStyles[0][whiteIndex]);
                    String name;
                    switch (note) {
                        case 0:
                            name = "C";
                            break;
                        case 2:
                            name = "D";
                            break;
                        case 4:
                            name = "E";
                            break;
                        case 5:
                            name = "F";
                            break;
                        case 7:
                            name = "G";
                            break;
                        case 9:
                            name = "A";
                            break;
                        case 11:
                            name = "B";
                            break;
                        default:
                            name = "";
                            break;
                    }
                    // C labels go to the octaveLabels node and the rest to noteLabels, so the "C
                    // only" label mode can show just the first node.
                    noteNames[row][whiteIndex] = (note == 0 ? octaveLabels[row] : noteLabels[row]).addLabel(33, labelFont);
                    Label noteName = noteNames[row][whiteIndex];
                    noteName.textAlign = Paint.Align.CENTER;
                    noteName.setSize(EnumUtils.sizeOf(DimenIds.KEY_LABEL));
                    // Gives names such as "D3". update later rewrites the B labels to "H" when the
                    // German naming is on.
                    noteName.setText(String.format("%s%d", name, Integer.valueOf(octave)));
                    whiteIndex++;
                }
            }
        }
    }

    /**
     * Does nothing if visibility is unchanged. Otherwise it first closes the side panel, waveform
     * zoom and tips. On show it syncs the mode to the selected track and flags a redraw. On hide
     * it hands the wave editor's sound back to the selected audio track and to linked tracks
     * before clearing the editor.
     */
    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (sidePanelOpen) {
                setSidePanel(false);
            }
            if (trackController.zoomActive) {
                setWaveZoom(false);
            }
            if (tipsVisible) {
                showTips(false);
            }
            updateWaveformTab();
            // In KEYS mode, showing the screen resets the active row to the upper one and asks for
            // a scroll update on the next frame.
            if (this.visible) {
                syncModeWithTrack();
                host.lcdDirty = true;
                host.dirtyViews[ViewId.KEYBOARD - 1] = true;
                if (mode == KeyboardMode.KEYS) {
                    activeHalf = 0;
                    host.keyboard.layoutDirty = true;
                }
            } else {
                // Hide path: the rest only runs when the selected track is an audio track.
                host.prepareTrackForPlayback();
                if (host.song.getSelectedTrack() != null && host.song.getSelectedTrack().mode == TrackType.AUDIO) {
                    WaveEditor editor = host.waveEditor;
                    if (editor.sound != null) {
                        Track track = editor.song.getSelectedTrack();
                        int changed;
                        if (track.mode == TrackType.AUDIO) {
                            // A track already holding the editor's sound needs no change.
                            // Otherwise the track's playing sources are stopped at once before its
                            // sound is replaced.
                            if (track.sound != null && track.sound == editor.sound) {
                                changed = 0;
                            } else {
                                if (track.sound != null) {
                                    Jni.Xound.getInstance().player
                                            .stopSources(track.serial, Constants.kSourceIdNil, Constants.kSourceIdAll,
                                            Constants.kSourceIdNil, Constants.Urgency.StopNow);
                                }
                                track.sound = editor.sound;
                                // A single recorded clip is shifted so it begins at restartTick.
                                // For example, with restartTick 960 and the clip starting at 0,
                                // the nudge is +960 ticks.
                                if (track.notes.size() == 1 && editor.recorded) {
                                    track.beginEdit();
                                    track.nudge(editor.song.restartTick - track.notes.first().start);
                                    track.endEdit();
                                }
                                changed = 1;
                            }
                            // A track with no notes gets one clip spanning the sound's length
                            // converted to ticks, using the pending recordOffset. The offset is
                            // then set to zero so it is used only once.
                            if (track.notes.isEmpty()) {
                                long length = editor.song.secondsToTicks(track.sound.getLengthSec());
                                Note clip = track.createNote(0, editor.recordOffset, length);
                                editor.recordOffset = 0L;
                                clip.selected = false;
                                clip.velocity = 127;
                                changed = 1;
                            }
                        } else {
                            changed = 0;
                        }
                        // Other audio tracks that point to the same file pick up the edited audio.
                        int trackIndex = -1;
                        int size = editor.song.tracks.size();
                        for (int i = 0; i < size; i++) {
                            Track other;
                            try {
                                other = editor.song.tracks.get(i);
                            } catch (IndexOutOfBoundsException e) {
                                continue;
                            }
                            trackIndex++;
                            // Another audio track that has notes and its own Sound object for the
                            // same file path reloads the file and copies the editor's waveform
                            // cache.
                            if (other.mode == TrackType.AUDIO && trackIndex != editor.song.selectedTrack && !other.notes.isEmpty()
                                    && other.sound != null && other.sound != editor.sound
                                    && editor.sound.getPath().equals(other.sound.getPath())) {
                                Log.d("XMS", "updateLinkedTracks: " + editor.sound.getPath());
                                other.sound.setAudioFile(editor.sound.getPath());
                                other.sound.copyWaveformCache(editor.sound);
                                changed = 1;
                            }
                        }
                        // Audio note lengths are always recomputed; the song length and the
                        // tracksChanged event follow only when something changed.
                        editor.song.updateAudioNoteLengths();
                        if (changed != 0) {
                            editor.song.updateSongLength(false);
                            Events.tracksChanged.fire();
                        }
                    }
                    // The editor lets go of the sound once it has been handed back to the tracks.
                    host.waveEditor.setSound((Sound) null);
                }
                // Finishing animations puts the hidden screen's menus straight into their end
                // state instead of leaving them mid-fade.
                menuBottom.finishAnimations();
                tipsLayer.finishAnimations();
                buttonLayer.finishAnimations();
                closeKeyLabelMenu();
            }
            updateVisibility();
            root.enabled = true;
        }
    }

    /**
     * Only WAVEFORM mode can turn waveform zoom on; a request in any other mode leaves it off. The
     * hint layer fades in or out and the fit button shows the matching frame, then update runs at
     * once.
     */
    private void setWaveZoom(boolean enabled) {
        trackController.zoomActive = enabled && mode == KeyboardMode.WAVEFORM;
        hintLayer.stopAnimations();
        if (trackController.zoomActive) {
            hintLayer.animate(new Motion(0.0F, 1.0F));
        } else {
            hintLayer.animate(new Motion(1.0F, 0.0F));
        }
        zoomFitButton.setFrame(trackController.zoomActive ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
        update();
    }

    /**
     * The panel can only open in KEYS mode; in any other mode this just forces it closed and marks
     * the view dirty. keysDirty makes the next update relay the keys, which also places the octave
     * buttons and the row shade.
     */
    private void setSidePanel(boolean open) {
        sidePanelOpen = open && mode == KeyboardMode.KEYS;
        if (mode == KeyboardMode.KEYS) {
            if (sidePanelOpen) {
                host.prepareTrackForPlayback();
            }
            menuBottom.stopAnimations();
            tipsLayer.stopAnimations();
            menuPanels[0].stopAnimations();
            if (sidePanelOpen) {
                tipsLayer.fadeIn(0.2F);
                menuPanels[0].fadeIn(0.2F);
            } else {
                tipsLayer.fadeOut(0.2F);
                menuPanels[0].fadeOut(0.2F);
            }
            host.keyboard.keysDirty = true;
        }
        host.dirtyViews[ViewId.KEYBOARD - 1] = true;
    }

    /**
     * Showing sets alpha to zero before the 0.2 second fade, so the board always fades in from
     * transparent. Hiding is immediate, with no fade.
     */
    final void showTips(boolean show) {
        this.tipsVisible = show;
        tipLayer.stopAnimations();
        if (show) {
            tipLayer.setAlpha(0.0F);
            tipLayer.setVisible(true);
            tipLayer.fadeIn(0.2F);
        } else {
            tipLayer.setVisible(false);
            root.enabled = true;
        }
    }

    /**
     * Per-frame step. It settles the key rows or the waveform view, refreshes the LCD when asked,
     * shows pending tips, and applies button frames and LCD positions when either keyboard view
     * slot is dirty. zoom stays 1.0 unless the waveform branch below computes it.
     */
    final void update() {
        float zoom = 1.0F;
        if (mode == KeyboardMode.KEYS) {
            // A zoom reset puts the upper row at key 24 (C3) and the lower at key 12 (C2), with
            // pos set equal to target so the rows jump there instead of easing.
            if (host.keyboard.zoomReset) {
                KeyRow topRow = host.keyboard.rows[0];
                topRow.target = Keyboard.offsetForKey(24, topRow.zoom * EnumUtils.dimenValue(DimenIds.KEY_WIDTH));
                topRow.pos = topRow.target;
                KeyRow bottomRow = host.keyboard.rows[1];
                bottomRow.target = Keyboard.offsetForKey(12, bottomRow.zoom * EnumUtils.dimenValue(DimenIds.KEY_WIDTH));
                bottomRow.pos = bottomRow.target;
                host.keyboard.zoomReset = false;
            }
            if (host.keyboard.layoutDirty) {
                host.updateKeyboardScroll();
            }
            // Layout runs before easing, so a pos changed by the easing below is laid out on the
            // next call, through the keysDirty flag set there.
            if (host.keyboard.keysDirty || root.surface.changed) {
                layoutKeys();
            }
            // Rows ease towards their scroll target.
            Keyboard keyboard = host.keyboard;
            int remaining = keyboard.rowCount;
            while (true) {
                int row = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                KeyRow keyRow = keyboard.rows[row];
                float distance = keyRow.pos - keyRow.target;
                if (Math.abs(distance) > 1.2F) {
                    float sign;
                    if (distance > 1.2F) {
                        sign = 1.0F;
                    } else {
                        sign = -1.0F;
                    }
                    keyRow.pos -= MathUtils.pow(sign * distance, 0.7F) * (sign * 1.2F);
                    keyboard.keysDirty = true;
                }
                remaining = row;
            }
            // Only the B labels are rewritten, to "H" or "B" plus the octave. The octave is
            // counted the same way as in createKeys so the numbers match.
            if (host.keyboard.labelsDirty) {
                String lastNote = host.keyboard.german ? "H" : "B";
                for (int row = 0; row < 2; row++) {
                    int octave = 0;
                    int whiteIndex = 0;
                    for (int key = 0; key < 85; key++) {
                        if (host.keyboard.isWhiteKey(key)) {
                            int note = key % 12;
                            if (note == 0) {
                                octave++;
                            } else if (note == 11) {
                                noteNames[row][whiteIndex].setText(String.format("%s%d", lastNote, Integer.valueOf(octave)));
                            }
                            whiteIndex++;
                        }
                    }
                }
                host.keyboard.labelsDirty = false;
            }
        } else if (mode == KeyboardMode.WAVEFORM) {
            WaveformRulerLayout waveform = this.trackController;
            Scroller view = waveform.view;
            int scrolled;
            if (view.sound == null) {
                scrolled = 0;
            } else {
                float distance = view.scrollStart - view.visibleStart;
                float secondsPerPixel = view.visibleLength / view.size.width;
                if (Math.abs(distance) > secondsPerPixel * 2.0F) {
                    float sign;
                    if (distance > 0.0F) {
                        sign = 1.0F;
                    } else {
                        sign = -1.0F;
                    }
                    // The step is half of distance^0.9, clamped so the view stays inside the
                    // sound. For a 4 second distance, 4^0.9 is about 3.48, so the view moves about
                    // 1.74 seconds this frame.
                    float step = 0.5F * sign;
                    view.visibleStart = MathUtils.clamp(0.0F, (float) Math.pow(sign * distance, 0.9) * step + view.visibleStart,
                            view.sound.getLengthSec() - view.visibleLength);
                    view.invalidate(true);
                    scrolled = 1;
                } else if (distance == 0.0F) {
                    scrolled = 0;
                } else {
                    view.visibleStart = view.scrollStart;
                    view.invalidate(true);
                    scrolled = 1;
                }
            }
            if (scrolled != 0) {
                waveform.needsRedraw = true;
                waveform.app.dirtyViews[ViewId.KEYBOARD - 1] = true;
                waveform.update();
            }
            // While the editor plays, the play position event fires every frame so listeners
            // follow the playhead.
            if (waveform.app.waveEditor.playing) {
                Events.playPositionChanged.fire();
            }
        }
        if (host.lcdDirty) {
            updateLcd();
        }
        // Tips wait until no dialog is open and the screen is in KEYS mode.
        if (tipsPending && host.dialogs.getType() == AlertType.NONE && mode == KeyboardMode.KEYS) {
            tipsPending = false;
            showTips(true);
        }
        // Both dirty slots are handled together and cleared together at the end, so a request from
        // either view refreshes every frame and LCD position.
        if (host.dirtyViews[ViewId.KEYBOARD - 1] || host.dirtyViews[ViewId.WAVE_EDITOR - 1]) {
            updateVisibility();
            if (mode == KeyboardMode.WAVEFORM) {
                lcdMain.setPosition(EnumUtils.positionOf(DimenIds.LCD_WAVE));
                lcdTime.setPosition(EnumUtils.frameOf(DimenIds.LCD_ICON_WAVE).position);
                lcdBar.setPosition(EnumUtils.frameOf(DimenIds.LCD_BAR_WAVE).position);
                lcdBeat.setPosition(EnumUtils.frameOf(DimenIds.LCD_BEAT_WAVE).position);
            } else {
                lcdMain.setPosition(EnumUtils.positionOf(DimenIds.LCD_KEYS));
                lcdTime.setPosition(EnumUtils.frameOf(DimenIds.LCD_ICON).position);
                lcdBar.setPosition(EnumUtils.frameOf(DimenIds.LCD_BAR_KEYS).position);
                lcdBeat.setPosition(EnumUtils.frameOf(DimenIds.LCD_BEAT_KEYS).position);
            }
            // The instrument icon is hidden at the 800x480 and 480x320 resolutions.
            lcdTime.setVisible(host.resolution != Resolution.s800x480 && host.resolution != Resolution.s480x320);
            // The track for the current keyboard row is fetched as currentRow + 1, the same offset
            // the note handlers use. The icon falls back to the grand piano when the instrument
            // has no texture.
            ClipTrack instrument = host.song.getTrack(host.keyboard.currentRow + 1).source;
            if (instrument != null && lcdTime.visible) {
                lcdTime.clearImage();
                if (host.song.getSelectedTrack().mode == TrackType.AUDIO) {
                    lcdTime.setImage(host.painter.atlas.getImage(DrawableIds.tracks_icon_audio));
                } else if (instrument.texture != null) {
                    lcdTime.setImage(instrument.texture);
                } else {
                    lcdTime.setImage(host.painter.atlas.getImage(DrawableIds.instr_icon_grandpiano));
                }
            }
            if (mode == KeyboardMode.WAVEFORM) {
                this.trackController.update();
                int hasSound;
                if (host.waveEditor.sound != null) {
                    hasSound = 1;
                } else {
                    hasSound = 0;
                }
                WaveformRulerLayout waveform = this.trackController;
                // zoom is the fraction of the sound shown, so 1 means the whole sound fits. It is
                // forced to 0 at or below MIN_ZOOM. For example, 5 s visible of a 20 s sound gives
                // 0.25, which enables both zoom directions. Zoom in is disabled at 0, zoom out and
                // full at 1.
                if (waveform.app.waveEditor.sound != null && waveform.app.waveEditor.sound.getBufferLength() != 0L) {
                    if (waveform.view.visibleLength > WaveformRulerLayout.MIN_ZOOM) {
                        zoom = waveform.view.visibleLength / waveform.app.waveEditor.sound.getLengthSec();
                    } else {
                        zoom = 0.0F;
                    }
                }
                playButton.setFrame(host.waveEditor.playing ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                // Pause shows normal while playing, active when stopped somewhere other than tick
                // 0 and restartTick, and disabled otherwise. The same rule is used for the song
                // below.
                pauseButton.setFrame(host.waveEditor.playing ? ButtonFrame.NORMAL - 1
                        : host.song.playTick != 0 && host.song.playTick != host.song.restartTick ? ButtonFrame.ACTIVE - 1
                        : ButtonFrame.DISABLED - 1);
                loopButton.setFrame(host.waveEditor.looping ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                recordButton.setFrame(host.recording ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                zoomButton.setFrame(sidePanelOpen ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                // Waveform undo is enabled when the editor has undo levels or holds an unsaved
                // recording.
                undoButton.setFrame(host.waveEditor.undoLevel() <= 0 && !host.waveEditor.recorded ? ButtonFrame.DISABLED - 1
                        : ButtonFrame.NORMAL - 1);
                zoomFitButton.setFrame(hasSound != 0 ? this.trackController.zoomActive ? ButtonFrame.ACTIVE - 1
                        : ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
                zoomInButton.setFrame(hasSound != 0 && zoom != 0.0 ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
                zoomOutButton.setFrame(hasSound != 0 && zoom != 1.0 ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
                zoomFullButton.setFrame(hasSound != 0 && zoom != 1.0 ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
                loadButton.setFrame(host.waveEditor.busy ? ButtonFrame.DISABLED - 1 : ButtonFrame.NORMAL - 1);
                saveButton.setFrame(hasSound != 0 && !host.waveEditor.busy ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
                deleteButton.setFrame(hasSound != 0 && !host.waveEditor.busy ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
            } else {
                playButton.setFrame(host.playing ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                pauseButton.setFrame(host.playing ? ButtonFrame.NORMAL - 1
                        : host.song.playTick != 0 && host.song.playTick != host.song.restartTick ? ButtonFrame.ACTIVE - 1
                        : ButtonFrame.DISABLED - 1);
                loopButton.setFrame(host.song.looping ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                recordButton.setFrame(host.recording ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                zoomButton.setFrame(sidePanelOpen ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                // Song undo is disabled only when both undo and redo stacks are empty and there is
                // no recording in progress with a non-negative play tick.
                undoButton.setFrame(host.undoSize() <= 0 && host.redoSize() <= 0 && (!host.recording || host.song.playTick < 0)
                        ? ButtonFrame.DISABLED - 1 : ButtonFrame.NORMAL - 1);
                // While recording, the button reflects the separate recording metronome setting.
                boolean metronomeOn = host.recording ? host.settings.recordMetronome : host.settings.metronome;
                metronomeButton.setFrame(metronomeOn ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                rowsButton.setFrame(host.keyboard.rowCount == 2 ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
                accelButton.setFrame(host.accelEnabled ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
            }
            host.dirtyViews[ViewId.KEYBOARD - 1] = host.dirtyViews[ViewId.WAVE_EDITOR - 1] = false;
            root.enabled = true;
        }
    }

    /**
     * Applies mode, visibility and label mode to every group and button. The button strip follows
     * visible, and the waveform controller is active only when visible in WAVEFORM mode.
     */
    private void updateVisibility() {
        boolean accelAvailable = true;
        buttonLayer.setVisible(visible);
        trackController.setActive(visible && mode == KeyboardMode.WAVEFORM);
        KeyLabelMode labelMode = host.keyboard.labelMode;
        for (int row = 0; row < 2; row++) {
            boolean rowShown;
            // A row shows only in KEYS mode and when rowCount is larger than its index, so with
            // one row the lower row stays hidden.
            if (visible && mode == KeyboardMode.KEYS && host.keyboard.rowCount > row) {
                rowShown = true;
            } else {
                rowShown = false;
            }
            whiteKeys[row].setVisible(rowShown);
            blackKeys[row].setVisible(rowShown);
            // Label modes: Color shows backgrounds, C labels and note labels; On shows both label
            // sets without backgrounds; C shows only the C labels; Off shows none.
            labelBackgrounds[row].setVisible(rowShown && labelMode == KeyLabelMode.Color);
            octaveLabels[row].setVisible(rowShown && labelMode != KeyLabelMode.Off);
            noteLabels[row].setVisible(rowShown && (labelMode == KeyLabelMode.On || labelMode == KeyLabelMode.Color));
        }
        boolean waveformMode;
        if (mode == KeyboardMode.WAVEFORM) {
            waveformMode = true;
        } else {
            waveformMode = false;
        }
        // Metronome, tempo, zoom, key-label and rows buttons belong to KEYS mode; the zoom, load,
        // save and delete waveform buttons belong to WAVEFORM mode.
        metronomeButton.setVisible(!waveformMode);
        tempoButton.setVisible(!waveformMode);
        zoomButton.setVisible(!waveformMode);
        keyLabelsButton.setVisible(!waveformMode);
        rowsButton.setVisible(!waveformMode);
        // The accelerometer button shows in KEYS mode only, since accelAvailable is always true
        // here.
        accelButton.setVisible(mode != KeyboardMode.KEYS ? false : accelAvailable);
        zoomFitButton.setVisible(waveformMode);
        zoomOutButton.setVisible(waveformMode);
        zoomInButton.setVisible(waveformMode);
        zoomFullButton.setVisible(waveformMode);
        loadButton.setVisible(waveformMode);
        saveButton.setVisible(waveformMode);
        deleteButton.setVisible(waveformMode);
    }

    /**
     * Writes the LCD as "major." and "minor": playback time for the waveform, or bar and beat for
     * the song. Then it clears lcdDirty.
     */
    final void updateLcd() {
        String major;
        String minor;
        if (mode == KeyboardMode.WAVEFORM) {
            this.trackController.updateTime();
            WaveformRulerLayout waveform = this.trackController;
            String seconds;
            String fraction;
            // Below 1000 seconds the position shows as three-digit seconds and tenths, for example
            // 12.37 s gives "012." and "3".
            if (waveform.app.waveEditor.times.position < 1000.0F) {
                seconds = String.format("%03d", Integer.valueOf((int) MathUtils.floor(waveform.app.waveEditor.times.position)));
                fraction = String.format("%01d",
                        Integer.valueOf((int) MathUtils.floor((waveform.app.waveEditor.times.position
                        - MathUtils.floor(waveform.app.waveEditor.times.position)) * 10.0F)));
            } else {
                // From 1000 seconds on, the major part is whole minutes and the minor part is a
                // tenth of the remaining seconds, rounded down. For 1234 s: floor(1234 / 60) = 20
                // gives "020", and 1234 % 60 = 34 gives floor(3.4) = "3".
                seconds = String.format("%03d", Integer.valueOf((int) MathUtils.floor(waveform.app.waveEditor.times.position / 60.0F)));
                fraction = String.format("%01d",
                        Integer.valueOf((int) MathUtils.floor((int) MathUtils.floor((int) waveform.app.waveEditor.times.position
                        % 60) * 0.1F)));
            }
            // The two strings pass through a three-slot list; only the first two slots are read.
            ArrayList list = new ArrayList<>(3);
            list.add(seconds);
            list.add(fraction);
            list.add(null);
            major = (String) list.get(0);
            minor = (String) list.get(1);
        } else if (host.song.playTick / host.song.ticksPerBar + 1 > 999) {
            float bar = host.song.playTick / host.song.ticksPerBar + 1;
            major = String.valueOf((int) MathUtils.floor(bar / 10.0F));
            minor = String.valueOf((int) (bar - MathUtils.floor(bar / 10.0F) * 10.0F));
        } else {
            major = Integer.toString(host.song.getCurrentBarNumber());
            minor = Integer.toString(host.song.getCurrentBeat());
        }
        lcdBar.setText(major + ".");
        lcdBeat.setText(minor);
        root.enabled = true;
        host.lcdDirty = false;
    }

    /**
     * Shows the waveform tab only when the song has tracks and the selected track is audio. It
     * uses frame 1 while the screen is visible and frame 0 otherwise. With no selected track
     * nothing changes.
     */
    final void updateWaveformTab() {
        int hidden = 0;
        Track track = host.song.getSelectedTrack();
        if (track != null) {
            waveformTab.setVisible(host.song.tracks.size() > 0 && track.mode == TrackType.AUDIO);
            waveformTab.setFrame(visible ? 1 : hidden);
            host.painter.enabled = true;
        }
    }

    /**
     * Aligns the mode with the selected track's type. An instrument track switches to KEYS only if
     * the screen is visible and the mode differs. An audio track always switches to WAVEFORM and
     * resets touches and the active row. A missing selected track leaves everything as it is.
     */
    final void syncModeWithTrack() {
        Track track = host.song.getSelectedTrack();
        if (track != null) {
            if (track.mode == TrackType.INSTRUMENT) {
                int keysMode = KeyboardMode.KEYS;
                if (mode != keysMode && visible) {
                    mode = keysMode;
                    // Entering KEYS resets the keyboard, updates scrolling and relays the keys at
                    // once, not on the next frame.
                    if (mode == KeyboardMode.KEYS) {
                        host.resetKeyboard();
                        host.updateKeyboardScroll();
                        layoutKeys();
                    }
                    host.dirtyViews[ViewId.KEYBOARD - 1] = true;
                }
            } else if (track.mode == TrackType.AUDIO) {
                int waveformMode = KeyboardMode.WAVEFORM;
                trackSwitching = true;
                // The side panel exists only in KEYS mode, so it is closed before the mode
                // changes.
                if (sidePanelOpen) {
                    setSidePanel(false);
                }
                mode = waveformMode;
                updateWaveformTab();
                host.touches.reset();
                activeHalf = 0;
                // While the host is restoring, only redraws are requested and the editor's sound
                // is not touched.
                if (host.restoring) {
                    host.lcdDirty = true;
                    host.dirtyViews[ViewId.KEYBOARD - 1] = true;
                    trackSwitching = false;
                } else {
                    if (mode == KeyboardMode.KEYS) {
                        host.updateKeyboardScroll();
                        layoutKeys();
                        host.prepareTrackForPlayback();
                        host.resetKeyboard();
                        if (!host.song.tracks.get(1).source.isAllLoaded()) {
                            host.loadDefaultInstrument();
                        }
                    } else if (mode == KeyboardMode.WAVEFORM) {
                        if (host.song.getSelectedTrack().mode == TrackType.AUDIO) {
                            host.waveEditor.setSound(host.song.getSelectedTrack().sound);
                        } else {
                            host.waveEditor.setSound((Sound) null);
                        }
                    }
                    if (mode != KeyboardMode.WAVEFORM) {
                        host.waveEditor.setSound((Sound) null);
                    }
                    // The mode change is drawn at once by updateVisibility and update, not left to
                    // the next frame.
                    host.lcdDirty = true;
                    host.dirtyViews[ViewId.KEYBOARD - 1] = true;
                    trackSwitching = false;
                    updateVisibility();
                    update();
                }
            }
        }
    }

    /**
     * Fades the key-label menu out over 0.1 seconds only if its button shows the active frame.
     * With animations off it jumps straight to transparent. The open flag is cleared in every
     * case.
     */
    public final void closeKeyLabelMenu() {
        if (keyLabelMenuOpen) {
            if (keyLabelsButton.frame == ButtonFrame.ACTIVE - 1) {
                keyLabelsButton.setFrame(ButtonFrame.NORMAL - 1);
                keyLabelMenu.stopAnimations();
                keyLabelMenu.fadeOut(0.1F);
                if (!host.settings.animationsEnabled) {
                    keyLabelMenu.finishAnimations();
                }
            }
            keyLabelMenuOpen = false;
        }
    }

    /**
     * In KEYS mode it computes row heights, label heights, key sprite frames, touch bounds and the
     * visible key range for each row. It also places the minimap shades, octave buttons and row
     * shade, marks every cell for redraw and fires keyboardLayoutChanged. keysDirty is cleared
     * last.
     */
    private void layoutKeys() {
        if (mode == KeyboardMode.KEYS) {
            // Settings are flagged as modified unless this layout was caused by a surface change.
            if (!host.painter.surface.changed) {
                host.settings.modified = true;
            }
            float gap;
            // With key gaps on, 5% of each white key's width is left out of its touch bounds, half
            // on each side. For a 100-pixel key, the bounds start 2.5 in and are 95 wide.
            if (host.keyboard.keyGaps) {
                gap = 0.05F;
            } else {
                gap = 0.0F;
            }
            // y grows upward here, since rowHeight is top minus bottom. top is the input tab's
            // lower edge and bottom the menu's upper edge.
            float top = buttonLayer.position.y + inputTab.getBounds().origin.y;
            float bottom = menuBottom.position.y + menuBottomButton.size.height;
            float rowGap = EnumUtils.dimenValue(DimenIds.ROW_GAP);
            // With top 600, bottom 0 and a 20-pixel gap, two rows are each 290 high with
            // 162.4-high black keys. One row would be 600 high with black keys at 366.
            if (host.keyboard.rowCount == 1) {
                rowHeight = top - bottom;
                blackRowHeight = rowHeight * 0.61F;
            } else {
                rowHeight = 0.5F * (top - rowGap - bottom);
                blackRowHeight = rowHeight * 0.56F;
            }
            // Label heights are measured up from each row's bottom edge. The lower row's bottom is
            // top - rowGap - 2 * rowHeight.
            if (host.keyboard.rowCount == 1) {
                labelY[0][0] = MathUtils.floor(top - rowHeight + EnumUtils.dimenValue(DimenIds.LABEL_Y_SINGLE));
                labelY[0][1] = MathUtils.floor(top - rowHeight + EnumUtils.dimenValue(DimenIds.LABEL_Y_PRESSED_SINGLE));
            } else {
                labelY[0][0] = MathUtils.floor(top - rowHeight + EnumUtils.dimenValue(DimenIds.LABEL_Y_DOUBLE));
                labelY[0][1] = MathUtils.floor(top - rowHeight + EnumUtils.dimenValue(DimenIds.LABEL_Y_PRESSED_DOUBLE));
                labelY[1][0] = MathUtils.floor(top - rowGap - 2.0F * rowHeight + EnumUtils.dimenValue(DimenIds.LABEL_Y_DOUBLE));
                labelY[1][1] = MathUtils.floor(top - rowGap - 2.0F * rowHeight + EnumUtils.dimenValue(DimenIds.LABEL_Y_PRESSED_DOUBLE));
            }
            for (int row = 0; row < host.keyboard.rowCount; row++) {
                KeyRow keyRow = host.keyboard.rows[row];
                // Black keys are 64% as wide as white keys, and both scale with the row's zoom.
                float whiteWidth = EnumUtils.dimenValue(DimenIds.KEY_WIDTH) * keyRow.zoom;
                float blackWidth = whiteWidth * 0.64F;
                keyRow.keyWidth = whiteWidth;
                // Visible key range, widened to the neighbouring black keys.
                int firstWhite = (int) MathUtils.clamp(0.0F, MathUtils.floor(keyRow.pos / -whiteWidth), 44.0F);
                int lowKey = Keyboard.whiteKeyToKey(firstWhite);
                int firstStep = firstWhite % 7;
                // White steps 0 and 3 (C and F) have no black key to their left. For the others
                // the black key just below is included, and dropped again when the view starts
                // more than 0.64 of a key width into the white key.
                if (firstStep != 0 && firstStep != 3) {
                    if (lowKey > 0) {
                        lowKey--;
                    }
                    if (-firstWhite * whiteWidth - keyRow.pos > 0.64F * whiteWidth) {
                        lowKey++;
                    }
                }
                keyRow.lowKey = lowKey;
                // rightEdge is pos minus the screen width. With pos -1050, width 100 and an
                // 800-pixel screen: ceil(1850 / 100) - 1 = 18, clamped to at least first + 5 and
                // at most 49.
                float rightEdge = keyRow.pos - host.painter.size.width;
                int lastWhite = (int) MathUtils.clamp(firstWhite + 5, MathUtils.ceil(rightEdge / -whiteWidth) - 1.0F,
                        49.0F);
                int highKey = Keyboard.whiteKeyToKey(lastWhite);
                int lastStep = lastWhite % 7;
                // Steps 2 and 6 (E and B) have no black key to their right. For the others the
                // next black key is included unless the screen ends less than 0.36 of a key width
                // into the last white key.
                if (lastStep != 2 && lastStep != 6) {
                    highKey++;
                    if (-lastWhite * whiteWidth - rightEdge < 0.36000001430511475 * whiteWidth) {
                        highKey--;
                    }
                }
                keyRow.highKey = Math.min(highKey, 84);
                // x is the left edge of the current white key. It advances one white width after
                // each black key, and after E and B where no black key follows, so every white key
                // ends up exactly one width after the one before.
                float x = keyRow.pos;
                float rowTop;
                if (row == 1) {
                    rowTop = top - (rowHeight + rowGap);
                } else {
                    rowTop = top;
                }
                int key = 0;
                while (key < 85) {
                    Sprite keySprite = keyButtons[row][key];
                    int note = key % 12;
                    float nextX;
                    if (host.keyboard.isWhiteKey(key)) {
                        nextX = note != 4 && note != 11 ? x : x + whiteWidth;
                        keySprite.setPosition(new Point(0.5F * whiteWidth + x, rowTop));
                        keySprite.setSize(new Size(whiteWidth, rowHeight));
                        // Without full-key touch, a white key's touch bounds cover only the lowest
                        // 40% of the row, the part below the black keys.
                        float touchHeight = host.keyboard.fullKeyTouch ? 1.0F : 0.4F;
                        keyRow.cells[key].bounds = new Rect(x + 0.5F * whiteWidth * gap, rowTop - rowHeight, (1.0F - gap) * whiteWidth,
                                touchHeight * rowHeight);
                    } else {
                        // C# and F# are shifted left by 15% of a black key's width, D# and A#
                        // right by 15%, and G# stays centred. For width 100 and black width 64, C#
                        // starts at x + 100 - 32 - 9.6.
                        float left = x + whiteWidth - 0.5F * blackWidth;
                        if (note != 1 && note != 6) {
                            if (note == 3 || note == 10) {
                                left += 0.15F * blackWidth;
                            }
                        } else {
                            left -= 0.15F * blackWidth;
                        }
                        nextX = x + whiteWidth;
                        keySprite.setPosition(new Point(0.65F * blackWidth + left, rowTop));
                        keySprite.setSize(new Size(blackWidth / 0.696F, blackRowHeight / 1.0F));
                        float touchWidth;
                        // Without full-key touch, black keys take touches over 1.6 times their
                        // width, centred on the key. For black width 64, the bounds are 102.4 wide
                        // and start 19.2 left of the key.
                        if (host.keyboard.fullKeyTouch) {
                            touchWidth = 1.0F;
                        } else {
                            touchWidth = 1.6F;
                        }
                        keyRow.cells[key].bounds = new Rect(left - 0.5F * blackWidth * (touchWidth - 1.0F), rowTop - blackRowHeight,
                                touchWidth * blackWidth, (row == 0 ? 0.95F : 1.0F) * blackRowHeight);
                    }
                    key++;
                    x = nextX;
                }
                keyRow.bounds = new Rect(0.0F, rowTop - rowHeight, host.painter.size.width, rowHeight);
                // Labels are placed from their key sprite's x, 2% of its width to the left. A
                // pressed key (frame 1) uses the pressed label height. In the C label mode only
                // labels with index % 7 == 0, which are the Cs, are placed.
                if (host.keyboard.labelMode != KeyLabelMode.Off) {
                    int colored = host.keyboard.labelMode == KeyLabelMode.Color ? 1 : 0;
                    int remaining = 50;
                    while (true) {
                        int label = remaining - 1;
                        if (remaining <= 0) {
                            break;
                        }
                        if (host.keyboard.labelMode == KeyLabelMode.C && label % 7 > 0) {
                            remaining = label;
                            continue;
                        }
                        Sprite keySprite = keyButtons[row][Keyboard.whiteKeyToKey(label)];
                        int pressed = keySprite.frame == 1 ? 1 : 0;
                        float keyX = keySprite.position.x;
                        float labelX = MathUtils.floor(keySprite.size.width * -0.02F + keyX);
                        float labelTop = labelY[row][pressed != 0 ? 1 : 0];
                        noteNames[row][label].setColor(Painter.BLACK);
                        noteNames[row][label].setPosition(new Point(EnumUtils.positionOf(DimenIds.LABEL_TEXT_OFFSET).x + labelX,
                                EnumUtils.positionOf(DimenIds.LABEL_TEXT_OFFSET).y + labelTop));
                        // Coloured backgrounds are sized only in Color mode: 98% of a white key
                        // wide and 1.34 times the label height.
                        if (colored != 0) {
                            Sprite background = keyLabels[row][label];
                            background.setPosition(new Point(labelX, labelTop));
                            background.setSize(new Size(0.98F * whiteWidth, 1.34F * EnumUtils.sizeOf(DimenIds.KEY_LABEL).height));
                        }
                        remaining = label;
                    }
                }
            }
            // The drag area spans the full width between the menu and the input tab.
            touchArea.set(new Rect(0.0F, bottom, host.painter.size.width, top - bottom));
            octaveDownButtons[1].setVisible(host.keyboard.rowCount == 2);
            octaveUpButtons[1].setVisible(octaveDownButtons[1].visible);
            minimapButtons[0].setPosition(EnumUtils.frameOf(DimenIds.MINIMAP).position);
            minimapButtons[0].setSize(EnumUtils.frameOf(DimenIds.MINIMAP).size);
            keyboardButtons[0].setPosition(EnumUtils.frameOf(DimenIds.MINIMAP_KEYBOARD).position);
            keyboardButtons[0].setSize(EnumUtils.frameOf(DimenIds.MINIMAP_KEYBOARD).size);
            // The minimap shades show the part of the keyboard left and right of the screen. With
            // 50 keys of 100 pixels (5000 total), pos -1000, a 500-wide minimap and an 800-wide
            // screen, the left shade is 100 and the right 320.
            float totalWidth = EnumUtils.dimenValue(DimenIds.KEY_WIDTH) * host.keyboard.rows[activeHalf].zoom * 50.0F;
            float leftShade = EnumUtils.frameOf(DimenIds.MINIMAP_KEYBOARD).size.width * -host.keyboard.rows[activeHalf].pos / totalWidth;
            keyboardCursors[0].setPosition(keyboardButtons[0].position);
            keyboardCursors[0].setSize(new Size(leftShade, keyboardButtons[0].size.height));
            float rightShade = EnumUtils.frameOf(DimenIds.MINIMAP_KEYBOARD).size.width
                    * (totalWidth - host.painter.size.width + host.keyboard.rows[activeHalf].pos) / totalWidth;
            keyboardMarkers[0].setPosition(new Point(keyboardButtons[0].position.x + keyboardButtons[0].size.width,
                    keyboardButtons[0].position.y));
            keyboardMarkers[0].setSize(new Size(rightShade, keyboardButtons[0].size.height));
            // Octave buttons are only repositioned while the side panel is open; otherwise they
            // keep their last position.
            if (sidePanelOpen) {
                if (host.keyboard.rowCount == 1) {
                    octaveDownButtons[0].setPosition(EnumUtils.frameOf(DimenIds.OCTAVE_DOWN_SINGLE).position);
                    octaveUpButtons[0].setPosition(EnumUtils.frameOf(DimenIds.OCTAVE_UP_SINGLE).position);
                } else {
                    octaveDownButtons[0].setPosition(EnumUtils.frameOf(DimenIds.OCTAVE_DOWN_UPPER).position);
                    octaveUpButtons[0].setPosition(EnumUtils.frameOf(DimenIds.OCTAVE_UP_UPPER).position);
                    octaveDownButtons[1].setPosition(EnumUtils.frameOf(DimenIds.OCTAVE_DOWN_LOWER).position);
                    octaveUpButtons[1].setPosition(EnumUtils.frameOf(DimenIds.OCTAVE_UP_LOWER).position);
                    octaveDownButtons[1].setVisible(true);
                    octaveUpButtons[1].setVisible(true);
                }
                // The shade covers the row that is not active: the lower row's area when the upper
                // row is active, and the upper one otherwise.
                if (host.keyboard.rowCount == 2) {
                    // Shade the row that is not being scrolled or zoomed.
                    float shadeTop = activeHalf == 0 ? top - (rowHeight + rowGap) : top;
                    octaveSlider.setPosition(new Point(0.0F, shadeTop));
                    octaveSlider.setSize(new Size(host.painter.size.width, rowHeight));
                } else {
                    octaveSlider.setPosition(new Point());
                }
            }
            // Every cell of every shown row is flagged for redraw, since any of them may have
            // moved.
            Keyboard keyboard = host.keyboard;
            int remaining = keyboard.rowCount;
            while (true) {
                int row = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                KeyRow keyRow = keyboard.rows[row];
                keyRow.dirty = true;
                int keysLeft = 85;
                while (true) {
                    int key = keysLeft - 1;
                    if (keysLeft <= 0) {
                        break;
                    }
                    keyRow.cells[key].redraw = true;
                    keysLeft = key;
                }
                remaining = row;
            }
            Events.keyboardLayoutChanged.fire();
            root.enabled = true;
            host.keyboard.keysDirty = false;
        }
    }

    /**
     * For the waveform while visible, toggles editor playback. Otherwise, while the song plays,
     * closes the side panel and pauses. When stopped, starts playback.
     */
    private void onPlayPressed() {
        if (visible && mode == KeyboardMode.WAVEFORM) {
            if (host.waveEditor.playing) {
                trackController.stopPlayback();
            } else {
                trackController.startPlayback();
            }
        } else if (host.playing) {
            if (sidePanelOpen) {
                setSidePanel(false);
            }
            if (mode == KeyboardMode.WAVEFORM) {
                trackController.stopPlayback();
            } else if (host.playing) {
                host.pausePlayback();
            } else {
                host.song.rewind();
                host.lcdDirty = true;
                host.dirtyViews[ViewId.KEYBOARD - 1] = true;
            }
        } else {
            host.startPlayback();
        }
    }

    /**
     * Ignored while a dialog is open. Otherwise it briefly shows the tempo button active, prepares
     * the track, and opens the tempo and signature dialog.
     */
    private void onTempoPressed() {
        if (host.dialogs.getType() == AlertType.NONE) {
            if (tempoButton.visible) {
                tempoButton.setFrame(ButtonFrame.ACTIVE - 1, 0.5F);
            }
            host.prepareTrackForPlayback();
            host.dialogs.show(AlertType.TEMPO, "Tempo (BPM) & Signature", "");
        }
    }

    /**
     * The zoom button acts only in KEYS mode, where it toggles the side panel.
     */
    private void onZoomPressed() {
        if (mode == KeyboardMode.KEYS) {
            setSidePanel(!sidePanelOpen);
        }
    }

    /**
     * The pressed button selects the row and direction. Down buttons add and up buttons subtract
     * seven times the width of key 0's sprite, one octave of white keys. With 100-pixel keys a
     * down press adds 700 to the target. The row then eases there in update.
     */
    final void onOctaveShift(Sprite button) {
        activeHalf = button != octaveDownButtons[0] && button != octaveUpButtons[0] ? 1 : 0;
        int direction = button != octaveDownButtons[0] && button != octaveDownButtons[1] ? -1 : 1;
        KeyRow keyRow = host.keyboard.rows[activeHalf];
        float target = keyRow.target;
        keyRow.target = direction * 7 * keyButtons[activeHalf][0].size.width + target;
        host.keyboard.layoutDirty = true;
    }

    /**
     * Maps a touch on the minimap to a row target that centres the visible window under the
     * finger. Example: minimap at 0, 500 wide, window 80 wide, scale 10, touch at x 250: target =
     * -(250 - 40) * 10 = -2100.
     */
    final void scrollToMinimapTouch() {
        int activeHalf = this.activeHalf;
        int minimap;
        if (keyboardButtons[1] != null) {
            minimap = activeHalf;
        } else {
            minimap = 0;
        }
        // The window width on the minimap is what remains once both shades are taken away. scale
        // converts minimap pixels to keyboard pixels using 50 white keys.
        float visibleWidth = keyboardButtons[minimap].size.width - keyboardCursors[minimap].size.width - keyboardMarkers[minimap].size.width;
        float scale = host.keyboard.rows[activeHalf].keyWidth * 50.0F / keyboardButtons[minimap].size.width;
        host.keyboard.rows[activeHalf].target = -(host.touches.current.position.x - visibleWidth * 0.5F
                - keyboardButtons[minimap].getBounds().origin.x) * scale;
        host.keyboard.layoutDirty = true;
    }

    /**
     * Counts touches still on a key, so a note is released only when its last finger leaves. For C
     * and F with a key above, the key's and the next key's bounds are passed to countIn. For E and
     * B the previous key's bounds are passed instead. For key 84 and black keys only the key's own
     * bounds count.
     */
    final int getKeyPressCount(int key, int row) {
        int count = 0;
        KeyRow keyRow = host.keyboard.rows[row];
        if (host.keyboard.isWhiteKey(key)) {
            int note = key % 12;
            if ((note == 0 || note == 5) && key + 1 < 85) {
                return host.touches.countIn(keyRow.cells[key].bounds, keyRow.cells[key + 1].bounds);
            }
            if ((note == 4 || note == 11) && key > 0) {
                return host.touches.countIn(keyRow.cells[key].bounds, keyRow.cells[key - 1].bounds);
            }
            // Other white keys count only began or moved touches inside their bounds that are not
            // inside either neighbouring black key's bounds, since those can overlap the white
            // key's area.
            if (key + 1 < 85 && key > 0) {
                TouchTracker touches = host.touches;
                Rect bounds = keyRow.cells[key].bounds;
                Rect next = keyRow.cells[key + 1].bounds;
                Rect previous = keyRow.cells[key - 1].bounds;
                for (TouchEvent touch : touches.events) {
                    if (touch != null && touch.id >= 0 && (touch.phase == TouchPhase.Began || touch.phase == TouchPhase.Moved)
                            && bounds.contains(touch.position) && !next.contains(touch.position) && !previous.contains(touch.position)) {
                        count++;
                    }
                }
                return count;
            }
        }
        count = host.touches.countIn(keyRow.cells[key].bounds);
        return count;
    }

    /**
     * Returns a velocity in 0..1, 0.795 when velocity sensing is off or no source applies. KeyY
     * uses the touch height within the key; AccelX and AccelY add 0.8 times the matching
     * accelerometer axis.
     */
    final float getVelocity(int key, int row) {
        float velocity = 0.795F;
        if (this.host.keyboard.velocity) {
            if (this.host.keyboard.velocitySource == AccelMode.KeyY) {
                Point position = this.host.touches.current.position;
                if (mode == KeyboardMode.KEYS && key < 85 && row < 2) {
                    // The bounds are used as a copy, so halving its height leaves the cell's own
                    // bounds unchanged.
                    Rect bounds = new Rect(this.host.keyboard.rows[row].cells[key].bounds);
                    if (this.host.keyboard.fullKeyTouch && this.host.keyboard.isWhiteKey(key)) {
                        bounds.size.height *= 0.5F;
                    }
                    // r is the touch's height above the key's bottom edge as a fraction of the key
                    // height, clamped to 0..1. Velocity = (1 - r) * 0.95 + 0.05: the bottom edge
                    // gives 1.0, the top 0.05, and the middle 0.525. With full-key touch the upper
                    // half of a white key clamps to 0.05.
                    velocity = (1.0F - MathUtils.clamp(0.0F, (position.y - bounds.origin.y) / bounds.size.height, 1.0F)) * 0.95F + 0.05F;
                }
            } else if (this.host.keyboard.velocitySource == AccelMode.AccelX
                    || this.host.keyboard.velocitySource == AccelMode.AccelY
                    || this.host.keyboard.velocitySource == AccelMode.AccelXY) {
                AppModel host = this.host;
                if (host.keyboard.velocitySource == AccelMode.AccelX) {
                    // For example, an axis reading of 0.1 gives 0.795 + 0.08 = 0.875. The result
                    // is clamped to 0..1.
                    velocity = MathUtils.clamp(0.0F, 0.795F + host.accel[0] * 0.8F, 1.0F);
                } else if (host.keyboard.velocitySource == AccelMode.AccelY) {
                    velocity = MathUtils.clamp(0.0F, 0.795F + host.accel[1] * 0.8F, 1.0F);
                }
            }
        }
        return velocity;
    }

    /**
     * Toggles the accelerometer. Turning it on when no mode has been configured and the sensor is
     * not already enabled first selects the AccelY mode.
     */
    private void toggleAccelerometer() {
        boolean enable;
        if (!host.accelEnabled) {
            enable = true;
        } else {
            enable = false;
        }
        if (enable && !host.settings.accelConfigured && !host.motionSensor.accelerometer.isEnabled()
                && host.settings.accelMode == AccelMode.None) {
            host.settings.accelMode = AccelMode.AccelY;
        }
        host.setAccelerometer(enable);
    }

    /**
     * Routes a moving touch. In KEYS mode a key-holding touch slides between keys. In WAVEFORM
     * mode it pans, pinches, moves selection handles or seeks. Otherwise it drags the minimap, the
     * input tab or the keys area to scroll and zoom a row. An open key-label menu blocks all of
     * this.
     */
    final void handleTouchMove() {
        int nearEdge = 0;
        int previousRow = 1;
        TouchEvent touch = this.host.touches.current;
        if (!keyLabelMenuOpen) {
            if (mode == KeyboardMode.KEYS && !tipsVisible) {
                // Touch key ids are key + 1 + row * 85; negative ids belong to touches taken over by scrolling.
                if (touch.key > 0) {
                    // Sliding onto a different key starts that key's note if it is not already
                    // down. It releases the old key when no other touch still holds it, then
                    // records the new key in the touch.
                    int row = this.host.keyboard.rowAt(touch.position);
                    int key = this.host.keyboard.keyAt(touch.position);
                    if (row >= 0 && key >= 0 && touch.key != key + 1 + row * 85) {
                        if (!this.host.keyboard.rows[row].cells[key].pressed) {
                            this.host.noteOn(key, this.host.song.getTrack(row + 1), getVelocity(key, row), this.host.song.playTick);
                        }
                        // Decodes the stored id: up to 85 is the upper row. For example, 126 gives
                        // row 1 and key 126 - 1 - 85 = 40. The row is then raised by one because
                        // tracks are fetched as row + 1.
                        if (touch.key <= 85) {
                            previousRow = 0;
                        }
                        int previousKey = touch.key - 1 - previousRow * 85;
                        if (this.host.keyboard.rows[previousRow].cells[previousKey].pressed && getKeyPressCount(previousKey, previousRow) == 0) {
                            AppModel host = this.host;
                            Song song = this.host.song;
                            previousRow++;
                            host.noteOff(previousKey, song.getTrack(previousRow), this.host.song.playTick);
                        }
                        this.host.touches.assignKey(key + 1 + row * 85, touch.id);
                    }
                    // A touch holding a key never scrolls, so this returns even when it stays on
                    // the same key.
                    return;
                }
                // Touches taken over by scrolling are ignored; a touch with key 0 goes on to the
                // scroll handling below.
                if (touch.key < 0) {
                    return;
                }
            } else if (mode == KeyboardMode.WAVEFORM) {
                // A drag that starts and stays on the input tab marks the tab as dragged in
                // waveform mode too, so touch up can snap the row.
                if (touch.moved && inputTab.getBounds().contains(touch.start) && inputTab.getBounds().contains(touch.position)) {
                    dragged = true;
                }
                WaveformRulerLayout waveform = this.trackController;
                if (waveform.app.waveEditor.sound != null && !waveform.locked) {
                    Point position = touch.position;
                    Point start = touch.start;
                    Point previous = touch.previous;
                    // The overview strip spans the full width, WAVE_OVERVIEW_HEIGHT high, at y =
                    // screen height minus that height.
                    Rect overview = new Rect(0.0F, waveform.app.painter.size.height - EnumUtils.dimenValue(DimenIds.WAVE_OVERVIEW_HEIGHT),
                            waveform.app.painter.size.width, EnumUtils.dimenValue(DimenIds.WAVE_OVERVIEW_HEIGHT));
                    // With waveform zoom active, any gesture that starts on the view counts like
                    // one on the overview.
                    int onView = waveform.zoomActive && waveform.view.getBounds().contains(start) ? 1 : 0;
                    if (touch.moved && overview.contains(start) && overview.contains(position) || onView != 0) {
                        // If exactly one touch is in the overview or in the view, the view pans.
                        // Otherwise a pair of touches in the overview, or failing that in the
                        // view, pinches by the change in their distance.
                        if (waveform.app.touches.countIn(overview) != 1 && waveform.app.touches.countIn(waveform.view.getBounds()) != 1) {
                            if (waveform.app.touches.countIn(overview) == 2) {
                                TouchEvent other = waveform.app.touches.findOther(overview, touch.id, false);
                                float oldDx = previous.x - other.previous.x;
                                float oldDy = previous.y - other.previous.y;
                                float oldDistance = MathUtils.sqrt(oldDx * oldDx + oldDy * oldDy);
                                float newDx = position.x - other.position.x;
                                float newDy = position.y - other.position.y;
                                waveform.pinchZoom(MathUtils.sqrt(newDy * newDy + newDx * newDx) - oldDistance);
                            } else if (waveform.app.touches.countIn(waveform.view.getBounds()) == 2) {
                                TouchEvent other = waveform.app.touches.findOther(waveform.view.getBounds(), touch.id, false);
                                float oldDx = previous.x - other.previous.x;
                                float oldDy = previous.y - other.previous.y;
                                float oldDistance = MathUtils.sqrt(oldDx * oldDx + oldDy * oldDy);
                                float newDx = position.x - other.position.x;
                                float newDy = position.y - other.position.y;
                                waveform.pinchZoom(MathUtils.sqrt(newDy * newDy + newDx * newDx) - oldDistance);
                            }
                        } else {
                            // Panning moves the visible start opposite to the finger, by dx *
                            // SCROLL_RATE * visibleLength, clamped so the view stays within
                            // visibleDuration.
                            float offset = MathUtils.clamp(0.0F, (position.x - previous.x) * -WaveformRulerLayout.SCROLL_RATE * waveform.view.visibleLength + waveform.view.visibleStart,
                                    waveform.visibleDuration - waveform.view.visibleLength);
                            waveform.view.setRange(offset, waveform.view.visibleLength, true);
                            waveform.needsRedraw = true;
                        }
                    } else if (waveform.scrollGroup.toScreen(waveform.scrollBg.getBounds()).contains(start)) {
                        waveform.scrollTo(position);
                    } else if (touch.id == waveform.startHandleTouch) {
                        float offsetX = position.x - waveform.view.position.x;
                        float time = waveform.view.visibleStart + waveform.view.visibleLength * offsetX / waveform.view.size.width;
                        float secondsPerPixel = waveform.view.visibleLength / waveform.view.size.width;
                        if (waveform.view.visibleStart < secondsPerPixel * 2.0F) {
                            nearEdge = 1;
                        }
                        if (time > waveform.app.waveEditor.times.selectionEnd) {
                            waveform.app.waveEditor.times.selectionStart = waveform.app.waveEditor.times.selectionEnd;
                            waveform.app.waveEditor.times.selectionEnd = time;
                            // The finger now drags the end edge
                            waveform.endHandleTouch = waveform.startHandleTouch;
                            waveform.startHandleTouch = -1;
                        } else if (offsetX < EnumUtils.dimenValue(DimenIds.WAVE_EDGE_ZONE) * waveform.view.size.width && nearEdge != 0) {
                            waveform.app.waveEditor.times.selectionStart = 0.0F;
                        } else {
                            waveform.app.waveEditor.times.selectionStart = time;
                        }
                        // While the editor is stopped, the play position follows the selection
                        // start.
                        if (!waveform.app.waveEditor.playing) {
                            waveform.app.waveEditor.times.position = waveform.app.waveEditor.times.selectionStart;
                            Events.playPositionChanged.fire();
                        }
                        waveform.onSelectionChanged();
                    } else if (touch.id == waveform.endHandleTouch) {
                        float offsetX = position.x - waveform.view.position.x;
                        float time = waveform.view.visibleStart + waveform.view.visibleLength * offsetX / waveform.view.size.width;
                        float secondsPerPixel = waveform.view.visibleLength / waveform.view.size.width;
                        if (waveform.view.visibleStart + waveform.view.visibleLength > waveform.visibleDuration - secondsPerPixel * 2.0F) {
                            nearEdge = 1;
                        }
                        if (time < waveform.app.waveEditor.times.selectionStart) {
                            waveform.app.waveEditor.times.selectionEnd = waveform.app.waveEditor.times.selectionStart;
                            waveform.app.waveEditor.times.selectionStart = time;
                            // The finger now drags the start edge
                            waveform.startHandleTouch = waveform.endHandleTouch;
                            waveform.endHandleTouch = -1;
                        } else if (offsetX > (1.0 - EnumUtils.dimenValue(DimenIds.WAVE_EDGE_ZONE)) * waveform.view.size.width && nearEdge != 0) {
                            waveform.app.waveEditor.times.selectionEnd = waveform.visibleDuration;
                        } else {
                            waveform.app.waveEditor.times.selectionEnd = time;
                        }
                        waveform.onSelectionChanged();
                    } else if (waveform.rulerBg.getBounds().contains(start)) {
                        float offsetX = position.x - waveform.view.position.x;
                        float viewOffset = waveform.view.visibleStart;
                        float time = offsetX * waveform.view.visibleLength / waveform.view.size.width + viewOffset;
                        if (waveform.app.playing) {
                            waveform.app.pausePlayback();
                        }
                        if (waveform.app.waveEditor.playing) {
                            waveform.resumeAfterSeek = true;
                            waveform.pausePlayback();
                        }
                        waveform.app.waveEditor.times.position = time;
                        Events.playPositionChanged.fire();
                        waveform.app.waveEditor.seek();
                    } else if (waveform.view.getBounds().contains(start) && waveform.app.touches.countIn(waveform.view.getBounds()) == 1
                            && waveform.app.waveEditor.sound != null) {
                        float offsetX = position.x - waveform.view.position.x;
                        float time = waveform.view.visibleStart + waveform.view.visibleLength * offsetX / waveform.view.size.width;
                        if (waveform.selectNewButton.frame == ButtonFrame.ACTIVE - 1) {
                            waveform.selecting = true;
                            float secondsPerPixel = waveform.view.visibleLength / waveform.view.size.width;
                            // nearStart and nearEnd are true when the view is within two pixels of
                            // the sound's start or end, enabling the edge-zone snaps.
                            int nearStart = waveform.view.visibleStart < 2.0F * secondsPerPixel ? 1 : 0;
                            int nearEnd = waveform.view.visibleStart + waveform.view.visibleLength > waveform.visibleDuration - secondsPerPixel * 2.0F ? 1 : 0;
                            if (offsetX < EnumUtils.dimenValue(DimenIds.WAVE_EDGE_ZONE) * waveform.view.size.width && nearStart != 0) {
                                waveform.app.waveEditor.times.selectionStart = 0.0F;
                                if (!waveform.selectingBackwards) {
                                    waveform.app.waveEditor.times.selectionEnd = time;
                                }
                            } else if (offsetX > (1.0 - EnumUtils.dimenValue(DimenIds.WAVE_EDGE_ZONE)) * waveform.view.size.width && nearEnd != 0) {
                                waveform.app.waveEditor.times.selectionEnd = waveform.visibleDuration;
                                if (waveform.selectingBackwards) {
                                    waveform.app.waveEditor.times.selectionStart = time;
                                }
                            } else if (time < waveform.app.waveEditor.times.selectionStart) {
                                if (!waveform.selectingBackwards) {
                                    waveform.app.waveEditor.times.selectionEnd = waveform.app.waveEditor.times.selectionStart;
                                    waveform.selectingBackwards = true;
                                }
                                waveform.app.waveEditor.times.selectionStart = time;
                            } else if (time > waveform.app.waveEditor.times.selectionEnd) {
                                if (waveform.selectingBackwards) {
                                    waveform.app.waveEditor.times.selectionStart = waveform.app.waveEditor.times.selectionEnd;
                                    waveform.selectingBackwards = false;
                                }
                                waveform.app.waveEditor.times.selectionEnd = time;
                            } else if (waveform.selectingBackwards) {
                                waveform.app.waveEditor.times.selectionStart = time;
                            } else {
                                waveform.app.waveEditor.times.selectionEnd = time;
                            }
                            waveform.onSelectionChanged();
                        } else {
                            if (waveform.app.playing) {
                                waveform.app.pausePlayback();
                            }
                            if (waveform.app.waveEditor.playing) {
                                waveform.resumeAfterSeek = true;
                                waveform.pausePlayback();
                            }
                            waveform.app.waveEditor.times.position = waveform.view.visibleStart + waveform.view.visibleLength * offsetX / waveform.view.size.width;
                            Events.playPositionChanged.fire();
                            waveform.app.waveEditor.seek();
                        }
                    }
                    waveform.app.painter.enabled = true;
                }
                return;
            }
            // While the side panel is open, a drag that started on the minimap scrolls through it;
            // with the single shared minimap the upper row is used.
            if (sidePanelOpen && mode == KeyboardMode.KEYS && keyboardButtons[0].getBounds().contains(touch.start)) {
                if (keyboardButtons[1] != null) {
                    this.activeHalf = 0;
                }
                scrollToMinimapTouch();
            } else {
                Rect area = inputTab.getBounds();
                int onTab;
                // onTab means the drag started and stays on the input tab. onKeys means it started
                // and stays in the key area with the side panel open. Both apply only in KEYS
                // mode.
                if (mode == KeyboardMode.KEYS && touch.moved && area.contains(touch.start) && area.contains(touch.position)) {
                    onTab = 1;
                } else {
                    onTab = 0;
                }
                int onKeys;
                if (mode == KeyboardMode.KEYS && touch.moved && sidePanelOpen && touchArea.contains(touch.start) && touchArea.contains(touch.position)) {
                    onKeys = 1;
                } else {
                    onKeys = 0;
                }
                if (onTab != 0 || onKeys != 0) {
                    // A tab drag hands every key-holding touch in both rows to scrolling by
                    // storing minus its id. Later moves ignore those touches, and handleTouchUp
                    // still decodes them to release the note.
                    if (onTab != 0) {
                        dragged = true;
                        // Touches on the keys stop playing notes while the keyboard is dragged.
                        AppModel host = this.host;
                        int remaining = 2;
                        while (true) {
                            int row = remaining - 1;
                            if (remaining <= 0) {
                                break;
                            }
                            Rect rowBounds = host.keyboard.rows[row].bounds;
                            // The touch cursor is reset before each row so next() walks that row's
                            // touches from the start.
                            host.touches.cursor = 0;
                            for (TouchEvent event = host.touches.next(rowBounds); event != null; event = host.touches.next(rowBounds)) {
                                if (event.key > 0) {
                                    int eventRow = host.keyboard.rowAt(event.position);
                                    int eventKey = host.keyboard.keyAt(event.position);
                                    if (eventRow >= 0 && eventKey >= 0) {
                                        host.touches.assignKey(-eventKey - 1 - eventRow * 85, event.id);
                                    }
                                }
                            }
                            remaining = row;
                        }
                    }
                    // Dragging the key area over the lower of two rows makes that row active.
                    if (onKeys != 0 && this.host.keyboard.rowCount == 2 && this.host.keyboard.rowAt(touch.position) == 1) {
                        this.activeHalf = 1;
                    }
                    int activeHalf = this.activeHalf;
                    // Touches are counted on the tab for a tab drag and on the active row
                    // otherwise.
                    if (onTab == 0) {
                        area = this.host.keyboard.rows[activeHalf].bounds;
                    }
                    if (this.host.touches.countIn(area) == 1) {
                        // One finger scrolls 2.5 times its movement, so a 10-pixel move shifts the
                        // target by 25.
                        this.host.keyboard.rows[activeHalf].target += 2.5F * (touch.position.x - touch.previous.x);
                        this.host.keyboard.layoutDirty = true;
                    } else if (this.host.touches.countIn(area) == 2) {
                        TouchEvent other = this.host.touches.findOther(area, touch.id, false);
                        float oldDx = touch.previous.x - other.previous.x;
                        float oldDy = touch.previous.y - other.previous.y;
                        float oldDistance = MathUtils.sqrt(oldDx * oldDx + oldDy * oldDy);
                        float newDx = touch.position.x - other.position.x;
                        float newDy = touch.position.y - other.position.y;
                        float newDistance = MathUtils.sqrt(newDy * newDy + newDx * newDx);
                        float oldZoom = this.host.keyboard.rows[activeHalf].zoom;
                        this.host.keyboard.rows[activeHalf].zoom = MathUtils.clamp(this.host.keyboard.minZoom, (newDistance - oldDistance) * 0.003F + oldZoom,
                                this.host.keyboard.maxZoom);
                        this.host.keyboard.rows[activeHalf].target *= this.host.keyboard.rows[activeHalf].zoom / oldZoom;
                        this.host.keyboard.rows[activeHalf].pos = this.host.keyboard.rows[activeHalf].target;
                        this.host.keyboard.layoutDirty = true;
                    }
                }
            }
        }
    }

    /**
     * Handles the end of a touch: releasing a held or scroll-claimed note, finishing a tab drag,
     * toggling the menu, pressing buttons, snapping rows, or finishing waveform seeks and
     * selections. Tips or the key-label menu block all of it.
     */
    final void handleTouchUp() {
        boolean off = false;
        int row = 1;
        TouchEvent touch = this.host.touches.current;
        Rect tabBounds = inputTab.getBounds();
        if (!tipsVisible && !keyLabelMenuOpen) {
            // The stored key id is decoded. Positive ids up to 85 are the upper row. Negative ids
            // from tab drags use -key - 1 - row * 85, so -126 gives row 1 and key 40, and -1 to
            // -85 are the upper row.
            if (mode == KeyboardMode.KEYS && touch.key != 0) {
                int key;
                if (touch.key > 0) {
                    if (touch.key > 85) {
                        row = 1;
                    } else {
                        row = 0;
                    }
                    key = touch.key - 1 - row * 85;
                } else {
                    if (touch.key >= -85) {
                        row = 0;
                    }
                    key = -touch.key - 1 - row * 85;
                }
                // A pressed key is released only when no other touch still holds it. If the stored
                // key is not pressed, the key under the finger is released under the same rule.
                if (this.host.keyboard.rows[row].cells[key].pressed) {
                    if (getKeyPressCount(key, row) == 0) {
                        AppModel host = this.host;
                        Song song = this.host.song;
                        row++;
                        host.noteOff(key, song.getTrack(row), this.host.song.playTick);
                    }
                } else {
                    int touchRow = this.host.keyboard.rowAt(touch.position);
                    int touchKey = this.host.keyboard.keyAt(touch.position);
                    if (touchRow >= 0 && touchKey >= 0 && this.host.keyboard.rows[touchRow].cells[touchKey].pressed
                            && getKeyPressCount(touchKey, touchRow) == 0) {
                        AppModel host = this.host;
                        Song song = this.host.song;
                        touchRow++;
                        host.noteOff(touchKey, song.getTrack(touchRow), this.host.song.playTick);
                    }
                }
            } else if (dragged) {
                if (this.host.touches.countIn(tabBounds) == 0) {
                    this.host.keyboard.snapRow(activeHalf);
                    dragged = false;
                }
            } else {
                float menuTop = EnumUtils.frameOf(DimenIds.MENU_TOP).position.y;
                // A tap above the menu line that did not move and is not on the tab asks the host
                // to toggle the menu, once the last touch has gone.
                if (touch.position.y > menuTop && touch.start.y > menuTop && !touch.moved && this.host.touches.countIn(inputTab.getBounds()) == 0) {
                    if (this.host.touches.touchCount == 0) {
                        this.host.menuToggleRequested = true;
                    }
                } else if (touch.start.y > tabBounds.origin.y) {
                    if (playButton.getBounds().contains(touch.position) && playButton.getBounds().contains(touch.start)) {
                        onPlayPressed();
                    } else if (pauseButton.getBounds().contains(touch.position) && pauseButton.getBounds().contains(touch.start)
                            && pauseButton.frame != ButtonFrame.DISABLED - 1) {
                        // Pause toggles editor playback in waveform mode. During song playback it
                        // stops playback and releases every native source. When stopped away from
                        // tick 0 it calls onPlayPressed, which starts playback again.
                        if (visible && mode == KeyboardMode.WAVEFORM) {
                            if (this.host.waveEditor.playing) {
                                this.trackController.pausePlayback();
                            } else {
                                this.trackController.startPlayback();
                            }
                        } else if (this.host.playing) {
                            this.host.stopPlayback();
                            Jni.Xound.getInstance().player
                                    .stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll,
                                    Constants.kSourceIdAll, Constants.Urgency.ReleaseDefault);
                        } else if (this.host.song.playTick > 0) {
                            onPlayPressed();
                        }
                    } else if (loopButton.getBounds().contains(touch.position) && loopButton.getBounds().contains(touch.start)) {
                        if (sidePanelOpen) {
                            setSidePanel(false);
                        }
                        if (mode == KeyboardMode.WAVEFORM) {
                            WaveformRulerLayout waveform = this.trackController;
                            waveform.app.waveEditor.looping = !waveform.app.waveEditor.looping ? true : off;
                        } else {
                            // When turning the loop on while recording past the song end, the loop
                            // end is set to playTick rounded up to a whole bar, then to the song
                            // length. For example, 1920 ticks per bar and playTick 5000 give
                            // ceil(2.6) * 1920 = 5760.
                            if (!this.host.song.looping && this.host.recording && this.host.song.playTick > 0
                                    && this.host.song.playTick >= this.host.song.length) {
                                this.host.song.setLoopEnd((long) (this.host.song.ticksPerBar
                                        * (int) MathUtils.ceil((float) this.host.song.playTick / this.host.song.ticksPerBar)));
                                this.host.song.setLoopEnd(this.host.song.length);
                            }
                            this.host.song.looping = !this.host.song.looping ? true : off;
                        }
                        this.host.dirtyViews[ViewId.KEYBOARD - 1] = true;
                    } else if (recordButton.getBounds().contains(touch.position) && recordButton.getBounds().contains(touch.start)) {
                        // In waveform mode, record stops other playback, opens the recording
                        // dialog and starts recording only if none is running. In KEYS mode it
                        // toggles song recording, and when stopped it first clears and prepares
                        // the recording.
                        if (mode == KeyboardMode.WAVEFORM) {
                            WaveformRulerLayout waveform = this.trackController;
                            if (waveform.app.playing) {
                                waveform.app.pausePlayback();
                            }
                            if (waveform.app.waveEditor.playing) {
                                waveform.app.waveEditor.stop();
                            }
                            if (!waveform.app.recording) {
                                waveform.app.dialogs.show(AlertType.RECORD, "Audio recording", "");
                                waveform.app.setRecording(true);
                                Events.recordingStarted.fire();
                            }
                            waveform.app.dirtyViews[ViewId.KEYBOARD - 1] = true;
                        } else {
                            if (sidePanelOpen) {
                                setSidePanel(false);
                            }
                            if (this.host.recording) {
                                this.host.stopRecording();
                            } else {
                                if (!this.host.playing) {
                                    this.host.song.clearRecording();
                                    this.host.prepareRecording();
                                }
                                this.host.startRecording();
                            }
                        }
                    } else if (undoButton.getBounds().contains(touch.position) && undoButton.getBounds().contains(touch.start)) {
                        Jni.Xound instance = Jni.Xound.getInstance();
                        if (this.host.dialogs.getType() == AlertType.NONE) {
                            if (this.host.recording) {
                                this.host.stopRecording();
                                this.host.pausePlayback();
                                instance.player.stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll,
                                        Constants.kSourceIdAll, Constants.kSourceIdAll,
                                        Constants.Urgency.ReleaseDefault);
                            }
                            if (mode == KeyboardMode.WAVEFORM) {
                                WaveformRulerLayout waveform = this.trackController;
                                if (waveform.app.playing) {
                                    waveform.app.pausePlayback();
                                }
                                WaveEditor editor = waveform.app.waveEditor;
                                if (editor.sound != null) {
                                    int level = editor.undoLevel();
                                    // An unsaved recording is cleared. Otherwise the audio file
                                    // and its waveform cache are restored from the revision at the
                                    // current undo level, the file is reloaded, and the selection
                                    // is taken from the revision one level lower.
                                    if (level != 0 || editor.recorded && !editor.busy) {
                                        if (editor.recorded && !editor.busy) {
                                            editor.clear();
                                        } else {
                                            // Restore the previous revision of the audio file and its waveform cache.
                                            editor.closeFile();
                                            editor.sound.getWavName();
                                            File audioFile = new File(editor.sound.getPath());
                                            File revisionFile = editor.revisionFile(level);
                                            File revisionCache;
                                            // At level 0 the audio file itself is the cache
                                            // source. Other levels use "<base>.r<level>.<ext>" in
                                            // the waveform directory, for example base "take" at
                                            // level 2 gives "take.r2." plus the cache extension.
                                            if (level == 0) {
                                                revisionCache = new File(editor.sound.getPath());
                                            } else {
                                                String baseName = FileNames.baseName(editor.sound.getPath());
                                                revisionCache = new File(editor.storage.waveformDir,
                                                        String.format("%s.r%d.%s", baseName, Integer.valueOf(level),
                                                        Constants.kWaveformCacheFileExtension));
                                            }
                                            File cacheFile = new File(FileNames.pathWithoutExtension(audioFile) + "."
                                                    + Constants.kWaveformCacheFileExtension);
                                            editor.sound.getChannels();
                                            // The editor drops its sound before the files are
                                            // overwritten, then loads the restored file.
                                            editor.setSound((Sound) null);
                                            FileUtil.copy(revisionFile, audioFile);
                                            FileUtil.copy(revisionCache, cacheFile);
                                            editor.load(audioFile);
                                            editor.song.updateAudioNoteLengths();
                                            SparseArray revisions = editor.revisions;
                                            level--;
                                            editor.times = (Selection) revisions.get(level);
                                            editor.savedSelection = editor.times;
                                            Events.waveformChanged.fire();
                                            Events.selectionChanged.fire();
                                        }
                                        editor.sound.resetProgressValue();
                                    }
                                }
                                waveform.app.dirtyViews[ViewId.KEYBOARD - 1] = true;
                            } else if (this.host.undoSize() != 0 || this.host.redoSize() != 0) {
                                if (this.host.playing) {
                                    this.host.pausePlayback();
                                    instance.player.stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll,
                                            Constants.kSourceIdAll, Constants.kSourceIdAll,
                                            Constants.Urgency.ReleaseDefault);
                                }
                                if (sidePanelOpen) {
                                    setSidePanel(false);
                                }
                                undoButton.setFrame(ButtonFrame.ACTIVE - 1);
                                this.host.prepareTrackForPlayback();
                                this.host.undo();
                            }
                        }
                    } else if (metronomeButton.visible && metronomeButton.getBounds().contains(touch.position)
                            && metronomeButton.getBounds().contains(touch.start)) {
                        if (this.host.dialogs.getType() == AlertType.NONE) {
                            // While recording, the toggle changes the recording metronome;
                            // otherwise the normal one.
                            if (this.host.recording) {
                                this.host.settings.recordMetronome = !this.host.settings.recordMetronome ? true : off;
                            } else {
                                this.host.settings.metronome = !this.host.settings.metronome ? true : off;
                            }
                            this.host.dirtyViews[ViewId.KEYBOARD - 1] = true;
                        }
                    } else if (tempoButton.visible && tempoButton.getBounds().contains(touch.position) && tempoButton.getBounds().contains(touch.start)) {
                        onTempoPressed();
                    } else if (zoomButton.visible && zoomButton.getBounds().contains(touch.position) && zoomButton.getBounds().contains(touch.start)) {
                        onZoomPressed();
                    } else if (zoomInButton.visible && zoomInButton.getBounds().contains(touch.position) && zoomInButton.getBounds().contains(touch.start)) {
                        // Zoom in and zoom out scale by SCALE_STEP and by its reciprocal.
                        this.trackController.zoomBy(WaveformRulerLayout.SCALE_STEP);
                    } else if (zoomOutButton.visible && zoomOutButton.getBounds().contains(touch.position) && zoomOutButton.getBounds().contains(touch.start)) {
                        this.trackController.zoomBy(1.0F / WaveformRulerLayout.SCALE_STEP);
                    } else if (zoomFullButton.visible && zoomFullButton.getBounds().contains(touch.position) && zoomFullButton.getBounds().contains(touch.start)) {
                        WaveformRulerLayout waveform = this.trackController;
                        if (waveform.app.waveEditor.sound != null) {
                            waveform.view.showAll();
                            waveform.needsRedraw = true;
                            waveform.app.dirtyViews[ViewId.KEYBOARD - 1] = true;
                        }
                    } else if (rowsButton.visible && rowsButton.getBounds().contains(touch.position) && rowsButton.getBounds().contains(touch.start)) {
                        // Toggles between one and two rows, showing the keyboard screen first if
                        // another screen is current, and resets the active row to the upper one.
                        int rowCount;
                        if (this.host.keyboard.rowCount == 1) {
                            rowCount = 2;
                        } else {
                            rowCount = 1;
                        }
                        if (this.host.getScreen() != Screen.KEYBOARD) {
                            this.host.showScreen(Screen.KEYBOARD, rowCount);
                        }
                        this.host.keyboard.setTrack(rowCount, true);
                        this.host.dirtyViews[ViewId.KEYBOARD - 1] = true;
                        activeHalf = 0;
                    } else if (accelButton.getBounds().contains(touch.position) && accelButton.getBounds().contains(touch.start) && accelButton.visible) {
                        toggleAccelerometer();
                    } else if (zoomFitButton.getBounds().contains(touch.position) && zoomFitButton.getBounds().contains(touch.start)
                            && zoomFitButton.visible && zoomFitButton.frame != ButtonFrame.DISABLED - 1) {
                        setWaveZoom(!this.trackController.zoomActive ? true : off);
                    } else if (loadButton.getBounds().contains(touch.position) && loadButton.getBounds().contains(touch.start)
                            && loadButton.visible && loadButton.frame != ButtonFrame.DISABLED - 1) {
                        WaveformRulerLayout waveform = this.trackController;
                        waveform.app.waveEditor.stop();
                        waveform.app.dialogs.show(AlertType.IMPORT_AUDIO, "Load an audio file", "");
                    } else if (saveButton.getBounds().contains(touch.position) && saveButton.getBounds().contains(touch.start)
                            && saveButton.visible && saveButton.frame != ButtonFrame.DISABLED - 1) {
                        WaveformRulerLayout waveform = this.trackController;
                        if (waveform.app.playing) {
                            waveform.app.pausePlayback();
                        }
                        if (waveform.app.waveEditor.playing) {
                            waveform.app.waveEditor.pause();
                        }
                        waveform.app.dialogs.show(AlertType.SAVE_SAMPLE, "Save wave file as ...", "");
                    } else if (deleteButton.getBounds().contains(touch.position) && deleteButton.getBounds().contains(touch.start)
                            && deleteButton.visible && deleteButton.frame != ButtonFrame.DISABLED - 1) {
                        WaveformRulerLayout waveform = this.trackController;
                        if (waveform.app.waveEditor.playing) {
                            waveform.app.waveEditor.pause();
                        }
                        waveform.app.dialogs.show(AlertType.CLOSE_SAMPLE, "Close wave file?", "");
                    }
                    // The key-label button is checked after the chain of buttons, on the end
                    // position only. It opens the menu only from its normal frame and only while
                    // the button is visible.
                    if (keyLabelsButton.getBounds().contains(touch.position) && keyLabelsButton.frame == ButtonFrame.NORMAL - 1 && !keyLabelMenuLocked) {
                        if (keyLabelMenuOpen) {
                            closeKeyLabelMenu();
                        } else if (keyLabelsButton.visible) {
                            keyLabelMenuOpen = true;
                            keyLabelsButton.setFrame(ButtonFrame.ACTIVE - 1);
                            keyLabelMenu.stopAnimations();
                            keyLabelMenu.fadeIn(0.1F);
                            if (!this.host.settings.animationsEnabled) {
                                keyLabelMenu.finishAnimations();
                            }
                        }
                    }
                } else if (mode == KeyboardMode.KEYS && sidePanelOpen && touch.moved) {
                    this.host.keyboard.snapRow(activeHalf);
                    layoutKeys();
                } else if (mode == KeyboardMode.WAVEFORM) {
                    WaveformRulerLayout waveform = this.trackController;
                    Point position = touch.position;
                    Point start = touch.start;
                    if (!waveform.locked) {
                        // A seek that paused editor playback resumes it now, after pausing song
                        // playback.
                        if (waveform.resumeAfterSeek) {
                            waveform.resumeAfterSeek = false;
                            if (waveform.app.playing) {
                                waveform.app.pausePlayback();
                            }
                            waveform.app.waveEditor.resume();
                        }
                        // Finishing a new selection moves the play position to its start when
                        // stopped. A touch whose start and end x are equal counts as a tap: it
                        // clears the selection and leaves select-new armed.
                        if (waveform.selecting) {
                            waveform.selectNewButton.setFrame(ButtonFrame.NORMAL - 1);
                            if (!waveform.app.waveEditor.playing) {
                                waveform.app.waveEditor.times.position = waveform.app.waveEditor.times.selectionStart;
                            }
                            if (start.x == position.x) {
                                waveform.selectNewButton.setFrame(ButtonFrame.ACTIVE - 1);
                                waveform.app.waveEditor.times.selectionStart = 0.0F;
                                waveform.app.waveEditor.times.selectionEnd = 0.0F;
                            }
                            waveform.selecting = false;
                        }
                        // Releasing the end handle reports the finished selection. Both handle ids
                        // are then reset so the next touch takes no handle.
                        if (waveform.rulerBg.getBounds().contains(start) || touch.id == waveform.startHandleTouch || touch.id == waveform.endHandleTouch) {
                            if (touch.id == waveform.endHandleTouch) {
                                waveform.app.waveEditor.onSelectionEnd();
                            }
                            waveform.startHandleTouch = -1;
                            waveform.endHandleTouch = -1;
                        }
                        waveform.app.painter.enabled = true;
                    }
                }
            }
        }
    }
}
