package com.talvotor.musicstudio3;

import android.graphics.Paint;

import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.ValueDisplay;
import com.talvotor.musicstudio3.graphics.render.Texture;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.Dropdown;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Meter;
import com.talvotor.musicstudio3.graphics.widgets.Slider;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

/**
 * Effects screen with six tabs: limiter, reverb, delay, EQ, amp and filter. Each tab's controls
 * sit in rootPanel one screen width after the previous tab's, and rootPanel is shifted so that
 * only the current tab's strip is on screen. The tab strip, titles and shadow sit in effectsPanel,
 * which this class never moves. Touch points arrive in screen coordinates, so the handlers either
 * convert panel rectangles with rootPanel.toScreen or add (currentTab - 1) screen widths to the
 * touch point.
 */
public final class EffectsPanel {
   /**
    * Number of tabs. EffectTab constants are 1-based, so every per-tab array is indexed with tab -
    * 1.
    */
   static final int stepCount = EffectTab.values().length;
   Sprite note1Button;
   Sprite note2Button;
   Sprite note4Button;
   Sprite note8Button;
   Sprite note16Button;
   Sprite note32Button;
   Slider feedbackSlider;
   Slider delayDryWetSlider;
   Sprite filterTypeKnob;
   Sprite filterTarget;
   Dropdown accelAxisMenu;
   Dropdown accelSpeedMenu;
   Checkbox snapBackCheckbox;
   Checkbox accelCheckbox;
   Checkbox recordButton;
   Rect filterArea;
   private Sprite limiterFrameLeft;
   private Sprite limiterScaleLeft;
   private Sprite limiterFrameRight;
   private Sprite limiterScaleRight;
   private Label limiterValueLabel;
   Slider limiterSlider;
   Sprite delayTimingKnob;
   final String[] axisNames = {"X and Y Axis", "X Axis", "Y Axis"};
   final String[] levelNames = {"Low", "Medium", "High"};
   private Color tintColor = Painter.color(2899788);
   boolean active = false;
   /**
    * 1-based EffectTab value of the visible tab. While the screen is shown, rootPanel sits at x =
    * -(currentTab - 1) * screen width.
    */
   int currentTab = EffectTab.REVERB;
   /**
    * True while an accelerometer dropdown is expanded. The next touch down picks an item and
    * closes the menu. closeMenus clears this flag.
    */
   private boolean dragging = false;
   Sprite[] tabButtons = new Sprite[EffectsPanel.stepCount];
   /**
    * The entry at the limiter's index stays null. Every lookup first checks currentTab !=
    * EffectTab.LIMITER.
    */
   Checkbox[] limitCheckboxes = new Checkbox[EffectsPanel.stepCount];
   /**
    * The entry at the limiter's index stays null, the same as in limitCheckboxes.
    */
   Checkbox[] powerButtons = new Checkbox[EffectsPanel.stepCount];
   /**
    * Only the current tab's latched flag shows whether a preview is running. Starting or stopping
    * a preview sets the look of every tab's button at once.
    */
   private Checkbox[] previewButtons = new Checkbox[EffectsPanel.stepCount];
   private Checkbox[] defaultButtons = new Checkbox[EffectsPanel.stepCount];
   /**
    * Left and right limiter needle meters.
    */
   Meter[] meters = new Meter[2];
   /**
    * Index 0, 1 and 2 are the low, mid and high bands. The same order is used in eqLines and
    * eqKnobs.
    */
   Sprite[] eqBackgrounds = new Sprite[3];
   Sprite[] eqLines = new Sprite[3];
   Slider[] eqKnobs = new Slider[3];
   int selectionIndex = 0;
   public Painter screen;
   public AppModel host;
   private Group effectsPanel;
   private Sprite effectsTabButton;
   private Sprite tabShadow;
   Group rootPanel;
   Label limiterTitle;
   Label reverbTitle;
   Label delayTitle;
   Label eqTitle;
   Label ampTitle;
   Label filterTitle;
   Slider reverbTimeSlider;
   Slider reverbBrightnessSlider;
   Slider reverbStereoSlider;
   Slider reverbDryWetSlider;
   Sprite reverbTypeKnob;
   Sprite reverbQualityKnob;
   Slider overdriveSlider;
   Sprite distortionTypeKnob;

   /**
    * Builds both groups and every tab's widgets once. After this they are only shown, hidden or
    * moved. Tab x offsets use screen.screenSize.width, and the touch handlers undo that shift with
    * host.painter.screenSize.width, so the two widths must match.
    */
   public EffectsPanel(Painter screen, AppModel host) {
      this.screen = screen;
      this.host = host;
      // effectsPanel (z 90) holds the fixed tab strip and titles. rootPanel (z 30) holds the
      // scrolling tab contents. Both stay hidden until setActive(true).
      effectsPanel = screen.addGroup(90);
      effectsPanel.setVisible(false);
      effectsTabButton = effectsPanel.addSprite(89, DrawableIds.tab_effects);
      effectsTabButton.setAlignment(Alignment.BOTTOM_LEFT);
      effectsTabButton.setPosition(EnumUtils.position(DimenIds.effects_tab));
      effectsTabButton.setSize(EnumUtils.size(DimenIds.effects_tab));
      effectsTabButton.clipped = true;
      tabShadow = effectsPanel.addSprite(91, DrawableIds.shadow);
      tabShadow.setAlignment(Alignment.BOTTOM_LEFT);
      // The shadow is stretched to the full screen width. Only its height comes from tab_shadow.
      tabShadow.setSize(new Size(host.painter.screenSize.width, EnumUtils.size(DimenIds.tab_shadow).height));
      tabShadow.setPosition(EnumUtils.position(DimenIds.tab_shadow));
      rootPanel = screen.addGroup(30);
      rootPanel.setVisible(false);
      DrawableIds[] tabImages = {DrawableIds.btn_subtab_left_0, DrawableIds.btn_subtab_left_1, DrawableIds.btn_subtab_middle_0, DrawableIds.btn_subtab_middle_1,
            DrawableIds.btn_subtab_right_0, DrawableIds.btn_subtab_right_1};
      Rect[] tabRects = {EnumUtils.rect(DimenIds.subtab_limiter), EnumUtils.rect(DimenIds.subtab_reverb), EnumUtils.rect(DimenIds.subtab_delay),
            EnumUtils.rect(DimenIds.subtab_eq), EnumUtils.rect(DimenIds.subtab_amp), EnumUtils.rect(DimenIds.subtab_filter)};

      // Each tab gets a strip button plus preview and default buttons. Every tab except the
      // limiter also gets a power button and an fx-bus checkbox. All of these are shifted by tab *
      // screen width.
      for(int tab = 0; tab < stepCount; tab++) {
         int frame;
         // tabImages holds two frames per strip shape: 0-1 is the left end, 2-3 the middle and 4-5
         // the right end. With six tabs, tab 0 takes 0-1, tab 5 takes 4-5 and tabs 1 to 4 take
         // 2-3.
         if(tab == 0) {
            frame = 0;
         } else if(tab == stepCount - 1) {
            frame = 4;
         } else {
            frame = 2;
         }

         Enum[] frames = new Enum[2];
         frames[0] = tabImages[frame];
         frame++;
         frames[1] = tabImages[frame];
         // Strip buttons go into effectsPanel so they stay in place while rootPanel scrolls.
         // onTouchDown therefore tests them against the raw touch point.
         tabButtons[tab] = effectsPanel.addSprite(91, frames);
         tabButtons[tab].setAlignment(Alignment.TOP_LEFT);
         tabButtons[tab].setSize(tabRects[tab].size);
         tabButtons[tab].setPosition(tabRects[tab].origin);
         // Left edge of this tab's strip inside rootPanel. For example, tab index 2 on a 1280 px
         // wide screen starts at 2560.
         float offset = tab * screen.screenSize.width;
         // ButtonType and ButtonFrame constants are passed minus one, as everywhere in this class.
         previewButtons[tab] = rootPanel.addButton(30, ButtonType.PUSH - 1, null);
         Point previewPosition = EnumUtils.position(DimenIds.preview_button);
         previewButtons[tab].setSize(EnumUtils.size(DimenIds.panel_button));
         previewButtons[tab].setPosition(new Point(previewPosition.x + offset, previewPosition.y));
         previewButtons[tab].scale = 1.0F;
         previewButtons[tab].setFont(screen.getFont("mediumFont"));
         previewButtons[tab].setText("Preview");
         previewButtons[tab].setColor(Painter.color(0));
         defaultButtons[tab] = rootPanel.addButton(30, ButtonType.PUSH - 1, null);
         Point defaultPosition = EnumUtils.position(DimenIds.default_button);
         defaultButtons[tab].setSize(EnumUtils.size(DimenIds.panel_button));
         defaultButtons[tab].setPosition(new Point(defaultPosition.x + offset, defaultPosition.y));
         defaultButtons[tab].scale = 1.0F;
         defaultButtons[tab].setFont(screen.getFont("mediumFont"));
         defaultButtons[tab].setText("Default");
         defaultButtons[tab].setColor(Painter.color(0));
         // the limiter tab has no power switch and no bus checkbox
         if(tab != EffectTab.LIMITER - 1) {
            powerButtons[tab] = rootPanel.addButton(90, ButtonType.TOGGLE - 1, null);
            powerButtons[tab].setAlignment(Alignment.TOP_LEFT);
            powerButtons[tab].setSize(EnumUtils.size(DimenIds.large_button));
            Point powerPosition = EnumUtils.position(DimenIds.power_button);
            powerButtons[tab].setPosition(new Point(powerPosition.x + offset, powerPosition.y));
            powerButtons[tab].scale = 1.0F;
            powerButtons[tab].setFont(screen.getFont("mediumFont"));
            powerButtons[tab].setText("Power");
            powerButtons[tab].setColor(Painter.color(0));
            limitCheckboxes[tab] = rootPanel.addButton(30, ButtonType.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
            limitCheckboxes[tab].setImage(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
            limitCheckboxes[tab].setFont(screen.getFont("smallFont"));
            limitCheckboxes[tab].setText("LIMIT TO FX TRACKS");
            Point checkboxOrigin = EnumUtils.rect(DimenIds.limit_checkbox).origin;
            limitCheckboxes[tab].setPosition(new Point(offset + checkboxOrigin.x, checkboxOrigin.y));
            limitCheckboxes[tab].setSize(EnumUtils.rect(DimenIds.limit_checkbox).size);
            // Widened by checkbox_text_width so the hit box covers the caption as well as the box.
            limitCheckboxes[tab].setSize(new Size(limitCheckboxes[tab].size.width + EnumUtils.dimension(DimenIds.checkbox_text_width), limitCheckboxes[tab].size.height));
         }
      }

      // Titles go into effectsPanel at fixed spots and are not shifted per tab.
      limiterTitle = effectsPanel.addLabel(92, screen.getFont("mediumFont"));
      limiterTitle.setAlignment(Alignment.CENTER);
      limiterTitle.setPosition(EnumUtils.rect(DimenIds.limiter_title).origin);
      limiterTitle.setSize(EnumUtils.rect(DimenIds.limiter_title).size);
      limiterTitle.textAlign = Paint.Align.CENTER;
      limiterTitle.setColor(Painter.color(0));
      limiterTitle.setText("Limiter");
      reverbTitle = effectsPanel.addLabel(92, screen.getFont("mediumFont"));
      reverbTitle.setAlignment(Alignment.CENTER);
      reverbTitle.setPosition(EnumUtils.rect(DimenIds.reverb_title).origin);
      reverbTitle.setSize(EnumUtils.rect(DimenIds.reverb_title).size);
      reverbTitle.textAlign = Paint.Align.CENTER;
      reverbTitle.setColor(Painter.color(0));
      reverbTitle.setText("Reverb");
      delayTitle = effectsPanel.addLabel(92, screen.getFont("mediumFont"));
      delayTitle.setAlignment(Alignment.CENTER);
      delayTitle.setPosition(EnumUtils.rect(DimenIds.delay_title).origin);
      delayTitle.setSize(EnumUtils.rect(DimenIds.delay_title).size);
      delayTitle.textAlign = Paint.Align.CENTER;
      delayTitle.setColor(Painter.color(0));
      delayTitle.setText("Delay");
      eqTitle = effectsPanel.addLabel(92, screen.getFont("mediumFont"));
      eqTitle.setAlignment(Alignment.CENTER);
      eqTitle.setPosition(EnumUtils.rect(DimenIds.eq_title).origin);
      eqTitle.setSize(EnumUtils.rect(DimenIds.eq_title).size);
      eqTitle.textAlign = Paint.Align.CENTER;
      eqTitle.setColor(Painter.color(0));
      eqTitle.setText("EQ");
      ampTitle = effectsPanel.addLabel(92, screen.getFont("mediumFont"));
      ampTitle.setAlignment(Alignment.CENTER);
      ampTitle.setPosition(EnumUtils.rect(DimenIds.amp_title).origin);
      ampTitle.setSize(EnumUtils.rect(DimenIds.amp_title).size);
      ampTitle.textAlign = Paint.Align.CENTER;
      ampTitle.setColor(Painter.color(0));
      ampTitle.setText("Amp");
      filterTitle = effectsPanel.addLabel(92, screen.getFont("mediumFont"));
      filterTitle.setAlignment(Alignment.CENTER);
      filterTitle.setPosition(EnumUtils.rect(DimenIds.filter_title).origin);
      filterTitle.setSize(EnumUtils.rect(DimenIds.filter_title).size);
      filterTitle.textAlign = Paint.Align.CENTER;
      filterTitle.setColor(Painter.color(0));
      filterTitle.setText("Filter");
      // Must run after effectsTabButton is positioned. Every tab board takes its bottom edge from
      // that button's bounds.
      buildLimiterTab();
      // The reverb strip starts (REVERB - 1) screen widths into rootPanel.
      float reverbOffset = (EffectTab.REVERB - 1) * this.screen.screenSize.width;
      Sprite reverbBoard = rootPanel.addSprite(20, DrawableIds.setup_board);
      reverbBoard.setAlignment(Alignment.BOTTOM_LEFT);
      // Bottom-left alignment puts the board's bottom edge on the top of the effects tab button.
      reverbBoard.setPosition(new Point(reverbOffset, effectsTabButton.getBounds().origin.y));
      reverbBoard.fitTexture();
      reverbBoard.clipped = true;
      Label sizeLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      sizeLabel.setAlignment(Alignment.TOP_LEFT);
      sizeLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset, EnumUtils.rect(DimenIds.reverb_header_label).origin.y));
      // Each label is placed first and then raised by label_baseline_shift, which is subtracted
      // from y. Most labels below repeat this two-step placement.
      sizeLabel.setPosition(new Point(sizeLabel.position.x, sizeLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      sizeLabel.textAlign = Paint.Align.LEFT;
      sizeLabel.setColor(Painter.color(15465471));
      sizeLabel.setText("Size");
      Label sizeLargeLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      sizeLargeLabel.setAlignment(Alignment.TOP_LEFT);
      sizeLargeLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_scale_top).origin.x + reverbOffset, EnumUtils.rect(DimenIds.reverb_scale_top).origin.y));
      sizeLargeLabel.setPosition(new Point(sizeLargeLabel.position.x, sizeLargeLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      sizeLargeLabel.textAlign = Paint.Align.LEFT;
      sizeLargeLabel.setColor(Painter.SCALE_COLOR);
      // Scale captions are turned 90 degrees so they run along the vertical slider.
      sizeLargeLabel.setRotation(90.0F);
      sizeLargeLabel.setText("large");
      Label sizeSmallLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      sizeSmallLabel.setAlignment(Alignment.TOP_LEFT);
      sizeSmallLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_scale_bottom).origin.x + reverbOffset, EnumUtils.rect(DimenIds.reverb_scale_bottom).origin.y));
      sizeSmallLabel.setPosition(new Point(sizeSmallLabel.position.x, sizeSmallLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      sizeSmallLabel.textAlign = Paint.Align.LEFT;
      sizeSmallLabel.setColor(Painter.SCALE_COLOR);
      sizeSmallLabel.setRotation(90.0F);
      sizeSmallLabel.setText("small");
      Sprite sizeSliderBackground = rootPanel.addSprite(30, DrawableIds.slider_background);
      sizeSliderBackground.setAlignment(Alignment.TOP_LEFT);
      sizeSliderBackground.setPosition(new Point(EnumUtils.position(DimenIds.reverb_slider_background).x + reverbOffset, EnumUtils.position(DimenIds.reverb_slider_background).y));
      sizeSliderBackground.setSize(EnumUtils.size(DimenIds.reverb_slider_background));
      reverbTimeSlider = rootPanel.addSlider(30, DrawableIds.slider_vertical);
      reverbTimeSlider.vertical = true;
      reverbTimeSlider.setHandleSize(EnumUtils.size(DimenIds.slider_handle));
      reverbTimeSlider.setAlignment(Alignment.CENTER);
      reverbTimeSlider.setSize(EnumUtils.rect(DimenIds.reverb_size_slider).size);
      reverbTimeSlider.setPosition(EnumUtils.rect(DimenIds.reverb_size_slider).origin);
      // The touch area is slider_touch_width wide and the slider height times
      // slider_touch_height_factor tall, separate from the drawn size. The touch handlers hit-test
      // against this area.
      reverbTimeSlider.setTouchSize(new Size(EnumUtils.dimension(DimenIds.slider_touch_width), reverbTimeSlider.size.height * EnumUtils.dimension(DimenIds.slider_touch_height_factor)));
      reverbTimeSlider.display = ValueDisplay.ROOM_SIZE;
      // The four reverb sliders run from 0 to 1. Dragging only switches the reverb on, and
      // onTouchUp pushes all four values to the reverb.
      reverbTimeSlider.min = 0.0F;
      reverbTimeSlider.max = 1.0F;
      Label brightnessLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      brightnessLabel.setAlignment(Alignment.TOP_LEFT);
      // Header columns are spaced by reverb_column_offset.x. Fractional multipliers such as 0.85
      // and 1.97 nudge single headers, while the scale captions and slider backgrounds use whole
      // multiples.
      brightnessLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 0.85F, EnumUtils.rect(DimenIds.reverb_header_label).origin.y));
      brightnessLabel.setPosition(new Point(brightnessLabel.position.x, brightnessLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      brightnessLabel.textAlign = Paint.Align.LEFT;
      brightnessLabel.setColor(Painter.color(15465471));
      brightnessLabel.setText("Brightness");
      Label brightnessMaxLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      brightnessMaxLabel.setAlignment(Alignment.TOP_LEFT);
      brightnessMaxLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_scale_top).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x, EnumUtils.rect(DimenIds.reverb_scale_top).origin.y));
      brightnessMaxLabel.setPosition(new Point(brightnessMaxLabel.position.x, brightnessMaxLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      brightnessMaxLabel.textAlign = Paint.Align.LEFT;
      brightnessMaxLabel.setColor(Painter.SCALE_COLOR);
      brightnessMaxLabel.setRotation(90.0F);
      brightnessMaxLabel.setText("100%");
      Label brightnessMinLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      brightnessMinLabel.setAlignment(Alignment.TOP_LEFT);
      brightnessMinLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_scale_bottom).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x, EnumUtils.rect(DimenIds.reverb_scale_bottom).origin.y * 0.9F));
      brightnessMinLabel.setPosition(new Point(brightnessMinLabel.position.x, brightnessMinLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      brightnessMinLabel.textAlign = Paint.Align.LEFT;
      brightnessMinLabel.setColor(Painter.SCALE_COLOR);
      brightnessMinLabel.setRotation(90.0F);
      brightnessMinLabel.setText("0%");
      Sprite brightnessSliderBackground = rootPanel.addSprite(30, DrawableIds.slider_background);
      brightnessSliderBackground.setAlignment(Alignment.TOP_LEFT);
      brightnessSliderBackground.setPosition(new Point(EnumUtils.position(DimenIds.reverb_slider_background).x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x, EnumUtils.position(DimenIds.reverb_slider_background).y));
      brightnessSliderBackground.setSize(EnumUtils.size(DimenIds.reverb_slider_background));
      reverbBrightnessSlider = rootPanel.addSlider(30, DrawableIds.slider_vertical);
      reverbBrightnessSlider.vertical = true;
      reverbBrightnessSlider.setHandleSize(EnumUtils.size(DimenIds.slider_handle));
      reverbBrightnessSlider.setAlignment(Alignment.CENTER);
      reverbBrightnessSlider.setSize(EnumUtils.rect(DimenIds.reverb_brightness_slider).size);
      reverbBrightnessSlider.setPosition(EnumUtils.rect(DimenIds.reverb_brightness_slider).origin);
      reverbBrightnessSlider.setTouchSize(new Size(EnumUtils.dimension(DimenIds.slider_touch_width), reverbBrightnessSlider.size.height * EnumUtils.dimension(DimenIds.slider_touch_height_factor)));
      reverbBrightnessSlider.display = ValueDisplay.BRIGHTNESS;
      reverbBrightnessSlider.min = 0.0F;
      reverbBrightnessSlider.max = 1.0F;
      Label stereoLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      stereoLabel.setAlignment(Alignment.TOP_LEFT);
      stereoLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 1.97F, EnumUtils.rect(DimenIds.reverb_header_label).origin.y));
      stereoLabel.setPosition(new Point(stereoLabel.position.x, stereoLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      stereoLabel.textAlign = Paint.Align.LEFT;
      stereoLabel.setColor(Painter.color(15465471));
      stereoLabel.setText("Stereo");
      Label stereoWideLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      stereoWideLabel.setAlignment(Alignment.TOP_LEFT);
      stereoWideLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_scale_top).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 2.0F, EnumUtils.rect(DimenIds.reverb_scale_top).origin.y));
      stereoWideLabel.setPosition(new Point(stereoWideLabel.position.x, stereoWideLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      stereoWideLabel.textAlign = Paint.Align.LEFT;
      stereoWideLabel.setColor(Painter.SCALE_COLOR);
      stereoWideLabel.setRotation(90.0F);
      stereoWideLabel.setText("wide");
      Label stereoNarrowLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      stereoNarrowLabel.setAlignment(Alignment.TOP_LEFT);
      stereoNarrowLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_scale_bottom).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 2.0F, EnumUtils.rect(DimenIds.reverb_scale_bottom).origin.y * 1.1F));
      stereoNarrowLabel.setPosition(new Point(stereoNarrowLabel.position.x, stereoNarrowLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      stereoNarrowLabel.textAlign = Paint.Align.LEFT;
      stereoNarrowLabel.setColor(Painter.SCALE_COLOR);
      stereoNarrowLabel.setRotation(90.0F);
      stereoNarrowLabel.setText("narrow");
      Sprite stereoSliderBackground = rootPanel.addSprite(30, DrawableIds.slider_background);
      stereoSliderBackground.setAlignment(Alignment.TOP_LEFT);
      stereoSliderBackground.setPosition(new Point(EnumUtils.position(DimenIds.reverb_slider_background).x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 2.0F, EnumUtils.position(DimenIds.reverb_slider_background).y));
      stereoSliderBackground.setSize(EnumUtils.size(DimenIds.reverb_slider_background));
      reverbStereoSlider = rootPanel.addSlider(30, DrawableIds.slider_vertical);
      reverbStereoSlider.vertical = true;
      reverbStereoSlider.setHandleSize(EnumUtils.size(DimenIds.slider_handle));
      reverbStereoSlider.setAlignment(Alignment.CENTER);
      reverbStereoSlider.setSize(EnumUtils.rect(DimenIds.reverb_stereo_slider).size);
      reverbStereoSlider.setPosition(EnumUtils.rect(DimenIds.reverb_stereo_slider).origin);
      reverbStereoSlider.setTouchSize(new Size(EnumUtils.dimension(DimenIds.slider_touch_width), reverbStereoSlider.size.height * EnumUtils.dimension(DimenIds.slider_touch_height_factor)));
      reverbStereoSlider.min = 0.0F;
      reverbStereoSlider.max = 1.0F;
      Label mixLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      mixLabel.setAlignment(Alignment.TOP_LEFT);
      mixLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 3.0F, EnumUtils.rect(DimenIds.reverb_header_label).origin.y));
      mixLabel.setPosition(new Point(mixLabel.position.x, mixLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      mixLabel.textAlign = Paint.Align.LEFT;
      mixLabel.setColor(Painter.color(15465471));
      mixLabel.setText("Mix");
      Label mixWetLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      mixWetLabel.setAlignment(Alignment.TOP_LEFT);
      mixWetLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_scale_top).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 3.0F, EnumUtils.rect(DimenIds.reverb_scale_top).origin.y));
      mixWetLabel.setPosition(new Point(mixWetLabel.position.x, mixWetLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      mixWetLabel.textAlign = Paint.Align.LEFT;
      mixWetLabel.setColor(Painter.SCALE_COLOR);
      mixWetLabel.setRotation(90.0F);
      mixWetLabel.setText("wet");
      Label mixDryLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      mixDryLabel.setAlignment(Alignment.TOP_LEFT);
      mixDryLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_scale_bottom).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 3.0F, EnumUtils.rect(DimenIds.reverb_scale_bottom).origin.y * 0.9F));
      mixDryLabel.setPosition(new Point(mixDryLabel.position.x, mixDryLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      mixDryLabel.textAlign = Paint.Align.LEFT;
      mixDryLabel.setColor(Painter.SCALE_COLOR);
      mixDryLabel.setRotation(90.0F);
      mixDryLabel.setText("dry");
      Sprite mixSliderBackground = rootPanel.addSprite(30, DrawableIds.slider_background);
      mixSliderBackground.setAlignment(Alignment.TOP_LEFT);
      mixSliderBackground.setPosition(new Point(EnumUtils.position(DimenIds.reverb_slider_background).x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 3.0F, EnumUtils.position(DimenIds.reverb_slider_background).y));
      mixSliderBackground.setSize(EnumUtils.size(DimenIds.reverb_slider_background));
      reverbDryWetSlider = rootPanel.addSlider(30, DrawableIds.slider_vertical);
      reverbDryWetSlider.vertical = true;
      reverbDryWetSlider.setHandleSize(EnumUtils.size(DimenIds.slider_handle));
      reverbDryWetSlider.setAlignment(Alignment.CENTER);
      reverbDryWetSlider.setSize(EnumUtils.rect(DimenIds.reverb_mix_slider).size);
      reverbDryWetSlider.setPosition(EnumUtils.rect(DimenIds.reverb_mix_slider).origin);
      reverbDryWetSlider.setTouchSize(new Size(EnumUtils.dimension(DimenIds.slider_touch_width), reverbDryWetSlider.size.height * EnumUtils.dimension(DimenIds.slider_touch_height_factor)));
      reverbDryWetSlider.min = 0.0F;
      reverbDryWetSlider.max = 1.0F;
      Label styleLabel = rootPanel.addLabel(30, host.painter.getFont("largeFont"));
      styleLabel.setAlignment(Alignment.TOP_LEFT);
      styleLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 4.0F, EnumUtils.rect(DimenIds.reverb_header_label).origin.y));
      styleLabel.setPosition(new Point(styleLabel.position.x, styleLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      styleLabel.textAlign = Paint.Align.LEFT;
      styleLabel.setColor(Painter.color(15465471));
      styleLabel.setText("Reverb Style");
      Label qualityLabel = rootPanel.addLabel(30, host.painter.getFont("largeFont"));
      qualityLabel.setAlignment(Alignment.TOP_LEFT);
      qualityLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * 4.0F, EnumUtils.rect(DimenIds.reverb_header_label).origin.y * 0.6F));
      qualityLabel.setPosition(new Point(qualityLabel.position.x, qualityLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      qualityLabel.textAlign = Paint.Align.LEFT;
      qualityLabel.setColor(Painter.color(15465471));
      qualityLabel.setText("Reverb Quality");
      Label hallLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      hallLabel.setAlignment(Alignment.TOP_LEFT);
      // Option labels around the two knobs take x from column-offset multiples and y from
      // fractions of the header y. All of these come from dimensions except the "High" y factor.
      hallLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * EnumUtils.dimension(DimenIds.hall_label_x),
            EnumUtils.rect(DimenIds.reverb_header_label).origin.y * EnumUtils.dimension(DimenIds.hall_label_y)));
      hallLabel.setPosition(new Point(hallLabel.position.x, hallLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      hallLabel.textAlign = Paint.Align.LEFT;
      hallLabel.setColor(Painter.OPTION_COLOR);
      hallLabel.setText("Hall");
      Label canyonLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      canyonLabel.setAlignment(Alignment.TOP_LEFT);
      canyonLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * EnumUtils.dimension(DimenIds.canyon_label_x),
            EnumUtils.rect(DimenIds.reverb_header_label).origin.y * EnumUtils.dimension(DimenIds.canyon_label_y)));
      canyonLabel.setPosition(new Point(canyonLabel.position.x, canyonLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      canyonLabel.textAlign = Paint.Align.LEFT;
      canyonLabel.setColor(Painter.OPTION_COLOR);
      canyonLabel.setText("Canyon");
      Label roomLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      roomLabel.setAlignment(Alignment.TOP_LEFT);
      roomLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * EnumUtils.dimension(DimenIds.room_label_x),
            EnumUtils.rect(DimenIds.reverb_header_label).origin.y * EnumUtils.dimension(DimenIds.room_label_y)));
      roomLabel.setPosition(new Point(roomLabel.position.x, roomLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      roomLabel.textAlign = Paint.Align.LEFT;
      roomLabel.setColor(Painter.OPTION_COLOR);
      roomLabel.setText("Room");
      Label highLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      highLabel.setAlignment(Alignment.TOP_LEFT);
      highLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * EnumUtils.dimension(DimenIds.high_label_x),
            EnumUtils.rect(DimenIds.reverb_header_label).origin.y * 0.51F));
      highLabel.setPosition(new Point(highLabel.position.x, highLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      highLabel.textAlign = Paint.Align.LEFT;
      highLabel.setColor(Painter.OPTION_COLOR);
      highLabel.setText("High");
      Label mediumLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      mediumLabel.setAlignment(Alignment.TOP_LEFT);
      mediumLabel.setPosition(new Point(EnumUtils.rect(DimenIds.reverb_header_label).origin.x + reverbOffset + EnumUtils.position(DimenIds.reverb_column_offset).x * EnumUtils.dimension(DimenIds.medium_label_x),
            EnumUtils.rect(DimenIds.reverb_header_label).origin.y * EnumUtils.dimension(DimenIds.medium_label_y)));
      mediumLabel.setPosition(new Point(mediumLabel.position.x, mediumLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      mediumLabel.textAlign = Paint.Align.LEFT;
      mediumLabel.setColor(Painter.OPTION_COLOR);
      mediumLabel.setText("Medium");
      Label lowLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      lowLabel.setAlignment(Alignment.TOP_LEFT);
      lowLabel.setPosition(new Point(reverbOffset + EnumUtils.rect(DimenIds.reverb_header_label).origin.x + EnumUtils.position(DimenIds.reverb_column_offset).x * EnumUtils.dimension(DimenIds.low_label_x),
            EnumUtils.rect(DimenIds.reverb_header_label).origin.y * EnumUtils.dimension(DimenIds.low_label_y)));
      lowLabel.setPosition(new Point(lowLabel.position.x, lowLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      lowLabel.textAlign = Paint.Align.LEFT;
      lowLabel.setColor(Painter.OPTION_COLOR);
      lowLabel.setText("Low");
      // Three markers surround the reverb type knob, and the middle one is rotated 90 degrees. The
      // knob has no drag; each tap steps to the next type.
      Sprite styleMarker1 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker1);
      styleMarker1.fitTexture();
      styleMarker1.setPosition(EnumUtils.position(DimenIds.reverb_style_marker_1));
      Sprite styleMarker2 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker2);
      styleMarker2.fitTexture();
      styleMarker2.setPosition(EnumUtils.position(DimenIds.reverb_style_marker_2));
      styleMarker2.setRotation(90.0F);
      Sprite styleMarker3 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker3);
      styleMarker3.fitTexture();
      styleMarker3.setPosition(EnumUtils.position(DimenIds.reverb_style_marker_3));
      // Plain sprite, not a slider. onTouchDown reacts to taps within 1.5 times its bounds.
      reverbTypeKnob = rootPanel.addSprite(30, DrawableIds.knob);
      reverbTypeKnob.setSize(EnumUtils.size(DimenIds.knob));
      reverbTypeKnob.setPosition(EnumUtils.position(DimenIds.reverb_style_knob));
      Sprite qualityMarker1 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker1);
      qualityMarker1.fitTexture();
      qualityMarker1.setPosition(EnumUtils.position(DimenIds.reverb_quality_marker_1));
      Sprite qualityMarker2 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker2);
      qualityMarker2.fitTexture();
      qualityMarker2.setPosition(EnumUtils.position(DimenIds.reverb_quality_marker_2));
      qualityMarker2.setRotation(90.0F);
      Sprite qualityMarker3 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker3);
      qualityMarker3.fitTexture();
      qualityMarker3.setPosition(EnumUtils.position(DimenIds.reverb_quality_marker_3));
      // Same tap-to-cycle knob as the type knob, stepping through the reverb quality values.
      reverbQualityKnob = rootPanel.addSprite(30, DrawableIds.knob);
      reverbQualityKnob.setSize(EnumUtils.size(DimenIds.knob));
      reverbQualityKnob.setPosition(EnumUtils.position(DimenIds.reverb_quality_knob));
      buildDelayTab();
      buildEqTab();
      // The amp strip starts (AMP - 1) screen widths into rootPanel.
      float ampOffset = (EffectTab.AMP - 1) * this.screen.screenSize.width;
      Sprite ampBoard = rootPanel.addSprite(20, DrawableIds.setup_board);
      ampBoard.setAlignment(Alignment.BOTTOM_LEFT);
      ampBoard.setPosition(new Point(ampOffset, effectsTabButton.getBounds().origin.y));
      ampBoard.fitTexture();
      ampBoard.clipped = true;
      Sprite ampDesign = rootPanel.addSprite(30, DrawableIds.effects_amp_design);
      ampDesign.setAlignment(Alignment.BOTTOM_LEFT);
      ampDesign.setPosition(EnumUtils.position(DimenIds.amp_design));
      // The design sprites are raised by label_baseline_shift in the same way as the labels.
      ampDesign.setPosition(new Point(ampDesign.position.x, ampDesign.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      ampDesign.setSize(EnumUtils.size(DimenIds.amp_design));
      Sprite ampDesign2 = rootPanel.addSprite(30, DrawableIds.effects_amp_design2);
      ampDesign2.setAlignment(Alignment.BOTTOM_LEFT);
      ampDesign2.setPosition(EnumUtils.position(DimenIds.amp_design_2));
      ampDesign2.setPosition(new Point(ampDesign2.position.x, ampDesign2.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      ampDesign2.setSize(EnumUtils.size(DimenIds.amp_design_2));
      Sprite ampDesign3 = rootPanel.addSprite(30, DrawableIds.effects_amp_design2);
      ampDesign3.setAlignment(Alignment.BOTTOM_LEFT);
      ampDesign3.setPosition(EnumUtils.position(DimenIds.amp_design_3));
      ampDesign3.setPosition(new Point(ampDesign3.position.x, ampDesign3.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      ampDesign3.setSize(EnumUtils.size(DimenIds.amp_design_3));
      Label overdriveLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      overdriveLabel.setAlignment(Alignment.TOP_LEFT);
      overdriveLabel.setPosition(EnumUtils.position(DimenIds.overdrive_label));
      overdriveLabel.setPosition(new Point(overdriveLabel.position.x, overdriveLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      overdriveLabel.textAlign = Paint.Align.LEFT;
      overdriveLabel.setColor(Painter.color(15465471));
      overdriveLabel.setText("Overdrive");
      Label overdriveMaxLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      overdriveMaxLabel.setAlignment(Alignment.TOP_LEFT);
      overdriveMaxLabel.setPosition(EnumUtils.position(DimenIds.overdrive_scale_top));
      overdriveMaxLabel.setPosition(new Point(overdriveMaxLabel.position.x, overdriveMaxLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      overdriveMaxLabel.textAlign = Paint.Align.LEFT;
      overdriveMaxLabel.setColor(Painter.SCALE_COLOR);
      overdriveMaxLabel.setRotation(90.0F);
      overdriveMaxLabel.setText("100%");
      Label overdriveMinLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      overdriveMinLabel.setAlignment(Alignment.TOP_LEFT);
      overdriveMinLabel.setPosition(EnumUtils.position(DimenIds.overdrive_scale_bottom));
      overdriveMinLabel.setPosition(new Point(overdriveMinLabel.position.x, overdriveMinLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      overdriveMinLabel.textAlign = Paint.Align.LEFT;
      overdriveMinLabel.setColor(Painter.SCALE_COLOR);
      overdriveMinLabel.setRotation(90.0F);
      overdriveMinLabel.setText("0%");
      Label typeOneLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      typeOneLabel.setAlignment(Alignment.TOP_LEFT);
      typeOneLabel.setPosition(EnumUtils.position(DimenIds.amp_type_one_label));
      typeOneLabel.setPosition(new Point(typeOneLabel.position.x, typeOneLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      typeOneLabel.textAlign = Paint.Align.LEFT;
      typeOneLabel.setColor(Painter.OPTION_COLOR);
      typeOneLabel.setText("Type I");
      Label typeTwoLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      typeTwoLabel.setAlignment(Alignment.TOP_LEFT);
      typeTwoLabel.setPosition(EnumUtils.position(DimenIds.amp_type_two_label));
      typeTwoLabel.setPosition(new Point(typeTwoLabel.position.x, typeTwoLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      typeTwoLabel.textAlign = Paint.Align.LEFT;
      typeTwoLabel.setColor(Painter.OPTION_COLOR);
      typeTwoLabel.setText("Type II");
      Label ampStyleLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      ampStyleLabel.setAlignment(Alignment.TOP_LEFT);
      ampStyleLabel.setPosition(EnumUtils.position(DimenIds.amp_style_label));
      ampStyleLabel.setPosition(new Point(ampStyleLabel.position.x, ampStyleLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      ampStyleLabel.textAlign = Paint.Align.LEFT;
      ampStyleLabel.setColor(Painter.color(15465471));
      ampStyleLabel.setText("Amplifier Style");
      Sprite overdriveSliderBackground = rootPanel.addSprite(30, DrawableIds.slider_background);
      overdriveSliderBackground.setAlignment(Alignment.TOP_LEFT);
      // Only this background adds ampOffset itself. The other amp positions come straight from
      // their dimensions.
      overdriveSliderBackground.setPosition(new Point(ampOffset + EnumUtils.position(DimenIds.overdrive_slider_background).x, EnumUtils.position(DimenIds.overdrive_slider_background).y));
      overdriveSliderBackground.setSize(EnumUtils.size(DimenIds.overdrive_slider_background));
      overdriveSlider = rootPanel.addSlider(30, DrawableIds.slider_vertical);
      overdriveSlider.vertical = true;
      overdriveSlider.setHandleSize(EnumUtils.size(DimenIds.slider_handle));
      overdriveSlider.setAlignment(Alignment.CENTER);
      overdriveSlider.setSize(EnumUtils.rect(DimenIds.overdrive_slider).size);
      overdriveSlider.setPosition(EnumUtils.rect(DimenIds.overdrive_slider).origin);
      overdriveSlider.setTouchSize(new Size(EnumUtils.dimension(DimenIds.slider_touch_width), overdriveSlider.size.height * EnumUtils.dimension(DimenIds.slider_touch_height_factor)));
      overdriveSlider.min = 0.0F;
      // Overdrive runs from 0 to 1 and is applied while dragging in updateSlider.
      overdriveSlider.max = 1.0F;
      // Only two markers are drawn, one for each of the "Type I" and "Type II" labels.
      Sprite ampMarker1 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker1);
      ampMarker1.fitTexture();
      ampMarker1.setPosition(EnumUtils.position(DimenIds.amp_style_marker_1));
      Sprite ampMarker3 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker3);
      ampMarker3.fitTexture();
      ampMarker3.setPosition(EnumUtils.position(DimenIds.amp_style_marker_3));
      // Each tap steps the distortion type through 1 to Jni.distortionTypeCount and wraps back to
      // 1.
      distortionTypeKnob = rootPanel.addSprite(30, DrawableIds.knob);
      distortionTypeKnob.setSize(EnumUtils.size(DimenIds.knob));
      distortionTypeKnob.setPosition(EnumUtils.position(DimenIds.amp_style_knob));
      buildFilterTab();
   }

   /**
    * Builds the limiter tab, the first strip at x offset 0. It adds two needle meters, a gain
    * slider with a live percentage label, scale sprites and frames.
    */
   private void buildLimiterTab() {
      Sprite board = this.rootPanel.addSprite(20, DrawableIds.setup_board);
      board.setAlignment(Alignment.BOTTOM_LEFT);
      board.setPosition(new Point(0.0F, effectsTabButton.getBounds().origin.y));
      board.fitTexture();
      board.clipped = true;
      for(int i = 0; i < 2; i++) {
         Group panel = this.rootPanel;
         // The meter is built with the group's own painter, atlas and layer, then added to the
         // group.
         Meter meter = new Meter(panel.painter, panel.atlas, panel.layer);
         // z 120 draws the meters above the scale sprites (31) and below the frames (131), so the
         // frames overlay the needles.
         meter.zOrder = 120;
         panel.addMeter(meter);
         this.meters[i] = meter;
         Texture needle = screen.textures.find(DrawableIds.effects_limiter_needle);
         // If the needle texture is missing, the meter keeps the needle it was created with.
         if(meter.count > 0 && needle != null) {
            meter.needles[0] = needle;
         }
         if(meter.count > 0) {
            // The first needle rests at -37. setActive and tab switches set the meters to the same
            // -37 while the engine is idle.
            meter.angles[0] = -37.0F;
            meter.scales[0] = 1.0F;
            meter.offsets[0] = 0.0F;
            meter.layers[0] = 1;
            // drawOrder starts as the identity order 0 to count - 1, and the pass below reorders
            // it by layer.
            for(int j = 0; j < meter.count; j++) {
               meter.drawOrder[j] = j;
            }
            // orders the needles by layer for drawing
            for(int j = 0; j < meter.count; j++) {
               int lowest = meter.layers[meter.drawOrder[j]];
               int lowestIndex = j;
               for(int k = j + 1; k < meter.count; k++) {
                  if(meter.layers[meter.drawOrder[k]] < lowest) {
                     lowest = meter.layers[meter.drawOrder[k]];
                     lowestIndex = k;
                  }
               }
               if(lowestIndex > j) {
                  int swap = meter.drawOrder[lowestIndex];
                  meter.drawOrder[lowestIndex] = meter.drawOrder[j];
                  meter.drawOrder[j] = swap;
               }
            }
         }
      }
      this.meters[0].setSize(EnumUtils.rect(DimenIds.meter_left).size);
      this.meters[1].setSize(EnumUtils.rect(DimenIds.meter_right).size);
      this.meters[0].setPosition(EnumUtils.rect(DimenIds.meter_left).origin);
      this.meters[1].setPosition(EnumUtils.rect(DimenIds.meter_right).origin);
      limiterValueLabel = this.rootPanel.addLabel(30, screen.getFont("mediumFont"));
      limiterValueLabel.setAlignment(Alignment.CENTER);
      limiterValueLabel.setPosition(EnumUtils.rect(DimenIds.limiter_value_label).origin);
      // The value label is moved down by limiter_value_offset, which is added to y.
      limiterValueLabel.setPosition(new Point(limiterValueLabel.position.x, limiterValueLabel.position.y + EnumUtils.dimension(DimenIds.limiter_value_offset)));
      limiterValueLabel.setSize(EnumUtils.rect(DimenIds.limiter_value_label).size);
      limiterValueLabel.textAlign = Paint.Align.CENTER;
      limiterValueLabel.setColor(Painter.color(15465471));
      limiterScaleLeft = this.rootPanel.addSprite(31, DrawableIds.effects_volume_scale);
      limiterScaleLeft.setSize(EnumUtils.size(DimenIds.limiter_scale_left));
      limiterScaleLeft.setPosition(EnumUtils.position(DimenIds.limiter_scale_left));
      // Scales and frames are all shifted by limiter_frame_offset so they line up.
      limiterScaleLeft.setPosition(new Point(limiterScaleLeft.position.x, limiterScaleLeft.position.y + EnumUtils.dimension(DimenIds.limiter_frame_offset)));
      // Frames at z 131 cover the meters at z 120.
      limiterFrameLeft = this.rootPanel.addSprite(131, DrawableIds.effects_limiter_frame_left);
      limiterFrameLeft.setSize(EnumUtils.size(DimenIds.limiter_frame_left));
      limiterFrameLeft.setPosition(EnumUtils.position(DimenIds.limiter_frame_left));
      limiterFrameLeft.setPosition(new Point(limiterFrameLeft.position.x, limiterFrameLeft.position.y + EnumUtils.dimension(DimenIds.limiter_frame_offset)));
      limiterScaleRight = this.rootPanel.addSprite(31, DrawableIds.effects_volume_scale);
      limiterScaleRight.setSize(EnumUtils.size(DimenIds.limiter_scale_right));
      limiterScaleRight.setPosition(EnumUtils.position(DimenIds.limiter_scale_right));
      limiterScaleRight.setPosition(new Point(limiterScaleRight.position.x, limiterScaleRight.position.y + EnumUtils.dimension(DimenIds.limiter_frame_offset)));
      limiterFrameRight = this.rootPanel.addSprite(131, DrawableIds.effects_limiter_frame_right);
      limiterFrameRight.setSize(EnumUtils.size(DimenIds.limiter_frame_right));
      limiterFrameRight.setPosition(EnumUtils.position(DimenIds.limiter_frame_right));
      limiterFrameRight.setPosition(new Point(limiterFrameRight.position.x, limiterFrameRight.position.y + EnumUtils.dimension(DimenIds.limiter_frame_offset)));
      Sprite sliderBackground = this.rootPanel.addSprite(30, DrawableIds.slider_background);
      sliderBackground.setAlignment(Alignment.TOP_LEFT);
      sliderBackground.setPosition(EnumUtils.rect(DimenIds.limiter_slider_background).origin);
      sliderBackground.setSize(EnumUtils.rect(DimenIds.limiter_slider_background).size);
      limiterSlider = this.rootPanel.addSlider(30, DrawableIds.slider_vertical);
      limiterSlider.vertical = true;
      limiterSlider.setHandleSize(EnumUtils.size(DimenIds.slider_handle));
      limiterSlider.setAlignment(Alignment.CENTER);
      limiterSlider.setSize(EnumUtils.rect(DimenIds.limiter_slider).size);
      limiterSlider.setPosition(EnumUtils.rect(DimenIds.limiter_slider).origin);
      limiterSlider.setTouchSize(new Size(EnumUtils.dimension(DimenIds.slider_touch_width), limiterSlider.size.height * EnumUtils.dimension(DimenIds.slider_touch_height_factor)));
      limiterSlider.min = 0.0F;
      // Values run from 0 to 100 so the label can format them with "%.0f%%": 72.4 shows as "72%".
      // updateSlider sends value * 0.01 to the limiter, so 72.4 becomes a gain of 0.724.
      limiterSlider.max = 100.0F;
      // The slider writes its formatted value into this label.
      limiterSlider.valueLabel = limiterValueLabel;
      limiterSlider.valueFormat = "%.0f%%";
      Label maxLabel = this.rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      maxLabel.setAlignment(Alignment.TOP_LEFT);
      maxLabel.setPosition(new Point(EnumUtils.rect(DimenIds.limiter_scale_top).origin.x, EnumUtils.rect(DimenIds.limiter_scale_top).origin.y));
      maxLabel.textAlign = Paint.Align.LEFT;
      maxLabel.setColor(Painter.SCALE_COLOR);
      maxLabel.setRotation(90.0F);
      maxLabel.setText("100%");
      Label minLabel = this.rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      minLabel.setAlignment(Alignment.TOP_LEFT);
      minLabel.setPosition(new Point(EnumUtils.rect(DimenIds.limiter_scale_bottom).origin.x, EnumUtils.rect(DimenIds.limiter_scale_bottom).origin.y));
      minLabel.textAlign = Paint.Align.LEFT;
      minLabel.setColor(Painter.SCALE_COLOR);
      minLabel.setRotation(90.0F);
      minLabel.setText("0%");
   }

   private void buildDelayTab() {
      // The delay strip starts (DELAY - 1) screen widths into rootPanel.
      float offset = (EffectTab.DELAY - 1) * screen.screenSize.width;
      Sprite board = rootPanel.addSprite(20, DrawableIds.setup_board);
      board.setAlignment(Alignment.BOTTOM_LEFT);
      board.setPosition(new Point(offset, effectsTabButton.getBounds().origin.y));
      board.fitTexture();
      board.clipped = true;
      // Each note button has two frames. A tap calls setDelayTime with 1, 2, 4, 8, 16 or 32 for
      // note1 to note32.
      note1Button = rootPanel.addSprite(30, new Enum[]{DrawableIds.btn_notes1_0, DrawableIds.btn_notes1_1});
      note1Button.setAlignment(Alignment.TOP_LEFT);
      note1Button.setSize(EnumUtils.size(DimenIds.note_button));
      note1Button.setPosition(EnumUtils.position(DimenIds.note1_button));
      note2Button = rootPanel.addSprite(30, new Enum[]{DrawableIds.btn_notes2_0, DrawableIds.btn_notes2_1});
      note2Button.setAlignment(Alignment.TOP_LEFT);
      note2Button.setSize(EnumUtils.size(DimenIds.note_button));
      note2Button.setPosition(EnumUtils.position(DimenIds.note2_button));
      note4Button = rootPanel.addSprite(30, new Enum[]{DrawableIds.btn_notes4_0, DrawableIds.btn_notes4_1});
      note4Button.setAlignment(Alignment.TOP_LEFT);
      note4Button.setSize(EnumUtils.size(DimenIds.note_button));
      note4Button.setPosition(EnumUtils.position(DimenIds.note4_button));
      note8Button = rootPanel.addSprite(30, new Enum[]{DrawableIds.btn_notes8_0, DrawableIds.btn_notes8_1});
      note8Button.setAlignment(Alignment.TOP_LEFT);
      note8Button.setSize(EnumUtils.size(DimenIds.note_button));
      note8Button.setPosition(EnumUtils.position(DimenIds.note8_button));
      note16Button = rootPanel.addSprite(30, new Enum[]{DrawableIds.btn_notes16_0, DrawableIds.btn_notes16_1});
      note16Button.setAlignment(Alignment.TOP_LEFT);
      note16Button.setSize(EnumUtils.size(DimenIds.note_button));
      note16Button.setPosition(EnumUtils.position(DimenIds.note16_button));
      note32Button = rootPanel.addSprite(30, new Enum[]{DrawableIds.btn_notes32_r_0, DrawableIds.btn_notes32_r_1});
      note32Button.setAlignment(Alignment.TOP_LEFT);
      note32Button.setSize(EnumUtils.size(DimenIds.note_button));
      note32Button.setPosition(EnumUtils.position(DimenIds.note32_button));
      Sprite timingMarker1 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker1);
      timingMarker1.fitTexture();
      timingMarker1.setPosition(EnumUtils.position(DimenIds.delay_timing_marker_1));
      Sprite timingMarker2 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker2);
      timingMarker2.fitTexture();
      timingMarker2.setPosition(EnumUtils.position(DimenIds.delay_timing_marker_2));
      Sprite timingMarker3 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker3);
      timingMarker3.fitTexture();
      timingMarker3.setPosition(EnumUtils.position(DimenIds.delay_timing_marker_3));
      // Each tap steps the delay timing through 1, 2, 3 and back to 1.
      delayTimingKnob = rootPanel.addSprite(30, DrawableIds.knob);
      delayTimingKnob.setSize(EnumUtils.size(DimenIds.knob));
      delayTimingKnob.setPosition(EnumUtils.position(DimenIds.delay_timing_knob));
      Sprite feedbackBackground = rootPanel.addSprite(30, DrawableIds.slider_background);
      feedbackBackground.setAlignment(Alignment.TOP_LEFT);
      feedbackBackground.setPosition(EnumUtils.rect(DimenIds.feedback_slider_background).origin);
      feedbackBackground.setSize(EnumUtils.rect(DimenIds.feedback_slider_background).size);
      feedbackSlider = rootPanel.addSlider(30, DrawableIds.slider_vertical);
      feedbackSlider.vertical = true;
      feedbackSlider.setHandleSize(EnumUtils.size(DimenIds.slider_handle));
      feedbackSlider.setAlignment(Alignment.CENTER);
      feedbackSlider.setSize(EnumUtils.rect(DimenIds.feedback_slider).size);
      feedbackSlider.setPosition(EnumUtils.rect(DimenIds.feedback_slider).origin);
      feedbackSlider.setTouchSize(new Size(EnumUtils.dimension(DimenIds.slider_touch_width), feedbackSlider.size.height * EnumUtils.dimension(DimenIds.slider_touch_height_factor)));
      feedbackSlider.display = ValueDisplay.DELAY;
      feedbackSlider.min = 0.0F;
      // Feedback stops at 0.7 while mix goes to 1. Both values are pushed to the delay on touch
      // up, not while dragging.
      feedbackSlider.max = 0.7F;
      Sprite mixBackground = rootPanel.addSprite(30, DrawableIds.slider_background);
      mixBackground.setAlignment(Alignment.TOP_LEFT);
      mixBackground.setPosition(EnumUtils.rect(DimenIds.delay_mix_slider_background).origin);
      mixBackground.setSize(EnumUtils.rect(DimenIds.delay_mix_slider_background).size);
      delayDryWetSlider = rootPanel.addSlider(30, DrawableIds.slider_vertical);
      delayDryWetSlider.vertical = true;
      delayDryWetSlider.setHandleSize(EnumUtils.size(DimenIds.slider_handle));
      delayDryWetSlider.setAlignment(Alignment.CENTER);
      delayDryWetSlider.setSize(EnumUtils.rect(DimenIds.delay_mix_slider).size);
      delayDryWetSlider.setPosition(EnumUtils.rect(DimenIds.delay_mix_slider).origin);
      delayDryWetSlider.setTouchSize(new Size(EnumUtils.dimension(DimenIds.slider_touch_width), delayDryWetSlider.size.height * EnumUtils.dimension(DimenIds.slider_touch_height_factor)));
      delayDryWetSlider.min = 0.0F;
      delayDryWetSlider.max = 1.0F;
      // Both delay sliders use the same ValueDisplay.DELAY readout.
      delayDryWetSlider.display = ValueDisplay.DELAY;
      Label timingLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      timingLabel.setAlignment(Alignment.TOP_LEFT);
      timingLabel.setPosition(EnumUtils.position(DimenIds.delay_timing_label));
      timingLabel.setPosition(new Point(timingLabel.position.x, timingLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift)));
      timingLabel.textAlign = Paint.Align.LEFT;
      timingLabel.setColor(Painter.color(15465471));
      timingLabel.setText("Delay Timing");
      Label normalLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      normalLabel.setAlignment(Alignment.TOP_LEFT);
      normalLabel.setPosition(EnumUtils.position(DimenIds.delay_normal_label));
      // The option captions are raised by delay_option_offset on top of the usual baseline shift.
      normalLabel.setPosition(new Point(normalLabel.position.x, normalLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift) - EnumUtils.dimension(DimenIds.delay_option_offset)));
      normalLabel.textAlign = Paint.Align.LEFT;
      normalLabel.setColor(Painter.OPTION_COLOR);
      normalLabel.setText("Normal");
      Label dottedLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      dottedLabel.setAlignment(Alignment.TOP_LEFT);
      dottedLabel.setPosition(EnumUtils.position(DimenIds.delay_dotted_label));
      dottedLabel.setPosition(new Point(dottedLabel.position.x, dottedLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift) - EnumUtils.dimension(DimenIds.delay_option_offset)));
      dottedLabel.textAlign = Paint.Align.LEFT;
      dottedLabel.setColor(Painter.OPTION_COLOR);
      dottedLabel.setText("Dotted");
      Label tripletLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      tripletLabel.setAlignment(Alignment.TOP_LEFT);
      tripletLabel.setPosition(EnumUtils.position(DimenIds.delay_triplet_label));
      tripletLabel.setPosition(new Point(tripletLabel.position.x, tripletLabel.position.y - EnumUtils.dimension(DimenIds.label_baseline_shift) - EnumUtils.dimension(DimenIds.delay_option_offset)));
      tripletLabel.textAlign = Paint.Align.LEFT;
      tripletLabel.setColor(Painter.OPTION_COLOR);
      tripletLabel.setText("Triplet");
      Label feedbackLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      feedbackLabel.setAlignment(Alignment.TOP_LEFT);
      feedbackLabel.setPosition(EnumUtils.position(DimenIds.feedback_label));
      feedbackLabel.textAlign = Paint.Align.LEFT;
      feedbackLabel.setColor(Painter.color(15465471));
      feedbackLabel.setText("Feedback");
      Label mixLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      mixLabel.setAlignment(Alignment.TOP_LEFT);
      mixLabel.setPosition(EnumUtils.position(DimenIds.delay_mix_label));
      mixLabel.textAlign = Paint.Align.LEFT;
      mixLabel.setColor(Painter.color(15465471));
      mixLabel.setText("Mix");
      Label maxLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      maxLabel.setAlignment(Alignment.TOP_LEFT);
      maxLabel.setPosition(EnumUtils.position(DimenIds.delay_scale_top));
      maxLabel.textAlign = Paint.Align.LEFT;
      maxLabel.setColor(Painter.SCALE_COLOR);
      maxLabel.setRotation(90.0F);
      maxLabel.setText("100%");
      Label minLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      minLabel.setAlignment(Alignment.TOP_LEFT);
      minLabel.setPosition(EnumUtils.position(DimenIds.delay_scale_bottom));
      minLabel.textAlign = Paint.Align.LEFT;
      minLabel.setColor(Painter.SCALE_COLOR);
      minLabel.setRotation(90.0F);
      minLabel.setText("0%");
      Label wetLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      wetLabel.setAlignment(Alignment.TOP_LEFT);
      wetLabel.setPosition(EnumUtils.position(DimenIds.delay_wet_label));
      wetLabel.textAlign = Paint.Align.LEFT;
      wetLabel.setColor(Painter.SCALE_COLOR);
      wetLabel.setRotation(90.0F);
      wetLabel.setText("wet");
      Label dryLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      dryLabel.setAlignment(Alignment.TOP_LEFT);
      dryLabel.setPosition(EnumUtils.position(DimenIds.delay_dry_label));
      dryLabel.textAlign = Paint.Align.LEFT;
      dryLabel.setColor(Painter.SCALE_COLOR);
      dryLabel.setRotation(90.0F);
      dryLabel.setText("dry");
   }

   /**
    * EQ tab: three vertical gain knobs from -10 to +10. Each knob has a translucent box whose
    * height follows its gain.
    */
   private void buildEqTab() {
      float offset = (EffectTab.EQ - 1) * screen.screenSize.width;
      Sprite board = rootPanel.addSprite(20, DrawableIds.setup_board);
      board.setAlignment(Alignment.BOTTOM_LEFT);
      board.setPosition(new Point(offset, effectsTabButton.getBounds().origin.y));
      board.fitTexture();
      board.clipped = true;
      Sprite eqBackground = rootPanel.addSprite(20, DrawableIds.effects_eq);
      eqBackground.setAlignment(Alignment.BOTTOM_LEFT);
      eqBackground.setPosition(EnumUtils.rect(DimenIds.eq_background).origin);
      eqBackground.setSize(EnumUtils.rect(DimenIds.eq_background).size);
      for(int i = 0; i < 3; i++) {
         // White box at 40% alpha. Only updateSlider sets its size, as the matching knob moves.
         eqBackgrounds[i] = rootPanel.addBox(30);
         eqBackgrounds[i].setAlignment(Alignment.CENTER);
         eqBackgrounds[i].setColor(Painter.color(16777215));
         eqBackgrounds[i].setAlpha(0.4F);
         // Line sprites at z 31 sit between the boxes (30) and the knobs (32).
         eqLines[i] = rootPanel.addSprite(31, DrawableIds.effects_eq_line);
         eqLines[i].setAlignment(Alignment.CENTER);
         eqLines[i].setPosition(EnumUtils.rect(i == 0 ? DimenIds.eq_low : i == 1 ? DimenIds.eq_mid : DimenIds.eq_high).origin);
      }
      // The line width follows each band's width, and the height is a shared eq_line_height.
      eqLines[0].setSize(new Size(EnumUtils.rect(DimenIds.eq_low).size.width, EnumUtils.dimension(DimenIds.eq_line_height)));
      eqLines[1].setSize(new Size(EnumUtils.rect(DimenIds.eq_mid).size.width, EnumUtils.dimension(DimenIds.eq_line_height)));
      eqLines[2].setSize(new Size(EnumUtils.rect(DimenIds.eq_high).size.width, EnumUtils.dimension(DimenIds.eq_line_height)));
      eqBackgrounds[0].setPosition(EnumUtils.rect(DimenIds.eq_low).origin);
      eqBackgrounds[1].setPosition(EnumUtils.rect(DimenIds.eq_mid).origin);
      eqBackgrounds[2].setPosition(EnumUtils.rect(DimenIds.eq_high).origin);
      for(int i = 0; i < 3; i++) {
         // z 32 draws the knobs above the boxes and lines.
         eqKnobs[i] = rootPanel.addSlider(32, DrawableIds.effects_eq_knob);
         eqKnobs[i].vertical = true;
         eqKnobs[i].setHandleSize(EnumUtils.size(DimenIds.eq_knob_handle));
         eqKnobs[i].setAlignment(Alignment.CENTER);
         // Values from -10 to +10 in steps of 1 go straight to the equalizer as dB gains.
         eqKnobs[i].min = -10.0F;
         eqKnobs[i].max = 10.0F;
         eqKnobs[i].step = 1.0F;
      }
      eqKnobs[0].setSize(EnumUtils.rect(DimenIds.eq_low).size);
      eqKnobs[0].setPosition(EnumUtils.rect(DimenIds.eq_low).origin);
      eqKnobs[1].setSize(EnumUtils.rect(DimenIds.eq_mid).size);
      eqKnobs[1].setPosition(EnumUtils.rect(DimenIds.eq_mid).origin);
      eqKnobs[2].setSize(EnumUtils.rect(DimenIds.eq_high).size);
      eqKnobs[2].setPosition(EnumUtils.rect(DimenIds.eq_high).origin);
   }

   /**
    * Filter tab: an XY pad (filterArea), a type knob, accelerometer axis and sensitivity menus,
    * snap-back and accel checkboxes, and a record button.
    */
   private void buildFilterTab() {
      float offset = (EffectTab.FILTER - 1) * screen.screenSize.width;
      Sprite board = rootPanel.addSprite(20, DrawableIds.setup_board);
      board.setAlignment(Alignment.BOTTOM_LEFT);
      board.setPosition(new Point(offset, effectsTabButton.getBounds().origin.y));
      board.fitTexture();
      board.clipped = true;
      Sprite accelControl = rootPanel.addSprite(30, DrawableIds.effects_accel_control);
      accelControl.setAlignment(Alignment.BOTTOM_LEFT);
      accelControl.setPosition(EnumUtils.position(DimenIds.accel_control));
      accelControl.setSize(EnumUtils.size(DimenIds.accel_control));
      // Nineteen images: closed control, open control, item off/on and last item off/on, each in
      // left, middle and right parts, followed by the scrollbar.
      DrawableIds[] menuImages = {DrawableIds.pulldown_control_closed_l, DrawableIds.pulldown_control_closed_m, DrawableIds.pulldown_control_closed_r,
            DrawableIds.pulldown_control_open_l, DrawableIds.pulldown_control_open_m, DrawableIds.pulldown_control_open_r,
            DrawableIds.pulldown_item_off_l, DrawableIds.pulldown_item_off_m, DrawableIds.pulldown_item_off_r, DrawableIds.pulldown_item_on_l,
            DrawableIds.pulldown_item_on_m, DrawableIds.pulldown_item_on_r, DrawableIds.pulldown_lastitem_off_l, DrawableIds.pulldown_lastitem_off_m,
            DrawableIds.pulldown_lastitem_off_r, DrawableIds.pulldown_lastitem_on_l, DrawableIds.pulldown_lastitem_on_m,
            DrawableIds.pulldown_lastitem_on_r, DrawableIds.scrollbar};
      // filterArea is in rootPanel coordinates. updateFilterFromTouch maps its x to frequency and
      // its y to resonance.
      filterArea = EnumUtils.rect(DimenIds.filter_area);
      filterTarget = rootPanel.addSprite(31, DrawableIds.effects_filter_target);
      // The target is centred on its position and starts at the area origin.
      filterTarget.setAlignment(Alignment.MIDDLE);
      filterTarget.setSize(EnumUtils.size(DimenIds.filter_target));
      filterTarget.setPosition(filterArea.origin);
      accelAxisMenu = rootPanel.addDropdown(31, menuImages);
      accelAxisMenu.setAlignment(Alignment.TOP_LEFT);
      accelAxisMenu.setSize(EnumUtils.size(DimenIds.dropdown));
      accelAxisMenu.setItemSize(EnumUtils.size(DimenIds.dropdown_item));
      accelAxisMenu.setPosition(new Point(EnumUtils.position(DimenIds.axis_menu).x + offset, EnumUtils.position(DimenIds.axis_menu).y));
      accelAxisMenu.setTextOffset(EnumUtils.position(DimenIds.dropdown_text_offset));
      accelAxisMenu.setFont(host.painter.getFont("mediumFont"));
      accelAxisMenu.setTextColor(tintColor);
      accelAxisMenu.setListOffset(EnumUtils.position(DimenIds.dropdown_list_offset));
      accelAxisMenu.setArrowOffset(EnumUtils.position(DimenIds.dropdown_arrow_offset));
      // Item order must match selectMenuItem: 0 is XY, 1 is X and 2 is Y.
      accelAxisMenu.setItems(axisNames);
      accelSpeedMenu = rootPanel.addDropdown(31, menuImages);
      accelSpeedMenu.setAlignment(Alignment.TOP_LEFT);
      accelSpeedMenu.setSize(EnumUtils.size(DimenIds.dropdown));
      accelSpeedMenu.setItemSize(EnumUtils.size(DimenIds.dropdown_item));
      accelSpeedMenu.setPosition(new Point(offset + EnumUtils.position(DimenIds.sensitivity_menu).x, EnumUtils.position(DimenIds.sensitivity_menu).y));
      accelSpeedMenu.setTextOffset(EnumUtils.position(DimenIds.dropdown_text_offset));
      accelSpeedMenu.setFont(host.painter.getFont("mediumFont"));
      accelSpeedMenu.setTextColor(tintColor);
      accelSpeedMenu.setListOffset(EnumUtils.position(DimenIds.dropdown_list_offset));
      accelSpeedMenu.setArrowOffset(EnumUtils.position(DimenIds.dropdown_arrow_offset));
      // Item order must match the sensitivities in selectMenuItem: Low is 2.0, Medium 3.6 and High
      // 5.5.
      accelSpeedMenu.setItems(levelNames);
      Sprite typeMarker1 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker1);
      typeMarker1.fitTexture();
      typeMarker1.setPosition(EnumUtils.position(DimenIds.filter_type_marker_1));
      Sprite typeMarker2 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker2);
      typeMarker2.fitTexture();
      typeMarker2.setPosition(EnumUtils.position(DimenIds.filter_type_marker_2));
      typeMarker2.setRotation(90.0F);
      Sprite typeMarker3 = rootPanel.addSprite(30, DrawableIds.effects_knob_marker3);
      typeMarker3.fitTexture();
      typeMarker3.setPosition(EnumUtils.position(DimenIds.filter_type_marker_3));
      filterTypeKnob = rootPanel.addSprite(30, DrawableIds.knob);
      filterTypeKnob.setSize(EnumUtils.size(DimenIds.knob));
      filterTypeKnob.setPosition(EnumUtils.position(DimenIds.filter_type_knob));
      accelCheckbox = rootPanel.addButton(30, ButtonType.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
      accelCheckbox.setImage(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
      accelCheckbox.setPosition(EnumUtils.position(DimenIds.accel_checkbox));
      accelCheckbox.setFont(screen.getFont("mediumFont"));
      // Sized from limit_checkbox and widened for its caption like the fx-bus checkboxes.
      // onTouchDown hit-tests 1.3 times these bounds.
      accelCheckbox.setSize(EnumUtils.rect(DimenIds.limit_checkbox).size);
      accelCheckbox.setSize(new Size(accelCheckbox.size.width + EnumUtils.dimension(DimenIds.checkbox_text_width), accelCheckbox.size.height));
      accelCheckbox.setText("Accel");
      snapBackCheckbox = rootPanel.addButton(30, ButtonType.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
      snapBackCheckbox.setImage(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
      // Unlike the accel checkbox, snap back also has an inactive frame.
      snapBackCheckbox.setImage(DrawableIds.btn_checkbox_2, ButtonFrame.INACTIVE);
      snapBackCheckbox.setPosition(EnumUtils.position(DimenIds.snap_back_checkbox));
      snapBackCheckbox.setFont(screen.getFont("mediumFont"));
      snapBackCheckbox.setSize(EnumUtils.rect(DimenIds.limit_checkbox).size);
      snapBackCheckbox.setSize(new Size(snapBackCheckbox.size.width + EnumUtils.dimension(DimenIds.checkbox_text_width), snapBackCheckbox.size.height));
      snapBackCheckbox.setText("Snap back");
      // A tap starts recording, with an optional count-in, or stops recording and playback. See
      // onTouchDown.
      recordButton = rootPanel.addButton(30, ButtonType.RECORD - 1, null);
      recordButton.setSize(EnumUtils.size(DimenIds.large_button));
      recordButton.setPosition(EnumUtils.position(DimenIds.record_button));
      recordButton.scale = 1.0F;
      recordButton.setFont(screen.getFont("mediumFont"));
      recordButton.setText("Record");
      recordButton.setColor(Painter.color(0));
      Label inputLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      inputLabel.setAlignment(Alignment.TOP_LEFT);
      inputLabel.setPosition(EnumUtils.position(DimenIds.input_control_label));
      inputLabel.textAlign = Paint.Align.LEFT;
      inputLabel.setColor(Painter.color(15465471));
      inputLabel.setText("Input control:");
      Label sensitivityLabel = rootPanel.addLabel(30, host.painter.getFont("mediumFont"));
      sensitivityLabel.setAlignment(Alignment.TOP_LEFT);
      sensitivityLabel.setPosition(EnumUtils.position(DimenIds.sensitivity_label));
      sensitivityLabel.textAlign = Paint.Align.LEFT;
      sensitivityLabel.setColor(Painter.color(15465471));
      sensitivityLabel.setText("Sensitivity:");
      Label lowpassLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      lowpassLabel.setAlignment(Alignment.TOP_LEFT);
      lowpassLabel.setPosition(EnumUtils.position(DimenIds.lowpass_label));
      lowpassLabel.textAlign = Paint.Align.LEFT;
      lowpassLabel.setColor(Painter.OPTION_COLOR);
      lowpassLabel.setText("Lowpass");
      Label highpassLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      highpassLabel.setAlignment(Alignment.TOP_LEFT);
      highpassLabel.setPosition(EnumUtils.position(DimenIds.highpass_label));
      highpassLabel.textAlign = Paint.Align.LEFT;
      highpassLabel.setColor(Painter.OPTION_COLOR);
      highpassLabel.setText("Highpass");
      Label bandpassLabel = rootPanel.addLabel(30, host.painter.getFont("smallFont"));
      bandpassLabel.setAlignment(Alignment.TOP_LEFT);
      bandpassLabel.setPosition(EnumUtils.position(DimenIds.bandpass_label));
      bandpassLabel.textAlign = Paint.Align.LEFT;
      bandpassLabel.setColor(Painter.OPTION_COLOR);
      bandpassLabel.setText("Bandpass");
   }

   /**
    * Shows or hides the effects screen. It does nothing if the state is unchanged, so repeated
    * calls neither reset the layout nor stop a preview again.
    */
   public final void setActive(boolean active) {
      if(this.active != active) {
         this.active = active;
         effectsPanel.setVisible(this.active);
         rootPanel.setVisible(this.active);
         // The layout is reset and menus closed on both show and hide, so an expanded dropdown
         // never survives a toggle.
         rootPanel.resetLayout();
         closeMenus();
         if(this.active) {
            // Places the current tab's strip on screen. For example, tab 4 on a 1280 px screen
            // puts rootPanel at x = -3840.
            rootPanel.setPosition(new Point(-(currentTab - 1) * screen.screenSize.width, 0.0F));
            // Returning to the filter tab flags the effects as changed.
            if(currentTab == EffectTab.FILTER) {
               host.changed[ChangeFlag.EFFECTS - 1] = true;
            }
            // While the engine is idle, the meters are parked at the needle's rest angle instead
            // of a stale level.
            if(Jni.Xound.getInstance().isIdle()) {
               for(int i = 0; i < 2; i++) {
                  meters[i].setValue(-37.0F);
               }
            }
         } else {
            // On hide, input level metering is switched off and a running preview is stopped.
            Jni.Xound.getInstance().inputMonitor.levelMeteringEnabled(false);
            if(previewButtons[currentTab - 1].latched) {
               stopPreview();
            }
         }
         screen.needsRedraw = true;
      }
   }

   /**
    * The point must already be in rootPanel coordinates, so callers add the tab shift. Only one
    * menu is handled, and the axis menu wins if both are open. An item index outside 0 to 2 leaves
    * the setting unchanged but still enables the filter and flags EFFECTS. SETTINGS is flagged
    * even when neither menu is open.
    */
   private void selectMenuItem(Point point) {
      if(accelAxisMenu.open) {
         int item = accelAxisMenu.itemAt(point);
         if(item == 0) {
            // Branch order mirrors axisNames.
            host.settings.accelMode = AccelMode.AccelXY;
         } else if(item == 1) {
            host.settings.accelMode = AccelMode.AccelX;
         } else if(item == 2) {
            host.settings.accelMode = AccelMode.AccelY;
         }
         host.effects.filter.setEnabled(true);
         host.changed[ChangeFlag.EFFECTS - 1] = true;
         // The accelerometer is reconfigured only after an axis change. A sensitivity change only
         // updates settings.
         host.updateAccelerometer();
      } else if(accelSpeedMenu.open) {
         int item = accelSpeedMenu.itemAt(point);
         if(item == 0) {
            // Branch order mirrors levelNames.
            host.settings.sensitivity = 2.0F;
         } else if(item == 1) {
            host.settings.sensitivity = 3.6F;
         } else if(item == 2) {
            host.settings.sensitivity = 5.5F;
         }
         host.effects.filter.setEnabled(true);
         host.changed[ChangeFlag.EFFECTS - 1] = true;
      }
      host.changed[ChangeFlag.SETTINGS - 1] = true;
   }

   /**
    * Closes any expanded dropdown, drops it back to z 110 from the 115 it had while open, and
    * re-sorts so it no longer draws above its neighbours. dragging is cleared even when no menu
    * was open.
    */
   private void closeMenus() {
      if(accelAxisMenu.open) {
         accelAxisMenu.close();
         accelAxisMenu.zOrder = 110;
         rootPanel.sortChildren();
      }
      if(accelSpeedMenu.open) {
         accelSpeedMenu.close();
         accelSpeedMenu.zOrder = 110;
         rootPanel.sortChildren();
      }
      dragging = false;
      host.painter.needsRedraw = true;
   }

   /**
    * Moves the slider to the current touch and applies its value. Runs under host.lock. The touch
    * point is shifted from screen into rootPanel coordinates before the drag.
    */
   private void updateSlider(Slider slider) {
      synchronized(host.lock) {
         Point touch = new Point(host.input.touch.current);
         // For example, on the EQ tab (4) of a 1280 px screen, touch x 300 becomes 4140.
         touch.x += (currentTab - 1) * host.painter.screenSize.width;
         slider.dragTo(touch);
         if(slider == limiterSlider) {
            // The limiter gain is applied live as a 0-1 factor.
            host.effects.limiter.setGain(slider.value * 0.01F);
         } else if(slider != reverbTimeSlider && slider != reverbBrightnessSlider && slider != reverbDryWetSlider && slider != reverbStereoSlider) {
            if(slider != feedbackSlider && slider != delayDryWetSlider) {
               if(slider == eqKnobs[0]) {
                  eqBackgrounds[0].setSize(new Size(EnumUtils.rect(DimenIds.eq_low).size.width,
                        EnumUtils.rect(DimenIds.eq_low).size.height * 0.5F * (slider.value / 10.0F + 1.0F)));
                  host.effects.equalizer.setGainLowDb(eqKnobs[0].value);
                  host.effects.equalizer.setEnabled(true);
                  host.changed[ChangeFlag.EFFECTS - 1] = true;
               } else if(slider == eqKnobs[1]) {
                  eqBackgrounds[1].setSize(new Size(EnumUtils.rect(DimenIds.eq_mid).size.width,
                        EnumUtils.rect(DimenIds.eq_mid).size.height * 0.5F * (slider.value / 10.0F + 1.0F)));
                  host.effects.equalizer.setGainMidDb(eqKnobs[1].value);
                  host.effects.equalizer.setEnabled(true);
                  host.changed[ChangeFlag.EFFECTS - 1] = true;
               } else if(slider == eqKnobs[2]) {
                  eqBackgrounds[2].setSize(new Size(EnumUtils.rect(DimenIds.eq_high).size.width,
                        EnumUtils.rect(DimenIds.eq_high).size.height * 0.5F * (slider.value / 10.0F + 1.0F)));
                  host.effects.equalizer.setGainHighDb(eqKnobs[2].value);
                  host.effects.equalizer.setEnabled(true);
                  host.changed[ChangeFlag.EFFECTS - 1] = true;
               } else if(slider == overdriveSlider) {
                  host.effects.distortion.setOverdrive(overdriveSlider.value);
                  host.effects.distortion.setEnabled(true);
                  host.changed[ChangeFlag.EFFECTS - 1] = true;
               }
            } else {
               host.effects.delay.setEnabled(true);
            }
         } else {
            host.effects.reverb.setEnabled(true);
         }
         host.painter.needsRedraw = true;
         // Set for every slider, including the limiter, which does not flag EFFECTS.
         host.effectsChanged = true;
      }
   }

   /**
    * Stops the preview of the sequencer selection. It clears the latch on the current tab's button
    * and sets every tab's button back to normal, since starting a preview pressed them all.
    */
   private void stopPreview() {
      host.effects.stopPreview(host.sequencer.selection());
      previewButtons[currentTab - 1].latched = false;
      for(int i = 0; i < stepCount; i++) {
         previewButtons[i].setState(ButtonFrame.NORMAL - 1);
      }
      host.painter.needsRedraw = true;
   }

   /**
    * Moves the effect between the fx bus and the main bus. An effect not found on the fx bus is
    * moved from the main bus.
    */
   private void toggleFxBus(Jni.Effect effect) {
      Jni.Bus fxBus = host.effects.fxBus;
      Jni.Bus mainBus = host.effects.mainBus;
      if(fxBus.hasEffect(effect)) {
         fxBus.moveEffectToBus(effect, mainBus);
      } else {
         mainBus.moveEffectToBus(effect, fxBus);
      }
   }

   /**
    * Sets the delay time from a note value of 1 to 32. The tempo is refreshed from the sequencer
    * before the time is set, and the delay is switched on.
    */
   private void setDelayTime(int noteValue) {
      Jni.Delay delay = host.effects.delay;
      delay.setTempo(host.sequencer.tempo);
      delay.setTime(noteValue);
      delay.setEnabled(true);
      host.changed[ChangeFlag.EFFECTS - 1] = true;
      host.effectsChanged = true;
   }

   /**
    * Drives the filter from the touch point on the pad. It does nothing while the accelerometer
    * controls the filter.
    */
   private void updateFilterFromTouch() {
      if(!host.settings.accelEnabled) {
         if(host.playing) {
            // Moving the pad during playback sets the sequencer's filterMoved flag.
            host.sequencer.state.filterMoved = true;
         }
         Point touch = new Point(host.input.touch.current);
         // The x position across filterArea is shifted into panel coordinates, divided by the area
         // width and clamped to 0-1. For example, with a shift of 6400, touch x 200, origin 6500
         // and width 400, the result is 100 / 400 = 0.25. Touches in the enlarged hit area outside
         // the pad clamp to 0 or 1.
         float frequency = MathUtils.clamp(0.0F, ((currentTab - 1) * host.painter.screenSize.width + touch.x - filterArea.origin.x) / filterArea.size.width, 1.0F);
         // y needs no tab shift because the strips differ only in x.
         float height = MathUtils.clamp(0.0F, (touch.y - filterArea.origin.y) / filterArea.size.height, 1.0F);
         // Squaring keeps resonance low over most of the pad: halfway down gives 0.25.
         float resonance = height * height;
         Jni.Filter filter = host.effects.filter;
         filter.setFrequency(frequency);
         filter.setResonance(resonance);
         if(!host.effects.filter.isEnabled()) {
            host.effects.filter.setEnabled(true);
         }
         // A new point is remembered, and possibly recorded, only after a move of more than 0.005
         // on either axis. Recording also waits until the position reaches recordStart, which
         // skips count-in steps.
         if(Math.abs(frequency - host.lastFilterPosition.x) > 0.005F || Math.abs(resonance - host.lastFilterPosition.y) > 0.005F) {
            if(host.recording && host.sequencer.position >= (int) host.sequencer.recordStart) {
               host.sequencer.recordFilter(host.sequencer.position, frequency, resonance);
            }
            host.lastFilterPosition = new Point(frequency, resonance);
         }
         host.changed[ChangeFlag.EFFECTS - 1] = true;
         host.effectsChanged = true;
      }
   }

   /**
    * Hit tests run in a fixed order, and the first hit wins: tab strip, open dropdown, dropdown
    * openers, power, fx-bus checkbox, default, preview, then the current tab's controls.
    */
   public final void onTouchDown() {
      TouchEvent touch = host.input.touch;
      // Taken before any tab switch. The switch branch returns, so this index always matches the
      // tab being handled.
      int tabIndex = currentTab - 1;
      for(int tab : EffectTab.values()) {
         // Strip buttons live in effectsPanel, so they are tested against the raw touch point.
         if(!this.tabButtons[tab - 1].getBounds().contains(touch.current)) {
            continue;
         }
         if(tab != currentTab) {
            // The preview must stop before currentTab changes, because stopPreview clears the
            // latch on previewButtons[currentTab - 1].
            if(previewButtons[currentTab - 1].latched) {
               stopPreview();
            }
            currentTab = tab;
            // Scrolls rootPanel so the new tab's strip is on screen.
            rootPanel.moveTo(-(currentTab - 1) * screen.screenSize.width, EnumUtils.dimension(DimenIds.panel_top));
            if(Jni.Xound.getInstance().isIdle()) {
               for(int i = 0; i < 2; i++) {
                  meters[i].setValue(-37.0F);
               }
            }
            host.changed[ChangeFlag.EFFECTS - 1] = true;
         }
         // A tap on the current tab's own strip button is consumed without doing anything.
         return;
      }
      // With a dropdown open, this tap picks the item under it, with the point shifted into panel
      // coordinates, and closes the menus wherever it lands.
      if(dragging) {
         selectMenuItem(new Point(touch.current.x + (currentTab - 1) * host.painter.screenSize.width, touch.current.y));
         closeMenus();
      } else if(rootPanel.toScreen(accelAxisMenu.getBounds()).contains(touch.current)) {
         // Raised to z 115 so the open list draws over its neighbours. closeMenus puts it back to
         // 110.
         accelAxisMenu.zOrder = 115;
         rootPanel.sortChildren();
         accelAxisMenu.expand();
         dragging = true;
      } else if(rootPanel.toScreen(accelSpeedMenu.getBounds()).contains(touch.current)) {
         accelSpeedMenu.zOrder = 115;
         rootPanel.sortChildren();
         accelSpeedMenu.expand();
         dragging = true;
      } else if(currentTab != EffectTab.LIMITER && rootPanel.toScreen(powerButtons[tabIndex].getBounds()).contains(touch.current)) {
         InstrumentManager effects = host.effects;
         if(currentTab == EffectTab.REVERB) {
            effects.reverb.setEnabled(!effects.reverb.isEnabled());
         } else if(currentTab == EffectTab.DELAY) {
            boolean enable = !effects.delay.isEnabled();
            effects.delay.setEnabled(enable);
            // The tempo is refreshed only when the delay is switched on.
            if(enable) {
               effects.delay.setTempo(host.sequencer.tempo);
            }
         } else if(currentTab == EffectTab.EQ) {
            effects.equalizer.setEnabled(!effects.equalizer.isEnabled());
         } else if(currentTab == EffectTab.AMP) {
            effects.distortion.setEnabled(!effects.distortion.isEnabled());
         } else if(currentTab == EffectTab.FILTER) {
            boolean enabled = effects.filter.isEnabled();
            // Switching the filter off also turns off snap back and accelerometer control.
            if(enabled) {
               host.settings.snapBack = false;
               host.settings.accelEnabled = false;
            }
            effects.filter.setEnabled(!enabled);
         }
         host.changed[ChangeFlag.EFFECTS - 1] = true;
         host.effectsChanged = true;
      } else if(currentTab != EffectTab.LIMITER && rootPanel.toScreen(limitCheckboxes[tabIndex].getBounds()).contains(touch.current)) {
         if(currentTab == EffectTab.REVERB) {
            toggleFxBus(host.effects.reverb);
         } else if(currentTab == EffectTab.DELAY) {
            toggleFxBus(host.effects.delay);
         } else if(currentTab == EffectTab.EQ) {
            toggleFxBus(host.effects.equalizer);
         } else if(currentTab == EffectTab.AMP) {
            toggleFxBus(host.effects.distortion);
         } else if(currentTab == EffectTab.FILTER) {
            toggleFxBus(host.effects.filter);
         }
         host.changed[ChangeFlag.EFFECTS - 1] = true;
         host.effectsChanged = true;
      } else if(rootPanel.toScreen(defaultButtons[tabIndex].getBounds()).contains(touch.current)) {
         if(currentTab == EffectTab.LIMITER) {
            // The limiter only needs a reset. The other tabs also call syncEffect after resetting.
            Jni.resetEffect(host.effects.limiter);
         } else if(currentTab == EffectTab.REVERB) {
            Jni.Reverb reverb = host.effects.reverb;
            Jni.resetEffect(reverb);
            try {
               // Reapplies the stored quality after the reset. An out-of-range index leaves the
               // reset value in place.
               reverb.setQuality(Jni.Reverb.qualityValues[host.settings.reverbQuality]);
            } catch(IndexOutOfBoundsException ignored) {
               // an out-of-range stored quality keeps the reset default
            }
            host.effects.syncEffect(reverb);
            reverb.setEnabled(true);
         } else if(currentTab == EffectTab.DELAY) {
            Jni.resetEffect(host.effects.delay);
            // The default time is 8, the same value the note8 button passes to setDelayTime.
            host.effects.delay.setTime(8);
            host.effects.syncEffect(host.effects.delay);
         } else if(currentTab == EffectTab.EQ) {
            Jni.resetEffect(host.effects.equalizer);
            host.effects.syncEffect(host.effects.equalizer);
         } else if(currentTab == EffectTab.AMP) {
            Jni.resetEffect(host.effects.distortion);
            host.effects.syncEffect(host.effects.distortion);
         } else if(currentTab == EffectTab.FILTER) {
            Jni.resetEffect(host.effects.filter);
            host.effects.syncEffect(host.effects.filter);
            // 3.6 is the "Medium" sensitivity in selectMenuItem.
            host.settings.sensitivity = 3.6F;
            host.settings.snapBack = false;
         }
         defaultButtons[currentTab - 1].setState(ButtonFrame.PRESSED - 1, 0.5F);
         host.changed[ChangeFlag.EFFECTS - 1] = true;
         host.effectsChanged = true;
      } else if(rootPanel.toScreen(previewButtons[tabIndex].getBounds()).contains(touch.current)) {
         // Latches the current tab's preview and draws every tab's preview button pressed. It is
         // released when a lift starts on this button (onTouchUp), on a tab switch, or when the
         // screen hides.
         previewButtons[currentTab - 1].latched = true;
         host.effects.startPreview(host.sequencer.selection());
         for(int i = 0; i < stepCount; i++) {
            previewButtons[i].setState(ButtonFrame.PRESSED - 1);
         }
         host.painter.needsRedraw = true;
      } else if(currentTab == EffectTab.LIMITER) {
         if(rootPanel.toScreen(limiterSlider.touchArea).contains(touch.current)) {
            updateSlider(limiterSlider);
         }
      } else if(currentTab == EffectTab.REVERB) {
         if(rootPanel.toScreen(reverbTimeSlider.touchArea).contains(touch.current)) {
            updateSlider(reverbTimeSlider);
         } else if(rootPanel.toScreen(reverbBrightnessSlider.touchArea).contains(touch.current)) {
            updateSlider(reverbBrightnessSlider);
         } else if(rootPanel.toScreen(reverbDryWetSlider.touchArea).contains(touch.current)) {
            updateSlider(reverbDryWetSlider);
         } else if(rootPanel.toScreen(reverbStereoSlider.touchArea).contains(touch.current)) {
            updateSlider(reverbStereoSlider);
         } else if(rootPanel.toScreen(reverbQualityKnob.getBounds()).scaled(1.5F).contains(touch.current)) {
            Jni.Reverb reverb = host.effects.reverb;
            reverb.setQuality(Jni.Reverb.qualityValues[(reverb.getQualityInt() + 1) % Jni.Reverb.qualityValues.length]);
            reverb.setEnabled(true);
            host.changed[ChangeFlag.EFFECTS - 1] = true;
            host.effectsChanged = true;
         } else if(rootPanel.toScreen(reverbTypeKnob.getBounds()).scaled(1.5F).contains(touch.current)) {
            Jni.Reverb reverb = host.effects.reverb;
            // The type wraps the same way through Jni.Reverb.typeValues.
            reverb.setType(Jni.Reverb.typeValues[(reverb.getTypeInt() + 1) % Jni.Reverb.typeValues.length]);
            reverb.setEnabled(true);
            host.changed[ChangeFlag.EFFECTS - 1] = true;
            host.effectsChanged = true;
         }
      } else if(currentTab == EffectTab.DELAY) {
         if(rootPanel.toScreen(feedbackSlider.touchArea).contains(touch.current)) {
            updateSlider(feedbackSlider);
         } else if(rootPanel.toScreen(delayDryWetSlider.touchArea).contains(touch.current)) {
            updateSlider(delayDryWetSlider);
         } else if(rootPanel.toScreen(this.delayTimingKnob.getBounds()).scaled(1.5F).contains(touch.current)) {
            Jni.Delay delay = host.effects.delay;
            // The tempo is refreshed before the timing changes.
            delay.setTempo(host.sequencer.tempo);
            int timing = delay.getTiming() + 1;
            // Timing steps 1 to 2 to 3 and back to 1.
            delay.setTiming(timing > 3 ? 1 : timing);
            delay.setEnabled(true);
            host.changed[ChangeFlag.EFFECTS - 1] = true;
            host.effectsChanged = true;
         } else if(rootPanel.toScreen(note1Button.getBounds()).contains(touch.current)) {
            setDelayTime(1);
         } else if(rootPanel.toScreen(note2Button.getBounds()).contains(touch.current)) {
            setDelayTime(2);
         } else if(rootPanel.toScreen(note4Button.getBounds()).contains(touch.current)) {
            setDelayTime(4);
         } else if(rootPanel.toScreen(note8Button.getBounds()).contains(touch.current)) {
            setDelayTime(8);
         } else if(rootPanel.toScreen(note16Button.getBounds()).contains(touch.current)) {
            setDelayTime(16);
         } else if(rootPanel.toScreen(note32Button.getBounds()).contains(touch.current)) {
            setDelayTime(32);
         }
      } else if(currentTab == EffectTab.EQ) {
         if(rootPanel.toScreen(eqKnobs[0].touchArea).contains(touch.current)) {
            updateSlider(eqKnobs[0]);
         } else if(rootPanel.toScreen(eqKnobs[1].touchArea).contains(touch.current)) {
            updateSlider(eqKnobs[1]);
         } else if(rootPanel.toScreen(eqKnobs[2].touchArea).contains(touch.current)) {
            updateSlider(eqKnobs[2]);
         }
      } else if(currentTab == EffectTab.AMP) {
         if(rootPanel.toScreen(overdriveSlider.touchArea).contains(touch.current)) {
            updateSlider(overdriveSlider);
         } else if(rootPanel.toScreen(distortionTypeKnob.getBounds()).contains(touch.current)) {
            Jni.Distortion distortion = host.effects.distortion;
            int type = distortion.getType() + 1;
            // Types run from 1 to distortionTypeCount, and the last wraps to 1.
            distortion.setType(type > Jni.distortionTypeCount ? 1 : type);
            distortion.setEnabled(true);
            host.changed[ChangeFlag.EFFECTS - 1] = true;
            host.effectsChanged = true;
         }
      } else if(currentTab == EffectTab.FILTER) {
         // The pad accepts touches within 1.3 times filterArea, and those outside the pad clamp to
         // its edge.
         if(rootPanel.toScreen(filterArea).scaled(1.3F).contains(touch.current)) {
            updateFilterFromTouch();
         } else if(rootPanel.toScreen(recordButton.getBounds()).contains(touch.current)) {
            // Stopping recording also stops playback.
            if(host.recording) {
               host.stopRecording();
               host.stopPlayback();
            } else {
               // From a stopped state, recording is prepared and may rewind for a count-in. If
               // already playing, recording starts at the current position with no count-in.
               if(!host.playing) {
                  host.sequencer.prepareRecording();
                  // rewinds by the count-in bars before recording starts
                  if(host.settings.countInBars > 0 && (!host.settings.countInOnly || host.sequencer.position == 0)) {
                     // For example, 2 count-in bars of 16 steps each from position 0 move the
                     // position to -32.
                     host.sequencer.setPosition(host.sequencer.position - host.settings.countInBars * host.sequencer.stepsPerBar);
                  }
               }
               // The filter is switched on before recording starts.
               host.effects.filter.setEnabled(true);
               host.startRecording();
            }
         } else if(rootPanel.toScreen(filterTypeKnob.getBounds()).contains(touch.current)) {
            Jni.Filter filter = host.effects.filter;
            // Filter type wraps by modulo through Jni.Filter.typeValues.
            Jni.Filter.Type type = Jni.Filter.typeValues[(filter.getTypeInt() + 1) % Jni.Filter.typeValues.length];
            host.effects.filter.setType(type);
            host.effects.filter.setEnabled(true);
            host.changed[ChangeFlag.EFFECTS - 1] = true;
            host.effectsChanged = true;
         } else if(rootPanel.toScreen(new Rect(snapBackCheckbox.getBounds()).scaled(1.3F)).contains(touch.current) && !host.settings.accelEnabled) {
            Jni.Filter filter = host.effects.filter;
            filter.setEnabled(true);
            host.settings.snapBack = !host.settings.snapBack;
            host.settings.savedFilter.setXY(filter.getFrequency(), filter.getResonance());
            host.changed[ChangeFlag.EFFECTS - 1] = true;
            host.effectsChanged = true;
         } else if(rootPanel.toScreen(new Rect(accelCheckbox.getBounds()).scaled(1.3F)).contains(touch.current)) {
            host.effects.filter.setEnabled(true);
            host.settings.accelEnabled = !host.settings.accelEnabled;
            // Sensors stay on if they were requested for another reason, even when accel is turned
            // off.
            host.setSensorsEnabled(host.sensorsRequested || host.settings.accelEnabled);
            if(host.settings.accelEnabled) {
               // Turning accel on turns snap back off.
               host.settings.snapBack = false;
            }
            host.updateAccelerometer();
            host.changed[ChangeFlag.EFFECTS - 1] = true;
         }
      }
   }

   /**
    * Applies drags to sliders and the filter pad. The control is chosen by where the touch
    * started, so a drag keeps moving the same slider after the finger leaves its touch area.
    */
   public final void onTouchMove() {
      TouchEvent touch = host.input.touch;
      if(currentTab == EffectTab.LIMITER) {
         if(rootPanel.toScreen(limiterSlider.touchArea).contains(touch.start)) {
            updateSlider(limiterSlider);
         }
      } else if(currentTab == EffectTab.REVERB) {
         if(rootPanel.toScreen(reverbTimeSlider.touchArea).contains(touch.start)) {
            updateSlider(reverbTimeSlider);
         } else if(rootPanel.toScreen(reverbBrightnessSlider.touchArea).contains(touch.start)) {
            updateSlider(reverbBrightnessSlider);
         } else if(rootPanel.toScreen(reverbDryWetSlider.touchArea).contains(touch.start)) {
            updateSlider(reverbDryWetSlider);
         } else if(rootPanel.toScreen(reverbStereoSlider.touchArea).contains(touch.start)) {
            updateSlider(reverbStereoSlider);
         }
      } else if(currentTab == EffectTab.DELAY) {
         if(rootPanel.toScreen(feedbackSlider.touchArea).contains(touch.start)) {
            updateSlider(feedbackSlider);
         } else if(rootPanel.toScreen(delayDryWetSlider.touchArea).contains(touch.start)) {
            updateSlider(delayDryWetSlider);
         }
      } else if(currentTab == EffectTab.EQ) {
         if(rootPanel.toScreen(eqKnobs[0].touchArea).contains(touch.start)) {
            updateSlider(eqKnobs[0]);
         } else if(rootPanel.toScreen(eqKnobs[1].touchArea).contains(touch.start)) {
            updateSlider(eqKnobs[1]);
         } else if(rootPanel.toScreen(eqKnobs[2].touchArea).contains(touch.start)) {
            updateSlider(eqKnobs[2]);
         }
      } else if(currentTab == EffectTab.AMP) {
         if(rootPanel.toScreen(overdriveSlider.touchArea).contains(touch.start)) {
            updateSlider(overdriveSlider);
         }
      } else if(currentTab == EffectTab.FILTER) {
         if(dragging) {
            // While a dropdown is open, moving the finger selects items as it goes. The menu stays
            // open until a later tap or lift closes it.
            selectMenuItem(new Point(touch.current.x + (currentTab - 1) * host.painter.screenSize.width, touch.current.y));
         } else if(rootPanel.toScreen(filterArea).scaled(1.3F).contains(touch.start)) {
            updateFilterFromTouch();
         }
      }
   }

   /**
    * A lift with no pointers left, starting and ending below the top of the bottom bar, asks to
    * close the screen. Otherwise it commits reverb or delay slider values, releases a latched
    * preview, or snaps the filter back.
    */
   public final void onTouchUp() {
      TouchEvent touch = host.input.touch;
      float barTop = EnumUtils.rect(DimenIds.bottom_bar).origin.y;
      if(host.input.events.isEmpty() && touch.current.y > barTop && touch.start.y > barTop && touch.start.y > EnumUtils.rect(DimenIds.bottom_bar).origin.y) {
         host.closeRequested = true;
      } else {
         int tabIndex = currentTab - 1;
         // The preview stops only if the lift began on the latched preview button.
         if(previewButtons[tabIndex].latched && rootPanel.toScreen(previewButtons[tabIndex].getBounds()).contains(touch.start)) {
            stopPreview();
         } else if(currentTab == EffectTab.REVERB) {
            if(rootPanel.toScreen(reverbTimeSlider.touchArea).contains(touch.start) || rootPanel.toScreen(reverbBrightnessSlider.touchArea).contains(touch.start)
                  || rootPanel.toScreen(reverbDryWetSlider.touchArea).contains(touch.start) || rootPanel.toScreen(reverbStereoSlider.touchArea).contains(touch.start)) {
               Jni.Reverb reverb = host.effects.reverb;
               // All four reverb values are pushed together when a reverb slider is released.
               reverb.setTime(reverbTimeSlider.value);
               reverb.setDryWet(reverbDryWetSlider.value);
               reverb.setBrightness(reverbBrightnessSlider.value);
               reverb.setStereoSpread(reverbStereoSlider.value);
            }
         } else if(currentTab == EffectTab.DELAY && (rootPanel.toScreen(feedbackSlider.touchArea).contains(touch.start) || rootPanel.toScreen(delayDryWetSlider.touchArea).contains(touch.start))) {
            Jni.Delay delay = host.effects.delay;
            // The tempo is refreshed before pushing the mix and feedback values.
            delay.setTempo(host.sequencer.tempo);
            delay.setDryWet(delayDryWetSlider.value);
            delay.setFeedback(feedbackSlider.value);
         } else if(currentTab == EffectTab.FILTER && host.settings.snapBack && rootPanel.toScreen(filterArea).scaled(1.3F).contains(touch.start)) {
            if(dragging) {
               Point current = new Point(touch.current.x + (currentTab - 1) * host.painter.screenSize.width,
                     touch.current.y);
               Point start = new Point(touch.start.x + (currentTab - 1) * host.painter.screenSize.width,
                     touch.start.y);
               if(accelAxisMenu.open && accelAxisMenu.getBounds().contains(start) && !accelAxisMenu.getBounds().contains(current)
                     || accelSpeedMenu.open && accelSpeedMenu.getBounds().contains(start) && !accelSpeedMenu.getBounds().contains(current)) {
                  selectMenuItem(current);
                  closeMenus();
               }
            }
            // snaps the filter back to the position saved when snap back was switched on
            float frequency = host.settings.savedFilter.x;
            float resonance = host.settings.savedFilter.y;
            Jni.Filter filter = host.effects.filter;
            filter.setFrequency(frequency);
            filter.setResonance(resonance);
            // The snapped position is recorded under the same recordStart rule as pad moves.
            if(host.recording && host.sequencer.position >= (int) host.sequencer.recordStart) {
               host.sequencer.recordFilter(host.sequencer.position, frequency, resonance);
            }
            // Stored so the next pad move's 0.005 threshold compares against the snapped position.
            host.lastFilterPosition = new Point(frequency, resonance);
         }
         // Every lift that does not close the screen flags the effects as changed.
         host.changed[ChangeFlag.EFFECTS - 1] = true;
      }
   }
}
