/*
 * Builds and drives a wave-editor screen. It has a large zoomable waveform with a time ruler, a
 * thin overview strip of the whole sound, a menu bar of edit buttons and two fade-option popups.
 * The constructor creates every node once, hidden, on host.layoutScale and registers three event
 * listeners; setActive then shows or hides them all together. refreshDisplay redraws only while
 * active and while needsRedraw is set: it formats the ruler times, places the ticks and sizes the
 * overview shading, then calls updatePlayhead and updateMarkers, and updateMarkers ends in
 * updateButtonStates. Zoom, scroll and loadSound change waveformView's range and raise
 * needsRedraw, so the next refresh shows the change. Playback and selection state is shared with
 * the rest of the app through host.listener (sound, playing, times).
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;

import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Scroller;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

public final class WaveformRulerLayout {
    /**
     * Holds the same AppModel as app; the constructor assigns the argument to both fields.
     */
    AppModel host;
    // KeyboardScreen: its name of the host, and its gesture state (handle touches are finger
    // ids, -1 none)
    final AppModel app;
    /**
     * Points to the same Scroller as waveformView once the constructor has run.
     */
    Scroller view;
    boolean zoomActive, locked, selecting, selectingBackwards, resumeAfterSeek;
    int startHandleTouch = -1, endHandleTouch = -1;
    public boolean scrolling;
    /**
     * Length in seconds of the whole loaded sound, set by loadSound (0 when there is no sound). It
     * is the full span of the overview strip and the upper bound for zoom and scroll ranges.
     */
    float visibleDuration;
    /**
     * While false, resetFadeButtons returns at once; resetFadeButtons clears it after closing a
     * popup.
     */
    boolean fadeDirty;
    boolean hasSelection;
    /**
     * Raised by setActive, zoomTo, scrollTo and loadSound. refreshDisplay does nothing while it is
     * false and clears it after a full redraw.
     */
    boolean needsRedraw;
    int selectedMarker;
    boolean isLooping;
    boolean pendingUpdate;
    private boolean active;
    int pendingSeek;
    private Group rootGroup;
    private Sprite waveformBg;
    /**
     * The main zoomable view; its visibleStart and visibleLength in seconds drive the ruler
     * labels, ticks, playhead and selection markers.
     */
    Scroller waveformView;
    private Sprite waveformOverlay;
    /**
     * Fixed pool of RULER_TICK_COUNT ruler lines and labels created in the constructor;
     * refreshDisplay fills them from index 0 and hides the slots it does not use.
     */
    private Sprite[] tickMarks;
    private Label[] tickTexts;
    private Group textGroup;
    private Label statusText;
    private Sprite stereoBadge;
    private Label leftLabel;
    private Label rightLabel;
    private Group rulerGroup;
    Sprite rulerBg;
    private Label startTimeText;
    private Label endTimeText;
    private Sprite playheadMarker;
    Sprite leftMarker;
    Sprite rightMarker;
    private Sprite selStartTime;
    private Sprite selEndTime;
    private Label cursorStartText;
    private Label cursorEndText;
    private Sprite selStartMarker;
    private Sprite selEndMarker;
    Group scrollGroup;
    Sprite scrollBg;
    /**
     * Overview scroller that loadSound always sets to the whole sound; the shading rectangles and
     * scroll marks are laid over it.
     */
    Scroller scrollView;
    /**
     * Popup groups for the fade options, kept at alpha 0 so they stay unseen even while their
     * group is visible.
     */
    Group fadeInGroup;
    Group fadeOutGroup;
    private Sprite scrollOverlay;
    /**
     * Dark rectangles over the overview, left and right of the part shown in waveformView;
     * refreshDisplay sets their widths and scrollTo reads them back.
     */
    private Sprite fadeInHandle;
    private Sprite fadeOutHandle;
    private Label elapsedText;
    Label totalText;
    private Sprite playheadScroll;
    private Sprite leftScrollMark;
    private Sprite rightScrollMark;
    private Group buttonGroup;
    private Sprite menuBottom;
    private Sprite shadowView;
    Sprite selectNewButton;
    Sprite selectStartButton;
    Sprite selectEndButton;
    Sprite trimButton;
    Sprite deleteButton;
    Sprite silenceButton;
    Sprite reverseButton;
    Sprite volumeButton;
    Sprite fadeInSlowButton;
    Sprite fadeOutSlowButton;
    Sprite fadeInSlowBtn;
    Sprite fadeInLinearBtn;
    Sprite fadeInFastBtn;
    Sprite fadeOutSlowBtn;
    Sprite fadeOutLinearBtn;
    Sprite fadeOutFastBtn;

    // Shared layout constants
    public static float ALPHA_STRONG = 0.7F;
    public static float ALPHA_TEXT = 0.6F;
    public static float RANGE_LIMIT = 43775.0F;
    public static int RULER_TICK_COUNT = 5;
    /**
     * While waveformView shows fewer than this many seconds, the time labels switch to formats
     * with fractions of a second.
     */
    public static int FADE_THRESHOLD_SEC = 3;
    public static int BLEND_SRC = 774;
    public static int BLEND_DST = 771;
    public static float TICK_ALPHA = 0.3F;
    public static float HIGHLIGHT_ALPHA = 0.6F;
    public static float DIM_ALPHA = 0.4F;
    public static float TEXT_ALPHA_HI = 0.7F;
    public static Color YELLOW_COLOR = new Color(255.0F, 255.0F, 0.0F);
    public static Color BLUE_COLOR = new Color(108.0F / 255, 158.0F / 255, 197.0F / 255);
    public static Color GRAY_COLOR = new Color(211.0F / 255, 214.0F / 255, 216.0F / 255);
    public static float ALPHA_MEDIUM = 0.75F;
    public static float HALF_ALPHA = 0.5F;
    /**
     * Narrowest width in overview pixels that refreshDisplay allows for the visible window between
     * the two shaded areas.
     */
    public static int MIN_GAP_PX = 2;
    /**
     * Shortest visible length in seconds that zoomTo allows.
     */
    public static float MIN_ZOOM = 0.005F;
    public static float HALF = 0.5F;
    public static float SCROLL_RATE = 0.03F;
    /**
     * zoomByFactor turns an amount into the factor exp(ZOOM_RATE * amount); for example, amount
     * 100 gives about 2.72, so the visible length is divided by about 2.72.
     */
    public static float ZOOM_RATE = 0.01F;
    public static float SCALE_MAX = 4.0F;
    public static float SCALE_STEP = 1.2F;

    /**
     * Creates all nodes with fixed z orders, in an order that matters. waveformBg comes first
     * because waveformView, the overlay, the ruler and the markers copy its position and size.
     * rulerBg comes before the labels and ticks that read its bounds. Every group starts hidden.
     */
    public WaveformRulerLayout(AppModel host) {
        this.tickMarks = new Sprite[RULER_TICK_COUNT];
        this.tickTexts = new Label[RULER_TICK_COUNT];
        this.selectedMarker = -1;
        this.pendingSeek = -1;
        this.host = host;
        this.app = host;
        // active is still false here, so setActive returns at its first check and touches none of
        // the groups, which do not exist yet.
        this.setActive(false);
        this.scrolling = false;
        this.visibleDuration = 0.0F;
        this.fadeDirty = false;
        final float menuBarHeight = EnumUtils.size(DimenIds.MENU_BAR).height;
        final float rulerHeight = EnumUtils.dimen(DimenIds.RULER_HEIGHT);
        // Waveform height is what is left of the screen after the bottom panel, menu bar, ruler
        // and overview strip. For example, with a 1000 px screen and 200, 80, 40 and 100 px for
        // those parts, it is 580 px.
        final float height = this.host.layoutScale.size.height - EnumUtils.dimen(DimenIds.BOTTOM_PANEL_HEIGHT)
                - menuBarHeight - rulerHeight - EnumUtils.dimen(DimenIds.OVERVIEW_HEIGHT);
        this.rootGroup = this.host.layoutScale.addNode(20);
        this.rootGroup.setPosition(new Point(0.0f, 0.0f));
        this.rootGroup.clip = true;
        this.rootGroup.setVisible(false);
        this.waveformBg = this.rootGroup.addSprite(20, DrawableIds.waveform_bg);
        this.waveformBg.setAnchor(Alignment.TOP_LEFT);
        // The waveform sits directly below the menu bar and the overview strip, which share the
        // top of the screen.
        this.waveformBg.setPosition(new Point(0.0f, EnumUtils.dimen(DimenIds.OVERVIEW_HEIGHT) + menuBarHeight));
        this.waveformBg.setSize(new Size(this.host.layoutScale.size.width, height));
        this.waveformBg.stretch = true;
        this.waveformView = new Scroller(this.host);
        this.waveformView.zOrder = 21;
        this.waveformView.setAnchor(Alignment.TOP_LEFT);
        this.waveformView.setPosition(this.waveformBg.position);
        this.waveformView.setSize(this.waveformBg.size);
        this.waveformView.setColor(Painter.WHITE);
        this.waveformView.setAlpha(WaveformRulerLayout.ALPHA_STRONG);
        this.waveformView.interactive = true;
        this.rootGroup.addChild(this.waveformView);
        this.view = this.waveformView;
        // Drawn at z 50, above the waveform at 21, over the same rectangle, with a custom blend
        // pair instead of the default blending.
        this.waveformOverlay = this.rootGroup.addSprite(50, DrawableIds.waveform_overlay);
        this.waveformOverlay.setAnchor(Alignment.TOP_LEFT);
        this.waveformOverlay.setPosition(this.waveformBg.position);
        this.waveformOverlay.setSize(this.waveformBg.size);
        this.waveformOverlay.blendSrc = BLEND_SRC;
        this.waveformOverlay.blendDst = BLEND_DST;
        this.waveformOverlay.customBlend = true;
        this.textGroup = host.layoutScale.addNode(31);
        this.textGroup.setPosition(new Point(0.0f, 0.0f));
        this.textGroup.clip = true;
        this.textGroup.setVisible(false);
        this.statusText = this.textGroup.addLabel(50, this.host.layoutScale.findLabel("mediumFont"));
        this.statusText.setSize(EnumUtils.rect(DimenIds.STATUS_TEXT).size);
        this.statusText.setColor(BLUE_COLOR);
        this.statusText.autoShrink = true;
        this.statusText.setAlpha(WaveformRulerLayout.ALPHA_TEXT);
        this.statusText.ellipsize = true;
        this.stereoBadge = this.textGroup.addRect(50);
        this.stereoBadge.setAnchor(Alignment.BOTTOM_LEFT);
        this.stereoBadge.setSize(new Size(this.host.layoutScale.size.width, 2.0f));
        // With a bottom-left anchor, the line's bottom edge sits at the waveform's rounded
        // vertical middle.
        this.stereoBadge.setPosition(new Point(0.0f, this.waveformBg.position.y + MathUtils.round(height / 2.0f)));
        this.stereoBadge.setColor(new Color(GRAY_COLOR));
        this.stereoBadge.setVisible(false);
        this.leftLabel = this.textGroup.addLabel(50, this.host.layoutScale.findLabel("mediumFont"));
        this.leftLabel.textAlign = Paint.Align.LEFT;
        this.leftLabel.setAnchor(Alignment.TOP_LEFT);
        this.leftLabel.setSize(EnumUtils.rect(DimenIds.LEFT_CHANNEL_LABEL).size);
        this.leftLabel.setPosition(EnumUtils.rect(DimenIds.LEFT_CHANNEL_LABEL).position);
        this.leftLabel.setColor(new Color(BLUE_COLOR));
        this.leftLabel.setVisible(false);
        this.leftLabel.setText("L");
        this.rightLabel = this.textGroup.addLabel(50, this.host.layoutScale.findLabel("mediumFont"));
        this.rightLabel.textAlign = Paint.Align.LEFT;
        this.rightLabel.setAnchor(Alignment.TOP_LEFT);
        this.rightLabel.setSize(EnumUtils.rect(DimenIds.RIGHT_CHANNEL_LABEL).size);
        this.rightLabel.setPosition(EnumUtils.rect(DimenIds.RIGHT_CHANNEL_LABEL).position);
        this.rightLabel.setColor(new Color(BLUE_COLOR));
        this.rightLabel.setVisible(false);
        this.rightLabel.setText("R");
        this.rulerGroup = host.layoutScale.addNode(30);
        this.rulerGroup.setPosition(new Point(0.0f, 0.0f));
        this.rulerGroup.setVisible(false);
        this.rulerBg = this.rulerGroup.addSprite(20, DrawableIds.ruler_bg);
        this.rulerBg.setAnchor(Alignment.TOP_LEFT);
        // The ruler is placed at the waveform's bottom edge raised by RULER_OFFSET, so the two can
        // overlap by that amount.
        this.rulerBg.setPosition(new Point(this.waveformView.position.x,
                this.waveformView.position.y + this.waveformView.size.height - EnumUtils.dimen(DimenIds.RULER_OFFSET)));
        this.rulerBg.setSize(new Size(this.waveformView.size.width, rulerHeight));
        this.rulerBg.stretch = true;
        // Shared text baseline for the ruler labels; refreshDisplay uses the same formula for the
        // tick labels.
        final float rulerTextY = this.rulerBg.getBounds().position.y + EnumUtils.point(DimenIds.RULER_TEXT_OFFSET).y;
        this.startTimeText = this.rulerGroup.addLabel(31, this.host.layoutScale.findLabel("mediumFont"));
        this.startTimeText.textAlign = Paint.Align.LEFT;
        this.startTimeText.setAnchor(Alignment.TOP_LEFT);
        this.startTimeText.setSize(new Size(0.25f * this.rulerBg.size.width, this.rulerBg.size.height));
        this.startTimeText.setPosition(new Point(EnumUtils.point(DimenIds.RULER_TEXT_OFFSET).x, rulerTextY));
        this.endTimeText = this.rulerGroup.addLabel(31, this.host.layoutScale.findLabel("mediumFont"));
        this.endTimeText.textAlign = Paint.Align.RIGHT;
        this.endTimeText.setAnchor(Alignment.TOP_RIGHT);
        this.endTimeText.setSize(new Size(0.25f * this.rulerBg.size.width, this.rulerBg.size.height));
        // A right anchor at the ruler width minus the text offset mirrors the start label's left
        // inset.
        this.endTimeText.setPosition(new Point(this.rulerBg.size.width - EnumUtils.point(DimenIds.RULER_TEXT_OFFSET).x,
                rulerTextY));
        // Each tick line is 1 px wide and tall enough (ruler plus waveform height) to run through
        // both. All stay hidden until refreshDisplay places them.
        for (int i = 0; i < WaveformRulerLayout.RULER_TICK_COUNT; ++i) {
            this.tickMarks[i] = this.rulerGroup.addRect(30);
            this.tickMarks[i].setAnchor(Alignment.TOP_LEFT);
            this.tickMarks[i].setSize(new Size(1.0f, rulerHeight + height));
            this.tickMarks[i].setVisible(false);
            this.tickTexts[i] = this.rulerGroup.addLabel(31, this.host.layoutScale.findLabel("mediumFont"));
            this.tickTexts[i].textAlign = Paint.Align.LEFT;
            this.tickTexts[i].setAnchor(Alignment.TOP_LEFT);
            this.tickTexts[i].setSize(new Size(0.25f * this.rulerBg.size.width, this.rulerBg.size.height));
            this.tickTexts[i].setVisible(false);
        }
        final float rulerBottom = this.rulerBg.getBounds().position.y + this.rulerBg.size.height;
        // A bottom-centre anchor lets updatePlayhead put the line's foot at the ruler's bottom
        // edge; its height reaches up to the menu bar.
        this.playheadMarker = this.rulerGroup.addRect(32);
        this.playheadMarker.setAnchor(Alignment.BOTTOM_CENTER);
        this.playheadMarker.setSize(new Size(EnumUtils.dimen(DimenIds.MARKER_LINE_WIDTH),
                rulerBottom - EnumUtils.size(DimenIds.MENU_BAR).height));
        this.playheadMarker.setAlpha(WaveformRulerLayout.HIGHLIGHT_ALPHA);
        this.leftMarker = this.rulerGroup.addSprite(31, DrawableIds.ruler_marker_left);
        this.leftMarker.setSize(EnumUtils.size(DimenIds.RULER_MARKER));
        this.leftMarker.setAnchor(Alignment.TOP_LEFT);
        this.rightMarker = this.rulerGroup.addSprite(31, DrawableIds.ruler_marker_right);
        this.rightMarker.setSize(EnumUtils.size(DimenIds.RULER_MARKER));
        this.rightMarker.setAnchor(Alignment.TOP_RIGHT);
        // Yellow selection-boundary lines that run from the menu bar down to SELECTION_LINE_OFFSET
        // above the ruler. updateMarkers shows them only when the boundary is inside the view.
        this.selStartTime = this.rulerGroup.addRect(34);
        this.selStartTime.setAnchor(Alignment.BOTTOM_LEFT);
        this.selStartTime.setSize(new Size(EnumUtils.dimen(DimenIds.MARKER_LINE_WIDTH),
                this.rulerBg.getBounds().position.y - EnumUtils.size(DimenIds.MENU_BAR).height
                        - EnumUtils.dimen(DimenIds.SELECTION_LINE_OFFSET)));
        this.selStartTime.setColor(YELLOW_COLOR);
        this.selStartTime.setAlpha(WaveformRulerLayout.HIGHLIGHT_ALPHA);
        this.selEndTime = this.rulerGroup.addRect(34);
        this.selEndTime.setAnchor(Alignment.BOTTOM_RIGHT);
        this.selEndTime.setSize(new Size(EnumUtils.dimen(DimenIds.MARKER_LINE_WIDTH),
                this.rulerBg.getBounds().position.y - EnumUtils.size(DimenIds.MENU_BAR).height
                        - EnumUtils.dimen(DimenIds.SELECTION_LINE_OFFSET)));
        this.selEndTime.setColor(YELLOW_COLOR);
        this.selEndTime.setAlpha(WaveformRulerLayout.HIGHLIGHT_ALPHA);
        this.cursorStartText = this.rulerGroup.addLabel(33, this.host.layoutScale.findLabel("mediumFont"));
        this.cursorStartText.setPosition(EnumUtils.rect(DimenIds.SELECTION_START_TEXT).position);
        this.cursorStartText.textAlign = Paint.Align.LEFT;
        this.cursorStartText.setAnchor(Alignment.TOP_LEFT);
        this.cursorStartText.setSize(new Size(0.25f * this.rulerBg.size.width, this.rulerBg.size.height));
        this.cursorStartText.setColor(YELLOW_COLOR);
        this.cursorStartText.setAlpha(WaveformRulerLayout.TEXT_ALPHA_HI);
        this.cursorEndText = this.rulerGroup.addLabel(33, this.host.layoutScale.findLabel("mediumFont"));
        this.cursorEndText.setPosition(EnumUtils.rect(DimenIds.SELECTION_END_TEXT).position);
        this.cursorEndText.textAlign = Paint.Align.RIGHT;
        this.cursorEndText.setAnchor(Alignment.TOP_RIGHT);
        this.cursorEndText.setSize(new Size(0.25f * this.rulerBg.size.width, this.rulerBg.size.height));
        this.cursorEndText.setColor(YELLOW_COLOR);
        this.cursorEndText.setAlpha(WaveformRulerLayout.TEXT_ALPHA_HI);
        // Dark shading over the waveform outside the selection. The start shade is anchored at x 0
        // and the end shade at the right screen edge, so updateMarkers only has to set their
        // widths.
        this.selStartMarker = this.rulerGroup.addRect(32);
        this.selStartMarker.setAnchor(Alignment.TOP_LEFT);
        this.selStartMarker.setPosition(new Point(0.0f, this.waveformView.getBounds().position.y));
        this.selStartMarker.setColor(Painter.BLACK);
        this.selStartMarker.setAlpha(WaveformRulerLayout.DIM_ALPHA);
        this.selEndMarker = this.rulerGroup.addRect(32);
        this.selEndMarker.setAnchor(Alignment.TOP_RIGHT);
        this.selEndMarker.setPosition(new Point(this.host.layoutScale.size.width,
                this.waveformView.getBounds().position.y));
        // Both shades take the same colour, read back from the start shade.
        this.selEndMarker.setColor(this.selStartMarker.color);
        this.selEndMarker.setAlpha(WaveformRulerLayout.DIM_ALPHA);
        this.scrollGroup = host.layoutScale.addNode(30);
        // The overview strip group sits just under the menu bar; its children are placed relative
        // to it, starting at (0, 0).
        this.scrollGroup.setPosition(new Point(0.0f, menuBarHeight));
        this.scrollGroup.setVisible(false);
        this.scrollBg = this.scrollGroup.addSprite(20, DrawableIds.waveform_bg_small);
        this.scrollBg.setAnchor(Alignment.TOP_LEFT);
        this.scrollBg.setPosition(new Point(0.0f, 0.0f));
        this.scrollBg.setSize(new Size(this.waveformView.size.width, EnumUtils.dimen(DimenIds.OVERVIEW_HEIGHT)));
        this.scrollBg.stretch = true;
        this.scrollView = new Scroller(this.host);
        this.scrollView.zOrder = 30;
        this.scrollView.setAnchor(Alignment.TOP_LEFT);
        this.scrollView.setPosition(this.scrollBg.position);
        this.scrollView.setSize(new Size(this.scrollBg.size.width, EnumUtils.dimen(DimenIds.OVERVIEW_WAVE_HEIGHT)));
        this.scrollView.setColor(Painter.WHITE);
        this.scrollView.setAlpha(WaveformRulerLayout.ALPHA_STRONG);
        // Marks this scroller as the overview, in contrast to the interactive main view.
        this.scrollView.overviewMode = true;
        this.scrollGroup.addChild(this.scrollView);
        this.scrollOverlay = this.scrollGroup.addSprite(49, DrawableIds.waveform_overlay);
        final Alignment overlayAnchor = Alignment.TOP_CENTER;
        this.scrollOverlay.setAnchor(Alignment.TOP_LEFT);
        this.scrollOverlay.setPosition(this.scrollView.position);
        this.scrollOverlay.setSize(this.scrollView.size);
        this.scrollOverlay.blendSrc = BLEND_SRC;
        this.scrollOverlay.blendDst = BLEND_DST;
        this.scrollOverlay.customBlend = true;
        // The left shade grows rightwards from the overview's left edge. The right shade is
        // anchored top-right at the overview's right edge, so it grows leftwards.
        this.fadeInHandle = this.scrollGroup.addRect(50);
        this.fadeInHandle.setAnchor(Alignment.TOP_LEFT);
        this.fadeInHandle.setPosition(this.scrollBg.position);
        this.fadeInHandle.setColor(Painter.BLACK);
        this.fadeInHandle.setAlpha(WaveformRulerLayout.HALF_ALPHA);
        this.fadeOutHandle = this.scrollGroup.addRect(50);
        this.fadeOutHandle.setAnchor(Alignment.TOP_RIGHT);
        this.fadeOutHandle.setPosition(new Point(this.scrollBg.position.x + this.scrollBg.size.width,
                this.scrollBg.position.y));
        this.fadeOutHandle.setColor(Painter.BLACK);
        this.fadeOutHandle.setAlpha(WaveformRulerLayout.HALF_ALPHA);
        this.elapsedText = this.scrollGroup.addLabel(51, this.host.layoutScale.findLabel("mediumFont"));
        this.elapsedText.textAlign = Paint.Align.LEFT;
        this.elapsedText.setAnchor(Alignment.TOP_LEFT);
        this.elapsedText.setSize(EnumUtils.rect(DimenIds.ELAPSED_TEXT).size);
        this.elapsedText.setPosition(EnumUtils.rect(DimenIds.ELAPSED_TEXT).position);
        this.elapsedText.setText("0:00");
        this.totalText = this.scrollGroup.addLabel(51, this.host.layoutScale.findLabel("mediumFont"));
        this.totalText.textAlign = Paint.Align.RIGHT;
        this.totalText.setAnchor(Alignment.TOP_RIGHT);
        this.totalText.setSize(EnumUtils.rect(DimenIds.TOTAL_TEXT).size);
        this.totalText.setPosition(EnumUtils.rect(DimenIds.TOTAL_TEXT).position);
        // Playhead, selection-start and selection-end lines in the overview, each as tall as the
        // overview waveform.
        this.playheadScroll = this.scrollGroup.addRect(52);
        this.playheadScroll.setAnchor(Alignment.TOP_CENTER);
        this.playheadScroll.setSize(new Size(EnumUtils.dimen(DimenIds.MARKER_LINE_WIDTH), this.scrollView.size.height));
        this.playheadScroll.setAlpha(WaveformRulerLayout.HIGHLIGHT_ALPHA);
        this.leftScrollMark = this.scrollGroup.addRect(52);
        this.leftScrollMark.setAnchor(Alignment.TOP_LEFT);
        this.leftScrollMark.setSize(new Size(EnumUtils.dimen(DimenIds.MARKER_LINE_WIDTH), this.scrollView.size.height));
        this.leftScrollMark.setColor(YELLOW_COLOR);
        this.leftScrollMark.setAlpha(WaveformRulerLayout.HIGHLIGHT_ALPHA);
        this.leftScrollMark.setVisible(false);
        this.rightScrollMark = this.scrollGroup.addRect(52);
        this.rightScrollMark.setAnchor(Alignment.TOP_RIGHT);
        this.rightScrollMark.setSize(new Size(EnumUtils.dimen(DimenIds.MARKER_LINE_WIDTH), this.scrollView.size.height));
        this.rightScrollMark.setColor(YELLOW_COLOR);
        this.rightScrollMark.setAlpha(WaveformRulerLayout.HIGHLIGHT_ALPHA);
        this.rightScrollMark.setVisible(false);
        this.buttonGroup = host.layoutScale.addNode(70);
        this.buttonGroup.setPosition(new Point(0.0f, 0.0f));
        this.buttonGroup.setVisible(false);
        this.menuBottom = this.buttonGroup.addSprite(21, DrawableIds.menu_bottom);
        this.menuBottom.setAnchor(Alignment.TOP_LEFT);
        this.menuBottom.setPosition(new Point(0.0f, 0.0f));
        this.menuBottom.setSize(EnumUtils.size(DimenIds.MENU_BAR));
        this.menuBottom.stretch = true;
        this.shadowView = this.buttonGroup.addSprite(20, DrawableIds.shadow);
        this.shadowView.setAnchor(Alignment.TOP_LEFT);
        this.shadowView.setPosition(new Point(0.0f, EnumUtils.size(DimenIds.MENU_BAR).height));
        this.shadowView.setSize(EnumUtils.size(DimenIds.SHADOW));
        this.shadowView.setAlpha(0.5f);
        this.shadowView.setRotation(180.0f);
        // Each button gets three drawables. Elsewhere setFrame picks among them with a ButtonFrame
        // constant minus one (NORMAL, SELECTED or DISABLED).
        this.selectNewButton = this.buttonGroup.addButton(30, DrawableIds.btn_selectnew_0, DrawableIds.btn_selectnew_1,
                DrawableIds.btn_selectnew_2);
        this.selectNewButton.setAnchor(Alignment.TOP_LEFT);
        this.selectNewButton.setSize(EnumUtils.size(DimenIds.BTN_SELECT_NEW));
        this.selectNewButton.setPosition(EnumUtils.point(DimenIds.BTN_SELECT_NEW_POS));
        this.selectStartButton = this.buttonGroup.addButton(30, DrawableIds.btn_selectstart_0,
                DrawableIds.btn_selectstart_0, DrawableIds.btn_selectstart_2);
        this.selectStartButton.setAnchor(Alignment.TOP_LEFT);
        this.selectStartButton.setSize(new Size(EnumUtils.size(DimenIds.BTN_SELECT_START)));
        this.selectStartButton.setPosition(new Point(EnumUtils.rect(DimenIds.BTN_SELECT_START_POS).position));
        this.selectEndButton = this.buttonGroup.addButton(30, DrawableIds.btn_selectend_0, DrawableIds.btn_selectend_0,
                DrawableIds.btn_selectend_2);
        this.selectEndButton.setAnchor(Alignment.TOP_LEFT);
        this.selectEndButton.setSize(new Size(EnumUtils.size(DimenIds.BTN_SELECT_END)));
        this.selectEndButton.setPosition(new Point(EnumUtils.rect(DimenIds.BTN_SELECT_END_POS).position));
        this.trimButton = this.buttonGroup.addButton(30, DrawableIds.btn_trim_0, DrawableIds.btn_trim_0,
                DrawableIds.btn_trim_2);
        this.trimButton.setAnchor(Alignment.TOP_RIGHT);
        this.trimButton.setSize(new Size(EnumUtils.size(DimenIds.BTN_TRIM)));
        this.trimButton.setPosition(new Point(EnumUtils.rect(DimenIds.BTN_TRIM_POS).position));
        this.deleteButton = this.buttonGroup.addButton(30, DrawableIds.btn_delete_0, DrawableIds.btn_delete_0,
                DrawableIds.btn_delete_2);
        this.deleteButton.setAnchor(Alignment.TOP_RIGHT);
        this.deleteButton.setSize(new Size(EnumUtils.size(DimenIds.BTN_DELETE)));
        this.deleteButton.setPosition(new Point(EnumUtils.rect(DimenIds.BTN_DELETE_POS).position));
        this.silenceButton = this.buttonGroup.addButton(30, DrawableIds.btn_silence_0, DrawableIds.btn_silence_0,
                DrawableIds.btn_silence_2);
        this.silenceButton.setAnchor(Alignment.TOP_RIGHT);
        this.silenceButton.setSize(new Size(EnumUtils.size(DimenIds.BTN_SILENCE)));
        this.silenceButton.setPosition(new Point(EnumUtils.rect(DimenIds.BTN_SILENCE_POS).position));
        this.reverseButton = this.buttonGroup.addButton(30, DrawableIds.btn_reverse_0, DrawableIds.btn_reverse_0,
                DrawableIds.btn_reverse_2);
        this.reverseButton.setAnchor(Alignment.TOP_RIGHT);
        this.reverseButton.setSize(new Size(EnumUtils.size(DimenIds.BTN_REVERSE)));
        this.reverseButton.setPosition(new Point(EnumUtils.rect(DimenIds.BTN_REVERSE_POS).position));
        this.volumeButton = this.buttonGroup.addButton(30, DrawableIds.btn_volume_l_0, DrawableIds.btn_volume_l_1,
                DrawableIds.btn_volume_l_2);
        this.volumeButton.setAnchor(Alignment.TOP_RIGHT);
        this.volumeButton.setSize(new Size(EnumUtils.size(DimenIds.BTN_VOLUME)));
        this.volumeButton.setPosition(new Point(EnumUtils.rect(DimenIds.BTN_VOLUME_POS).position));
        this.fadeInSlowButton = this.buttonGroup.addButton(30, DrawableIds.btn_fadein_slow_0,
                DrawableIds.btn_fadein_slow_1, DrawableIds.btn_fadein_slow_2);
        this.fadeInSlowButton.setAnchor(Alignment.TOP_RIGHT);
        this.fadeInSlowButton.setSize(new Size(EnumUtils.size(DimenIds.BTN_FADE_IN)));
        this.fadeInSlowButton.setPosition(new Point(EnumUtils.rect(DimenIds.BTN_FADE_IN_POS).position));
        this.fadeOutSlowButton = this.buttonGroup.addButton(30, DrawableIds.btn_fadeout_slow_0,
                DrawableIds.btn_fadeout_slow_1, DrawableIds.btn_fadeout_slow_2);
        this.fadeOutSlowButton.setAnchor(Alignment.TOP_RIGHT);
        this.fadeOutSlowButton.setSize(new Size(EnumUtils.size(DimenIds.BTN_FADE_OUT)));
        this.fadeOutSlowButton.setPosition(new Point(EnumUtils.rect(DimenIds.BTN_FADE_OUT_POS).position));
        // Fade-in popup: top, middle and bottom pieces each rotated 180 degrees, plus three option
        // sprites. Alpha 0 keeps it unseen until it is opened.
        this.fadeInGroup = host.layoutScale.addNode(70);
        this.fadeInGroup.setAlpha(0.0f);
        final Sprite fadeInTop = this.fadeInGroup.addSprite(20, DrawableIds.combobox1_t);
        fadeInTop.setAnchor(Alignment.TOP_LEFT);
        fadeInTop.setSize(new Size(EnumUtils.rect(DimenIds.COMBO_TOP).size));
        fadeInTop.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_IN_COMBO_TOP).position));
        fadeInTop.setRotation(180.0f);
        final Sprite fadeInMiddle = this.fadeInGroup.addSprite(20, DrawableIds.combobox1_m);
        fadeInMiddle.setAnchor(Alignment.TOP_LEFT);
        fadeInMiddle.setSize(new Size(EnumUtils.rect(DimenIds.COMBO_MIDDLE).size));
        fadeInMiddle.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_IN_COMBO_MIDDLE).position));
        fadeInMiddle.setRotation(180.0f);
        final Sprite fadeInBottom = this.fadeInGroup.addSprite(20, DrawableIds.combobox1_b);
        fadeInBottom.setAnchor(Alignment.TOP_LEFT);
        fadeInBottom.setSize(new Size(EnumUtils.rect(DimenIds.COMBO_BOTTOM).size));
        fadeInBottom.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_IN_COMBO_BOTTOM).position));
        fadeInBottom.setRotation(180.0f);
        this.fadeInSlowBtn = this.fadeInGroup.addSprite(30, DrawableIds.btn_fadein_slow_s_0);
        this.fadeInSlowBtn.setAnchor(Alignment.TOP_LEFT);
        this.fadeInSlowBtn.setSize(new Size(EnumUtils.size(DimenIds.SMALL_BUTTON)));
        this.fadeInSlowBtn.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_IN_SLOW_OPTION).position));
        this.fadeInLinearBtn = this.fadeInGroup.addSprite(30, DrawableIds.btn_fadein_linear_0);
        this.fadeInLinearBtn.setAnchor(Alignment.TOP_LEFT);
        this.fadeInLinearBtn.setSize(new Size(EnumUtils.size(DimenIds.SMALL_BUTTON)));
        this.fadeInLinearBtn.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_IN_LINEAR_OPTION).position));
        this.fadeInFastBtn = this.fadeInGroup.addSprite(30, DrawableIds.btn_fadein_fast_0);
        this.fadeInFastBtn.setAnchor(Alignment.TOP_LEFT);
        this.fadeInFastBtn.setSize(new Size(EnumUtils.size(DimenIds.SMALL_BUTTON)));
        this.fadeInFastBtn.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_IN_FAST_OPTION).position));
        this.fadeOutGroup = host.layoutScale.addNode(70);
        this.fadeOutGroup.setAlpha(0.0f);
        final Sprite fadeOutTop = this.fadeOutGroup.addSprite(20, DrawableIds.combobox1_t);
        fadeOutTop.setAnchor(Alignment.TOP_LEFT);
        fadeOutTop.setSize(new Size(EnumUtils.rect(DimenIds.COMBO_TOP).size));
        fadeOutTop.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_OUT_COMBO_TOP).position));
        fadeOutTop.setRotation(180.0f);
        final Sprite fadeOutMiddle = this.fadeOutGroup.addSprite(20, DrawableIds.combobox1_m);
        fadeOutMiddle.setAnchor(Alignment.TOP_LEFT);
        fadeOutMiddle.setSize(new Size(EnumUtils.rect(DimenIds.COMBO_MIDDLE).size));
        fadeOutMiddle.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_OUT_COMBO_MIDDLE).position));
        fadeOutMiddle.setRotation(180.0f);
        final Sprite fadeOutBottom = this.fadeOutGroup.addSprite(20, DrawableIds.combobox1_b);
        fadeOutBottom.setAnchor(Alignment.TOP_LEFT);
        fadeOutBottom.setSize(new Size(EnumUtils.rect(DimenIds.COMBO_BOTTOM).size));
        fadeOutBottom.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_OUT_COMBO_BOTTOM).position));
        fadeOutBottom.setRotation(180.0f);
        this.fadeOutSlowBtn = this.fadeOutGroup.addSprite(30, DrawableIds.btn_fadeout_slow_s_0);
        this.fadeOutSlowBtn.setAnchor(Alignment.TOP_LEFT);
        this.fadeOutSlowBtn.setSize(new Size(EnumUtils.size(DimenIds.SMALL_BUTTON)));
        this.fadeOutSlowBtn.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_OUT_SLOW_OPTION).position));
        this.fadeOutLinearBtn = this.fadeOutGroup.addSprite(30, DrawableIds.btn_fadeout_linear_0);
        this.fadeOutLinearBtn.setAnchor(Alignment.TOP_LEFT);
        this.fadeOutLinearBtn.setSize(new Size(EnumUtils.size(DimenIds.SMALL_BUTTON)));
        this.fadeOutLinearBtn.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_OUT_LINEAR_OPTION).position));
        this.fadeOutFastBtn = this.fadeOutGroup.addSprite(30, DrawableIds.btn_fadeout_fast_0);
        this.fadeOutFastBtn.setAnchor(Alignment.TOP_LEFT);
        this.fadeOutFastBtn.setSize(new Size(EnumUtils.size(DimenIds.SMALL_BUTTON)));
        this.fadeOutFastBtn.setPosition(new Point(EnumUtils.rect(DimenIds.FADE_OUT_FAST_OPTION).position));
        // Each handler is given this layout; they subscribe to waveform, selection and
        // play-position changes.
        Events.waveformChanged.addListener(new Event19Handler(this));
        Events.selectionChanged.addListener(new Event20Handler(this));
        Events.playPositionChanged.addListener(new OwnerTask(this));
    }

    /**
     * Returns at once when the state does not change, so repeated calls do not reset the listener
     * or the play position.
     */
    public final void setActive(final boolean active) {
        if (active == this.active) {
            return;
        }
        this.active = active;
        this.rootGroup.setVisible(this.active);
        this.textGroup.setVisible(this.active);
        this.scrollGroup.setVisible(this.active);
        this.buttonGroup.setVisible(this.active);
        this.rulerGroup.setVisible(this.active);
        // The fade popups become visible with their group but go back to alpha 0, so they open
        // closed.
        this.fadeInGroup.setVisible(this.active);
        this.fadeInGroup.setAlpha(0.0f);
        this.fadeOutGroup.setVisible(this.active);
        this.fadeOutGroup.setAlpha(0.0f);
        if (this.active) {
            // Without a sound, the status line shows a centred prompt and the channel labels are
            // hidden. With a sound it moves back to the right-aligned STATUS_TEXT place, and the
            // L/R labels and split line appear only for two-channel sounds.
            if (this.host.listener.sound == null) {
                this.statusText.textAlign = Paint.Align.CENTER;
                this.statusText.setAnchor(Alignment.CENTER);
                this.statusText.setText("Empty (record or load a file)");
                this.statusText.setPosition(new Point(this.host.layoutScale.size.width / 2.0f,
                        EnumUtils.rect(DimenIds.STATUS_TEXT).position.y));
                this.stereoBadge.setVisible(false);
                this.leftLabel.setVisible(false);
                this.rightLabel.setVisible(false);
            } else {
                this.statusText.textAlign = Paint.Align.RIGHT;
                this.statusText.setAnchor(Alignment.TOP_RIGHT);
                this.statusText.setPosition(EnumUtils.rect(DimenIds.STATUS_TEXT).position);
                if (this.host.listener.sound.getChannels() == 2) {
                    this.stereoBadge.setVisible(true);
                    this.leftLabel.setVisible(true);
                    this.rightLabel.setVisible(true);
                } else {
                    this.stereoBadge.setVisible(false);
                    this.leftLabel.setVisible(false);
                    this.rightLabel.setVisible(false);
                }
            }
            // Select-new is enabled only once the main view has built a waveform.
            this.selectNewButton.setFrame(
                    (this.waveformView.waveform != null) ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            final Track track = this.host.song.getSelectedTrack();
            // An AUDIO track with no CLIP events counts as empty, and nothing can be edited on it
            // even while a sound is loaded.
            final boolean emptyTrack = track.mode == TrackType.AUDIO && track.countEvents(EventKind.CLIP) == 0;
            final boolean editable = this.host.listener.sound != null && !emptyTrack;
            // No selection means both bounds are 0 or the end lies before the start. For example,
            // 0..0 and 2..1 count as none, and 0..0.5 counts as a selection.
            final boolean noSelection = (this.host.listener.times.selectionStart == 0.0f
                    && this.host.listener.times.selectionEnd == 0.0f)
                    || this.host.listener.times.selectionEnd < this.host.listener.times.selectionStart;
            // A selection from 0 up to at least the sound's length covers the whole file; delete
            // and trim are disabled for it.
            final boolean wholeFile = this.host.listener.times.selectionStart == 0.0f
                    && this.host.listener.times.selectionEnd >= this.visibleDuration;
            // Select-start needs a start above 0, and select-end an end before the sound's length.
            this.selectStartButton.setFrame((editable && !noSelection && this.host.listener.times.selectionStart > 0.0f)
                    ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            this.selectEndButton.setFrame(
                    (editable && !noSelection && this.host.listener.times.selectionEnd < this.visibleDuration)
                            ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            this.deleteButton.setFrame((editable && !noSelection && !wholeFile) ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            this.trimButton.setFrame((editable && !noSelection && !wholeFile) ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            this.silenceButton.setFrame(editable ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            this.volumeButton.setFrame(editable ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            this.fadeInSlowButton.setFrame(editable ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            this.fadeOutSlowButton.setFrame(editable ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            this.reverseButton.setFrame(editable ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
            // Asks the host and this layout to redraw on the next pass.
            this.host.refreshRequested = true;
            this.needsRedraw = true;
        } else {
            // On hiding, any open fade popup is closed.
            this.resetFadeButtons();
        }
        // In both directions the listener is reset, the play position goes back to the selection
        // start and any pending resume or pause position is cleared.
        this.host.listener.resetState();
        this.host.listener.times.position = this.host.listener.times.selectionStart;
        this.host.listener.resumePending = false;
        this.host.listener.pausePosition = 0L;
        this.host.layoutScale.enabled = true;
    }

    /**
     * Draws nothing while inactive, while the host has a prompt pending, or when nothing changed
     * since the last redraw.
     */
    public final void refreshDisplay() {
        if (!this.active || this.host.pendingPrompt) {
            return;
        }
        if (!this.needsRedraw) {
            return;
        }
        // Without a sound, every label, tick, marker and shade is cleared or sized to zero. The
        // playhead and buttons are still updated so they show the empty state.
        if (this.host.listener.sound == null) {
            this.statusText.textAlign = Paint.Align.CENTER;
            this.statusText.setAnchor(Alignment.TOP_CENTER);
            this.statusText.setText("Empty (record or load a file)");
            this.statusText.setPosition(new Point(this.host.layoutScale.size.width / 2.0f,
                    EnumUtils.rect(DimenIds.STATUS_TEXT).position.y));
            this.stereoBadge.setVisible(false);
            this.leftLabel.setVisible(false);
            this.rightLabel.setVisible(false);
            this.startTimeText.setText("0:00");
            this.endTimeText.setText("");
            for (int i = 0; i < WaveformRulerLayout.RULER_TICK_COUNT; ++i) {
                this.tickMarks[i].setVisible(false);
                this.tickTexts[i].setVisible(false);
            }
            this.fadeInHandle.setSize(new Size(0.0f, 0.0f));
            this.fadeOutHandle.setSize(new Size(0.0f, 0.0f));
            this.elapsedText.setText("0:00");
            this.totalText.setText("");
            this.leftMarker.setVisible(false);
            this.rightMarker.setVisible(false);
            this.selStartTime.setVisible(false);
            this.selEndTime.setVisible(false);
            this.cursorStartText.setVisible(false);
            this.cursorEndText.setVisible(false);
            this.leftScrollMark.setVisible(false);
            this.rightScrollMark.setVisible(false);
            this.selStartMarker.setSize(new Size(0.0f, 0.0f));
            this.selEndMarker.setSize(new Size(0.0f, 0.0f));
            this.updatePlayhead();
            this.updateButtonStates();
            this.needsRedraw = false;
        } else {
            // The view is rebuilt first, and its new scroll start and visible length are copied
            // into listener.times so the listener sees the same window.
            this.waveformView.refresh(true);
            this.host.listener.times.viewStart = this.waveformView.scrollStart;
            this.host.listener.times.viewLength = this.waveformView.visibleLength;
            this.statusText.textAlign = Paint.Align.RIGHT;
            this.statusText.setAnchor(Alignment.TOP_RIGHT);
            this.statusText.setPosition(EnumUtils.rect(DimenIds.STATUS_TEXT).position);
            this.statusText.setText(FileExtensions.getFileName(this.host.listener.sound.getPath()));
            if (this.host.listener.sound.getChannels() == 2) {
                this.stereoBadge.setVisible(true);
                this.leftLabel.setVisible(true);
                this.rightLabel.setVisible(true);
            } else {
                this.stereoBadge.setVisible(false);
                this.leftLabel.setVisible(false);
                this.rightLabel.setVisible(false);
            }
            // Short views show fractions of a second in the time labels
            final boolean showTenths = this.waveformView.visibleLength < WaveformRulerLayout.FADE_THRESHOLD_SEC;
            // Time format: minutes are floor(seconds/60) and seconds are the whole seconds mod 60.
            // The milliseconds come from the fraction, and a sub-millisecond digit is 0 or 5. If
            // the fraction rounds to 1000 ms it carries into the seconds, and a half-step of 10
            // carries into the milliseconds. For example, 65.25 gives 250 ms and 0 sub-ms, which
            // shows as 1:05.250 in fine mode or 1:05 otherwise; 65.2 shows as 1:05.2.
            final double startSec = this.waveformView.visibleStart;
            int startSeconds = (int) startSec % 60;
            double startMillis = (startSec - Math.floor(startSec)) * 1000.0;
            double startSubMillis = 5.0 * Math.round(2.0 * (1000.0 * startSec - Math.floor(1000.0 * startSec)));
            if (Math.round(startMillis) == 1000.0) {
                ++startSeconds;
                startMillis = 0.0;
                startSubMillis = 0.0;
            } else if (startSubMillis == 10.0) {
                ++startMillis;
                startSubMillis = 0.0;
            }
            // Fine mode drops trailing zeros: a whole second shows .0, whole tenths show one
            // digit, other values show three digits, and a non-zero half-millisecond adds a
            // fourth.
            if (showTenths) {
                if (startMillis == 0.0 && startSubMillis == 0.0) {
                    this.startTimeText.setText(String.format("%d:%02d.0", (int) Math.floor(startSec / 60.0),
                            startSeconds));
                } else if (startSubMillis == 0.0) {
                    if ((int) startMillis % 100 == 0) {
                        this.startTimeText.setText(String.format("%d:%02d.%01d", (int) Math.floor(startSec / 60.0),
                                startSeconds, (int) (Math.floor(startMillis) / 100.0)));
                    } else {
                        this.startTimeText.setText(String.format("%d:%02d.%03d", (int) Math.floor(startSec / 60.0),
                                startSeconds, (int) Math.floor(startMillis)));
                    }
                } else {
                    this.startTimeText.setText(String.format("%d:%02d.%03d%01d", (int) Math.floor(startSec / 60.0),
                            startSeconds, (int) Math.floor(startMillis), (int) startSubMillis));
                }
            } else {
                this.startTimeText.setText(String.format("%d:%02d", (int) Math.floor(startSec / 60.0), startSeconds));
            }
            // The end label uses the same format for the view's end time, start plus visible
            // length.
            final double endSec = startSec + this.waveformView.visibleLength;
            int endSeconds = (int) endSec % 60;
            double endMillis = (endSec - Math.floor(endSec)) * 1000.0;
            double endSubMillis = 5.0 * Math.round(2.0 * (1000.0 * endSec - Math.floor(1000.0 * endSec)));
            if (Math.round(endMillis) == 1000.0) {
                ++endSeconds;
                endMillis = 0.0;
                endSubMillis = 0.0;
            } else if (endSubMillis == 10.0) {
                ++endMillis;
                endSubMillis = 0.0;
            }
            if (showTenths) {
                if (endMillis == 0.0 && endSubMillis == 0.0) {
                    this.endTimeText.setText(String.format("%d:%02d.0", (int) Math.floor(endSec / 60.0), endSeconds));
                } else if (endSubMillis == 0.0) {
                    if ((int) endMillis % 100 == 0) {
                        this.endTimeText.setText(String.format("%d:%02d.%01d", (int) Math.floor(endSec / 60.0),
                                endSeconds, (int) (Math.floor(endMillis) / 100.0)));
                    } else {
                        this.endTimeText.setText(String.format("%d:%02d.%03d", (int) Math.floor(endSec / 60.0),
                                endSeconds, (int) Math.floor(endMillis)));
                    }
                } else {
                    this.endTimeText.setText(String.format("%d:%02d.%03d%01d", (int) Math.floor(endSec / 60.0),
                            endSeconds, (int) Math.floor(endMillis), (int) endSubMillis));
                }
            } else {
                this.endTimeText.setText(String.format("%d:%02d", (int) Math.floor(endSec / 60.0), endSeconds));
            }
            // Starts from an even split of the visible length into RULER_TICK_COUNT-1 gaps; for
            // example, 8 s gives 2 s.
            float tickStep = this.waveformView.visibleLength / (WaveformRulerLayout.RULER_TICK_COUNT - 1);
            float firstTick = MathUtils.floor(this.waveformView.visibleStart);
            // Snap the tick spacing to a readable step for its order of magnitude
            for (float magnitude = 10.0f; magnitude >= 1.0E-6; magnitude *= 0.1) {
                if (tickStep > magnitude) {
                    float ratio = tickStep / magnitude;
                    if (magnitude != 10.0f) {
                        if (ratio >= 6.0f) {
                            tickStep = 10.0f;
                        } else if (ratio >= 2.5) {
                            tickStep = 5.0f;
                        } else if (ratio >= 1.5) {
                            tickStep = 2.0f;
                        } else {
                            tickStep = 1.0f;
                        }
                    } else if (ratio >= 384.0f) {
                        tickStep = 600.0f;
                    } else if (ratio >= 264.0f) {
                        tickStep = 300.0f;
                    } else if (ratio >= 168.0f) {
                        tickStep = 180.0f;
                    } else if (ratio >= 108.0f) {
                        tickStep = 120.0f;
                    } else if (ratio >= 84.0f) {
                        tickStep = 90.0f;
                    } else if (ratio >= 48.0f) {
                        tickStep = 60.0f;
                    } else if (ratio >= 36.0f) {
                        tickStep = 48.0f;
                    } else if (ratio >= 24.0f) {
                        tickStep = 30.0f;
                    } else if (ratio >= 18.0f) {
                        tickStep = 18.0f;
                    } else if (ratio >= 9.0f) {
                        tickStep = 12.0f;
                    } else if (ratio >= 6.0f) {
                        tickStep = 6.0f;
                    } else if (ratio >= 2.5) {
                        tickStep = 5.0f;
                    } else if (ratio >= 1.5) {
                        tickStep = 2.0f;
                    } else {
                        tickStep = 1.0f;
                    }
                    tickStep *= magnitude;
                    // Walks from the whole second at or before visibleStart to the first multiple
                    // of the step past it. For example, visibleStart 12.3 with step 5 jumps
                    // straight to 15, and visibleStart 10.4 with step 5 tries 10 and then stops at
                    // 15. Steps of 0.21 s or less only advance until they pass visibleStart.
                    for (firstTick = MathUtils.floor(this.waveformView.visibleStart); true; firstTick += tickStep) {
                        final float tickIndex = (float) Math.ceil(firstTick / tickStep);
                        if (tickStep > 0.21 && tickStep * tickIndex - firstTick > 0.0f) {
                            firstTick = tickStep * tickIndex;
                            break;
                        }
                        if (firstTick > this.waveformView.visibleStart) {
                            break;
                        }
                    }
                    break;
                }
            }
            int tickCount = 0;
            final float tickTextY = this.rulerBg.getBounds().position.y + EnumUtils.point(DimenIds.RULER_TEXT_OFFSET).y;
            float tickX;
            // Places ticks from firstTick up to the view's end. x is the ruler width times the
            // tick's offset over the visible length, or 0 when the visible length is zero.
            for (double tickTime = firstTick; tickTime <= this.waveformView.visibleStart
                    + this.waveformView.visibleLength; tickTime += tickStep, ++tickCount) {
                if (this.waveformView.visibleLength > 0.0f) {
                    tickX = this.rulerBg.size.width * ((float) tickTime - this.waveformView.visibleStart)
                            / this.waveformView.visibleLength;
                } else {
                    tickX = 0.0f;
                }
                // Distance to the nearer ruler edge. Inside TICK_FADE_DISTANCE the tick's alpha
                // falls with the square of that distance; for example, half the fade distance
                // gives a fade of 0.25 and a tick alpha of 0.075.
                final float min = Math.min(tickX - this.rulerBg.position.x,
                        this.rulerBg.position.x + this.rulerBg.size.width - tickX);
                final float fadeDistance = EnumUtils.dimen(DimenIds.TICK_FADE_DISTANCE);
                float fade;
                if (min > fadeDistance) {
                    fade = 1.0f;
                } else {
                    fade = MathUtils.pow(min / fadeDistance, 2.0f);
                }
                this.tickMarks[tickCount].setPosition(new Point(tickX, this.waveformView.getBounds().position.y));
                this.tickMarks[tickCount].setAlpha(WaveformRulerLayout.TICK_ALPHA * fade);
                this.tickMarks[tickCount].setVisible(true);
                int tickSeconds = (int) tickTime % 60;
                double tickMillis = (tickTime - Math.floor(tickTime)) * 1000.0;
                double tickSubMillis = 5.0 * Math.round(2.0 * (1000.0 * tickTime - Math.floor(1000.0 * tickTime)));
                if (Math.round(tickMillis) == 1000.0) {
                    ++tickSeconds;
                    tickMillis = 0.0;
                    tickSubMillis = 0.0;
                } else if (tickSubMillis == 10.0) {
                    ++tickMillis;
                    tickSubMillis = 0.0;
                }
                if (showTenths) {
                    if (tickMillis == 0.0 && tickSubMillis == 0.0) {
                        this.tickTexts[tickCount].setText(String.format("%d:%02d.0",
                                (int) Math.floor(tickTime / 60.0), tickSeconds));
                    } else if (tickSubMillis == 0.0) {
                        if ((int) tickMillis % 100 == 0) {
                            this.tickTexts[tickCount].setText(String.format("%d:%02d.%01d",
                                    (int) Math.floor(tickTime / 60.0), tickSeconds,
                                    (int) (Math.floor(tickMillis) / 100.0)));
                        } else {
                            this.tickTexts[tickCount].setText(String.format("%d:%02d.%03d",
                                    (int) Math.floor(tickTime / 60.0), tickSeconds, (int) Math.floor(tickMillis)));
                        }
                    } else {
                        this.tickTexts[tickCount].setText(String.format("%d:%02d.%03d%01d",
                                (int) Math.floor(tickTime / 60.0), tickSeconds, (int) Math.floor(tickMillis),
                                (int) tickSubMillis));
                    }
                } else {
                    this.tickTexts[tickCount].setText(String.format("%d:%02d", (int) Math.floor(tickTime / 60.0),
                            tickSeconds));
                }
                this.tickTexts[tickCount].setPosition(
                        new Point(tickX + EnumUtils.point(DimenIds.RULER_TEXT_OFFSET).x, tickTextY));
                this.tickTexts[tickCount].setAlpha(fade * WaveformRulerLayout.TICK_ALPHA);
                this.tickTexts[tickCount].setVisible(true);
                // Stops after the last slot is filled so the fixed arrays cannot be overrun. The
                // manual increment makes tickCount equal the number of ticks shown, as the loop's
                // own increment would.
                if (tickCount >= WaveformRulerLayout.RULER_TICK_COUNT - 1) {
                    ++tickCount;
                    break;
                }
            }
            // Hides the slots left over from an earlier redraw that showed more ticks.
            for (int j = tickCount; j < WaveformRulerLayout.RULER_TICK_COUNT; ++j) {
                this.tickMarks[j].setVisible(false);
                this.tickTexts[j].setVisible(false);
            }
            // Visible window in overview pixels. For example, an 800 px overview, a 60 s sound and
            // a view of 15..30 s give 200..400, so the left shade is 200 px wide and the right
            // shade 400 px.
            float viewLeft;
            if (this.visibleDuration > 0.0f) {
                viewLeft = this.scrollBg.size.width * this.waveformView.visibleStart / this.visibleDuration;
            } else {
                viewLeft = 0.0f;
            }
            float viewRight;
            if (this.visibleDuration > 0.0f) {
                viewRight = this.scrollBg.size.width * (this.waveformView.visibleStart
                        + this.waveformView.visibleLength) / this.visibleDuration;
            } else {
                viewRight = this.scrollBg.size.width;
            }
            // Widens a window narrower than MIN_GAP_PX to that width, or pins it to the right edge
            // if it would run past. For example, 799.5..799.6 on 800 px becomes 798..800.
            if (Math.abs(viewRight - viewLeft) < WaveformRulerLayout.MIN_GAP_PX) {
                if (WaveformRulerLayout.MIN_GAP_PX + viewLeft < this.scrollBg.size.width) {
                    viewRight = WaveformRulerLayout.MIN_GAP_PX + viewLeft;
                } else {
                    viewRight = this.scrollBg.size.width;
                    viewLeft = viewRight - WaveformRulerLayout.MIN_GAP_PX;
                }
            }
            this.fadeInHandle.setSize(new Size(viewLeft, this.scrollView.size.height));
            this.fadeOutHandle.setSize(new Size(this.scrollBg.size.width - viewRight, this.scrollView.size.height));
            this.updatePlayhead();
            this.updateMarkers();
            this.needsRedraw = false;
            // Flags the wave-editor view, at index ViewIds.WAVE_EDITOR - 1, for the host to
            // redraw.
            this.host.dirtyViews[ViewIds.WAVE_EDITOR - 1] = true;
            this.host.layoutScale.enabled = true;
        }
    }

    /**
     * While the editor plays, the position is taken from the clock since playback started, so the
     * playhead follows playback even between events.
     */
    public final void updatePlayhead() {
        if (!this.active) {
            return;
        }
        if (this.host.listener.playing) {
            this.host.listener.times.position = Clock.elapsedSeconds(this.host.listener.playStartTime);
        }
        // The ruler playhead shows only with a built waveform and a position inside the view. The
        // overview playhead is always placed, since the overview spans the whole sound.
        this.playheadMarker.setVisible(this.waveformView.waveform != null
                && this.host.listener.times.position >= this.waveformView.visibleStart
                && this.host.listener.times.position <= this.waveformView.visibleStart + this.waveformView.visibleLength);
        if (this.playheadMarker.visible) {
            float markerX;
            if (this.waveformView.visibleLength > 0.0f) {
                // For example, an 800 px ruler with view 10..20 s and position 12.5 s gives x =
                // round(800×2.5/10) = 200.
                markerX = MathUtils.round(this.rulerBg.size.width
                        * (this.host.listener.times.position - this.waveformView.visibleStart)
                        / this.waveformView.visibleLength);
            } else {
                markerX = 0.0f;
            }
            this.playheadMarker.setPosition(new Point(markerX + this.rulerBg.position.x,
                    this.rulerBg.getBounds().position.y + this.rulerBg.size.height));
        }
        float overviewX;
        if (this.visibleDuration > 0.0f) {
            overviewX = MathUtils.round(this.scrollBg.size.width * this.host.listener.times.position
                    / this.visibleDuration);
        } else {
            overviewX = 0.0f;
        }
        this.playheadScroll.setPosition(new Point(overviewX + this.scrollBg.position.x,
                this.scrollBg.getBounds().position.y));
    }

    /**
     * Amount 0 gives factor 1 and leaves the view unchanged; a negative amount gives a factor
     * below 1, which lengthens the visible range (zooms out).
     */
    public final void zoomByFactor(final float amount) {
        this.zoomTo((float) Math.exp(WaveformRulerLayout.ZOOM_RATE * amount));
    }

    public final void scrollTo(final Point point) {
        // With the whole sound visible there is nothing to scroll to.
        if (this.waveformView.visibleLength == this.visibleDuration) {
            return;
        }
        // Centres the visible window on the touch: half the window width (overview width minus
        // both shades) is subtracted from x, and the result is converted to seconds. For example,
        // on an 800 px overview of 60 s with a 200 px window, a touch at 500 gives 400 px and a
        // start of 30 s. Negative starts become 0.
        float max = Math.max(0.0f,
                (float) (point.x - this.scrollBg.position.x - 0.5 * (this.scrollBg.size.width
                        - this.fadeInHandle.size.width - this.fadeOutHandle.size.width))
                        * this.visibleDuration / this.scrollBg.size.width);
        // Keeps the window from running past the sound's end by moving its start back.
        if (this.waveformView.visibleLength + max > this.visibleDuration) {
            max = this.visibleDuration - this.waveformView.visibleLength;
        }
        this.waveformView.setRange(max, this.waveformView.visibleLength, true);
        this.needsRedraw = true;
    }

    /**
     * Toggles playback; if that left it stopped, the position returns to the selection start.
     */
    public final void onPlayPressed() {
        this.togglePlayback();
        if (!this.host.listener.playing) {
            this.host.listener.times.position = this.host.listener.times.selectionStart;
        }
    }

    public final void onStopPressed() {
        if (this.host.listener.playing) {
            this.togglePlayback();
        }
        // The position returns to the selection start even when nothing was playing.
        this.host.listener.times.position = this.host.listener.times.selectionStart;
    }

    public final void togglePlayback() {
        if (this.host.listener.playing) {
            this.host.listener.stopPlayback();
        } else {
            // The song's own playback is paused before the editor starts, so the two never play at
            // once.
            if (this.host.playing) {
                this.host.pausePlayback();
            }
            this.host.listener.startPlayback();
        }
    }

    /**
     * Selects the whole sound. listener.sound is used without a check, so a sound has to be loaded
     * before this is called.
     */
    public final void resetPlayback() {
        this.host.listener.times.selectionStart = 0.0f;
        this.host.listener.times.selectionEnd = this.host.listener.sound.getLengthSec();
        this.updateMarkers();
        if (!this.host.listener.playing) {
            this.host.listener.times.position = this.host.listener.times.selectionStart;
        }
        // Shows select-new in its SELECTED frame after the whole sound is selected.
        this.selectNewButton.setFrame(ButtonFrame.SELECTED - 1);
    }

    public final void updateMarkers() {
        final boolean showTenths = this.waveformView.visibleLength < WaveformRulerLayout.FADE_THRESHOLD_SEC;
        final boolean noSelection = (this.host.listener.times.selectionStart == 0.0f
                && this.host.listener.times.selectionEnd == 0.0f)
                || this.host.listener.times.selectionEnd < this.host.listener.times.selectionStart;
        float startX;
        // Selection bounds in ruler pixels. They are not clamped, so they can fall below 0 or
        // beyond the width when a bound is outside the view. With a zero visible length, the start
        // falls back to 0 and the end to the full width.
        if (this.waveformView.visibleLength > 0.0f) {
            startX = MathUtils.round(this.rulerBg.size.width
                    * (this.host.listener.times.selectionStart - this.waveformView.visibleStart)
                    / this.waveformView.visibleLength);
        } else {
            startX = 0.0f;
        }
        float endX;
        if (this.waveformView.visibleLength > 0.0f) {
            endX = MathUtils.round(this.rulerBg.size.width
                    * (this.host.listener.times.selectionEnd - this.waveformView.visibleStart)
                    / this.waveformView.visibleLength);
        } else {
            endX = this.rulerBg.size.width;
        }
        float overviewStartX;
        // The same bounds in overview pixels, against the whole sound's length; with a zero length
        // they fall back to the overview's two edges.
        if (this.visibleDuration > 0.0f) {
            overviewStartX = MathUtils.round(this.scrollBg.size.width * this.host.listener.times.selectionStart
                    / this.visibleDuration);
        } else {
            overviewStartX = 0.0f;
        }
        float overviewEndX;
        if (this.visibleDuration > 0.0f) {
            overviewEndX = MathUtils.round(this.scrollBg.size.width * this.host.listener.times.selectionEnd
                    / this.visibleDuration);
        } else {
            overviewEndX = this.scrollBg.size.width;
        }
        this.leftMarker.setVisible(!noSelection);
        this.rightMarker.setVisible(!noSelection);
        this.cursorStartText.setVisible(!noSelection);
        this.cursorEndText.setVisible(!noSelection);
        // The ruler handles and the start/end time labels appear only with a selection; the labels
        // use the same time format as refreshDisplay.
        if (!noSelection) {
            this.leftMarker.setPosition(new Point(this.rulerBg.position.x + startX,
                    this.rulerBg.getBounds().position.y - EnumUtils.dimen(DimenIds.RULER_MARKER_OFFSET)));
            this.rightMarker.setPosition(new Point(this.rulerBg.position.x + endX,
                    this.rulerBg.getBounds().position.y - EnumUtils.dimen(DimenIds.RULER_MARKER_OFFSET)));
            int startSeconds = (int) this.host.listener.times.selectionStart % 60;
            double startMillis = (this.host.listener.times.selectionStart
                    - Math.floor(this.host.listener.times.selectionStart)) * 1000.0;
            double startSubMillis = 5.0 * Math.round(2.0 * (1000.0 * this.host.listener.times.selectionStart
                    - Math.floor(1000.0 * this.host.listener.times.selectionStart)));
            if (Math.round(startMillis) == 1000.0) {
                ++startSeconds;
                startMillis = 0.0;
                startSubMillis = 0.0;
            } else if (startSubMillis == 10.0) {
                ++startMillis;
                startSubMillis = 0.0;
            }
            if (showTenths) {
                if (startMillis == 0.0 && startSubMillis == 0.0) {
                    this.cursorStartText.setText(String.format("%d:%02d.0",
                            (int) MathUtils.floor(this.host.listener.times.selectionStart / 60.0f), startSeconds));
                } else if (startSubMillis == 0.0) {
                    if ((int) startMillis % 100 == 0) {
                        this.cursorStartText.setText(String.format("%d:%02d.%01d",
                                (int) MathUtils.floor(this.host.listener.times.selectionStart / 60.0f), startSeconds,
                                (int) (Math.floor(startMillis) / 100.0)));
                    } else {
                        this.cursorStartText.setText(String.format("%d:%02d.%03d",
                                (int) MathUtils.floor(this.host.listener.times.selectionStart / 60.0f), startSeconds,
                                (int) Math.floor(startMillis)));
                    }
                } else {
                    this.cursorStartText.setText(String.format("%d:%02d.%03d%01d",
                            (int) MathUtils.floor(this.host.listener.times.selectionStart / 60.0f), startSeconds,
                            (int) Math.floor(startMillis), (int) startSubMillis));
                }
            } else {
                this.cursorStartText.setText(String.format("%d:%02d",
                        (int) MathUtils.floor(this.host.listener.times.selectionStart / 60.0f), startSeconds));
            }
            int endSeconds = (int) this.host.listener.times.selectionEnd % 60;
            double endMillis = (this.host.listener.times.selectionEnd
                    - Math.floor(this.host.listener.times.selectionEnd)) * 1000.0;
            double endSubMillis = 5.0 * Math.round(2.0 * (1000.0F * this.host.listener.times.selectionEnd
                    - Math.floor(1000.0 * this.host.listener.times.selectionEnd)));
            if (Math.round(endMillis) == 1000.0) {
                ++endSeconds;
                endMillis = 0.0;
                endSubMillis = 0.0;
            } else if (endSubMillis == 10.0) {
                ++endMillis;
                endSubMillis = 0.0;
            }
            if (showTenths) {
                if (endMillis == 0.0 && endSubMillis == 0.0) {
                    this.cursorEndText.setText(String.format("%d:%02d.0",
                            (int) MathUtils.floor(this.host.listener.times.selectionEnd / 60.0f), endSeconds));
                } else if (endSubMillis == 0.0) {
                    if ((int) endMillis % 100 == 0) {
                        this.cursorEndText.setText(String.format("%d:%02d.%01d",
                                (int) MathUtils.floor(this.host.listener.times.selectionEnd / 60.0f), endSeconds,
                                (int) (Math.floor(endMillis) / 100.0)));
                    } else {
                        this.cursorEndText.setText(String.format("%d:%02d.%03d",
                                (int) MathUtils.floor(this.host.listener.times.selectionEnd / 60.0f), endSeconds,
                                (int) Math.floor(endMillis)));
                    }
                } else {
                    this.cursorEndText.setText(String.format("%d:%02d.%03d%01d",
                            (int) MathUtils.floor(this.host.listener.times.selectionEnd / 60.0f), endSeconds,
                            (int) Math.floor(endMillis), (int) endSubMillis));
                }
            } else {
                this.cursorEndText.setText(String.format("%d:%02d",
                        (int) MathUtils.floor(this.host.listener.times.selectionEnd / 60.0f), endSeconds));
            }
        }
        // The start line shows only for a start above 0 that lies inside the view. The end line
        // shows only for an end before the sound's length that lies inside the view.
        this.selStartTime.setVisible(!noSelection && this.host.listener.times.selectionStart > 0.0f
                && this.host.listener.times.selectionStart >= this.waveformView.visibleStart
                && this.host.listener.times.selectionStart <= this.waveformView.visibleStart
                        + this.waveformView.visibleLength);
        if (this.selStartTime.visible) {
            this.selStartTime.setPosition(new Point(startX + this.rulerBg.position.x,
                    this.rulerBg.getBounds().position.y - EnumUtils.dimen(DimenIds.SELECTION_LINE_OFFSET)));
        }
        this.selEndTime.setVisible(!noSelection && this.host.listener.times.selectionEnd < this.visibleDuration
                && this.host.listener.times.selectionEnd >= this.waveformView.visibleStart
                && this.host.listener.times.selectionEnd <= this.waveformView.visibleStart
                        + this.waveformView.visibleLength);
        if (this.selEndTime.visible) {
            this.selEndTime.setPosition(new Point(endX + this.rulerBg.position.x,
                    this.rulerBg.getBounds().position.y - EnumUtils.dimen(DimenIds.SELECTION_LINE_OFFSET)));
        }
        // Each shade shows only when its bound falls inside or before/after the view edge it
        // covers. Its width is the bound's x limited to 0..ruler width. For example, an 800 px
        // ruler, view 10..20 s and selection 12..25 s give a 160 px start shade; the end shade
        // stays hidden because 25 is past the view's end.
        this.selStartMarker.setVisible(!noSelection
                && this.host.listener.times.selectionStart > this.waveformView.visibleStart);
        this.selEndMarker.setVisible(!noSelection && this.host.listener.times.selectionEnd
                < this.waveformView.visibleStart + this.waveformView.visibleLength);
        if (this.selStartMarker.visible || this.selEndMarker.visible) {
            final float clampedStart = MathUtils.clamp(0.0f, MathUtils.round(this.rulerBg.size.width
                    * (this.host.listener.times.selectionStart - this.waveformView.visibleStart)
                    / this.waveformView.visibleLength), this.rulerBg.size.width);
            final float clampedEnd = MathUtils.clamp(0.0f, MathUtils.round(this.rulerBg.size.width
                    * (this.host.listener.times.selectionEnd - this.waveformView.visibleStart)
                    / this.waveformView.visibleLength), this.rulerBg.size.width);
            this.selStartMarker.setSize(new Size(clampedStart, this.waveformView.size.height));
            this.selEndMarker.setSize(new Size(this.waveformView.size.width - clampedEnd,
                    this.waveformView.size.height));
        }
        // Overview marks follow the same rule as the ruler lines (start above 0, end before the
        // sound's length) but ignore the view, since the overview spans the whole sound.
        this.leftScrollMark.setVisible(!noSelection && this.host.listener.times.selectionStart > 0.0f);
        this.rightScrollMark.setVisible(!noSelection && this.host.listener.times.selectionEnd < this.visibleDuration);
        if (this.leftScrollMark.visible) {
            this.leftScrollMark.setPosition(new Point(this.scrollBg.position.x + overviewStartX,
                    this.scrollBg.getBounds().position.y));
        }
        if (this.rightScrollMark.visible) {
            this.rightScrollMark.setPosition(new Point(this.scrollBg.position.x + overviewEndX,
                    this.scrollBg.getBounds().position.y));
        }
        // Button states depend on the selection just drawn, so they are refreshed last.
        this.updateButtonStates();
    }

    /**
     * Same enabling rules as setActive, except that only a loaded sound is required (the
     * empty-track check is absent). Trim also needs a long enough selection, and a fade button
     * keeps its SELECTED frame while its popup is open.
     */
    private void updateButtonStates() {
        final boolean hasFile = this.host.listener.sound != null;
        final boolean noSelection = (this.host.listener.times.selectionStart == 0.0f
                && this.host.listener.times.selectionEnd == 0.0f)
                || this.host.listener.times.selectionEnd < this.host.listener.times.selectionStart;
        final boolean wholeFile = this.host.listener.times.selectionStart == 0.0f
                && this.host.listener.times.selectionEnd >= this.visibleDuration;
        final boolean fadeInOpen = this.fadeInSlowButton.frame == ButtonFrame.SELECTED - 1;
        final boolean fadeOutOpen = this.fadeOutSlowButton.frame == ButtonFrame.SELECTED - 1;
        // Trimming needs a selection longer than three samples
        final boolean trimAllowed = this.host.listener.sound == null
                || this.host.listener.times.selectionEnd - this.host.listener.times.selectionStart
                        > 3.0f / this.host.listener.sound.getSampleRate();
        this.selectStartButton.setFrame((hasFile && !noSelection && this.host.listener.times.selectionStart > 0.0f)
                ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
        this.selectEndButton.setFrame(
                (hasFile && !noSelection && this.host.listener.times.selectionEnd < this.visibleDuration)
                        ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
        this.deleteButton.setFrame((hasFile && !noSelection && !wholeFile) ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
        this.trimButton.setFrame((hasFile && !noSelection && !wholeFile && trimAllowed)
                ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
        this.silenceButton.setFrame(hasFile ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
        this.volumeButton.setFrame(hasFile ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
        this.fadeInSlowButton.setFrame(hasFile ? (fadeInOpen ? (ButtonFrame.SELECTED - 1) : (ButtonFrame.NORMAL - 1))
                : (ButtonFrame.DISABLED - 1));
        this.fadeOutSlowButton.setFrame(hasFile ? (fadeOutOpen ? (ButtonFrame.SELECTED - 1) : (ButtonFrame.NORMAL - 1))
                : (ButtonFrame.DISABLED - 1));
        this.reverseButton.setFrame(hasFile ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));
    }

    /**
     * Does nothing without a sound. The new length is the current one divided by factor, limited
     * to MIN_ZOOM..sound length.
     */
    public final void zoomTo(final float factor) {
        if (this.host.listener.sound == null) {
            return;
        }
        final float currentLength = this.waveformView.visibleLength;
        final float newLength = MathUtils.clamp(WaveformRulerLayout.MIN_ZOOM, currentLength / factor,
                this.visibleDuration);
        // Shifts the start by half the length change to keep the centre fixed. For example, view
        // 20..40 of a 60 s sound with factor 2 gives 25..35, and factor 0.5 gives 10..50. A start
        // below 0 becomes 0.
        float start = Math.max(0.0f, this.waveformView.scrollStart - (newLength - currentLength) * 0.5F);
        // A window that would reach or pass the end is moved back so it ends exactly at the
        // sound's end.
        if (start + newLength >= this.visibleDuration) {
            start = this.visibleDuration - newLength;
        }
        this.waveformView.setRange(start, newLength, true);
        this.needsRedraw = true;
        this.host.dirtyViews[ViewIds.WAVE_EDITOR - 1] = true;
    }

    public final void resetFadeButtons() {
        if (!this.fadeDirty) {
            return;
        }
        // Closes at most one popup: fade-in if its button shows SELECTED, otherwise fade-out.
        // Either way its button goes back to NORMAL and the close fade lasts 0.1 s.
        if (this.fadeInSlowButton.frame == ButtonFrame.SELECTED - 1) {
            this.fadeInSlowButton.setFrame(ButtonFrame.NORMAL - 1);
            this.fadeInGroup.close();
            this.fadeInGroup.setFadeTime(0.1f);
            if (!this.host.settingsChanged.animationsEnabled) {
                this.fadeInGroup.animate();
            }
        } else if (this.fadeOutSlowButton.frame == ButtonFrame.SELECTED - 1) {
            this.fadeOutSlowButton.setFrame(ButtonFrame.NORMAL - 1);
            this.fadeOutGroup.close();
            this.fadeOutGroup.setFadeTime(0.1f);
            if (!this.host.settingsChanged.animationsEnabled) {
                this.fadeOutGroup.animate();
            }
        }
        // Cleared even when neither popup was open, so later calls return at once until the flag
        // is raised again.
        this.fadeDirty = false;
    }

    // KeyboardScreen's names of these calls
    public final void update() { refreshDisplay(); }
    public final void updateTime() { updatePlayhead(); }
    public final void onSelectionChanged() { updateMarkers(); }
    public final void pinchZoom(final float amount) { zoomByFactor(amount); }
    public final void zoomBy(final float factor) { zoomTo(factor); }
    public final void stopPlayback() { onStopPressed(); }

    /** Plays from the play position; the song's own playback pauses first. */
    public final void startPlayback() {
        // The check keeps a second call from toggling a running playback off.
        if (!this.host.listener.playing) {
            this.togglePlayback();
        }
    }

    /** Stops where it is, keeping the play position. */
    public final void pausePlayback() {
        if (this.host.listener.playing) {
            this.host.listener.pause();
        }
    }

    /**
     * The wave editor's sound changed: the overview spans its whole length, the view shows all of
     * it (or nothing without a sound) and everything is drawn again.
     */
    public final void loadSound() {
        final Sound sound = this.host.listener.sound;
        // With no sound the duration is 0, which sends refreshDisplay, updatePlayhead and
        // updateMarkers to their zero-duration fallbacks.
        this.visibleDuration = sound != null ? sound.getLengthSec() : 0.0f;
        this.waveformView.sound = sound;
        this.scrollView.sound = sound;
        // Both views are reset to the whole sound, so any earlier zoom or scroll position is
        // dropped.
        this.scrollView.setRange(0.0f, this.visibleDuration, false);
        this.waveformView.setRange(0.0f, this.visibleDuration, false);
        // Built now, so the buttons that need a drawn waveform are enabled by the next refresh
        this.waveformView.refresh(true);
        this.needsRedraw = true;
        this.host.dirtyViews[ViewIds.WAVE_EDITOR - 1] = true;
    }
}
