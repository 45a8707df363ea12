/*
 * Drives the instrument tab of the studio screen. It builds every widget of the tab once, then
 * turns touches into changes on the current track and on the audio engine. The left list holds
 * instrument categories and the right list holds the instruments of the chosen category: picking a
 * category rebuilds the right list, and picking an instrument calls studio.setInstrument. Four
 * vertical sliders and the Default button write volume, offset, attack and release into the track
 * of the current keyboard row, and copy them to the other row while rows are locked. onTouchDown,
 * onTouchDrag and onTouchUp must see each gesture in that order, because the drag and up handlers
 * read flags and preview state that the down handler set.
 */
package com.talvotor.musicstudio3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.InstrumentTypes;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps a reference to every widget it creates, so the touch handlers can hit-test them by frame
 * or hit area. The six event listeners registered in the constructor hold this instance, and
 * nothing here removes them.
 */
public final class InstrumentsTab {
    public com.talvotor.musicstudio3.graphics.Painter canvas;
    public AppModel studio;
    /**
     * Mirrors whether tabContainer is shown. updateCategorySelection does nothing while this is
     * false, so setActive assigns it before calling that method.
     */
    boolean active = false;
    private com.talvotor.musicstudio3.graphics.widgets.Group rootPanel;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite addTrackButton;
    private com.talvotor.musicstudio3.graphics.widgets.Group tabContainer;
    com.talvotor.musicstudio3.graphics.widgets.Sprite lockButton;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite projectsBackground;
    com.talvotor.musicstudio3.graphics.widgets.ListBox instrumentListPanel;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite instrumentScrollbarBg;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite instrumentScrollbar;
    /**
     * Touch strip for the left scrollbar, computed once in the constructor. A touch inside it
     * scrolls the list by position instead of touching the list itself, and onTouchUp skips
     * selection when a tap ends inside it.
     */
    private com.talvotor.musicstudio3.graphics.Rect instrumentScrollbarBounds;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite effectsBackground;
    com.talvotor.musicstudio3.graphics.widgets.ListBox effectsListPanel;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite effectsScrollbarBg;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite effectsScrollbar;
    private com.talvotor.musicstudio3.graphics.Rect effectsScrollbarBounds;
    private Checkbox previewButton;
    private Checkbox defaultButton;
    private com.talvotor.musicstudio3.graphics.widgets.Label volumeValueLabel;
    private com.talvotor.musicstudio3.graphics.widgets.Label volumeLabel;
    private com.talvotor.musicstudio3.graphics.widgets.Label offsetValueLabel;
    private com.talvotor.musicstudio3.graphics.widgets.Label offsetLabel;
    private com.talvotor.musicstudio3.graphics.widgets.Label attackValueLabel;
    private com.talvotor.musicstudio3.graphics.widgets.Label attackLabel;
    private com.talvotor.musicstudio3.graphics.widgets.Label releaseValueLabel;
    private com.talvotor.musicstudio3.graphics.widgets.Label releaseLabel;
    private com.talvotor.musicstudio3.graphics.widgets.Label keyboardRowLabel;
    private com.talvotor.musicstudio3.graphics.widgets.Label row1Label;
    private com.talvotor.musicstudio3.graphics.widgets.Label row2Label;
    com.talvotor.musicstudio3.graphics.widgets.Slider volumeSlider;
    com.talvotor.musicstudio3.graphics.widgets.Slider offsetSlider;
    com.talvotor.musicstudio3.graphics.widgets.Slider attackSlider;
    com.talvotor.musicstudio3.graphics.widgets.Slider releaseSlider;
    /**
     * Top-level category id that scrollToSelectedInstrument last rebuilt the lists for. It starts
     * at 0, so the first call that resolves to any other top-level id rebuilds both lists.
     */
    private int currentGroupId = 0;
    /**
     * Instrument ids of the two keyboard rows as captured by rememberSourceIds. The array is
     * indexed by songStore.currentRow, so that row must be 0 or 1. selectEffectAtCursor compares a
     * picked id against the entry for the current row to decide whether an undo entry is needed.
     * Row 2 holds -1 when the song has no second track.
     */
    private long[] savedSourceIds = new long[2];
    /**
     * Extra hit areas for the two keyboard-row buttons. The row handler in onTouchDown tests them
     * together with rowButtons, but they get only an alignment here and no position or size.
     */
    com.talvotor.musicstudio3.graphics.widgets.Sprite[] rowHitAreas = new com.talvotor.musicstudio3.graphics.widgets.Sprite[2];
    com.talvotor.musicstudio3.graphics.widgets.Sprite[] rowButtons = new com.talvotor.musicstudio3.graphics.widgets.Sprite[2];
    /**
     * Note last played by a preview drag. onTouchDown seeds it with audioEngine.currentRange when
     * Preview is pressed, and onTouchDrag uses it to tell the starting note apart from notes
     * played later in the drag.
     */
    int lastDragPosition = 0;
    /**
     * Time of the previous quick tap, from System.currentTimeMillis, on the offset slider (1),
     * volume slider (2), attack slider (3) and release slider (4). onTouchUp treats a second tap
     * on the same slider within half a second as a reset of that value.
     */
    long lastSliderTapTime1;
    long lastSliderTapTime2;
    long lastSliderTapTime3;
    long lastSliderTapTime4;
    /**
     * Set on touch-down when the right list's vertical scroll velocity has a magnitude greater
     * than the list frame's height. onTouchUp then treats the tap as stopping the moving list and
     * does not select a row. The left-list flag on the next line works the same way.
     */
    private boolean rightPanelAutoScroll = true;
    private boolean leftPanelAutoScroll = true;

    /**
     * Registers six event listeners, then creates every widget and places each one from DimenIds
     * geometry through EnumUtils. Everything created on tabContainer starts hidden along with it.
     * addTrackButton sits on rootPanel instead and is shown only by updateAddTrackButton. Each
     * list is fully configured before measure and layout run, and setBounds comes after both.
     */
    public InstrumentsTab(com.talvotor.musicstudio3.graphics.Painter painter, AppModel studio) {
        this.canvas = painter;
        this.studio = studio;
        Events.event11.addListener(new Event11Listener(this));
        Events.event12.addListener(new Event12Listener(this));
        Events.event14.addListener(new Event14Listener(this));
        Events.event35.addListener(new Event35Listener(this));
        Events.event34.addListener(new Event34Listener(this));
        Events.event7.addListener(new Event7Listener(this));

        // Both list frames are read once here and reused for the lists' position, size and bounds
        // and for placing their scrollbars and touch strips.
        com.talvotor.musicstudio3.graphics.Rect effectsListFrame = EnumUtils.rect(DimenIds.EFFECTS_LIST_FRAME);
        com.talvotor.musicstudio3.graphics.Rect instrumentListFrame = EnumUtils.rect(DimenIds.INSTRUMENT_LIST_FRAME);

        this.rootPanel = painter.addNode(92);
        this.addTrackButton = this.rootPanel.addSprite(90, DrawableIds.tab_instr_2);
        this.addTrackButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        this.addTrackButton.setPosition(EnumUtils.point(DimenIds.ADD_TRACK_BUTTON));
        this.addTrackButton.setSize(EnumUtils.size(DimenIds.ADD_TRACK_BUTTON));
        this.addTrackButton.fixed = true;
        this.addTrackButton.setVisible(false);

        this.tabContainer = painter.addNode(90);
        this.tabContainer.opaque = true;
        this.tabContainer.setVisible(false);

        com.talvotor.musicstudio3.graphics.widgets.Sprite instrTitleSprite = this.tabContainer.addSprite(89, DrawableIds.tab_instr_t);
        instrTitleSprite.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        instrTitleSprite.setPosition(EnumUtils.point(DimenIds.TAB_TITLE));
        instrTitleSprite.setSize(EnumUtils.size(DimenIds.TAB_TITLE));
        instrTitleSprite.fixed = true;

        com.talvotor.musicstudio3.graphics.widgets.Sprite instrBottomSprite = this.tabContainer.addSprite(89, DrawableIds.tab_instr_b);
        instrBottomSprite.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_LEFT);
        // Anchored bottom-left at the full screen height so the strip hugs the bottom edge.
        // sizeToTexture first gives it the texture's natural size, and only then is
        // TAB_BOTTOM_EXTRA_HEIGHT added to that height, so the two calls must stay in this order.
        instrBottomSprite.setPosition(new com.talvotor.musicstudio3.graphics.Point(0.0f, EnumUtils.screenSize().height));
        instrBottomSprite.sizeToTexture();
        instrBottomSprite.setSize(new com.talvotor.musicstudio3.graphics.Size(instrBottomSprite.size.width, instrBottomSprite.size.height + EnumUtils.dimen(DimenIds.TAB_BOTTOM_EXTRA_HEIGHT)));
        instrBottomSprite.fixed = true;

        com.talvotor.musicstudio3.graphics.widgets.Sprite instrRightSprite = this.tabContainer.addSprite(89, DrawableIds.tab_instr_r);
        instrRightSprite.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_RIGHT);
        instrRightSprite.setPosition(EnumUtils.rect(DimenIds.TAB_RIGHT_FRAME).origin);
        // After TAB_RIGHT_FRAME is applied, both the anchor's y and the height grow by the same
        // TAB_RIGHT_OFFSET. That is why the second setPosition and setSize read back position and
        // size instead of the frame values.
        instrRightSprite.setPosition(new com.talvotor.musicstudio3.graphics.Point(instrRightSprite.position.x, instrRightSprite.position.y + EnumUtils.dimen(DimenIds.TAB_RIGHT_OFFSET)));
        instrRightSprite.setSize(EnumUtils.rect(DimenIds.TAB_RIGHT_FRAME).size);
        instrRightSprite.setSize(new com.talvotor.musicstudio3.graphics.Size(instrRightSprite.size.width, instrRightSprite.size.height
                + EnumUtils.dimen(DimenIds.TAB_RIGHT_OFFSET)));
        instrRightSprite.fixed = true;

        // Created with two textures. In this class it is only hit-tested, in onTouchDown, where a
        // tap toggles row locking or asks for a second row.
        this.lockButton = this.tabContainer.addSprite(90, new Enum[]{DrawableIds.tab_instr_lock_0, DrawableIds.tab_instr_lock_1});
        this.lockButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_LEFT);
        this.lockButton.setPosition(EnumUtils.rect(DimenIds.LOCK_BUTTON_FRAME).origin);
        this.lockButton.setSize(EnumUtils.rect(DimenIds.LOCK_BUTTON_FRAME).size);

        this.rowHitAreas[0] = this.tabContainer.addSprite(90);
        this.rowHitAreas[0].setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_LEFT);
        this.rowHitAreas[1] = this.tabContainer.addSprite(90);
        this.rowHitAreas[1].setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_LEFT);
        this.rowButtons[0] = this.tabContainer.addSprite(90, DrawableIds.tab_instr_row1);
        this.rowButtons[0].setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_LEFT);
        this.rowButtons[0].setPosition(EnumUtils.rect(DimenIds.ROW1_BUTTON_FRAME).origin);
        this.rowButtons[0].setSize(EnumUtils.rect(DimenIds.ROW1_BUTTON_FRAME).size);
        this.rowButtons[1] = this.tabContainer.addSprite(90, DrawableIds.tab_instr_row2);
        this.rowButtons[1].setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_LEFT);
        this.rowButtons[1].setPosition(EnumUtils.rect(DimenIds.ROW2_BUTTON_FRAME).origin);
        this.rowButtons[1].setSize(EnumUtils.rect(DimenIds.ROW2_BUTTON_FRAME).size);

        this.projectsBackground = this.tabContainer.addSprite(29, DrawableIds.projects_bg);
        this.projectsBackground.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        this.projectsBackground.setPosition(EnumUtils.rect(DimenIds.INSTRUMENT_LIST_BG_FRAME).origin);
        this.projectsBackground.setSize(EnumUtils.rect(DimenIds.INSTRUMENT_LIST_BG_FRAME).size);
        // The category list. rebuildCategoryList fills it, and its selectedIndex decides which
        // instruments rebuildEffectsList keeps for the right list.
        this.instrumentListPanel = this.tabContainer.addScrollList(30);
        this.instrumentListPanel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_LEFT);
        this.instrumentListPanel.setSize(instrumentListFrame.size);
        this.instrumentListPanel.setPosition(instrumentListFrame.origin);
        this.instrumentListPanel.rowHeight = EnumUtils.dimen(DimenIds.INSTRUMENT_ROW_HEIGHT);
        this.instrumentListPanel.iconHeight = EnumUtils.rect(DimenIds.INSTRUMENT_ICON_FRAME).size.height;
        this.instrumentListPanel.iconX = EnumUtils.rect(DimenIds.INSTRUMENT_ICON_FRAME).origin.x;
        this.instrumentListPanel.arrowInset = EnumUtils.dimen(DimenIds.INSTRUMENT_ARROW_INSET);
        // Separator and selection widths copy the list width set just above, so setSize has to run
        // before these two assignments.
        this.instrumentListPanel.separatorWidth = this.instrumentListPanel.size.width;
        this.instrumentListPanel.selectionWidth = this.instrumentListPanel.size.width;
        this.instrumentListPanel.showSeparators = true;
        this.instrumentListPanel.showArrows = false;
        this.instrumentListPanel.showIcons = true;
        this.instrumentListPanel.separatorTexture = painter.canvas.getTexture(DrawableIds.projects_separator);
        this.instrumentListPanel.selectionTexture = painter.canvas.getTexture(DrawableIds.projects_selected);
        this.instrumentListPanel.setTextColor(com.talvotor.musicstudio3.graphics.Painter.WHITE);
        this.instrumentListPanel.setDetailColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.instrumentListPanel.setSelectedTextColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(11184895));
        this.instrumentListPanel.setArrowColor(com.talvotor.musicstudio3.graphics.Painter.WHITE);
        this.instrumentListPanel.selectionFadeStart = 0.0f;
        this.instrumentListPanel.selectionFadeStep = 0.1f;
        this.instrumentListPanel.selectionFadeEnd = 1.0f;
        this.instrumentListPanel.setSeparatorColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.instrumentListPanel.setFont(painter.findLabel("mediumFont"));
        // measure and layout run after fonts, colours and textures are set, and setBounds follows
        // with the same frame the list was sized and placed from.
        this.instrumentListPanel.measure();
        this.instrumentListPanel.layout();
        this.instrumentListPanel.setBounds(instrumentListFrame);
        this.instrumentListPanel.selectable = true;
        this.instrumentListPanel.clipToBounds = true;
        this.instrumentScrollbarBg = this.tabContainer.addSprite(31, DrawableIds.scrollbar_bg);
        this.instrumentScrollbarBg.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_RIGHT);
        // With BOTTOM_RIGHT alignment, anchoring the track at the frame's right edge and origin.y
        // places it along the inside of the list's right side, as tall as the list.
        this.instrumentScrollbarBg.setPosition(new com.talvotor.musicstudio3.graphics.Point(instrumentListFrame.origin.x + instrumentListFrame.size.width, instrumentListFrame.origin.y));
        this.instrumentScrollbarBg.setSize(new com.talvotor.musicstudio3.graphics.Size(EnumUtils.dimen(DimenIds.INSTRUMENT_SCROLLBAR_BG_WIDTH), instrumentListFrame.size.height));
        this.instrumentScrollbarBg.setOpacity(1.0f);
        this.instrumentScrollbar = this.tabContainer.addSprite(32, DrawableIds.scrollbar);
        this.instrumentScrollbar.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_RIGHT);
        this.instrumentScrollbar.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(7699590));
        this.instrumentScrollbar.setOpacity(0.8f);
        // The touch strip is TOUCH_WIDTH wide and centred on the track's anchor x. For an anchor
        // at 400 and a width of 60 it spans 370 to 430. Its y and height come from the track's
        // frame, so it covers the whole track height and reaches past the track on both sides.
        this.instrumentScrollbarBounds = new com.talvotor.musicstudio3.graphics.Rect(this.instrumentScrollbarBg.position.x - (EnumUtils.dimen(DimenIds.INSTRUMENT_SCROLLBAR_TOUCH_WIDTH) * 0.5f), this.instrumentScrollbarBg.frame().origin.y, EnumUtils.dimen(DimenIds.INSTRUMENT_SCROLLBAR_TOUCH_WIDTH), this.instrumentScrollbarBg.size.height);
        this.effectsBackground = this.tabContainer.addSprite(29, DrawableIds.projects_bg);
        this.effectsBackground.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        this.effectsBackground.setPosition(EnumUtils.rect(DimenIds.EFFECTS_LIST_BG_FRAME).origin);
        this.effectsBackground.setSize(EnumUtils.rect(DimenIds.EFFECTS_LIST_BG_FRAME).size);
        // The instrument list. It is built the same way as the category list, and
        // rebuildEffectsList fills it with the instruments of the selected category.
        this.effectsListPanel = this.tabContainer.addScrollList(30);
        this.effectsListPanel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_LEFT);
        this.effectsListPanel.setSize(effectsListFrame.size);
        this.effectsListPanel.setPosition(effectsListFrame.origin);
        this.effectsListPanel.rowHeight = EnumUtils.dimen(DimenIds.EFFECTS_ROW_HEIGHT);
        this.effectsListPanel.iconHeight = EnumUtils.rect(DimenIds.EFFECTS_ICON_FRAME).size.height;
        this.effectsListPanel.iconX = EnumUtils.rect(DimenIds.EFFECTS_ICON_FRAME).origin.x;
        this.effectsListPanel.arrowInset = EnumUtils.dimen(DimenIds.EFFECTS_ARROW_INSET);
        this.effectsListPanel.separatorWidth = this.effectsListPanel.size.width;
        this.effectsListPanel.selectionWidth = this.effectsListPanel.size.width;
        this.effectsListPanel.showSeparators = true;
        this.effectsListPanel.showArrows = false;
        this.effectsListPanel.showIcons = true;
        this.effectsListPanel.separatorTexture = painter.canvas.getTexture(DrawableIds.projects_separator);
        this.effectsListPanel.selectionTexture = painter.canvas.getTexture(DrawableIds.projects_selected);
        this.effectsListPanel.setTextColor(com.talvotor.musicstudio3.graphics.Painter.WHITE);
        this.effectsListPanel.setDetailColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.effectsListPanel.setSelectedTextColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(11184895));
        this.effectsListPanel.setArrowColor(com.talvotor.musicstudio3.graphics.Painter.WHITE);
        this.effectsListPanel.selectionFadeStart = 0.0f;
        this.effectsListPanel.selectionFadeStep = 0.1f;
        this.effectsListPanel.selectionFadeEnd = 1.0f;
        this.effectsListPanel.setSeparatorColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.effectsListPanel.setFont(painter.findLabel("mediumFont"));
        this.effectsListPanel.measure();
        this.effectsListPanel.layout();
        this.effectsListPanel.setBounds(effectsListFrame);
        this.effectsListPanel.selectable = true;
        this.effectsListPanel.clipToBounds = true;
        this.effectsScrollbarBg = this.tabContainer.addSprite(31, DrawableIds.scrollbar_bg);
        this.effectsScrollbarBg.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_RIGHT);
        this.effectsScrollbarBg.setPosition(new com.talvotor.musicstudio3.graphics.Point(effectsListFrame.origin.x + effectsListFrame.size.width, effectsListFrame.origin.y));
        this.effectsScrollbarBg.setSize(new com.talvotor.musicstudio3.graphics.Size(EnumUtils.dimen(DimenIds.EFFECTS_SCROLLBAR_BG_WIDTH), effectsListFrame.size.height));
        this.effectsScrollbarBg.setOpacity(1.0f);
        this.effectsScrollbar = this.tabContainer.addSprite(32, DrawableIds.scrollbar);
        this.effectsScrollbar.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_RIGHT);
        this.effectsScrollbar.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(7699590));
        this.effectsScrollbar.setOpacity(0.8f);
        // Built like instrumentScrollbarBounds: centred on the right track's anchor x, and as tall
        // as that track.
        this.effectsScrollbarBounds = new com.talvotor.musicstudio3.graphics.Rect(this.effectsScrollbarBg.position.x - (EnumUtils.dimen(DimenIds.EFFECTS_SCROLLBAR_TOUCH_WIDTH) * 0.5f), this.effectsScrollbarBg.frame().origin.y, EnumUtils.dimen(DimenIds.EFFECTS_SCROLLBAR_TOUCH_WIDTH), this.effectsScrollbarBg.size.height);
        this.previewButton = this.tabContainer.addCheckbox(90, Layout.BUTTON - 1, null);
        this.previewButton.setPosition(EnumUtils.point(DimenIds.PREVIEW_BUTTON));
        this.previewButton.textScale = 1.0f;
        this.previewButton.setFont(painter.findLabel("mediumFont"));
        this.previewButton.setText("Preview");
        this.previewButton.setTextColor(com.talvotor.musicstudio3.graphics.Painter.BLACK);
        // The height is cut to 80% of what addCheckbox gave it, after the font and text are set,
        // while the width is kept. The Default button below is sized the same way.
        this.previewButton.setSize(new com.talvotor.musicstudio3.graphics.Size(this.previewButton.size.width, this.previewButton.size.height * 0.8f));
        this.defaultButton = this.tabContainer.addCheckbox(90, Layout.BUTTON - 1, null);
        this.defaultButton.setPosition(EnumUtils.point(DimenIds.DEFAULT_BUTTON));
        this.defaultButton.textScale = 1.0f;
        this.defaultButton.setFont(painter.findLabel("mediumFont"));
        this.defaultButton.setText("Default");
        this.defaultButton.setTextColor(com.talvotor.musicstudio3.graphics.Painter.BLACK);
        this.defaultButton.setSize(new com.talvotor.musicstudio3.graphics.Size(this.defaultButton.size.width, this.defaultButton.size.height * 0.8f));
        // Each slider has a value label attached to it through the slider's valueLabel and
        // valueFormat fields further down. The caption labels only carry fixed text.
        this.volumeValueLabel = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.volumeValueLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.volumeValueLabel.setPosition(EnumUtils.rect(DimenIds.VOLUME_VALUE_FRAME).origin);
        this.volumeValueLabel.setSize(EnumUtils.rect(DimenIds.VOLUME_VALUE_FRAME).size);
        this.volumeValueLabel.textAlign = Paint.Align.CENTER;
        this.volumeValueLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.volumeLabel = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.volumeLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.volumeLabel.setPosition(EnumUtils.rect(DimenIds.VOLUME_LABEL_FRAME).origin);
        this.volumeLabel.setSize(EnumUtils.rect(DimenIds.VOLUME_LABEL_FRAME).size);
        this.volumeLabel.textAlign = Paint.Align.CENTER;
        this.volumeLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.volumeLabel.setText("Volume");
        this.offsetValueLabel = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.offsetValueLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        // Positioned by the PAN_* frames, as offsetSlider is.
        this.offsetValueLabel.setPosition(EnumUtils.rect(DimenIds.PAN_VALUE_FRAME).origin);
        this.offsetValueLabel.setSize(EnumUtils.rect(DimenIds.PAN_VALUE_FRAME).size);
        this.offsetValueLabel.textAlign = Paint.Align.CENTER;
        this.offsetValueLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.offsetLabel = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.offsetLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.offsetLabel.setPosition(EnumUtils.rect(DimenIds.OFFSET_LABEL_FRAME).origin);
        this.offsetLabel.setSize(EnumUtils.rect(DimenIds.OFFSET_LABEL_FRAME).size);
        this.offsetLabel.textAlign = Paint.Align.CENTER;
        this.offsetLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.offsetLabel.setText("Offset");
        this.attackValueLabel = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.attackValueLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.attackValueLabel.setPosition(EnumUtils.rect(DimenIds.ATTACK_VALUE_FRAME).origin);
        this.attackValueLabel.setSize(EnumUtils.rect(DimenIds.ATTACK_VALUE_FRAME).size);
        this.attackValueLabel.textAlign = Paint.Align.CENTER;
        this.attackValueLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.attackLabel = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.attackLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.attackLabel.setPosition(EnumUtils.rect(DimenIds.ATTACK_LABEL_FRAME).origin);
        this.attackLabel.setSize(EnumUtils.rect(DimenIds.ATTACK_LABEL_FRAME).size);
        this.attackLabel.textAlign = Paint.Align.CENTER;
        this.attackLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.attackLabel.setText("Attack");
        this.releaseValueLabel = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.releaseValueLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.releaseValueLabel.setPosition(EnumUtils.rect(DimenIds.RELEASE_VALUE_FRAME).origin);
        this.releaseValueLabel.setSize(EnumUtils.rect(DimenIds.RELEASE_VALUE_FRAME).size);
        this.releaseValueLabel.textAlign = Paint.Align.CENTER;
        this.releaseValueLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.releaseLabel = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.releaseLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.releaseLabel.setPosition(EnumUtils.rect(DimenIds.RELEASE_LABEL_FRAME).origin);
        this.releaseLabel.setSize(EnumUtils.rect(DimenIds.RELEASE_LABEL_FRAME).size);
        this.releaseLabel.textAlign = Paint.Align.CENTER;
        this.releaseLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.releaseLabel.setText("Release");
        this.keyboardRowLabel = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.keyboardRowLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.keyboardRowLabel.setPosition(EnumUtils.rect(DimenIds.ROW_LABEL_FRAME).origin);
        this.keyboardRowLabel.setSize(EnumUtils.rect(DimenIds.ROW_LABEL_FRAME).size);
        this.keyboardRowLabel.textAlign = Paint.Align.CENTER;
        this.keyboardRowLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(16777215));
        this.keyboardRowLabel.setText("Keyboard row assignment");
        this.row1Label = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.row1Label.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.row1Label.setPosition(EnumUtils.rect(DimenIds.ROW1_LABEL_FRAME).origin);
        this.row1Label.setSize(EnumUtils.rect(DimenIds.ROW1_LABEL_FRAME).size);
        this.row1Label.textAlign = Paint.Align.CENTER;
        this.row1Label.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(6466));
        this.row1Label.setText("1");
        this.row2Label = this.tabContainer.addLabel(90, painter.findLabel("mediumFont"));
        this.row2Label.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.row2Label.setPosition(EnumUtils.rect(DimenIds.ROW2_LABEL_FRAME).origin);
        this.row2Label.setSize(EnumUtils.rect(DimenIds.ROW2_LABEL_FRAME).size);
        this.row2Label.textAlign = Paint.Align.CENTER;
        this.row2Label.setColor(com.talvotor.musicstudio3.graphics.Painter.colorFromHex(6466));
        this.row2Label.setText("2");
        // Runs from 0 to 100 and is shown as a whole percent. onSliderChanged scales the value by
        // 0.01, so 80 on the slider stores volume 0.8, the same value that Default and a double
        // tap restore.
        this.volumeSlider = this.tabContainer.addSlider(90, DrawableIds.slider_vertical);
        this.volumeSlider.vertical = true;
        this.volumeSlider.setThumbSize(EnumUtils.size(DimenIds.SLIDER_THUMB));
        this.volumeSlider.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.volumeSlider.setPosition(EnumUtils.rect(DimenIds.VOLUME_SLIDER_FRAME).origin);
        this.volumeSlider.setSize(EnumUtils.rect(DimenIds.VOLUME_SLIDER_FRAME).size);
        this.volumeSlider.min = 0.0f;
        this.volumeSlider.max = 100.0f;
        this.volumeSlider.valueLabel = this.volumeValueLabel;
        this.volumeSlider.valueFormat = "%.0f%%";
        this.offsetSlider = this.tabContainer.addSlider(90, DrawableIds.slider_vertical);
        this.offsetSlider.vertical = true;
        this.offsetSlider.setThumbSize(EnumUtils.size(DimenIds.SLIDER_THUMB));
        this.offsetSlider.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.offsetSlider.setPosition(EnumUtils.rect(DimenIds.PAN_SLIDER_FRAME).origin);
        this.offsetSlider.setSize(EnumUtils.rect(DimenIds.PAN_SLIDER_FRAME).size);
        this.offsetSlider.min = 0.0f;
        // Offset tops out at 90, shown as 90%, which onSliderChanged turns into an offset of 0.9.
        this.offsetSlider.max = 90.0f;
        this.offsetSlider.valueLabel = this.offsetValueLabel;
        this.offsetSlider.valueFormat = "%.0f%%";
        this.offsetSlider.curve = com.talvotor.musicstudio3.ui.Curve.LINEAR;
        this.attackSlider = this.tabContainer.addSlider(90, DrawableIds.slider_vertical);
        this.attackSlider.vertical = true;
        this.attackSlider.setThumbSize(EnumUtils.size(DimenIds.SLIDER_THUMB));
        this.attackSlider.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.attackSlider.setPosition(EnumUtils.rect(DimenIds.ATTACK_SLIDER_FRAME).origin);
        this.attackSlider.setSize(EnumUtils.rect(DimenIds.ATTACK_SLIDER_FRAME).size);
        this.attackSlider.min = 0.0f;
        // Attack runs from 0 to 3, is shown with two decimals and an "s", and is stored unscaled
        // through setAttack, so 1.25 on the slider stores 1.25.
        this.attackSlider.max = 3.0f;
        this.attackSlider.curve = com.talvotor.musicstudio3.ui.Curve.LINEAR;
        this.attackSlider.valueLabel = this.attackValueLabel;
        this.attackSlider.valueFormat = "%.2fs";
        this.releaseSlider = this.tabContainer.addSlider(90, DrawableIds.slider_vertical);
        this.releaseSlider.vertical = true;
        this.releaseSlider.setThumbSize(EnumUtils.size(DimenIds.SLIDER_THUMB));
        this.releaseSlider.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.BOTTOM_CENTER);
        this.releaseSlider.setPosition(EnumUtils.rect(DimenIds.RELEASE_SLIDER_FRAME).origin);
        this.releaseSlider.setSize(EnumUtils.rect(DimenIds.RELEASE_SLIDER_FRAME).size);
        // Release starts at 0.01 rather than 0, so dragging the slider cannot store a release of
        // zero. Like attack, it is passed through unscaled.
        this.releaseSlider.min = 0.01f;
        this.releaseSlider.max = 3.0f;
        this.releaseSlider.curve = com.talvotor.musicstudio3.ui.Curve.LINEAR;
        this.releaseSlider.valueLabel = this.releaseValueLabel;
        this.releaseSlider.valueFormat = "%.2fs";
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls neither restart playback nor
     * reload the lists. On activation the order matters: active is set first because
     * updateCategorySelection returns early otherwise, and the rows' instrument ids are captured
     * before anything can change them. On deactivation a running preview is stopped. Both
     * directions end by refreshing addTrackButton and setting canvas.enabled.
     */
    public final void setActive(boolean value) {
        if (this.active != value) {
            this.active = value;
            this.tabContainer.setVisible(value);
            if (this.active) {
                rememberSourceIds();
                this.studio.startPlayback();
                // The instrument list is reloaded only when the audio engine has raised
                // listChanged. rebuildEffectsList clears the flag again, except for the shop
                // category, where it returns without touching the list.
                if (this.studio.audioEngine.listChanged) {
                    reloadEffects();
                }
                updateCategorySelection();
                this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;

            } else if (this.previewButton.pressed) {
                stopPreview();
            }
            updateAddTrackButton();
            this.canvas.enabled = true;
        }
    }

    /**
     * Reads track 1 without a null check, so that track must exist. Track 2 may be missing, and
     * then -1 is stored for it. selectEffectAtCursor calls this method again right before
     * comparing, so the saved ids match the song at the moment of the tap.
     */
    private void rememberSourceIds() {
        this.savedSourceIds[0] = this.studio.song.getTrack(1).sourceLength;
        this.savedSourceIds[1] = this.studio.song.getTrack(2) != null ? this.studio.song.getTrack(2).source.lastUpdate : -1L;
    }

    /**
     * Shows the left scrollbar only when the list can scroll. rebuildCategoryList sets minScroll.y
     * to the frame's origin.y, and every setMaxScroll call here takes the larger of the computed
     * value and minScroll.y, so a maxScroll.y above origin.y means the rows outgrow the frame. The
     * scroll fraction is where position.y lies between minScroll.y and maxScroll.y.
     */
    final void updateInstrumentScrollbar() {
        com.talvotor.musicstudio3.graphics.Rect frame = EnumUtils.rect(DimenIds.INSTRUMENT_LIST_FRAME);
        boolean active = this.instrumentListPanel.maxScroll.y > frame.origin.y;
        this.instrumentScrollbarBg.setVisible(active);
        this.instrumentScrollbar.setVisible(active);
        if (active) {
            float h = frame.size.height;
            float y = (this.instrumentListPanel.position.y - this.instrumentListPanel.minScroll.y) / (this.instrumentListPanel.maxScroll.y - this.instrumentListPanel.minScroll.y);
            // Thumb length is the frame height times the share of content that is visible, that is
            // h squared over the total row height, with a floor of 60. With h = 300 and 20 rows of
            // 40 this gives 90000 / 800 = 112.5. With 100 rows it gives 22.5, which is raised to
            // 60.
            float f2 = h * h / (this.instrumentListPanel.rowHeight * this.instrumentListPanel.items.size());
            if (f2 < 60.0f) {
                f2 = 60.0f;
            }
            // The thumb is TOP_RIGHT aligned, so anchoring it at the frame's right edge keeps it
            // inside the track.
            float width = frame.origin.x + frame.size.width;
            // The thumb slides across h minus its own length. At fraction 0 its top is the frame's
            // top, origin.y; at fraction 1 it sits at origin.y - h. It is rounded to whole pixels.
            float round = MathUtils.round(frame.origin.y - f2 - ((h - f2) * y));
            this.instrumentScrollbar.setPosition(new com.talvotor.musicstudio3.graphics.Point(width, round));
            this.instrumentScrollbar.setSize(new com.talvotor.musicstudio3.graphics.Size(EnumUtils.dimen(DimenIds.SCROLLBAR_WIDTH), f2));
        }
        // The list's scrollChanged flag is cleared once the thumb matches the list position,
        // whether or not the scrollbar is visible.
        this.instrumentListPanel.scrollChanged = false;
        this.canvas.enabled = true;
    }

    /**
     * Uses the same geometry as updateInstrumentScrollbar. The content height here is
     * visibleRowCount rows, so rows inside collapsed groups do not shrink the thumb.
     */
    final void updateEffectsScrollbar() {
        com.talvotor.musicstudio3.graphics.Rect frame = EnumUtils.rect(DimenIds.EFFECTS_LIST_FRAME);
        boolean active = this.effectsListPanel.maxScroll.y > frame.origin.y;
        this.effectsScrollbarBg.setVisible(active);
        this.effectsScrollbar.setVisible(active);
        if (active) {
            float h = frame.size.height;
            float y = (this.effectsListPanel.position.y - this.effectsListPanel.minScroll.y)
                    / (this.effectsListPanel.maxScroll.y - this.effectsListPanel.minScroll.y);
            float f2 = h * h / (this.effectsListPanel.visibleRowCount() * this.effectsListPanel.rowHeight);
            if (f2 < 60.0f) {
                f2 = 60.0f;
            }
            float width = frame.origin.x + frame.size.width;
            float round = MathUtils.round(frame.origin.y - f2 - ((h - f2) * y));
            this.effectsScrollbar.setPosition(new com.talvotor.musicstudio3.graphics.Point(width, round));
            this.effectsScrollbar.setSize(new com.talvotor.musicstudio3.graphics.Size(EnumUtils.dimen(DimenIds.SCROLLBAR_WIDTH), f2));
        }
        this.effectsListPanel.scrollChanged = false;
        this.canvas.enabled = true;
    }

    /**
     * Selects the right-list item whose id equals the selected track's sourceLength. indexOfItem
     * decides what is passed to select when no item matches.
     */
    final void scrollEffectsToTrack() {
        this.effectsListPanel.select(this.effectsListPanel.indexOfItem(this.studio.song.getSelectedTrack().sourceLength));
    }

    /**
     * Shows the button only when the song has at least one track and the selected track's mode is
     * EMPTY. With no tracks the short-circuit test stops before getSelectedTrack is read.
     */
    final void updateAddTrackButton() {
        boolean flag = true;
        boolean flag1;
        if (this.studio.song.tracks.size() <= 0) {
            flag1 = false;
        } else
            flag1 = true;
        if (!flag1 || this.studio.song.getSelectedTrack().mode != TrackType.EMPTY) {
            flag = false;
        }
        this.addTrackButton.setVisible(flag);
    }

    /**
     * Brings the current row's instrument into view in the right list. It first resolves the
     * top-level category of the track's source. When that category differs from currentGroupId and
     * is not the shop, it rebuilds both lists and calls itself once more with immediate false; in
     * that second call the ids match, so no rebuild repeats. It then finds the item's visible row
     * and scrolls so the row sits near the frame's middle, either at once or through a 0.2
     * animation.
     */
    final void scrollToSelectedInstrument(boolean immediate) {
        Track track = this.studio.song.getTrack(this.studio.songStore.currentRow + 1);
        Category category = this.studio.audioEngine.getCategory(track.source.lastIndex);
        // A source whose lastIndex resolves to no category leaves both lists untouched and
        // unscrolled.
        if (category == null) {
            return;
        }
        // Walk up to the top-level category
        while (category.parentId != 0) {
            category = this.studio.audioEngine.getCategory(category.parentId);
        }
        if (this.currentGroupId != category.id) {
            int groupId = category.id;
            if (this.currentGroupId == groupId && !this.studio.loading) {
                int rows = this.effectsListPanel.visibleRowCount();
                com.talvotor.musicstudio3.graphics.Rect frame = EnumUtils.rect(DimenIds.EFFECTS_LIST_FRAME);
                float h = frame.size.height;
                float x = frame.origin.x;
                float y = frame.origin.y;
                this.effectsListPanel.setMaxScroll(new com.talvotor.musicstudio3.graphics.Point(x, Math.max(this.effectsListPanel.minScroll.y, rows * this.effectsListPanel.rowHeight - h + y)));
                this.effectsListPanel.setPosition(new com.talvotor.musicstudio3.graphics.Point(this.effectsListPanel.position.x, this.effectsListPanel.minScroll.y));
                updateEffectsScrollbar();
                updateInstrumentScrollbar();
                this.effectsListPanel.needsLayout = true;
                this.studio.layoutScale.enabled = true;
            } else if (groupId != CategoryIds.SHOP - 1) {
                this.currentGroupId = groupId;
                reloadEffects();
                rebuildCategoryList();
                updateInstrumentScrollbar();
                scrollEffectsToTrack();
                // The nested call, which only scrolls, is made only when the rebuilt right list
                // ends up with a selection.
                if (this.effectsListPanel.selectedIndex >= 0) {
                    scrollToSelectedInstrument(false);
                }
            }
        }
        Category node = this.studio.audioEngine.getCategory(track.source.lastIndex);
        for (int row = this.effectsListPanel.indexOfGroup((long) track.source.lastIndex);
                row >= 0 && node != null && node.parentId > 0;
                row = this.effectsListPanel.indexOfGroup((long) node.parentId), node = this.studio.audioEngine.getCategory(node.parentId)) {
        }
        int rows = this.effectsListPanel.visibleRowCount();
        com.talvotor.musicstudio3.graphics.Rect frame = EnumUtils.rect(DimenIds.EFFECTS_LIST_FRAME);
        float h = frame.size.height;
        float x = frame.origin.x;
        float y = frame.origin.y;
        // maxScroll is recomputed from the visible rows before the target is clamped, because a
        // rebuild or a collapsed group can change how far the list may scroll. With 12 visible
        // rows of 40 in a 300-high frame at origin.y 500 it is 480 - 300 + 500 = 680. With 5 rows
        // it would be 400, below minScroll, so minScroll is used instead.
        this.effectsListPanel.setMaxScroll(new com.talvotor.musicstudio3.graphics.Point(x, Math.max(this.effectsListPanel.minScroll.y, rows * this.effectsListPanel.rowHeight - h + y)));
        int itemIndex;
        // With two keyboard rows, the instrument of the current row's track is looked up. With one
        // row, the selected track's instrument is used.
        if (this.studio.songStore.rowCount == 2) {
            itemIndex = this.effectsListPanel.indexOfItem(this.studio.song.getTrack(this.studio.songStore.currentRow + 1).sourceLength);
        } else {
            itemIndex = this.effectsListPanel.indexOfItem(this.studio.song.getSelectedTrack().sourceLength);
        }
        // Visible row of the item; children of collapsed groups are skipped
        int visibleRow;
        findRow: {
            // A collapsed group sets hiddenDepth to one more than its own depth, and every
            // following item at that depth or deeper is skipped until a shallower item appears.
            // For example, if collapsed group A is at depth 0, its children are at depth 1, and
            // item B follows at depth 0, the children are skipped and B gets visible row 1. An
            // item that is itself hidden, an index past the end, or an index never reached ends at
            // -1.
            if (itemIndex < this.effectsListPanel.items.size()) {
                int index = -1;
                int hiddenDepth = -1;
                visibleRow = 0;
                for (com.talvotor.musicstudio3.graphics.widgets.ListItem item : (Vector<com.talvotor.musicstudio3.graphics.widgets.ListItem>) this.effectsListPanel.items) {
                    index++;
                    if (hiddenDepth >= 0) {
                        if (item.depth >= hiddenDepth) {
                            continue;
                        }
                        hiddenDepth = -1;
                    }
                    hiddenDepth = item.isGroup && !item.expanded ? item.depth + 1 : hiddenDepth;
                    if (index == itemIndex) {
                        break findRow;
                    }
                    visibleRow++;
                }
            }
            visibleRow = -1;
        }
        // A result of -1 becomes row 0, which scrolls the list to its top.
        int row = Math.max(0, visibleRow);
        // Clearing velocity and acceleration stops any fling in progress, so the list's own motion
        // does not carry on after the position set below.
        this.effectsListPanel.scrollAcceleration = new com.talvotor.musicstudio3.graphics.Point();
        this.effectsListPanel.scrollVelocity = new com.talvotor.musicstudio3.graphics.Point();
        float height = EnumUtils.rect(DimenIds.EFFECTS_LIST_FRAME).size.height;
        float target;
        if (row == 0) {
            target = this.effectsListPanel.minScroll.y;
        } else {
            // Row 0 goes straight to the top. Any other row targets (row + 1) row heights past
            // minScroll, less half the frame height, clamped to the scroll range. With minScroll
            // 500, rows of 40, h 300 and row 6, that is 7 × 40 + 500 - 150 = 630, then limited to
            // maxScroll.
            float min = this.effectsListPanel.minScroll.y;
            float start = this.effectsListPanel.minScroll.y - height * 0.5f;
            float rowHeight = this.effectsListPanel.rowHeight;
            row++;
            target = MathUtils.clamp(min, row * rowHeight + start, this.effectsListPanel.maxScroll.y);
        }
        // The immediate path moves the list and refreshes its scrollbar right away. The animated
        // path does not call updateEffectsScrollbar here.
        if (immediate) {
            this.effectsListPanel.setPosition(new com.talvotor.musicstudio3.graphics.Point(this.effectsListPanel.position.x, target));
            updateEffectsScrollbar();
        } else {
            this.effectsListPanel.animatePosition(new com.talvotor.musicstudio3.graphics.Point(this.effectsListPanel.position.x, target), 0.2f);
        }
        updateInstrumentScrollbar();
    }

    /**
     * Rebuilds the left list under studio.stateLock. Icons are added in category order, then one
     * item is added per id from CategoryIds.all(), with i - 1 serving as item id, icon index and
     * insert position, so the icon order must match the id order. shouldShowShop is asked again
     * for the icon and for every item, and each call re-reads preferences. Scrolling is reset to
     * the top, All is selected, and the view is marked dirty.
     */
    final void rebuildCategoryList() {
        synchronized (this.studio.stateLock) {
            this.instrumentListPanel.clearItems();
            this.instrumentListPanel.clearIcons();
            this.instrumentListPanel.addIcon(this.studio.layoutScale.canvas.getTexture(DrawableIds.instr_icon_grandpiano));
            this.instrumentListPanel.addIcon(this.studio.layoutScale.canvas.getTexture(DrawableIds.instr_icon_stringspizz));
            this.instrumentListPanel.addIcon(this.studio.layoutScale.canvas.getTexture(DrawableIds.instr_icon_violin));
            this.instrumentListPanel.addIcon(this.studio.layoutScale.canvas.getTexture(DrawableIds.instr_icon_eguitarpower));
            this.instrumentListPanel.addIcon(this.studio.layoutScale.canvas.getTexture(DrawableIds.instr_icon_rhodes));
            this.instrumentListPanel.addIcon(this.studio.layoutScale.canvas.getTexture(DrawableIds.instr_icon_drumkitworld));
            this.instrumentListPanel.addIcon(this.studio.layoutScale.canvas.getTexture(DrawableIds.instr_icon_drumkitrock));
            if (shouldShowShop())
                this.instrumentListPanel.addIcon(this.studio.layoutScale.canvas.getTexture(DrawableIds.instr_shop));
            for (int i : CategoryIds.all()) {
                com.talvotor.musicstudio3.graphics.widgets.ListItem item = new com.talvotor.musicstudio3.graphics.widgets.ListItem();
                item.id = i - 1;
                item.isGroup = false;
                item.depth = 0;
                item.parentIndex = -1;
                item.data = null;
                item.iconIndex = i - 1;
                // The title comes from CategoryMap.cases at index i - 1. Only the item whose title
                // is "Shop" is filtered out below, and only when the shop is hidden.
                switch (CategoryMap.cases[i - 1]) {
                    case 1:
                        item.title = "All";
                        break;
                    case 2:
                        item.title = "Symphonic";
                        break;
                    case 3:
                        item.title = "Classical";
                        break;
                    case 4:
                        item.title = "Band";
                        break;
                    case 5:
                        item.title = "Electronic";
                        break;
                    case 6:
                        item.title = "World";
                        break;
                    case 7:
                        item.title = "Drum kits";
                        break;
                    case 8:
                        item.title = "Shop";
                        break;
                }
                if (shouldShowShop() || !item.title.equals("Shop")) {
                    this.instrumentListPanel.insertItem(item, i - 1);
                }
            }
            com.talvotor.musicstudio3.graphics.Rect frame = EnumUtils.rect(DimenIds.INSTRUMENT_LIST_FRAME);
            float h = frame.size.height;
            float f2 = frame.origin.x;
            float f3 = frame.origin.y;
            // minScroll is the frame's origin. maxScroll adds the content height beyond the frame
            // but is never less than minScroll, so a list shorter than the frame cannot scroll.
            this.instrumentListPanel.setMinScroll(new com.talvotor.musicstudio3.graphics.Point(f2, f3));
            this.instrumentListPanel.setMaxScroll(new com.talvotor.musicstudio3.graphics.Point(f2, Math.max(this.instrumentListPanel.minScroll.y, ((this.instrumentListPanel.items.size() * this.instrumentListPanel.rowHeight) - h) + f3)));
            this.instrumentListPanel.needsLayout = true;
            this.instrumentListPanel.scrollAcceleration = new com.talvotor.musicstudio3.graphics.Point();
            this.instrumentListPanel.scrollVelocity = new com.talvotor.musicstudio3.graphics.Point();
            this.instrumentListPanel.setPosition(new com.talvotor.musicstudio3.graphics.Point(this.instrumentListPanel.position.x, this.instrumentListPanel.minScroll.y));
            this.instrumentListPanel.select(CategoryIds.ALL - 1);
            updateInstrumentScrollbar();
            this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
            return;
        }
    }

    /**
     * Reads the purchased ids as one semicolon-separated preference string and splits it into a
     * set. The shop is hidden when the first id checked is present, or when all four of the others
     * are present; any other mix shows it. An exception while reading or splitting leaves the set
     * empty, which shows the shop.
     */
    private boolean shouldShowShop() {
        SharedPreferences preferences = studio.getPreferences();
        Set<String> purchasedProductIds = new HashSet<String>();
        try {
            purchasedProductIds = new HashSet<String>(Arrays.asList(preferences.getString("purchasedProductIds", "").split(";")));
        } catch (Exception e) {
        }
        boolean b = purchasedProductIds.contains("allinonepackage");
        boolean b2 = purchasedProductIds.contains("classicpackage");
        boolean b3 = purchasedProductIds.contains("bandpackage");
        boolean b4 = purchasedProductIds.contains("electropackage");
        boolean b5 = purchasedProductIds.contains("worldpackage");
        return !b && (!b2 || !b3 || !b4 || !b5);
    }

    /**
     * Refills the right list with the instruments of the category selected on the left. For the
     * shop row it does nothing, so the previous list stays. Under studio.stateLock, each engine
     * instrument is filtered by its lastIndex against the category, given an icon, wrapped in a
     * ListEntry, and kept only if enabled. Kept entries are sorted with EntryComparator and
     * inserted in that order. The scroll limits and position are then reset to the top, and
     * audioEngine.listChanged is cleared.
     */
    private void rebuildEffectsList() {
        int i;
        int j;
        List<ListEntry> list = new ArrayList<>();
        int category = this.instrumentListPanel.selectedIndex;
        if (category != CategoryIds.SHOP - 1) {
            synchronized (this.studio.stateLock) {
                this.effectsListPanel.clearItems();
                this.effectsListPanel.clearIcons();
                j = -1;
                for (ClipTrack clip : (ArrayList<ClipTrack>) this.studio.audioEngine.instruments) {
                    // Each named category keeps one lastIndex value: classical 1, band 2,
                    // electronic 3, world 4, symphonic 6. These are the same values
                    // updateCategorySelection maps back to categories. Drum kits keep DRUM_KIT
                    // instruments whose lastIndex is not 0, and All keeps every instrument with a
                    // non-zero lastIndex.
                    if ((category == CategoryIds.CLASSICAL - 1 && clip.lastIndex != 1)
                            || (category == CategoryIds.SYMPHONIC - 1 && clip.lastIndex != 6)
                            || (category == CategoryIds.BAND - 1 && clip.lastIndex != 2)
                            || (category == CategoryIds.ELECTRONIC - 1 && clip.lastIndex != 3)
                            || (category == CategoryIds.WORLD - 1 && clip.lastIndex != 4)
                            || (category == CategoryIds.DRUM_KITS - 1 && (clip.firstIndex != InstrumentTypes.DRUM_KIT || clip.lastIndex == 0))
                            || (category == CategoryIds.ALL - 1 && clip.lastIndex == 0)) {
                        continue;
                    }
                    // j counts icons, and an icon is added for every instrument that passes the
                    // filter, disabled ones included. That keeps each entry's iconIndex pointing
                    // at its own icon after disabled entries are dropped from the list.
                    j++;
                    if (clip.texture != null) {
                        this.effectsListPanel.addIcon(clip.texture);
                    } else {
                        // Instruments without a texture fall back to the grand piano icon, so
                        // every instrument that passes the filter still adds exactly one icon.
                        this.effectsListPanel.addIcon(this.studio.layoutScale.canvas.getTexture(DrawableIds.instr_icon_grandpiano));
                    }
                    ListEntry listEntry = new ListEntry(this, (byte) 0);
                    listEntry.isGroup = false;
                    listEntry.id = clip.lastUpdate;
                    listEntry.category = clip.lastIndex;
                    listEntry.order = clip.gridStep;
                    listEntry.depth = 0;
                    listEntry.iconIndex = j;
                    listEntry.title = clip.label;
                    listEntry.visible = true;
                    if (clip.enabled) {
                        list.add(listEntry);
                    }
                }
                Collections.sort(list, new EntryComparator(this));
                j = 0;
                // Entries are inserted at consecutive positions, and j advances only for visible
                // ones. Every entry built above is marked visible, so positions run 0, 1, 2 and so
                // on in sorted order.
                for (ListEntry listEntry : list) {
                    if (listEntry.visible) {
                        i = j + 1;
                        com.talvotor.musicstudio3.graphics.widgets.ListItem listItem = new com.talvotor.musicstudio3.graphics.widgets.ListItem();
                        listItem.id = listEntry.id;
                        listItem.title = listEntry.title;
                        listItem.iconIndex = listEntry.iconIndex;
                        listItem.isGroup = listEntry.isGroup;
                        listItem.depth = listEntry.depth;
                        listItem.parentIndex = -1;
                        listItem.data = null;
                        this.effectsListPanel.insertItem(listItem, j);
                    } else {
                        i = j;
                    }
                    j = i;
                }
                j = this.effectsListPanel.visibleRowCount();
                com.talvotor.musicstudio3.graphics.Rect frame = EnumUtils.rect(DimenIds.EFFECTS_LIST_FRAME);
                float h = frame.size.height;
                float f = frame.origin.x;
                float f2 = frame.origin.y;
                this.effectsListPanel.setMinScroll(new com.talvotor.musicstudio3.graphics.Point(f, f2));
                this.effectsListPanel.setMaxScroll(new com.talvotor.musicstudio3.graphics.Point(f, Math.max(this.effectsListPanel.minScroll.y, (((float) j) * this.effectsListPanel.rowHeight) - h + f2)));
                this.effectsListPanel.needsLayout = true;
                this.effectsListPanel.scrollAcceleration = new com.talvotor.musicstudio3.graphics.Point();
                this.effectsListPanel.scrollVelocity = new com.talvotor.musicstudio3.graphics.Point();
                this.effectsListPanel.setPosition(new com.talvotor.musicstudio3.graphics.Point(this.effectsListPanel.position.x, this.effectsListPanel.minScroll.y));
                updateEffectsScrollbar();
                this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
                // Clearing the flag means setActive will not reload the list again until the audio
                // engine raises it.
                this.studio.audioEngine.listChanged = false;
            }
        }
    }

    /**
     * The engine is refreshed before the rebuild, so the list is built from the instruments the
     * engine holds after refreshing.
     */
    final void reloadEffects() {
        this.studio.audioEngine.refresh();
        rebuildEffectsList();
    }

    /**
     * Only shows the dialog under AlertType.ENABLE_SECOND_ROW. Nothing in this class acts on the
     * answer.
     */
    private void showSecondRowDialog() {
        this.studio.dialogs.show(AlertType.ENABLE_SECOND_ROW, "Enable 2nd keyboard row?",
                "Switching to 2 rows will create an additional track.\nYou can disable the 2nd row with the keys button in the keyboard screen.");
    }

    /**
     * Acts only while the tab is active and the current row's track is an instrument track. The
     * source's lastIndex picks the category: 1 classical, 2 band, 3 electronic, 4 world, 6
     * symphonic, and any other value All, so lastIndex 5 selects All. It then rebuilds the right
     * list and scrolls to the instrument at once.
     */
    final void updateCategorySelection() {
        if (this.active) {
            Track track = this.studio.song.getTrack(this.studio.songStore.currentRow + 1);
            if (track.mode == TrackType.INSTRUMENT) {
                int category = CategoryIds.ALL;
                switch (track.source.lastIndex) {
                    case 1:
                        category = CategoryIds.CLASSICAL;
                        break;
                    case 2:
                        category = CategoryIds.BAND;
                        break;
                    case 3:
                        category = CategoryIds.ELECTRONIC;
                        break;
                    case 4:
                        category = CategoryIds.WORLD;
                        break;
                    case 6:
                        category = CategoryIds.SYMPHONIC;
                        break;
                }
                this.instrumentListPanel.select(category - 1);
                rebuildEffectsList();
                if (this.studio.song.getTrack(this.studio.songStore.currentRow + 1).mode == TrackType.INSTRUMENT) {
                    scrollToSelectedInstrument(true);
                }
            }
        }
    }

    /**
     * Jumps the left list to the spot that matches the touch on its scrollbar strip, animated over
     * 0.2, then refreshes the thumb and sets canvas.enabled. onTouchDown and onTouchDrag call it
     * while the touch is inside instrumentScrollbarBounds.
     */
    private void scrollInstrumentPanel() {
        com.talvotor.musicstudio3.graphics.Rect frame = EnumUtils.rect(DimenIds.INSTRUMENT_LIST_FRAME);
        float h = frame.size.height;
        // The touch's place along the scrollbar becomes a fraction: 0 at origin.y (the top) and 1
        // at origin.y - h. It is stretched over the scroll range plus half a frame and then shifted back
        // by half a frame. With h = 300 and a range of 600, a fraction of 0.5 gives 375 - 150 =
        // 225 past minScroll, 1 gives exactly maxScroll, and anything at or below 0.2 clamps to
        // minScroll.
        float min = (frame.origin.y - this.studio.appInfo.touch.position.y) / h;
        float f = this.instrumentListPanel.minScroll.y;
        float f2 = this.instrumentListPanel.minScroll.y - (0.5f * h);
        this.instrumentListPanel.animatePosition(new com.talvotor.musicstudio3.graphics.Point(this.instrumentListPanel.position.x,
                MathUtils.clamp(f,
                        (min * ((h * 0.5f) + (this.instrumentListPanel.maxScroll.y - this.instrumentListPanel.minScroll.y)))
                                + f2,
                        this.instrumentListPanel.maxScroll.y)),
                0.2f);
        updateInstrumentScrollbar();
        this.canvas.enabled = true;
    }

    /**
     * Uses the same mapping as scrollInstrumentPanel, for the right list. With h = 200 and a
     * scroll range of 300, a touch 100 below origin.y gives a fraction of 0.5, and 0.5 × 400 - 100
     * = 100 past minScroll.
     */
    private void scrollEffectsPanel() {
        com.talvotor.musicstudio3.graphics.Rect frame = EnumUtils.rect(DimenIds.EFFECTS_LIST_FRAME);
        float h = frame.size.height;
        float min = (frame.origin.y - this.studio.appInfo.touch.position.y) / h;
        float f = this.effectsListPanel.minScroll.y;
        float f2 = this.effectsListPanel.minScroll.y - (0.5f * h);
        this.effectsListPanel.animatePosition(new com.talvotor.musicstudio3.graphics.Point(this.effectsListPanel.position.x,
                MathUtils.clamp(f,
                        (min * ((h * 0.5f) + (this.effectsListPanel.maxScroll.y - this.effectsListPanel.minScroll.y)))
                                + f2,
                        this.effectsListPanel.maxScroll.y)),
                0.2f);
        updateEffectsScrollbar();
        this.canvas.enabled = true;
    }

    /**
     * Turns a tap on the right list into an instrument change. A running preview is stopped first.
     * The row under the touch is mapped to an item and then to its id, and a row without an item
     * does nothing. savedSourceIds is refreshed just before the comparison, so an undo entry is
     * pushed only when the picked id differs from the current row's instrument. setInstrument is
     * called either way.
     */
    private void selectEffectAtCursor() {
        if (this.previewButton.pressed) {
            stopPreview();
        }
        int a = this.effectsListPanel.rowAt(this.studio.appInfo.touch.position);
        if (a < 0) {
            return;
        }
        a = this.effectsListPanel.itemAtRow(a);
        if (a >= 0) {
            rememberSourceIds();
            long c = this.effectsListPanel.itemIdAt(a);
            // The variable a is reused as the current row index, which must be 0 or 1 to index
            // savedSourceIds.
            a = this.studio.songStore.currentRow;
            Track track = this.studio.song.getTrack(a + 1);
            if (c != this.savedSourceIds[a]) {
                this.studio.pushUndo(UndoAction.CHANGE_INSTRUMENT, track.trackNumber);
            }
            this.studio.setInstrument(c);
            this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
        }
    }

    /**
     * Moves the slider to the touch position and writes its value into the current row's track
     * under studio.stateLock. Volume is scaled by 0.01, while attack and release are passed
     * through as seconds, so volume 65 stores 0.65 and attack 1.25 stores 1.25. The song is marked
     * modified, and with rows locked in two-row mode the change is copied between the rows.
     */
    private void onSliderChanged(com.talvotor.musicstudio3.graphics.widgets.Slider slider) {
        synchronized (this.studio.stateLock) {
            Track track = this.studio.song.getTrack(this.studio.songStore.currentRow + 1);
            slider.setValueAt(this.studio.appInfo.touch.position);
            if (slider == this.volumeSlider) {
                track.volume = slider.value * 0.01f;
            } else if (slider == this.offsetSlider) {
                // The offset slider runs 0–90, so the stored offset runs from 0 to 0.9. This is the
                // only slider change that also marks the view dirty.
                track.setOffset(slider.value * 0.01f);
                this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
            } else if (slider == this.attackSlider) {
                track.setAttack(slider.value);
            } else if (slider == this.releaseSlider) {
                track.setRelease(slider.value);
            }
            this.studio.modified = true;
            this.canvas.enabled = true;
            // copyRowSettings receives the other row first and the current row second, so with row
            // 1 current the call is (0, 1).
            if (this.studio.settingsChanged.rowsLocked && this.studio.songStore.rowCount == 2) {
                this.studio.songStore.copyRowSettings(1 - this.studio.songStore.currentRow, this.studio.songStore.currentRow);
            }
        }
    }

    /**
     * Stops the preview in the audio engine, then asks the native player to stop all sources for
     * the track's channel and sourceLength. Afterwards the button goes back to its normal frame
     * and layoutScale.enabled is set.
     */
    private void stopPreview() {
        Track track = this.studio.song.getTrack(this.studio.songStore.currentRow + 1);
        this.studio.audioEngine.stopPreview(track);
        Jni.Xound.getInstance().player.stopSources(track.channel, (int) track.sourceLength, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.Urgency.ReleaseDefault);
        this.previewButton.pressed = false;
        this.previewButton.setFrame(ButtonFrame.NORMAL - 1);
        this.studio.layoutScale.enabled = true;
    }

    /**
     * Checks the hit areas in a fixed order and acts on the first match only: Default, Preview,
     * the two scrollbar strips, the four sliders, the two lists, the row buttons, then the lock.
     * Where areas overlap, the control checked earlier wins.
     */
    public final void onTouchDown() {
        boolean z = true;
        boolean z2 = false;
        TouchEvent touch = this.studio.appInfo.touch;
        if (this.defaultButton.frame().contains(touch.position)) {
            Track track = this.studio.song.getTrack(this.studio.songStore.currentRow + 1);
            // Default restores volume to 0.8. Offset, attack and release come from the instrument's
            // source values when it has a source; without one, only volume is reset.
            track.volume = 0.8f;
            if (track.source != null) {
                track.setOffset(track.source.panY);
                track.setAttack(track.source.zoomY);
                track.setRelease(track.source.panX);
            }
            // The reset values are copied to the other row only when rows are locked and there are
            // two of them.
            if (this.studio.settingsChanged.rowsLocked && this.studio.songStore.rowCount == 2) {
                this.studio.songStore.copyRowSettings(1 - this.studio.songStore.currentRow, this.studio.songStore.currentRow);
            }
            this.defaultButton.setFrame(ButtonFrame.PRESSED - 1, 0.5f);
            this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
            this.studio.modified = true;
        } else if (this.previewButton.frame().contains(touch.position) && !this.previewButton.pressed) {
            this.previewButton.pressed = true;
            this.studio.audioEngine.startPreview(this.studio.song.getSelectedTrack());
            this.lastDragPosition = this.studio.audioEngine.currentRange;
            this.previewButton.setFrame(ButtonFrame.PRESSED - 1);
            this.studio.layoutScale.enabled = true;
        } else if (this.instrumentScrollbarBounds.contains(touch.position)) {
            scrollInstrumentPanel();
        } else if (this.effectsScrollbarBounds.contains(touch.position)) {
            scrollEffectsPanel();
        } else if (this.volumeSlider.hitArea.contains(touch.position)) {
            onSliderChanged(this.volumeSlider);
        } else if (this.offsetSlider.hitArea.contains(touch.position)) {
            onSliderChanged(this.offsetSlider);
        } else if (this.attackSlider.hitArea.contains(touch.position)) {
            onSliderChanged(this.attackSlider);
        } else if (this.releaseSlider.hitArea.contains(touch.position)) {
            onSliderChanged(this.releaseSlider);
        } else if (this.instrumentListPanel.touchArea.contains(touch.position)) {
            // A touch on a list counts as stopping a moving list when its scroll velocity has a
            // magnitude greater than the frame height. In that case onTouchUp ignores the tap as a
            // selection. touchBegan is called either way so the list can track the drag.
            if (Math.abs(this.instrumentListPanel.scrollVelocity.y) > EnumUtils.rect(DimenIds.INSTRUMENT_LIST_FRAME).size.height) {
                z2 = true;
            }
            this.leftPanelAutoScroll = z2;
            this.instrumentListPanel.touchBegan(touch.position);
        } else if (this.effectsListPanel.touchArea.contains(touch.position)) {
            if (!(Math.abs(this.effectsListPanel.scrollVelocity.y) > EnumUtils.rect(DimenIds.EFFECTS_LIST_FRAME).size.height)) {
                z = false;
            }
            this.rightPanelAutoScroll = z;
            this.effectsListPanel.touchBegan(touch.position);
        } else if (this.rowButtons[0].frame().contains(touch.position) || this.rowButtons[1].frame().contains(touch.position)) {
            com.talvotor.musicstudio3.graphics.Point point = touch.position;
            // In one-row mode the selected track is used, in two-row mode the current row's track.
            // A track that is not an instrument track ignores the tap entirely.
            Track track3 = this.studio.songStore.rowCount == 1 ? this.studio.song.getSelectedTrack() : this.studio.song.getTrack(this.studio.songStore.currentRow + 1);
            if (track3.mode == TrackType.INSTRUMENT) {
                if (this.previewButton.pressed) {
                    stopPreview();
                } else if (this.volumeSlider.hitArea.contains(point)) {
                    onSliderChanged(this.volumeSlider);
                }
                // Row 1 switches only when two rows exist and row 2 is current. Track 1 is then
                // selected by index trackNumber - 1 and currentRow is set to 0. Tapping the row
                // that is already current changes nothing.
                if (this.rowButtons[0].frame().contains(point) || this.rowHitAreas[0].frame().contains(point)) {
                    if (this.studio.songStore.rowCount == 2 && this.studio.songStore.currentRow == 1) {
                        this.studio.selectTrack(this.studio.song.getTrack(1).trackNumber - 1);
                        this.studio.songStore.currentRow = 0;
                    }
                } else if (this.rowButtons[1].frame().contains(point) || this.rowHitAreas[1].frame().contains(point)) {
                    // Row 2 switches to track 2 when two rows exist and track 2 is there. In
                    // one-row mode the tap asks to enable a second row instead.
                    if (this.studio.songStore.rowCount == 2 && this.studio.songStore.currentRow == 0) {
                        Track second = this.studio.song.getTrack(2);
                        if (second != null) {
                            this.studio.selectTrack(second.trackNumber - 1);
                            this.studio.songStore.currentRow = 1;
                        }
                    } else if (this.studio.songStore.rowCount == 1) {
                        showSecondRowDialog();
                    }
                }
                // In two-row mode, after any switch, the engine is set to the current row's
                // instrument and the category list then follows it. In one-row mode setInstrument
                // is skipped, but updateCategorySelection still runs.
                ClipTrack clipTrack = this.studio.songStore.rowCount != 1
                        ? this.studio.song.getTrack(this.studio.songStore.currentRow + 1).source
                        : null;
                if (clipTrack != null) {
                    this.studio.setInstrument(clipTrack.lastUpdate);
                }
                updateCategorySelection();
                this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
                return;
            }
            return;
        } else if (this.lockButton.frame().contains(touch.position)) {
            if (this.studio.songStore.rowCount == 1) {
                showSecondRowDialog();
            } else {
                this.studio.settingsChanged.rowsLocked = !this.studio.settingsChanged.rowsLocked;
                if (this.studio.settingsChanged.rowsLocked && this.studio.songStore.rowCount == 2) {
                    this.studio.songStore.copyRowSettings(1, 0);
                }
                this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
            }
        }
    }

    /**
     * Most branches test touch.start, so a drag keeps acting on the control it began on even after
     * the finger leaves it. The scrollbar strips are the exception and require both the start and
     * the current position inside them. List drags pass only once touch.moved is set.
     */
    public final void onTouchDrag() {
        TouchEvent touch = this.studio.appInfo.touch;
        if (this.instrumentScrollbarBounds.contains(touch.position) && this.instrumentScrollbarBounds.contains(touch.start)) {
            scrollInstrumentPanel();
        } else if (this.effectsScrollbarBounds.contains(touch.position) && this.effectsScrollbarBounds.contains(touch.start)) {
            scrollEffectsPanel();
        } else if (this.volumeSlider.hitArea.contains(touch.start)) {
            onSliderChanged(this.volumeSlider);
        } else if (this.offsetSlider.hitArea.contains(touch.start)) {
            onSliderChanged(this.offsetSlider);
        } else if (this.attackSlider.hitArea.contains(touch.start)) {
            onSliderChanged(this.attackSlider);
        } else if (this.releaseSlider.hitArea.contains(touch.start)) {
            onSliderChanged(this.releaseSlider);
        } else if (this.previewButton.frame().contains(touch.start) && this.previewButton.pressed) {
            // Dragging from a pressed Preview button plays notes. The horizontal distance over
            // PREVIEW_NOTE_WIDTH, rounded, is added to the start note: with a width of 30 and a
            // drag of 95, 3.17 rounds to 3, so start note 60 becomes 63. A source with no clips
            // plays nothing.
            Track track = this.studio.song.getTrack(this.studio.songStore.currentRow + 1);
            if (track.source.getClipCount() != 0) {
                float x = (this.studio.appInfo.touch.position.x - this.studio.appInfo.touch.start.x)
                        / EnumUtils.dimen(DimenIds.PREVIEW_NOTE_WIDTH);
                int i = this.studio.audioEngine.currentRange;
                int round = ((int) MathUtils.round(x)) + i;
                i = track.source.lowNote;
                int i2 = track.source.highNote;
                // Wrap the note into the instrument's range
                while (round < i) {
                    round += i2 - i;
                }
                while (round > i2) {
                    round -= i2 - i;
                }
                // For melodic instruments, a note that songStore reports as disabled is moved up
                // by one, once.
                if (track.source.firstIndex == InstrumentTypes.MELODIC && !this.studio.songStore.isNoteEnabled(round)) {
                    round++;
                }

                // A note plays only when it differs from the previous one. Whenever the previous
                // note was the start note, the engine's preview is stopped first. Each new note is
                // played with a fixed level and the track's release.
                if (round != this.lastDragPosition) {
                    if (this.lastDragPosition == this.studio.audioEngine.currentRange) {
                        this.studio.audioEngine.stopPreview(track);
                    }
                    this.lastDragPosition = round;
                    this.studio.audioEngine.playPreviewNote(this.lastDragPosition, 0.7874F, track, track.release);
                }
            }
        } else if (touch.moved && this.instrumentListPanel.touchArea.contains(touch.start)) {
            this.instrumentListPanel.touchMoved(touch.previous, touch.position);
        } else if (touch.moved && this.effectsListPanel.touchArea.contains(touch.start)) {
            this.effectsListPanel.touchMoved(touch.previous, touch.position);
        }
    }

    /**
     * Handles the end of a gesture in priority order: an exit request, ending a preview, list
     * taps, then quick taps on the sliders. A list tap selects only when the touch did not move,
     * was not flagged as stopping a moving list on touch-down, and ended outside the scrollbar
     * strip.
     */
    public final void onTouchUp() {
        TouchEvent touch = this.studio.appInfo.touch;
        float y = EnumUtils.rect(DimenIds.HEADER_FRAME).origin.y;
        // When appInfo.count is 0 and both the start and the end of the touch have y greater than
        // the header frame's origin.y, the release sets studio.exitRequested and nothing else is
        // handled.
        if (this.studio.appInfo.count == 0
                && touch.position.y > y
                && touch.start.y > y
                && touch.start.y > EnumUtils.rect(DimenIds.HEADER_FRAME).origin.y) {
            this.studio.exitRequested = true;
        } else if (this.previewButton.frame().contains(touch.start) && this.previewButton.pressed) {
            stopPreview();
        } else if (this.instrumentListPanel.touchArea.contains(touch.position)) {
            if (touch.moved) {
                this.instrumentListPanel.touchEnded(touch.position);
            } else if (this.leftPanelAutoScroll || this.instrumentScrollbarBounds.contains(touch.position)) {
            } else {
                if (this.previewButton.pressed) {
                    stopPreview();
                }
                // Rows of the category list map straight to category indices, so the tapped row is
                // compared with CategoryIds.SHOP - 1. maxScroll is recomputed first, from the full
                // item count.
                int i = this.instrumentListPanel.rowAt(this.studio.appInfo.touch.position);
                if (i >= 0 && this.instrumentListPanel.itemAtRow(i) >= 0) {
                    int size = this.instrumentListPanel.items.size();
                    com.talvotor.musicstudio3.graphics.Rect frame = EnumUtils.rect(DimenIds.INSTRUMENT_LIST_FRAME);
                    float h = frame.size.height;
                    float f = frame.origin.x;
                    float f2 = frame.origin.y;
                    this.instrumentListPanel.setMaxScroll(
                            new com.talvotor.musicstudio3.graphics.Point(f, Math.max(this.instrumentListPanel.minScroll.y, ((size * this.instrumentListPanel.rowHeight) - h) + f2)));
                    updateInstrumentScrollbar();
                    // The shop row opens ShopActivity through studio.startActivitySafely, but only
                    // while the shop is shown. Any other row becomes the selection, and the
                    // instrument list is reloaded for it.
                    if (i == CategoryIds.SHOP - 1 && shouldShowShop()) {
                        Intent intent = new Intent(studio.context, ShopActivity.class);
                        intent.addFlags(1048576);
                        studio.startActivitySafely(intent);
                    } else {
                        this.instrumentListPanel.select(i);
                        reloadEffects();
                    }
                    this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
                }
            }
            // The list's pressed state is cleared at the end of every release inside the list,
            // whichever branch ran.
            this.instrumentListPanel.pressed = false;
        } else if (this.effectsListPanel.touchArea.contains(touch.position)) {
            if (touch.moved) {
                this.effectsListPanel.touchEnded(touch.position);
            } else if (this.rightPanelAutoScroll || this.effectsScrollbarBounds.contains(touch.position)) {
            } else {
                selectEffectAtCursor();
            }
            this.effectsListPanel.pressed = false;
        } else if (System.currentTimeMillis() - touch.downTime < 500 && !touch.moved) {
            if (this.offsetSlider.frame().contains(touch.start)) {
                if (Clock.elapsedSeconds(this.lastSliderTapTime1) < 0.5f) {
                    // The offset double tap sets the offset to 0, while the Default button uses the
                    // instrument's own value.
                    this.studio.song.getTrack(this.studio.songStore.currentRow + 1).offset = 0.0f;
                    this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
                    this.studio.modified = true;
                }
                this.lastSliderTapTime1 = System.currentTimeMillis();
            } else if (this.volumeSlider.frame().contains(touch.start)) {
                if (Clock.elapsedSeconds(this.lastSliderTapTime2) < 0.5f) {
                    this.studio.song.getTrack(this.studio.songStore.currentRow + 1).volume = 0.8f;
                    this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
                    this.studio.modified = true;
                }
                this.lastSliderTapTime2 = System.currentTimeMillis();
            } else if (this.attackSlider.frame().contains(touch.start)) {
                if (Clock.elapsedSeconds(this.lastSliderTapTime3) < 0.5f) {
                    Track g = this.studio.song.getTrack(this.studio.songStore.currentRow + 1);
                    // Attack and release reset from source.zoomY and source.panX, the same fields
                    // the Default button reads.
                    g.setAttack(g.source.zoomY);
                    this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
                    this.studio.modified = true;
                }
                this.lastSliderTapTime3 = System.currentTimeMillis();
            } else if (this.releaseSlider.frame().contains(touch.start)) {
                if (Clock.elapsedSeconds(this.lastSliderTapTime4) < 0.5f) {
                    Track g = this.studio.song.getTrack(this.studio.songStore.currentRow + 1);
                    g.setRelease(g.source.panX);
                    this.studio.dirtyViews[ViewIds.INSTRUMENTS - 1] = true;
                    this.studio.modified = true;
                }
                this.lastSliderTapTime4 = System.currentTimeMillis();
            }
        }
    }
}
