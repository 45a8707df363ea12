/*
 * Builds a settings screen with a tab bar and four pages of controls, and turns touches on them
 * into changes to the host's settings and song store. The tab captions and buttons live in
 * rootGroup. The pages sit side by side in settingsGroup, each one layout width wide, and the
 * selected page is shown by shifting the group left by its tab ordinal times that width. Touch
 * input reaches handleTap, handleSliderDrag and handleTouchRelease. They share currentTab for the
 * page offset and the dragging flag for an open dropdown. They mark the setup view dirty and
 * persist changes through host.savePreferences.
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;

import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.SliderStyle;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.Dropdown;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Slider;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;
import com.talvotor.musicstudio3.graphics.render.Font;

import java.io.RandomAccessFile;

public final class SetupScreen {

    /**
     * Only setActive writes this flag. It compares against the flag first, so a call that repeats
     * the current value does nothing.
     */
    boolean active = false;

    /**
     * Selects the visible page. Positions use -ordinal × layout width for the group, and touch x
     * gets +ordinal × width added to reach page coordinates. The first activation shows General.
     */
    SetupTab currentTab = SetupTab.General;
    AppModel host;
    /**
     * Indexed by SetupTab ordinal, so the length taken from ViewIds.all() has to cover every tab,
     * or the constructor loop runs past the end.
     */
    Sprite tabButtons[] = new Sprite[ViewIds.all().length];
    private Group settingsGroup;
    private Painter graphics;
    private Group rootGroup;

    Label generalLabel;
    Label keyboardLabel;
    Label pitchLabel;
    Label metronomeLabel;

    Dropdown polyphonyDropdown;
    Dropdown orientationDropdown;
    Checkbox attackCheckbox;
    private Checkbox defaultsButton;
    private Label versionLabel;

    Checkbox velocityCheckbox;
    Checkbox snapCheckbox;
    Checkbox touchBetweenKeysCheckbox;
    Checkbox germanLabelsCheckbox;

    Label quantValue;
    Label quantValueShadow;

    private Sprite tabGroup;
    private Sprite tabShadow;

    Slider sliderX;
    Slider sliderY;
    Sprite knob;
    Label offLabel, xLabel, yLabel;
    Checkbox invertAxisCheckbox;
    Checkbox adaptiveCheckbox;
    Dropdown overwriteDropdown;

    Slider volumeSlider;
    Checkbox countInCheckbox;
    Checkbox countInOnlyCheckbox;
    Dropdown countInDropdown;

    private Checkbox recordDefaultsButton;
    // keyboard
    private Sprite quantMinus;
    private Sprite quantPlus;
    // transposition
    private Sprite transposeMinus;
    private Sprite transposePlus;
    private Label transposeValue;
    Label transposeValueShadow;
    /**
     * One text colour shared by all four dropdowns on the pages.
     */
    private Color pulldownColor = Painter.colorFromHex(0x2c3f4c);
    // state
    private boolean dragging = false;
    private int recordIndex = 0;
    private RandomAccessFile recordingFile = null;

    private long[] timestamps ={0, 0, 0};
    private long lastTime = 0;

    /**
     * Order matters here. tabGroup must exist before anything reads tabGroup.bounds(), and the
     * background boards before the vertical lines that take their height. host.layoutScale must
     * already have its size and fonts, because nearly every position and font comes from it.
     */
    public SetupScreen(Painter painter, AppModel host) {
        this.graphics = painter;
        this.host = host;

        Font mediumFont = host.layoutScale.findLabel("mediumFont");

        rootGroup = host.layoutScale.addNode(90);
        // Both groups start hidden. setActive is the only place in this class that shows them.
        rootGroup.setVisible(false);

        tabGroup = rootGroup.addSprite(90, DrawableIds.tab_setup);
        tabGroup.setAlignment(Alignment.TOP_LEFT);
        tabGroup.setPosition(EnumUtils.pointOf(DimenIds.mu));
        tabGroup.setSize(EnumUtils.sizeOf(DimenIds.mu));

        tabShadow = rootGroup.addSprite(91, DrawableIds.shadow);
        tabShadow.setAlignment(Alignment.TOP_LEFT);
        // The shadow spans the full layout width; only its height comes from the lf rect.
        tabShadow.setSize(new Size(host.layoutScale.size.width,EnumUtils.sizeOf(DimenIds.lf).height));
        tabShadow.setPosition(EnumUtils.pointOf(DimenIds.lf));

        // tab buttons, as pairs of up/down frames
        DrawableIds tabIds[] = {
                // first
                DrawableIds.btn_subtab_left_0,
                DrawableIds.btn_subtab_left_1,
                // middle
                DrawableIds.btn_subtab_middle_0,
                DrawableIds.btn_subtab_middle_1,
                // last
                DrawableIds.btn_subtab_right_0,
                DrawableIds.btn_subtab_right_1,
        };

        // One rect per tab, in tab order. The loop below reads labelRects[ordinal], so it supports
        // at most four tabs.
        Rect labelRects[] = {
                EnumUtils.rectOf(DimenIds.lh),
                EnumUtils.rectOf(DimenIds.li),
                EnumUtils.rectOf(DimenIds.lj),
                EnumUtils.rectOf(DimenIds.lk)
        };

        // Each tab picks the first of an up/down frame pair from tabIds. The first tab uses index
        // 0 (left pair), the last uses 4 (right pair), and every other tab uses 2 (middle pair).
        // With four tabs, ordinals 0..3 get pairs 0, 2, 2, 4.
        for (SetupTab tab: SetupTab.values()) {
            int index = tab.ordinal();
            int which = 0;

            if (index == 0) {
                which = 0;
            } else if (index == SetupTab.values().length - 1) {
                which = 4;
            } else {
                which = 2;
            }

            // Passes the chosen frame and the one after it, so which must stay even for the pair
            // to match up.
            tabButtons[index] = rootGroup.addSprite(91, tabIds[which], tabIds[which+1]);
            tabButtons[index].setAlignment(Alignment.CENTER);
            tabButtons[index].setSize(labelRects[index].size);
            tabButtons[index].setPosition(labelRects[index].origin);
        }

        // Tab captions use layer 92, one above the tab buttons' 91, and their rects are separate
        // from the button rects in labelRects.
        generalLabel = rootGroup.addLabel(92, painter.findLabel("mediumFont"));
        generalLabel.setAlignment(Alignment.CENTER_LEFT);
        generalLabel.setPosition(EnumUtils.rectOf(DimenIds.ll).origin);
        generalLabel.setSize(EnumUtils.rectOf(DimenIds.ll).size);
        generalLabel.setAlign(Paint.Align.CENTER);
        generalLabel.setColor(Painter.colorFromHex(0));
        generalLabel.setText("General");

        keyboardLabel = rootGroup.addLabel(92, painter.findLabel("mediumFont"));
        keyboardLabel.setAlignment(Alignment.CENTER_LEFT);
        keyboardLabel.setPosition(EnumUtils.rectOf(DimenIds.lm).origin);
        keyboardLabel.setSize(EnumUtils.rectOf(DimenIds.lm).size);
        keyboardLabel.setAlign(Paint.Align.CENTER);
        keyboardLabel.setColor(Painter.colorFromHex(0));
        keyboardLabel.setText("Keyboard");

        pitchLabel = rootGroup.addLabel(92, painter.findLabel("mediumFont"));
        pitchLabel.setAlignment(Alignment.CENTER_LEFT);
        pitchLabel.setPosition(EnumUtils.rectOf(DimenIds.ln).origin);
        pitchLabel.setSize(EnumUtils.rectOf(DimenIds.ln).size);
        pitchLabel.setAlign(Paint.Align.CENTER);
        pitchLabel.setColor(Painter.colorFromHex(0));
        pitchLabel.setText("Pitch");

        metronomeLabel = rootGroup.addLabel(92, painter.findLabel("mediumFont"));
        metronomeLabel.setAlignment(Alignment.CENTER_LEFT);
        metronomeLabel.setPosition(EnumUtils.rectOf(DimenIds.lo).origin);
        metronomeLabel.setSize(EnumUtils.rectOf(DimenIds.lo).size);
        metronomeLabel.setAlign(Paint.Align.CENTER);
        metronomeLabel.setColor(Painter.colorFromHex(0));
        metronomeLabel.setText("Metronome");

        // Holds every page's widgets in one node, so scrolling or repositioning this group moves
        // all pages together. It stays hidden until setActive(true).
        settingsGroup = host.layoutScale.addNode(30);
        settingsGroup.setVisible(false);
        settingsGroup.arrange();

        // Nineteen drawables: left, middle and right pieces for six states (closed, open, item
        // off/on, last item off/on), then the scrollbar. The same array is passed to all four
        // dropdowns.
        DrawableIds dropdownIds[] = {
                DrawableIds.pulldown_control_closed_l,
                DrawableIds.pulldown_control_closed_m,
                DrawableIds.pulldown_control_closed_r,

                DrawableIds.pulldown_control_open_l,
                DrawableIds.pulldown_control_open_m,
                DrawableIds.pulldown_control_open_r,

                DrawableIds.pulldown_item_off_l,
                DrawableIds.pulldown_item_off_m,
                DrawableIds.pulldown_item_off_r,

                DrawableIds.pulldown_item_on_l,
                DrawableIds.pulldown_item_on_m,
                DrawableIds.pulldown_item_on_r,

                DrawableIds.pulldown_lastitem_off_l,
                DrawableIds.pulldown_lastitem_off_m,
                DrawableIds.pulldown_lastitem_off_r,

                DrawableIds.pulldown_lastitem_on_l,
                DrawableIds.pulldown_lastitem_on_m,
                DrawableIds.pulldown_lastitem_on_r,

                DrawableIds.scrollbar
        };

        // One board per tab. Vertical line lengths are later derived from these boards' heights.
        Sprite backgrounds[] = new Sprite[SetupTab.values().length];

        backgrounds[0] = settingsGroup.addSprite(20, DrawableIds.setup_board);
        backgrounds[1] = settingsGroup.addSprite(20, DrawableIds.setup_board);
        backgrounds[2] = settingsGroup.addSprite(20, DrawableIds.setup_board);
        backgrounds[3] = settingsGroup.addSprite(20, DrawableIds.setup_board);

        // Places board i at x = i × layout width and at the tabGroup's top y. For example, with a
        // width of 1280, board 3 starts at x 3840, the left edge of the fourth page.
        for (SetupTab tab: SetupTab.values()) {
            int index = tab.ordinal();

            backgrounds[index].setAlignment(Alignment.TOP_LEFT);
            backgrounds[index].pin();
            backgrounds[index].setPosition(new Point(index * host.layoutScale.size.width, tabGroup.bounds().origin.y));
            backgrounds[index].unpin();
        }

        // general

        float GRID_X = SetupTab.General.ordinal() * host.layoutScale.size.width;
        // GRID_X is the left edge of the page being built. It is reassigned before each page
        // section, and every widget adds it to its x. LINE_SCALE multiplies a board's height to
        // get a vertical divider's length.
        float LINE_SCALE = EnumUtils.floatOf(DimenIds.lg);

        Label generalHeadline = settingsGroup.addLabel(30, host.layoutScale.findLabel("largeFont"));
        generalHeadline.setAlignment(Alignment.CENTER);
        // Headlines on every page are centred at GRID_X plus half a page width, at 90% of the
        // tabGroup's top y.
        generalHeadline.setPosition(new Point(GRID_X + host.layoutScale.size.width / 2, tabGroup.bounds().origin.y * 0.9f));
        generalHeadline.setAlign(Paint.Align.CENTER);
        generalHeadline.setColor(Painter.colorFromHex(0xebfbff));
        generalHeadline.setText("General Settings");

        // Each page gets two full-width horizontal rules, at 88% and 20% of the tabGroup top.
        // Their height is 85% of the sprite's own height, and they are drawn at half scale.
        Sprite horizontalLine1 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine1.setAlignment(Alignment.CENTER);
        horizontalLine1.setSize(new Size(tabGroup.bounds().size.width, horizontalLine1.getSize().height * 0.85f));
        horizontalLine1.setPosition(new Point(GRID_X, tabGroup.bounds().origin.y * 0.88f));
        horizontalLine1.setScale(0.5f);

        Sprite horizontalLine2 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine2.setAlignment(Alignment.CENTER);
        horizontalLine2.setSize(new Size(tabGroup.bounds().size.width, horizontalLine2.getSize().height * 0.85f));
        horizontalLine2.setPosition(new Point(GRID_X, tabGroup.bounds().origin.y * 0.20f));
        horizontalLine2.setScale(0.5f);

        Sprite verticalLine2 = settingsGroup.addSprite(21, DrawableIds.setup_line_vertical);
        verticalLine2.setAlignment(Alignment.CENTER);
        // A vertical divider at ordinal + 0.5 page widths is centred on this tab's page. Its
        // length is the General board height times LINE_SCALE.
        verticalLine2.setSize(new Size(verticalLine2.getSize().width, backgrounds[SetupTab.General.ordinal()].getSize().height * LINE_SCALE));
        verticalLine2.setPosition(new Point((SetupTab.General.ordinal() + 0.5f) * host.layoutScale.size.width, tabGroup.bounds().origin.y * 0.205f));
        verticalLine2.setScale(0.5f);

        // label : UI

        Label audio = settingsGroup.addLabel(30, host.layoutScale.findLabel("largeFont"));
        audio.setAlignment(Alignment.CENTER);
        audio.setPosition(new Point(EnumUtils.rectOf(DimenIds.lV).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lV).origin.y));
        audio.setAlign(Paint.Align.LEFT);
        audio.setColor(Painter.colorFromHex(0xebfbff));
        audio.setText("User Interface");

        // label : AUDIO

        Label ui = settingsGroup.addLabel(30, host.layoutScale.findLabel("largeFont"));
        ui.setAlignment(Alignment.CENTER);
        ui.setPosition(new Point(EnumUtils.rectOf(DimenIds.lW).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lW).origin.y));
        ui.setAlign(Paint.Align.LEFT);
        ui.setColor(Painter.colorFromHex(0xebfbff));
        ui.setText("Audio");

        // label : polyphony

        Label polyphony = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        polyphony.setAlignment(Alignment.CENTER);
        polyphony.setPosition(new Point(EnumUtils.rectOf(DimenIds.lE).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lE).origin.y));
        polyphony.setSize(EnumUtils.rectOf(DimenIds.lE).size);
        polyphony.setAlign(Paint.Align.LEFT);
        polyphony.setColor(Painter.colorFromHex(0xebfbff));
        polyphony.setText("Polyphony: ");

        // dropdown : polyphony

        polyphonyDropdown = settingsGroup.addDropdown(31, dropdownIds);
        polyphonyDropdown.setAlignment(Alignment.CENTER);
        polyphonyDropdown.setSize(EnumUtils.sizeOf(DimenIds.aa));
        polyphonyDropdown.setItemSize(EnumUtils.sizeOf(DimenIds.ab));
        polyphonyDropdown.setPosition(new Point(EnumUtils.pointOf(DimenIds.lp).x + GRID_X, EnumUtils.pointOf(DimenIds.lp).y));
        polyphonyDropdown.setTextOffset(EnumUtils.pointOf(DimenIds.ak));
        polyphonyDropdown.setFont(host.layoutScale.findLabel("mediumFont"));
        polyphonyDropdown.setColor(pulldownColor);
        polyphonyDropdown.setHeadOffset(EnumUtils.pointOf(DimenIds.am));
        polyphonyDropdown.setItemOffset(EnumUtils.pointOf(DimenIds.an));

        // Takes the first five entries of host.polyphonyLevels. handleDropdownTap maps a chosen
        // index back into the same array, so item order and level order must stay aligned, and the
        // array needs at least five entries.
        String polyphonyStrings[] = new String[5];

        for (int i = 0; i < 5; i++) {
            polyphonyStrings[i] = Integer.toString(host.polyphonyLevels[i]);
        }

        polyphonyDropdown.setItems(polyphonyStrings);

        // label : orientation

        Label orientationLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        orientationLabel.setAlignment(Alignment.CENTER);
        orientationLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.lX).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lX).origin.y));
        orientationLabel.setSize(EnumUtils.rectOf(DimenIds.lX).size);
        orientationLabel.setAlign(Paint.Align.LEFT);
        orientationLabel.setColor(Painter.colorFromHex(0xebfbff));
        orientationLabel.setText("Screen orientation:");

        // dropdown : orientation

        orientationDropdown = settingsGroup.addDropdown(31, dropdownIds);
        orientationDropdown.setAlignment(Alignment.CENTER);
        orientationDropdown.setSize(EnumUtils.sizeOf(DimenIds.aa));
        orientationDropdown.setItemSize(EnumUtils.sizeOf(DimenIds.ab));
        orientationDropdown.setPosition(new Point(EnumUtils.pointOf(DimenIds.lq).x + GRID_X, EnumUtils.pointOf(DimenIds.lq).y));
        orientationDropdown.setTextOffset(EnumUtils.pointOf(DimenIds.ak));
        orientationDropdown.setFont(host.layoutScale.findLabel("mediumFont"));
        orientationDropdown.setColor(pulldownColor);
        orientationDropdown.setHeadOffset(EnumUtils.pointOf(DimenIds.am));
        orientationDropdown.setItemOffset(EnumUtils.pointOf(DimenIds.an));

        // Item index is used directly as an index into Presets.all() in handleDropdownTap, so the
        // order here must match that preset order.
        String orientationStrings[] = {"Normal", "Reversed"};
        orientationDropdown.setItems(orientationStrings);

        // Checkbox frame btn_checkbox_1 is shown when checked. handleTap tests this box against
        // its bounds scaled by 1.3 around the centre, so the touch target is larger than the
        // drawing.
        attackCheckbox = settingsGroup.addCheckbox(30, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
        attackCheckbox.setFrame(DrawableIds.btn_checkbox_1, ButtonFrame.CHECKED);
        attackCheckbox.setSize(EnumUtils.rectOf(DimenIds.iu).size);
        attackCheckbox.setPosition(new Point(EnumUtils.pointOf(DimenIds.lr).x + GRID_X, EnumUtils.pointOf(DimenIds.lr).y));
        attackCheckbox.setFont(mediumFont);
        attackCheckbox.setText("Keep attack/release times");

        // A checkbox with no frame image, used as a push button. Tapping it only opens a
        // confirmation dialog from handleTap; the reset itself is not done in this class.
        defaultsButton = settingsGroup.addCheckbox(30, Layout.BUTTON - 1, null);
        defaultsButton.setPosition(new Point(EnumUtils.pointOf(DimenIds.lt).x + GRID_X, EnumUtils.pointOf(DimenIds.lt).y));
        defaultsButton.setValue(0);
        defaultsButton.setFont(host.layoutScale.findLabel("mediumFont"));
        defaultsButton.setText("Default");
        defaultsButton.setSize(EnumUtils.sizeOf(DimenIds.ij));
        defaultsButton.setColor(Painter.colorFromHex(0));

        // Appends the package's versionName to a fixed title. The label is anchored bottom-right
        // and drawn at 0.6 scale.
        String versionString = host.packageInfo.versionName;
        versionLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        versionLabel.setAlignment(Alignment.BOTTOM_RIGHT);
        versionLabel.setPosition(new Point(GRID_X + EnumUtils.rectOf(DimenIds.lY).origin.x, EnumUtils.rectOf(DimenIds.lY).origin.y));
        versionLabel.setSize(EnumUtils.rectOf(DimenIds.lY).size);
        versionLabel.setAlign(Paint.Align.RIGHT);
        versionLabel.setColor(Painter.colorFromHex(0xebfbff));
        versionLabel.setScale(0.6f);
        versionLabel.setText(String.format("Music Studio %s", versionString));

        // keyboard

        GRID_X = SetupTab.Keyboard.ordinal() * host.layoutScale.size.width;

        // The Keyboard page starts here; GRID_X now holds that page's left edge, so all following
        // x values shift one tab position further.
        Label keyboardHeadline = settingsGroup.addLabel(30, host.layoutScale.findLabel("largeFont"));
        keyboardHeadline.setAlignment(Alignment.CENTER);
        keyboardHeadline.setPosition(new Point(GRID_X + host.layoutScale.size.width / 2, tabGroup.bounds().origin.y * 0.9f));
        keyboardHeadline.setAlign(Paint.Align.CENTER);
        keyboardHeadline.setColor(Painter.colorFromHex(0xebfbff));
        keyboardHeadline.setText("Keyboard Settings");

        Sprite horizontalLine3 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine3.setAlignment(Alignment.CENTER);
        horizontalLine3.setSize(new Size(tabGroup.bounds().size.width, horizontalLine3.getSize().height * 0.85f));
        horizontalLine3.setPosition(new Point(GRID_X, tabGroup.bounds().origin.y * 0.88f));
        horizontalLine3.setScale(0.5f);

        Sprite horizontalLine4 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine4.setAlignment(Alignment.CENTER);
        horizontalLine4.setSize(new Size(tabGroup.bounds().size.width, horizontalLine4.getSize().height * 0.85f));
        horizontalLine4.setPosition(new Point(GRID_X, tabGroup.bounds().origin.y * 0.20f));
        horizontalLine4.setScale(0.5f);

        Sprite horizontalLine5 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine5.setAlignment(Alignment.CENTER);
        // A shorter rule, about 40% of the tab width (width / 2.52), placed right of centre at 55%
        // of the tabGroup top. Its height is taken from horizontalLine2, which uses the same
        // drawable.
        horizontalLine5.setSize(new Size(tabGroup.bounds().size.width / 2.52f, horizontalLine2.getSize().height * 0.85f));
        horizontalLine5.setPosition(new Point(tabGroup.bounds().size.width/1.657f + GRID_X, tabGroup.bounds().origin.y * 0.55f));
        horizontalLine5.setScale(0.5f);

        Sprite verticalLine4 = settingsGroup.addSprite(21, DrawableIds.setup_line_vertical);
        verticalLine4.setAlignment(Alignment.CENTER);
        verticalLine4.setSize(new Size(verticalLine4.getSize().width, backgrounds[SetupTab.Keyboard.ordinal()].getSize().height * LINE_SCALE));
        // The divider sits 60% of the way across the Keyboard page: (ordinal + 0.6) × width. With
        // width 1280 and ordinal 1 that is x 2048.
        verticalLine4.setPosition(new Point((SetupTab.Keyboard.ordinal() + 0.6f) * host.layoutScale.size.width, tabGroup.bounds().origin.y * 0.205f));
        verticalLine4.setScale(0.5f);

        // The four keyboard checkboxes toggle fields of host.songStore rather than
        // host.settingsChanged, and each tap saves preferences immediately.
        velocityCheckbox = settingsGroup.addCheckbox(30, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
        velocityCheckbox.setFrame(DrawableIds.btn_checkbox_1, ButtonFrame.CHECKED);
        velocityCheckbox.setSize(EnumUtils.rectOf(DimenIds.iu).size);
        velocityCheckbox.setPosition(new Point(EnumUtils.pointOf(DimenIds.lu).x + GRID_X, EnumUtils.pointOf(DimenIds.lu).y));
        velocityCheckbox.setFont(mediumFont);
        velocityCheckbox.setText("Velocity control");

        snapCheckbox = settingsGroup.addCheckbox(30, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
        snapCheckbox.setFrame(DrawableIds.btn_checkbox_1, ButtonFrame.CHECKED);
        snapCheckbox.setSize(EnumUtils.rectOf(DimenIds.iu).size);
        snapCheckbox.setPosition(new Point(EnumUtils.pointOf(DimenIds.lv).x + GRID_X, EnumUtils.pointOf(DimenIds.lv).y));
        snapCheckbox.setFont(mediumFont);
        snapCheckbox.setText("Snap to white keys");

        touchBetweenKeysCheckbox = settingsGroup.addCheckbox(30, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
        touchBetweenKeysCheckbox.setFrame(DrawableIds.btn_checkbox_1, ButtonFrame.CHECKED);
        touchBetweenKeysCheckbox.setSize(EnumUtils.rectOf(DimenIds.iu).size);
        touchBetweenKeysCheckbox.setPosition(new Point(EnumUtils.pointOf(DimenIds.lw).x + GRID_X, EnumUtils.pointOf(DimenIds.lw).y));
        touchBetweenKeysCheckbox.setFont(mediumFont);
        touchBetweenKeysCheckbox.setText("Allow touches between black keys");

        germanLabelsCheckbox = settingsGroup.addCheckbox(30, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
        germanLabelsCheckbox.setFrame(DrawableIds.btn_checkbox_1, ButtonFrame.CHECKED);
        germanLabelsCheckbox.setSize(EnumUtils.rectOf(DimenIds.iu).size);
        germanLabelsCheckbox.setPosition(new Point(EnumUtils.pointOf(DimenIds.lx).x + GRID_X, EnumUtils.pointOf(DimenIds.lx).y));
        germanLabelsCheckbox.setFont(mediumFont);
        germanLabelsCheckbox.setText("German key labeling (C D E F G A H)");

        Label autoQuant = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        autoQuant.setAlignment(Alignment.CENTER);
        autoQuant.setPosition(new Point(EnumUtils.rectOf(DimenIds.mb).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.mb).origin.y));
        autoQuant.setSize(EnumUtils.rectOf(DimenIds.mb).size);
        autoQuant.setAlign(Paint.Align.LEFT);
        autoQuant.setColor(Painter.colorFromHex(0xebfbff));
        autoQuant.setText("Auto quantization");

        // The LCD backdrop is on layer 29, under the value label (30) and its shadow label (31).
        // The minus and plus sprites beside it step the quantisation value in handleTap.
        Sprite quantBg = settingsGroup.addSprite(29, DrawableIds.lcd);
        quantBg.setAlignment(Alignment.CENTER);
        quantBg.setPosition(new Point(EnumUtils.pointOf(DimenIds.ly).x + GRID_X, EnumUtils.pointOf(DimenIds.ly).y));

        quantMinus = settingsGroup.addSprite(30, DrawableIds.btn_minus_0);
        quantMinus.setAlignment(Alignment.CENTER);
        quantMinus.setPosition(new Point(EnumUtils.pointOf(DimenIds.lz).x + GRID_X, EnumUtils.pointOf(DimenIds.lz).y));

        quantPlus = settingsGroup.addSprite(30, DrawableIds.btn_plus_0);
        quantPlus.setAlignment(Alignment.CENTER);
        quantPlus.setPosition(new Point(EnumUtils.pointOf(DimenIds.lA).x + GRID_X, EnumUtils.pointOf(DimenIds.lA).y));

        quantValue = settingsGroup.addLabel(30, host.layoutScale.findLabel("lcdFont"));
        quantValue.setAlignment(Alignment.CENTER);
        quantValue.setPosition(new Point(EnumUtils.rectOf(DimenIds.mc).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.mc).origin.y));
        quantValue.setSize(EnumUtils.rectOf(DimenIds.mc).size);
        quantValue.setAlign(Paint.Align.CENTER);
        quantValue.setTextSize(EnumUtils.floatOf(DimenIds.ay));
        quantValue.setColor(Painter.colorFromHex(0xaaaaaa));
        // The main value label is scaled to 0.15, while its shadow copy below keeps the default
        // scale. Both share the same rect and text size.
        quantValue.setScale(0.15f);

        quantValueShadow = settingsGroup.addLabel(31, host.layoutScale.findLabel("lcdFont"));
        quantValueShadow.setAlignment(Alignment.CENTER);
        quantValueShadow.setPosition(new Point(EnumUtils.rectOf(DimenIds.mc).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.mc).origin.y));
        quantValueShadow.setSize(EnumUtils.rectOf(DimenIds.mc).size);
        quantValueShadow.setAlign(Paint.Align.CENTER);
        quantValueShadow.setTextSize(EnumUtils.floatOf(DimenIds.ay));
        quantValueShadow.setColor(Painter.colorFromHex(0xaaaaaa));

        Label transpose = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        transpose.setAlignment(Alignment.CENTER);
        transpose.setPosition(new Point(EnumUtils.rectOf(DimenIds.lZ).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lZ).origin.y));
        transpose.setSize(EnumUtils.rectOf(DimenIds.lZ).size);
        transpose.setAlign(Paint.Align.LEFT);
        transpose.setColor(Painter.colorFromHex(0xebfbff));
        transpose.setText("Transposition");

        Sprite transposeBg = settingsGroup.addSprite(29, DrawableIds.lcd);
        transposeBg.setAlignment(Alignment.CENTER);
        transposeBg.setPosition(new Point(EnumUtils.pointOf(DimenIds.lB).x + GRID_X, EnumUtils.pointOf(DimenIds.lB).y));

        transposeMinus = settingsGroup.addSprite(30, DrawableIds.btn_minus_0);
        transposeMinus.setAlignment(Alignment.CENTER);
        transposeMinus.setPosition(new Point(EnumUtils.pointOf(DimenIds.lC).x + GRID_X, EnumUtils.pointOf(DimenIds.lC).y));

        transposePlus = settingsGroup.addSprite(30, DrawableIds.btn_plus_0);
        transposePlus.setAlignment(Alignment.CENTER);
        transposePlus.setPosition(new Point(EnumUtils.pointOf(DimenIds.lD).x + GRID_X, EnumUtils.pointOf(DimenIds.lD).y));

        transposeValue = settingsGroup.addLabel(30, host.layoutScale.findLabel("lcdFont"));
        // Bottom-right alignment with right text alignment keeps the digits' right edge fixed as
        // the number's width changes.
        transposeValue.setAlignment(Alignment.BOTTOM_RIGHT);
        transposeValue.setPosition(new Point(EnumUtils.rectOf(DimenIds.ma).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.ma).origin.y));
        transposeValue.setSize(EnumUtils.rectOf(DimenIds.ma).size);
        transposeValue.setAlign(Paint.Align.RIGHT);
        transposeValue.setTextSize(EnumUtils.floatOf(DimenIds.ay));
        transposeValue.setColor(Painter.colorFromHex(0xaaaaaa));
        transposeValue.setScale(0.15f);
        transposeValue.setText("888");

        transposeValueShadow = settingsGroup.addLabel(31, host.layoutScale.findLabel("lcdFont"));
        transposeValueShadow.setAlignment(Alignment.BOTTOM_RIGHT);
        transposeValueShadow.setPosition(new Point(GRID_X + EnumUtils.rectOf(DimenIds.ma).origin.x, EnumUtils.rectOf(DimenIds.ma).origin.y));
        transposeValueShadow.setSize(EnumUtils.rectOf(DimenIds.ma).size);
        transposeValueShadow.setAlign(Paint.Align.RIGHT);
        transposeValueShadow.setTextSize(EnumUtils.floatOf(DimenIds.ay));
        transposeValueShadow.setColor(Painter.colorFromHex(0xaaaaaa));

        // pitch

        GRID_X = SetupTab.Pitch.ordinal() * host.layoutScale.size.width;

        // The Pitch page starts here. It holds the accelerometer knob, two axis sliders, the
        // record-mode dropdown and their checkboxes.
        Label pitchHeadline = settingsGroup.addLabel(30, host.layoutScale.findLabel("largeFont"));
        pitchHeadline.setAlignment(Alignment.CENTER);
        pitchHeadline.setPosition(new Point(GRID_X + host.layoutScale.size.width / 2, tabGroup.bounds().origin.y * 0.9f));
        pitchHeadline.setAlign(Paint.Align.CENTER);
        pitchHeadline.setColor(Painter.colorFromHex(0xebfbff));
        pitchHeadline.setText("Pitch configuration");

        Sprite horizontalLine6 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine6.setAlignment(Alignment.CENTER);
        horizontalLine6.setSize(new Size(tabGroup.bounds().size.width, horizontalLine3.getSize().height * 0.85f));
        horizontalLine6.setPosition(new Point(GRID_X, tabGroup.bounds().origin.y * 0.88f));
        horizontalLine6.setScale(0.5f);

        Sprite horizontalLine7 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine7.setAlignment(Alignment.CENTER);
        horizontalLine7.setSize(new Size(tabGroup.bounds().size.width, horizontalLine4.getSize().height * 0.85f));
        horizontalLine7.setPosition(new Point(GRID_X, tabGroup.bounds().origin.y * 0.20f));
        horizontalLine7.setScale(0.5f);

        Sprite horizontalLine8 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine8.setAlignment(Alignment.CENTER);
        // A rule about 60% of the tab width (width / 1.67), centred at 40% of the width, at 40% of
        // the tabGroup top.
        horizontalLine8.setSize(new Size(tabGroup.bounds().size.width / 1.67f, horizontalLine2.getSize().height * 0.85f));
        horizontalLine8.setPosition(new Point(tabGroup.bounds().size.width / 2.5f + GRID_X, tabGroup.bounds().origin.y * 0.40f));
        horizontalLine8.setScale(0.5f);

        Sprite verticalLine1 = settingsGroup.addSprite(21, DrawableIds.setup_line_vertical);
        verticalLine1.setAlignment(Alignment.CENTER);
        verticalLine1.setSize(new Size(verticalLine4.getSize().width, backgrounds[SetupTab.Pitch.ordinal()].getSize().height * LINE_SCALE));
        // Two dividers at 20% and 40% across the Pitch page, both using the Pitch board's height
        // times LINE_SCALE.
        verticalLine1.setPosition(new Point((SetupTab.Pitch.ordinal() + 0.2f) * host.layoutScale.size.width, tabGroup.bounds().origin.y * 0.205f));
        verticalLine1.setScale(0.5f);

        Sprite verticalLine3 = settingsGroup.addSprite(21, DrawableIds.setup_line_vertical);
        verticalLine3.setAlignment(Alignment.CENTER);
        verticalLine3.setSize(new Size(verticalLine4.getSize().width, backgrounds[SetupTab.Pitch.ordinal()].getSize().height * LINE_SCALE));
        verticalLine3.setPosition(new Point((SetupTab.Pitch.ordinal() + 0.4f) * host.layoutScale.size.width, tabGroup.bounds().origin.y * 0.205f));
        verticalLine3.setScale(0.5f);

        Label semitoneLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        semitoneLabel.setAlignment(Alignment.CENTER);
        semitoneLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.lF).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lF).origin.y));
        semitoneLabel.setAlign(Paint.Align.LEFT);
        semitoneLabel.setColor(Painter.colorFromHex(0xebfbff));
        semitoneLabel.setText("Semitones");

        Label sensitivityLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        sensitivityLabel.setAlignment(Alignment.CENTER);
        sensitivityLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.lH).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lH).origin.y));
        sensitivityLabel.setAlign(Paint.Align.LEFT);
        sensitivityLabel.setColor(Painter.colorFromHex(0xebfbff));
        sensitivityLabel.setText("Sensitivity");

        Label controlLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        controlLabel.setAlignment(Alignment.CENTER);
        controlLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.lI).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lI).origin.y));
        controlLabel.setAlign(Paint.Align.LEFT);
        controlLabel.setColor(Painter.colorFromHex(0xebfbff));
        controlLabel.setText("Accelerometer Control");

        Label recordLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        recordLabel.setAlignment(Alignment.CENTER);
        recordLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.lJ).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lJ).origin.y));
        recordLabel.setAlign(Paint.Align.LEFT);
        recordLabel.setColor(Painter.colorFromHex(0xebfbff));
        recordLabel.setText("Record mode:");

        Label axisLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        axisLabel.setAlignment(Alignment.CENTER);
        axisLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.lK).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lK).origin.y));
        axisLabel.setAlign(Paint.Align.LEFT);
        axisLabel.setColor(Painter.colorFromHex(0xebfbff));
        axisLabel.setText("Axis");

        // The Off, X and Y captions surround the knob. Tapping the knob in handleTap cycles the
        // mode None → AccelX → AccelY → None.
        offLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("smallFont"));
        offLabel.setAlignment(Alignment.CENTER);
        offLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.lL).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lL).origin.y));
        offLabel.setAlign(Paint.Align.LEFT);
        offLabel.setColor(Painter.colorFromHex(0xebfbff));
        offLabel.setText("Off");

        xLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("smallFont"));
        xLabel.setAlignment(Alignment.CENTER);
        xLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.lN).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lN).origin.y));
        xLabel.setAlign(Paint.Align.LEFT);
        xLabel.setColor(Painter.colorFromHex(0xebfbff));
        xLabel.setText("X");

        yLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("smallFont"));
        yLabel.setAlignment(Alignment.CENTER);
        yLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.lO).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.lO).origin.y));
        yLabel.setAlign(Paint.Align.LEFT);
        yLabel.setColor(Painter.colorFromHex(0xebfbff));
        yLabel.setText("Y");

        // slider backgrounds

        Sprite xHandleBg = settingsGroup.addSprite(30, DrawableIds.slider_background);
        xHandleBg.setAlignment(Alignment.CENTER);
        xHandleBg.setPosition(new Point(EnumUtils.pointOf(DimenIds.lP).x + GRID_X, EnumUtils.pointOf(DimenIds.lP).y));
        // The slider background takes both its centre point and its size from the same lP entry.
        // The volume slider on the Metronome page reuses lP for its background.
        xHandleBg.setSize(EnumUtils.sizeOf(DimenIds.lP));

        Sprite yHandleBg = settingsGroup.addSprite(30, DrawableIds.slider_background);
        yHandleBg.setAlignment(Alignment.CENTER);
        yHandleBg.setPosition(new Point(EnumUtils.pointOf(DimenIds.lQ).x + GRID_X, EnumUtils.pointOf(DimenIds.lQ).y));
        yHandleBg.setSize(EnumUtils.sizeOf(DimenIds.lQ));

        // slider : x axis
        sliderX = settingsGroup.addSlider(31, DrawableIds.slider_vertical);
        // The X-axis slider uses 24 steps, a minimum of 1 and a sensitivity equal to its step
        // count. applySlider copies its value to settingsChanged.accelX.
        sliderX.setVertical();
        sliderX.setTrackSize(EnumUtils.sizeOf(DimenIds.eK));
        sliderX.setAlignment(Alignment.CENTER_LEFT);
        sliderX.setSize(EnumUtils.rectOf(DimenIds.md).size);
        sliderX.setPosition(new Point(EnumUtils.rectOf(DimenIds.md).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.md).origin.y));
        sliderX.setHandleSize(new Size(EnumUtils.floatOf(DimenIds.au), sliderX.getSize().height * EnumUtils.floatOf(DimenIds.av)));
        sliderX.steps = 24;
        sliderX.setMin(1);
        sliderX.setSensitivity(sliderX.steps);

        // slider : y axis
        sliderY = settingsGroup.addSlider(31, DrawableIds.slider_vertical);
        // The Y-axis slider sets a minimum of 1.15 and a sensitivity of 5, but no step count.
        // applySlider copies its value to settingsChanged.accelY.
        sliderY.setVertical();
        sliderY.setTrackSize(EnumUtils.sizeOf(DimenIds.eK));
        sliderY.setAlignment(Alignment.CENTER_LEFT);
        sliderY.setSize(EnumUtils.rectOf(DimenIds.me).size);
        sliderY.setPosition(new Point(EnumUtils.rectOf(DimenIds.me).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.me).origin.y));
        sliderY.setHandleSize(new Size(EnumUtils.floatOf(DimenIds.au), sliderY.getSize().height * EnumUtils.floatOf(DimenIds.av)));
        sliderY.setMin(1.15f);
        sliderY.setSensitivity(5);
        sliderY.setStyle(SliderStyle.DEFAULT);

        // accel knob
        knob = settingsGroup.addSprite(30, DrawableIds.knob);
        // Only the knob's size and centre are set, and its alignment is left as the sprite's own
        // default.
        knob.setSize(EnumUtils.sizeOf(DimenIds.R));
        knob.setPosition(new Point(EnumUtils.pointOf(DimenIds.mj).x + GRID_X, EnumUtils.pointOf(DimenIds.mj).y));

        // Unlike the other checkboxes, this and the next one also get a DISABLED frame
        // (btn_checkbox_2), as does countInOnlyCheckbox.
        invertAxisCheckbox = settingsGroup.addCheckbox(30, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
        invertAxisCheckbox.setFrame(DrawableIds.btn_checkbox_1, ButtonFrame.CHECKED);
        invertAxisCheckbox.setFrame(DrawableIds.btn_checkbox_2, ButtonFrame.DISABLED);
        invertAxisCheckbox.setPosition(new Point(EnumUtils.pointOf(DimenIds.mg).x + GRID_X, EnumUtils.pointOf(DimenIds.mg).y));
        invertAxisCheckbox.setFont(mediumFont);
        invertAxisCheckbox.setSize(EnumUtils.rectOf(DimenIds.iu).size);
        invertAxisCheckbox.setText("Invert axis");

        adaptiveCheckbox = settingsGroup.addCheckbox(30, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
        adaptiveCheckbox.setFrame(DrawableIds.btn_checkbox_1, ButtonFrame.CHECKED);
        adaptiveCheckbox.setFrame(DrawableIds.btn_checkbox_2, ButtonFrame.DISABLED);
        adaptiveCheckbox.setPosition(new Point(EnumUtils.pointOf(DimenIds.mh).x + GRID_X, EnumUtils.pointOf(DimenIds.mh).y));
        adaptiveCheckbox.setFont(mediumFont);
        adaptiveCheckbox.setSize(EnumUtils.rectOf(DimenIds.iu).size);
        adaptiveCheckbox.setText("Adaptive calibration");

        // the 1920x1080 layout uses larger dropdown metrics
        boolean largeSelect = host.resolution == Resolution.s1920x1080;

        // The only dropdown on layer 32; the others are built on 31. Its item size and offsets
        // switch to the larger metrics when largeSelect is true.
        overwriteDropdown = settingsGroup.addDropdown(32, dropdownIds);
        overwriteDropdown.setAlignment(Alignment.CENTER);
        overwriteDropdown.setSize(EnumUtils.sizeOf(DimenIds.aa));
        if (largeSelect) {
            overwriteDropdown.setItemSize(EnumUtils.sizeOf(DimenIds.Z));
        } else {
            overwriteDropdown.setItemSize(EnumUtils.sizeOf(DimenIds.ab));
        }
        overwriteDropdown.setPosition(new Point(EnumUtils.pointOf(DimenIds.mf).x + GRID_X, EnumUtils.pointOf(DimenIds.mf).y));
        overwriteDropdown.setTextOffset(EnumUtils.pointOf(DimenIds.ak));
        overwriteDropdown.setFont(host.layoutScale.findLabel("mediumFont"));
        overwriteDropdown.setColor(pulldownColor);
        if (largeSelect) {
            overwriteDropdown.setHeadOffset(EnumUtils.pointOf(DimenIds.al));
            overwriteDropdown.setItemOffset(EnumUtils.pointOf(DimenIds.ao));
        } else {
            overwriteDropdown.setHeadOffset(EnumUtils.pointOf(DimenIds.am));
            overwriteDropdown.setItemOffset(EnumUtils.pointOf(DimenIds.an));
        }

        // Index 0 ("Overwrite") sets settingsChanged.overwrite to true, and index 1 sets it to
        // false.
        String overwriteStrings[] = {"Overwrite", "Overdub"};
        overwriteDropdown.setItems(overwriteStrings);

        recordDefaultsButton = settingsGroup.addCheckbox(30, Layout.BUTTON - 1, null);
        // Uses the same lt point as defaultsButton, but the different GRID_X places it on the
        // Pitch page. handleTap tests defaultsButton first in its chain.
        recordDefaultsButton.setPosition(new Point(GRID_X + EnumUtils.pointOf(DimenIds.lt).x, EnumUtils.pointOf(DimenIds.lt).y));
        recordDefaultsButton.setValue(1);
        recordDefaultsButton.setFont(host.layoutScale.findLabel("mediumFont"));
        recordDefaultsButton.setSize(EnumUtils.sizeOf(DimenIds.ij));
        recordDefaultsButton.setText("Default");
        recordDefaultsButton.setColor(Painter.colorFromHex(0));

        // metronome

        GRID_X = SetupTab.Metronome.ordinal() * host.layoutScale.size.width;

        // The Metronome page starts here, with the volume slider and the count-in controls.
        Label metronomeHeadline = settingsGroup.addLabel(30, host.layoutScale.findLabel("largeFont"));
        metronomeHeadline.setAlignment(Alignment.CENTER);
        metronomeHeadline.setPosition(new Point(GRID_X + host.layoutScale.size.width / 2, tabGroup.bounds().origin.y * 0.9f));
        metronomeHeadline.setAlign(Paint.Align.CENTER);
        metronomeHeadline.setColor(Painter.colorFromHex(0xebfbff));
        metronomeHeadline.setText("Metronome Settings");

        Sprite horizontalLine11 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine11.setAlignment(Alignment.CENTER);
        horizontalLine11.setSize(new Size(tabGroup.bounds().size.width, horizontalLine3.getSize().height * 0.85f));
        horizontalLine11.setPosition(new Point(GRID_X, tabGroup.bounds().origin.y * 0.88f));
        horizontalLine11.setScale(0.5f);

        Sprite horizontalLine12 = settingsGroup.addSprite(21, DrawableIds.setup_line_horizontal);
        horizontalLine12.setAlignment(Alignment.CENTER);
        horizontalLine12.setSize(new Size(tabGroup.bounds().size.width, horizontalLine4.getSize().height * 0.85f));
        horizontalLine12.setPosition(new Point(GRID_X, tabGroup.bounds().origin.y * 0.20f));
        horizontalLine12.setScale(0.5f);

        Sprite verticalLine6 = settingsGroup.addSprite(21, DrawableIds.setup_line_vertical);
        verticalLine6.setAlignment(Alignment.CENTER);
        verticalLine6.setSize(new Size(verticalLine4.getSize().width, backgrounds[SetupTab.Pitch.ordinal()].getSize().height * LINE_SCALE));
        verticalLine6.setPosition(new Point((SetupTab.Metronome.ordinal() + 0.2f) * host.layoutScale.size.width, tabGroup.bounds().origin.y * 0.205f));
        verticalLine6.setScale(0.5f);

        Label volumeLabel = settingsGroup.addLabel(30, host.layoutScale.findLabel("mediumFont"));
        volumeLabel.setAlignment(Alignment.CENTER);
        volumeLabel.setPosition(new Point(EnumUtils.rectOf(DimenIds.mk).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.mk).origin.y));
        volumeLabel.setAlign(Paint.Align.LEFT);
        volumeLabel.setColor(Painter.colorFromHex(0xebfbff));
        volumeLabel.setText("Volume");

        Sprite volumeBg = settingsGroup.addSprite(30, DrawableIds.slider_background);
        volumeBg.setAlignment(Alignment.CENTER);
        volumeBg.setPosition(new Point(EnumUtils.pointOf(DimenIds.lP).x + GRID_X, EnumUtils.pointOf(DimenIds.lP).y));
        volumeBg.setSize(EnumUtils.sizeOf(DimenIds.lP));

        // The volume slider has a minimum of 0 and a sensitivity of 1. applySlider copies its
        // value into settingsChanged.volume.
        volumeSlider = settingsGroup.addSlider(32, DrawableIds.slider_vertical);
        volumeSlider.setVertical();
        volumeSlider.setTrackSize(EnumUtils.sizeOf(DimenIds.eK));
        volumeSlider.setAlignment(Alignment.CENTER_LEFT);
        volumeSlider.setPosition(new Point(EnumUtils.rectOf(DimenIds.ml).origin.x + GRID_X, EnumUtils.rectOf(DimenIds.ml).origin.y));
        volumeSlider.setSize(EnumUtils.rectOf(DimenIds.ml).size);
        volumeSlider.setHandleSize(new Size(EnumUtils.floatOf(DimenIds.au), volumeSlider.getSize().height * EnumUtils.floatOf(DimenIds.av)));
        volumeSlider.setMin(0);
        volumeSlider.setSensitivity(1);

        // Count-in is off when settingsChanged.countInBars is 0 or less. This checkbox switches
        // between 0 and 1, and the dropdown then picks 1 to 4 bars.
        countInCheckbox = settingsGroup.addCheckbox(30, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
        countInCheckbox.setFrame(DrawableIds.btn_checkbox_1, ButtonFrame.CHECKED);
        countInCheckbox.setSize(EnumUtils.rectOf(DimenIds.iu).size);
        countInCheckbox.setPosition(new Point(EnumUtils.pointOf(DimenIds.mm).x + GRID_X, EnumUtils.pointOf(DimenIds.mm).y));
        countInCheckbox.setFont(mediumFont);
        countInCheckbox.setText("Count in");

        countInDropdown = settingsGroup.addDropdown(31, dropdownIds);
        countInDropdown.setAlignment(Alignment.CENTER);
        countInDropdown.setSize(EnumUtils.sizeOf(DimenIds.aa));
        countInDropdown.setItemSize(EnumUtils.sizeOf(DimenIds.ab));
        countInDropdown.setPosition(new Point(EnumUtils.pointOf(DimenIds.mo).x + GRID_X, EnumUtils.pointOf(DimenIds.mo).y));
        countInDropdown.setTextOffset(EnumUtils.pointOf(DimenIds.ak));
        countInDropdown.setFont(host.layoutScale.findLabel("mediumFont"));
        countInDropdown.setColor(pulldownColor);
        countInDropdown.setHeadOffset(EnumUtils.pointOf(DimenIds.am));
        countInDropdown.setItemOffset(EnumUtils.pointOf(DimenIds.an));

        // Item index plus one gives the bar count: "3 bars" is index 2, which becomes countInBars
        // = 3.
        String countInStrings[] = {"1 bar", "2 bars", "3 bars", "4 bars"};

        countInDropdown.setItems(countInStrings);

        // handleTap toggles this option only while count-in is on (countInBars > 0), and opens the
        // count-in dropdown under the same condition.
        countInOnlyCheckbox = settingsGroup.addCheckbox(30, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
        countInOnlyCheckbox.setFrame(DrawableIds.btn_checkbox_1, ButtonFrame.CHECKED);
        countInOnlyCheckbox.setFrame(DrawableIds.btn_checkbox_2, ButtonFrame.DISABLED);
        countInOnlyCheckbox.setSize(EnumUtils.rectOf(DimenIds.iu).size);
        countInOnlyCheckbox.setPosition(new Point(GRID_X + EnumUtils.pointOf(DimenIds.mn).x, EnumUtils.pointOf(DimenIds.mn).y));
        countInOnlyCheckbox.setFont(mediumFont);
        countInOnlyCheckbox.setText("Count in only at the beginning of the song");
    }

    /**
     * Shows or hides both groups together, and on each change closes any open dropdown. On
     * activation it jumps straight to currentTab's page without animation.
     */
    public final void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;

            this.rootGroup.setVisible(this.active);
            this.settingsGroup.setVisible(this.active);

            // Runs on both show and hide, so a dropdown left open is closed and dragging is
            // cleared either way.
            this.settingsGroup.refresh();
            resetDropdowns();

            if (this.active) {
                // Example: with width 1280 and currentTab ordinal 2, the group moves to x −2560,
                // bringing the third page to the screen's left edge.
                this.settingsGroup.setPosition(new Point(-currentTab.ordinal()* host.layoutScale.size.width, 0));
                // Clearing the scroll target and velocity stops any scroll left from an earlier
                // animated tab change, so the jump above holds.
                this.settingsGroup.scrollTarget = new Point();
                this.settingsGroup.scrollVelocity = new Point();
            }

            host.layoutScale.enabled = true;
        }
    }

    /**
     * Moves a slider to the current touch and stores its new value in the matching
     * host.settingsChanged field. It is called from both handleTap and handleSliderDrag.
     */
    private void applySlider(Slider slider) {
        // The drag is measured from touch.start to touch.end. handleTap clears each slider's touch
        // start first, so a new touch begins from the slider's current value.
        slider.setTouchStart(host.appInfo.touch.start);
        slider.dragTo(host.appInfo.touch.end);
        host.layoutScale.enabled = true;

        if (slider == volumeSlider) {
            // The volume branch does not set the dirty flag here; handleTap sets it at its end,
            // while handleSliderDrag does not set it for volume.
            host.settingsChanged.volume = volumeSlider.value;
        } else if (slider == sliderX) {
            host.settingsChanged.accelX = sliderX.value;

            // Moving either axis slider while the accelerometer is off switches the mode to AccelY
            // and activates the keyboard, so the change has an effect.
            if (host.settingsChanged.accelMode == AccelMode.None) {
                host.settingsChanged.accelMode = AccelMode.AccelY;
                host.setKeyboardActive(true);
            }

            // dirtyViews is indexed by view id minus one, so the SETUP view uses slot
            // ViewIds.SETUP − 1.
            host.dirtyViews[ViewIds.SETUP-1] = true;
        } else if (slider == sliderY) {
            host.settingsChanged.accelY = sliderY.value;

            if (host.settingsChanged.accelMode == AccelMode.None) {
                host.settingsChanged.accelMode = AccelMode.AccelY;
                host.setKeyboardActive(true);
            }

            host.dirtyViews[ViewIds.SETUP-1] = true;
        }
    }

    /**
     * Applies the item under destination, a point in settingsGroup page coordinates, for whichever
     * dropdown is open. Only the first open one in the order polyphony, overwrite, count-in,
     * orientation is handled. Nothing is closed or saved here.
     */
    private void handleDropdownTap(Point destination) {
        // Polyphony goes straight to the native player singleton instead of into
        // host.settingsChanged.
        Jni.Xound ndk = Jni.Xound.getInstance();

        if (polyphonyDropdown.opened) {
            int index = polyphonyDropdown.indexAt(destination);

            if (index >= 0) {
                // The level comes from the same polyphonyLevels array that filled the items, so
                // item i plays with levels[i] voices.
                ndk.player.setPolyphony(host.polyphonyLevels[index]);
            }
        } else if (overwriteDropdown.opened) {
            int index = overwriteDropdown.indexAt(destination);

            // Item 0 is "Overwrite", so any other item selects overdub. As with the other
            // dropdowns, a negative index (no item under the touch) changes nothing.
            if (index >= 0) {
                host.settingsChanged.overwrite = (index == 0);

                // Choosing a record mode also turns the accelerometer on (AccelY) if it was off,
                // as the axis sliders and checkboxes do.
                if (host.settingsChanged.accelMode == AccelMode.None) {
                    host.settingsChanged.accelMode = AccelMode.AccelY;
                    host.setKeyboardActive(true);
                }
            }
        } else if (countInDropdown.opened) {
            int index = countInDropdown.indexAt(destination);

            if (index >= 0) {
                // Example: "2 bars" is index 1, so countInBars becomes 2.
                host.settingsChanged.countInBars = 1 + index;
            }
        } else if (orientationDropdown.opened) {
            int index = orientationDropdown.indexAt(destination);

            // indexAt returns a negative index when no item is under the point. The array access
            // then throws, and the handler swallows it, so no preset is applied. An index past the
            // end of Presets.all() is ignored the same way.
            try {
                host.settingsChanged.applyPreset(Presets.all()[index]);
            } catch (IndexOutOfBoundsException exception) {
            }
        }

        // Set on every call, whether or not an item was found.
        host.dirtyViews[ViewIds.SETUP-1] = true;
    }

    /**
     * Closes every open dropdown and clears dragging. Polyphony and orientation were raised to
     * zOrder 115 when opened, so they get zOrder 110 and the group is laid out again to re-sort
     * drawing order.
     */
    private void resetDropdowns() {
        if (polyphonyDropdown.opened) {
            polyphonyDropdown.close();
            polyphonyDropdown.zOrder = 110;
            settingsGroup.layout();
        }

        if (countInDropdown.opened) {
            countInDropdown.close();
        }

        if (overwriteDropdown.opened) {
            overwriteDropdown.close();
        }

        if (orientationDropdown.opened) {
            orientationDropdown.close();
            orientationDropdown.zOrder = 110;
            settingsGroup.layout();
        }

        dragging = false;
        // Runs even when no dropdown was open, so callers can use resetDropdowns to clear state
        // unconditionally.
        host.layoutScale.enabled = true;
    }

    /**
     * Handles the start of a touch. Tab buttons are checked first, then an open dropdown, then a
     * single else-if chain over the widgets, so at most one action runs per tap, and earlier
     * entries win where hit areas overlap.
     */
    final void handleTap() {
        TouchEvent touch = host.appInfo.touch;

        // A new touch measures slider drags from the values they have now
        volumeSlider.clearTouchStart();
        sliderX.clearTouchStart();
        sliderY.clearTouchStart();

        // Tab hits return early, so no other widget can react to the same touch.
        for (SetupTab tab: SetupTab.values()) {
            if (tabButtons[tab.ordinal()].bounds().contains(touch.start)) {
                if (tab != currentTab) {
                    // The tab switch and the scroll it starts happen under host.stateLock, so the
                    // other user of the lock sees currentTab and the group position change
                    // together.
                    synchronized (host.stateLock) {
                        currentTab = tab;
                        if (host.settingsChanged.animationsEnabled) {
                            // The animated path scrolls the group to −ordinal × width using the
                            // DimenIds.at value. The other path jumps there and clears any scroll
                            // in progress, as setActive does.
                            settingsGroup.scrollTo(-currentTab.ordinal() * host.layoutScale.size.width,
                                    EnumUtils.floatOf(DimenIds.at));
                        } else {
                            settingsGroup.setPosition(new Point(-currentTab.ordinal() * host.layoutScale.size.width, 0));
                            this.settingsGroup.scrollTarget = new Point();
                            this.settingsGroup.scrollVelocity = new Point();
                        }
                    }

                    host.dirtyViews[ViewIds.SETUP-1] = true;
                }

                // Returning here skips the final dirty flag; that flag is set above only when the
                // tab actually changed.
                return;
            }
        }

        // With a dropdown open, any tap outside the tab bar selects the item under the touch
        // start, closes the dropdown and saves. touch.start is shifted into page coordinates by
        // adding ordinal × layout width.
        if (dragging) {
            handleDropdownTap(new Point(touch.start.x + currentTab.ordinal() * host.layoutScale.size.width, touch.start.y));
            resetDropdowns();
            host.savePreferences();
        } else if (settingsGroup.hitArea(attackCheckbox.bounds().scaledAroundCenter(1.3f)).contains(touch.start) &&
                attackCheckbox.enabled) {
            // Toggles only while the checkbox is enabled. A disabled box lets the touch fall
            // through to the next entries in the chain.
            host.settingsChanged.attack = !host.settingsChanged.attack;
            host.savePreferences();
        } else if (settingsGroup.hitArea(polyphonyDropdown.bounds()).contains(touch.start)) {
            // The dropdown is raised above its neighbours and relaid out before opening, so its
            // item list draws on top. resetDropdowns lowers it again.
            polyphonyDropdown.zOrder = 115;
            settingsGroup.layout();
            polyphonyDropdown.open();
            dragging = true;
        } else if (settingsGroup.hitArea(orientationDropdown.bounds()).contains(touch.start)) {
            orientationDropdown.zOrder = 115;
            settingsGroup.layout();
            orientationDropdown.open();
            dragging = true;
        } else if (settingsGroup.hitArea(defaultsButton.bounds()).contains(touch.start)) {
            // Only asks for confirmation; this branch changes nothing itself.
            host.dialogs.show(AlertType.CONFIRM, "Restore defaults?",
                    "Effects, tracks, the keyboard layout and settings will be set to factory defaults. Please save your song first!");
        } else if (settingsGroup.hitArea(snapCheckbox.bounds().scaledAroundCenter(1.3f)).contains(touch.start)) {
            host.songStore.snap = !host.songStore.snap;
            host.savePreferences();
        } else if (settingsGroup.hitArea(touchBetweenKeysCheckbox.bounds().scaledAroundCenter(1.3f)).contains(touch.start)) {
            host.songStore.fullKeyTouch = !host.songStore.fullKeyTouch;
            host.savePreferences();
        } else if (settingsGroup.hitArea(germanLabelsCheckbox.bounds().scaledAroundCenter(1.3f)).contains(touch.start)) {
            // German labels go through setGerman rather than a direct field write, unlike the
            // other songStore toggles here.
            host.songStore.setGerman(!host.songStore.german);
            host.savePreferences();
        } else if (settingsGroup.hitArea(velocityCheckbox.bounds().scaledAroundCenter(1.3f)).contains(touch.start)) {
            host.songStore.velocity = !host.songStore.velocity;
            // Every toggle, on or off, also sets the velocity source to KeyY.
            host.songStore.velocitySource = AccelMode.KeyY;
            host.savePreferences();
        } else if (settingsGroup.hitArea(transposeMinus.bounds()).contains(touch.start)) {
            // prepareTrackForPlayback runs even when transposition is already at its limit. The
            // value stays within -11..11 semitones, 23 steps in all. Transposition and
            // quantisation changes are saved when the touch is released.
            host.prepareTrackForPlayback();

            if (host.songStore.transpose > -11) {
                host.songStore.transpose--;
            }
        } else if (settingsGroup.hitArea(transposePlus.bounds()).contains(touch.start)) {
            host.prepareTrackForPlayback();

            if (host.songStore.transpose < 11) {
                host.songStore.transpose++;
            }
        } else if (settingsGroup.hitArea(quantMinus.bounds()).contains(touch.start)) {
            // Steps down by halving: 64 → 32 → 16 → 8, then 8 → 0 (off). At 0, or any value
            // between 1 and 7, nothing changes.
            if (host.settingsChanged.quant == 8) {
                host.settingsChanged.setQuant(0);
            } else if (host.settingsChanged.quant > 8) {
                host.settingsChanged.setQuant(host.settingsChanged.quant / 2);
            }
        } else if (settingsGroup.hitArea(quantPlus.bounds()).contains(touch.start)) {
            // Steps up from off to 8, then doubles while below 64: 0 → 8 → 16 → 32 → 64. At 64 or
            // above, nothing changes.
            if (host.settingsChanged.quant == 0) {
                host.settingsChanged.setQuant(8);
            } else if (host.settingsChanged.quant < 64) {
                host.settingsChanged.setQuant(host.settingsChanged.quant * 2);
            }
        } else if (settingsGroup.hitArea(recordDefaultsButton.bounds()).contains(touch.start)) {
            // Accelerometer defaults: AccelY mode, 2 for both axes, no inversion, adaptive
            // calibration on, overdub. Saved when the touch is released.
            host.settingsChanged.accelMode = AccelMode.AccelY;
            host.settingsChanged.accelX = 2;
            host.settingsChanged.accelY = 2;
            host.settingsChanged.invertAxis = false;
            host.settingsChanged.adaptive = true;
            host.settingsChanged.overwrite = false;
        } else if (settingsGroup.hitArea(sliderX.touchArea).contains(touch.start)) {
            applySlider(sliderX);
        } else if (settingsGroup.hitArea(sliderY.touchArea).contains(touch.start)) {
            applySlider(sliderY);
        } else if (settingsGroup.hitArea(knob.bounds()).contains(touch.start)) {
            // Cycles AccelY → None (stopping the accelerometer and its event source), None →
            // AccelX → AccelY. Any other mode is left unchanged by a tap on the knob.
            if (host.settingsChanged.accelMode == AccelMode.AccelY) {
                host.settingsChanged.accelMode = AccelMode.None;
                host.stopAccelerometer();
                Events.accelerometer.stop();
            } else if (host.settingsChanged.accelMode == AccelMode.None) {
                host.settingsChanged.accelMode = AccelMode.AccelX;
                host.checkAxisAssignments();
                host.setKeyboardActive(true);
            } else if (host.settingsChanged.accelMode == AccelMode.AccelX) {
                host.settingsChanged.accelMode = AccelMode.AccelY;
                host.checkAxisAssignments();
                host.setKeyboardActive(true);
            }
        } else if (settingsGroup.hitArea(overwriteDropdown.bounds()).contains(touch.start)) {
            // Unlike the polyphony and orientation dropdowns, its zOrder is not raised before
            // opening.
            overwriteDropdown.open();
            dragging = true;
        } else if (settingsGroup.hitArea(invertAxisCheckbox.bounds().scaledAroundCenter(1.3f)).contains(touch.start)) {
            // Toggling the axis inversion also turns the accelerometer on if it was off, then
            // rechecks axis assignments.
            host.settingsChanged.invertAxis = !host.settingsChanged.invertAxis;
            if (host.settingsChanged.accelMode == AccelMode.None) {
                host.settingsChanged.accelMode = AccelMode.AccelY;
                host.setKeyboardActive(true);
            }

            host.checkAxisAssignments();
            host.dirtyViews[ViewIds.SETUP-1] = true;
        } else if (settingsGroup.hitArea(adaptiveCheckbox.bounds().scaledAroundCenter(1.3f)).contains(touch.start)) {
            host.settingsChanged.adaptive = !host.settingsChanged.adaptive;
            if (host.settingsChanged.accelMode == AccelMode.None) {
                host.settingsChanged.accelMode = AccelMode.AccelY;
                host.setKeyboardActive(true);
            }

            host.checkAxisAssignments();
            host.dirtyViews[ViewIds.SETUP-1] = true;
        } else if (settingsGroup.hitArea(volumeSlider.touchArea).contains(touch.start)) {
            applySlider(volumeSlider);
        } else if (settingsGroup.hitArea(countInDropdown.bounds()).contains(touch.start) &&
                host.settingsChanged.countInBars > 0) {
            // Opens only while count-in is on; otherwise the touch falls through to the checkbox
            // test below.
            countInDropdown.open();
            dragging = true;
        } else if (settingsGroup.hitArea(countInCheckbox.bounds().scaledAroundCenter(1.3f)).contains(touch.start)) {
            // Any count of 1 or more becomes 0 (off), and 0 or less becomes 1 bar. So re-enabling
            // always starts from one bar, whatever count was chosen before.
            host.settingsChanged.countInBars = (host.settingsChanged.countInBars <= 0) ? 1 : 0;
            host.savePreferences();
        } else if (settingsGroup.hitArea(countInOnlyCheckbox.bounds().scaledAroundCenter(1.3f)).contains(touch.start) &&
                host.settingsChanged.countInBars > 0) {
            host.settingsChanged.countInOnly = !host.settingsChanged.countInOnly;
            host.savePreferences();
        }

        // Marks the setup view dirty after every non-tab tap, even if no widget was hit.
        host.dirtyViews[ViewIds.SETUP-1] = true;
    }

    /**
     * Handles a touch move, using touch.end. An open dropdown takes priority over the sliders, and
     * among the sliders volume is tested before X and Y.
     */
    final void handleSliderDrag() {
        TouchEvent touch = host.appInfo.touch;

        if (dragging) {
            // While a dropdown is open, a drag applies the item under the finger on every move,
            // using the same page offset as a tap. Nothing is saved or closed here;
            // that happens on tap or release.
            handleDropdownTap(new Point(touch.end.x + currentTab.ordinal() * host.layoutScale.size.width, touch.end.y));
        } else if (settingsGroup.hitArea(volumeSlider.touchArea).contains(touch.end)) {
            applySlider(volumeSlider);
        } else if (settingsGroup.hitArea(sliderX.touchArea).contains(touch.end)) {
            applySlider(sliderX);
        } else if (settingsGroup.hitArea(sliderY.touchArea).contains(touch.end)) {
            applySlider(sliderY);
        }
    }

    /**
     * On release: a menu request, a dropdown selection, or saving what the tap or slider drag
     * changed.
     */
    final void handleTouchRelease() {
        TouchEvent touch = host.appInfo.touch;

        // A release counts as a menu request when no events are queued and both the start and end
        // of the touch lie below the top of the DimenIds.a rect. This check comes before dropdown
        // handling.
        if (host.appInfo.events.isEmpty() &&
                touch.start.y > EnumUtils.rectOf(DimenIds.a).origin.y &&
                touch.end.y > EnumUtils.rectOf(DimenIds.a).origin.y) {
            host.menuRequested = true;
        } else if (dragging) {
            // Both ends are moved into page coordinates. For example, with width 1280 on tab
            // ordinal 3, a touch at x 200 becomes x 4040, matching the dropdown bounds.
            Point positionStart = new Point(touch.start.x + currentTab.ordinal() * host.layoutScale.size.width, touch.start.y);
            Point positionEnd = new Point(touch.end.x + currentTab.ordinal() * host.layoutScale.size.width, touch.end.y);

            // A selection is accepted on release only when the touch starts inside an open
            // dropdown and ends outside it, on the item under the finger. A press and release
            // that both stay inside the same dropdown leave it open.
            if ((polyphonyDropdown.opened && polyphonyDropdown.bounds().contains(positionStart) &&
                            !polyphonyDropdown.bounds().contains(positionEnd)) ||
                    (orientationDropdown.opened && orientationDropdown.bounds().contains(positionStart) &&
                            !orientationDropdown.bounds().contains(positionEnd)) ||
                    (overwriteDropdown.opened && overwriteDropdown.bounds().contains(positionStart) &&
                            !overwriteDropdown.bounds().contains(positionEnd)) ||
                    (countInDropdown.opened && countInDropdown.bounds().contains(positionStart) &&
                            !countInDropdown.bounds().contains(positionEnd))) {

                // Applies the item under the release point, then closes all dropdowns and saves,
                // the same sequence as the tap path in handleTap.
                handleDropdownTap(positionEnd);
                resetDropdowns();
                host.savePreferences();
            }
        } else {
            // Sliders are saved once on release instead of on every drag move.
            host.savePreferences();
        }
    }
}
