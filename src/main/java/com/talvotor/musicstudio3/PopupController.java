/*
 * Builds and runs the app's popup dialogs on a canvas. The constructor creates one fixed set of
 * widgets: a three-part board, a segmented progress bar, shared buttons, and separate groups for
 * note length, export, tempo, recording, silence, normalize and audio import. These are reused for
 * every dialog type. onPopupStateChanged reads the current type from owner.dialogs, then sizes the
 * board and shows, hides and places widgets for it. onTick, run repeatedly, handles press-and-hold
 * ramps, input meters and progress, and redraws values whenever owner.dialogs.needsUpdate is set.
 * The touch, drag, positive, negative and dismiss handlers turn input into changes on the song,
 * file browser, audio engine and native processor, often on new threads, and all of them branch on
 * popupState.
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.Kinds;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Motion;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.render.Font;
import com.talvotor.musicstudio3.graphics.render.Texture;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.Dropdown;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

/**
 * Most widget fields are package-private, and the listeners and task objects created here each
 * receive this controller instance. The ButtonFrame, Layout, ViewIds and ExportFormat constants
 * are always used minus one wherever they select a frame, a state, an array slot or a list item,
 * so those constants count from one.
 */
public final class PopupController {

	/**
	 * Colours shared by the widgets below, each built once from a packed integer through
	 * Painter.colorFromHex; colorTransparent is the text colour given to several left-aligned
	 * labels.
	 */
	public static final Color colorTransparent = Painter.colorFromHex(0);
	public static final Color colorWhite = Painter.colorFromHex(16777215);
	public static final Color colorDarkBlue = Painter.colorFromHex(6466);
	public static final Color colorGray = Painter.colorFromHex(6974315);
	public static final Color colorLightGray = Painter.colorFromHex(14541024);

	/**
	 * Builds every widget once. Each dialog section gets its own Group from owner.layoutScale.
	 * Each starts at alpha 0 and scale 0.9, the same values onPopupStateChanged resets a group to
	 * before calling show(). Positions and sizes come from DimenIds entries through EnumUtils.
	 * Later code moves only what depends on the board or on the dialog type.
	 */
	public PopupController(AppModel owner) {

		this.owner = owner;
		active = false;
		pending = false;
		// popupState starts at NONE, so the first call to onPopupStateChanged treats the previous
		// state as no dialog and takes the fade-in path for the shared roots.
		popupState = AlertType.NONE;
		dragging = false;
		startTime = 0L;
		wasLoaded = false;
		// A null selectedSound means no kit clip is being previewed through the native player, and
		// stopPlayback then skips the native stop-and-wait step.
		selectedSound = null;

		// Fonts are looked up by name once and shared by most labels and buttons below.
		Font mediumFont = this.owner.layoutScale.findLabel("mediumFont");
		Font largeFont = this.owner.layoutScale.findLabel("largeFont");

		// The three event listeners are registered before any widget exists, and each handler is
		// given this controller.
		Events.EDIT_STARTED.addListener(new EditStartedHandler(this));
		Events.EDIT_FINISHED.addListener(new EditFinishedHandler(this));
		Events.LAYOUT_CHANGED.addListener(new LayoutChangedHandler(this));

		/**
		 * Header text.
		 */
		popupRoot = this.owner.layoutScale.addNode(109);
		// popupRoot starts invisible and is only faded through the headerLayoutShown and
		// headerLayoutHidden motions in onPopupStateChanged.
		popupRoot.setAlpha(0.0F);
		// A black box sized to the full layout and placed under popupRoot, so it appears and
		// disappears together with that node's fade.
		headerText = popupRoot.addBox(20);
		headerText.setAlignment(Alignment.TOP_LEFT);
		headerText.setSize(this.owner.layoutScale.size);
		headerText.setColor(Painter.BLACK);

		// headerLayoutShown fades popupRoot in with origin (0, 0.5). headerLayoutHidden is built
		// from it, and only its type is switched to FADE_OUT afterwards.
		headerLayoutShown = new Motion();
		headerLayoutShown.type = Kinds.FADE_IN;
		headerLayoutShown.scale = 0.3F;
		headerLayoutShown.active = false;
		headerLayoutShown.originX = 0.0F;
		headerLayoutShown.originY = 0.5F;
		headerLayoutHidden = new Motion(headerLayoutShown);
		headerLayoutHidden.type = Kinds.FADE_OUT;

		/**
		 * Board elements.
		 */
		boardRoot = this.owner.layoutScale.addNode(110);
		boardRoot.setAlpha(0.0F);
		boardRoot.setScale(0.9F);

		// The board has three sprites. For each dialog type, onPopupStateChanged resizes the
		// middle one, stretches the top and bottom to its width, and places them above and below
		// it.
		boardTop = boardRoot.addSprite(109, DrawableIds.popup_board1_t);
		boardTop.setAlignment(Alignment.TOP_LEFT);
		boardMiddle = boardRoot.addSprite(108, DrawableIds.popup_board1_m);
		boardBottom = boardRoot.addSprite(109, DrawableIds.popup_board1_b);
		boardBottom.setAlignment(Alignment.TOP_LEFT);

		/**
		 * Progress bar.
		 */
		progressRoot = this.owner.layoutScale.addNode(111);
		progressRoot.setAlpha(0.0F);
		progressRoot.setScale(0.9F);
		// Bars are laid out with a pitch of twice the segment dimension, so the count is the area
		// width divided by that pitch, truncated. Example: a 300-wide area with a segment value of
		// 5 gives 300 / 10 = 30 bars, at x offsets 0, 10, 20 and so on from the area origin.
		int segmentCount = (int) (EnumUtils.rect(DimenIds.PROGRESS_AREA).size.width / (2.0F * EnumUtils.dimen(DimenIds.PROGRESS_SEGMENT)));
		progressBars = new Sprite[segmentCount];
		float segmentWidth = EnumUtils.dimen(DimenIds.PROGRESS_SEGMENT);
		float barHeight = EnumUtils.rect(DimenIds.PROGRESS_AREA).size.height;
		float barY = EnumUtils.rect(DimenIds.PROGRESS_AREA).origin.y;
		// Every bar is 1 unit wide and as tall as the progress area, and starts hidden. onTick
		// reveals bars from index 0 upward as progress grows, and only onPopupStateChanged hides
		// them again.
		for (int i = 0; i < segmentCount; i++) {
			progressBars[i] = progressRoot.addSprite(111, DrawableIds.popup_progressbar);
			progressBars[i].setAlignment(Alignment.TOP_LEFT);
			progressBars[i].setSize(new Size(1.0F, barHeight));
			progressBars[i].setPosition(new Point(EnumUtils.rect(DimenIds.PROGRESS_AREA).origin.x + 2.0F * segmentWidth * i, barY));
			progressBars[i].setVisible(false);
		}
		// The progress background is placed from its own rect, independent of the bar area.
		progressBackground = progressRoot.addSprite(110, DrawableIds.popup_progressbg);
		progressBackground.setAlignment(Alignment.TOP_LEFT);
		progressBackground.setSize(EnumUtils.rect(DimenIds.PROGRESS_BACKGROUND).size);
		progressBackground.setPosition(EnumUtils.rect(DimenIds.PROGRESS_BACKGROUND).origin);

		/**
		 * General dialog elements.
		 */
		warningIcon = boardRoot.addSprite(110, DrawableIds.popup_warning);
		warningIcon.setAlignment(Alignment.TOP_CENTER);
		warningIcon.setPosition(new Point(0.5F * this.owner.layoutScale.size.width, EnumUtils.dimen(DimenIds.WARNING_ICON_Y)));

		// warningText is exactly as wide as the icon and one font line tall.
		warningText = boardRoot.addLabel(110, mediumFont);
		warningText.setAlignment(Alignment.TOP_CENTER);
		warningText.setSize(new Size(warningIcon.size.width, warningText.font.lineHeight));
		warningText.setPosition(EnumUtils.point(DimenIds.WARNING_TEXT_POS));
		warningText.setColor(Painter.BLACK);

		// titleLabel is created with the hugeFont label, then its font field is set to largeFont.
		// shrinkToFit is enabled so long titles can fit TITLE_RECT.
		titleLabel = boardRoot.addLabel(110, this.owner.layoutScale.findLabel("hugeFont"));
		titleLabel.setAlignment(Alignment.CENTER);
		titleLabel.setSize(EnumUtils.rect(DimenIds.TITLE_RECT).size);
		titleLabel.setColor(colorWhite);
		titleLabel.shrinkToFit = true;
		titleLabel.font = largeFont;

		// detailText wraps over several lines. Its LEFT alignment here is replaced by CENTER every
		// time a dialog opens in onPopupStateChanged.
		detailText = boardRoot.addLabel(110, mediumFont);
		detailText.setAlignment(Alignment.CENTER);
		detailText.textAlign = Paint.Align.LEFT;
		detailText.setColor(colorTransparent);
		detailText.wordWrap = true;
		detailText.multiline = true;

		// The text buttons are created without a drawable, only a Layout kind and text.
		// Visibility, position and state for each dialog are set in onPopupStateChanged.
		cancelButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		cancelButton.textScale = 1.8F;
		cancelButton.setFont(mediumFont);
		cancelButton.setText("Cancel");
		cancelButton.setTextColor(Painter.colorFromHex(0));

		okButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		okButton.textScale = 2.0F;
		okButton.setFont(mediumFont);
		okButton.setText("OK");
		okButton.setTextColor(Painter.colorFromHex(0));

		textField = boardRoot.addSprite(110, DrawableIds.popup_textfield);
		textField.setAlignment(Alignment.TOP_CENTER);

		// Undo and delete share UNDO_BUTTON_POS. Redo, replace and clear share REDO_BUTTON_POS.
		// onPopupStateChanged shows each of these buttons for different dialog types, so buttons
		// that share a spot never appear together.
		undoButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		undoButton.anchor = 0.5F;
		undoButton.setPosition(EnumUtils.point(DimenIds.UNDO_BUTTON_POS));
		undoButton.textScale = 1.8F;
		undoButton.setFont(mediumFont);
		undoButton.setText("Undo");
		undoButton.setTextColor(Painter.colorFromHex(0));

		redoButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		redoButton.anchor = 0.5F;
		redoButton.setPosition(EnumUtils.point(DimenIds.REDO_BUTTON_POS));
		redoButton.textScale = 1.8F;
		redoButton.setFont(mediumFont);
		redoButton.setText("Redo");
		redoButton.setTextColor(Painter.colorFromHex(0));

		replaceButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		replaceButton.anchor = 0.5F;
		replaceButton.setPosition(EnumUtils.point(DimenIds.REDO_BUTTON_POS));
		replaceButton.textScale = 1.8F;
		replaceButton.setFont(mediumFont);
		replaceButton.setText("Replace");
		replaceButton.setTextColor(Painter.colorFromHex(0));

		appendButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		appendButton.anchor = 0.5F;
		appendButton.setPosition(EnumUtils.point(DimenIds.APPEND_BUTTON_POS));
		appendButton.textScale = 1.8F;
		appendButton.setFont(mediumFont);
		appendButton.setText("Append");
		appendButton.setTextColor(Painter.colorFromHex(0));

		deleteButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		deleteButton.anchor = 0.5F;
		deleteButton.setPosition(EnumUtils.point(DimenIds.UNDO_BUTTON_POS));
		deleteButton.textScale = 1.8F;
		deleteButton.setFont(mediumFont);
		deleteButton.setText("Delete");
		deleteButton.setTextColor(Painter.colorFromHex(0));

		clearButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		clearButton.anchor = 0.5F;
		clearButton.setPosition(EnumUtils.point(DimenIds.REDO_BUTTON_POS));
		clearButton.textScale = 1.8F;
		clearButton.setFont(mediumFont);
		clearButton.setText("Clear");
		clearButton.setTextColor(Painter.colorFromHex(0));

		// This checkbox has pressed and disabled frames. It is shown only for EDIT_NOTES when some
		// note carries pitch bends, and while it is pressed onTick disables deleteButton.
		clearPitchBendCheck = boardRoot.addButton(110, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
		clearPitchBendCheck.addFrame(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
		clearPitchBendCheck.addFrame(DrawableIds.btn_checkbox_2, ButtonFrame.DISABLED);
		clearPitchBendCheck.setFont(mediumFont);
		clearPitchBendCheck.setText("Clear only pitch bend data");
		clearPitchBendCheck.setPosition(EnumUtils.point(DimenIds.CLEAR_PITCH_CHECK_POS));

		/**
		 * Insert/edit note length.
		 */
		noteRoot = this.owner.layoutScale.addNode(111);
		noteRoot.setAlpha(0.0F);
		noteRoot.setScale(0.9F);

		noteTitle = noteRoot.addLabel(30, this.owner.layoutScale.findLabel("largeFont"));
		noteTitle.setAlignment(Alignment.CENTER);
		noteTitle.setSize(EnumUtils.rect(DimenIds.TITLE_RECT).size);
		noteTitle.setColor(Painter.colorFromHex(15465471));
		float noteTitleY = EnumUtils.dimen(DimenIds.NOTE_TITLE_Y);
		noteTitle.setPosition(new Point(this.owner.layoutScale.size.width * 0.5F, noteTitleY + EnumUtils.dimen(DimenIds.NOTE_TITLE_OFFSET)));

		// Each note button has two frames: normal and pressed. onTick presses only the button
		// whose value matches owner.dialogs.noteLength. Whole matches 1, half 2, quarter 4, eighth
		// 8, sixteenth 16 and thirty-second 32.
		noteWhole = noteRoot.addFramedSprite(30, new Enum[] { DrawableIds.btn_notes1_0, DrawableIds.btn_notes1_1 });
		noteWhole.setAlignment(Alignment.TOP_LEFT);
		noteWhole.setSize(EnumUtils.size(DimenIds.NOTE_BUTTON_SIZE));
		noteWhole.setPosition(EnumUtils.point(DimenIds.NOTE_WHOLE_POS));

		noteHalf = noteRoot.addFramedSprite(30, new Enum[] { DrawableIds.btn_notes2_0, DrawableIds.btn_notes2_1 });
		noteHalf.setAlignment(Alignment.TOP_LEFT);
		noteHalf.setSize(EnumUtils.size(DimenIds.NOTE_BUTTON_SIZE));
		noteHalf.setPosition(EnumUtils.point(DimenIds.NOTE_HALF_POS));

		noteQuarter = noteRoot.addFramedSprite(30, new Enum[] { DrawableIds.btn_notes4_0, DrawableIds.btn_notes4_1 });
		noteQuarter.setAlignment(Alignment.TOP_LEFT);
		noteQuarter.setSize(EnumUtils.size(DimenIds.NOTE_BUTTON_SIZE));
		noteQuarter.setPosition(EnumUtils.point(DimenIds.NOTE_QUARTER_POS));

		noteEighth = noteRoot.addFramedSprite(30, new Enum[] { DrawableIds.btn_notes8_0, DrawableIds.btn_notes8_1 });
		noteEighth.setAlignment(Alignment.TOP_LEFT);
		noteEighth.setSize(EnumUtils.size(DimenIds.NOTE_BUTTON_SIZE));
		noteEighth.setPosition(EnumUtils.point(DimenIds.NOTE_EIGHTH_POS));

		noteSixteenth = noteRoot.addFramedSprite(30, new Enum[] { DrawableIds.btn_notes16_0, DrawableIds.btn_notes16_1 });
		noteSixteenth.setAlignment(Alignment.TOP_LEFT);
		noteSixteenth.setSize(EnumUtils.size(DimenIds.NOTE_BUTTON_SIZE));
		noteSixteenth.setPosition(EnumUtils.point(DimenIds.NOTE_SIXTEENTH_POS));

		noteThirtySecond = noteRoot.addFramedSprite(30, new Enum[] { DrawableIds.btn_notes32_r_0, DrawableIds.btn_notes32_r_1 });
		noteThirtySecond.setAlignment(Alignment.TOP_LEFT);
		noteThirtySecond.setSize(EnumUtils.size(DimenIds.NOTE_BUTTON_SIZE));
		noteThirtySecond.setPosition(EnumUtils.point(DimenIds.NOTE_THIRTY_SECOND_POS));

		// The dotted and triplet toggles mirror owner.dialogs.dotted and owner.dialogs.triplet.
		// onPositiveClick uses those flags to scale the chosen length.
		noteDotted = noteRoot.addFramedSprite(110, new Enum[] { DrawableIds.btn_notesdotted_0, DrawableIds.btn_notesdotted_1 });
		noteDotted.setAlignment(Alignment.TOP_LEFT);
		noteDotted.setSize(EnumUtils.size(DimenIds.NOTE_BUTTON_SIZE));
		noteDotted.setPosition(EnumUtils.point(DimenIds.NOTE_DOTTED_POS));

		noteTriplet = noteRoot.addFramedSprite(110, new Enum[] { DrawableIds.btn_notestriplet_0, DrawableIds.btn_notestriplet_1 });
		noteTriplet.setAlignment(Alignment.TOP_LEFT);
		noteTriplet.setSize(EnumUtils.size(DimenIds.NOTE_BUTTON_SIZE));
		noteTriplet.setPosition(EnumUtils.point(DimenIds.NOTE_TRIPLET_POS));

		// The quantize checkboxes mirror owner.dialogs.quantize and softQuantize. Soft quantize
		// sets the strength passed to setNoteLength to 0.5 instead of 1.0.
		quantizeCheck = noteRoot.addButton(110, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
		quantizeCheck.addFrame(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
		quantizeCheck.setFont(mediumFont);
		quantizeCheck.setText("Quantize note lengths");
		quantizeCheck.setPosition(EnumUtils.point(DimenIds.QUANTIZE_CHECK_POS));
		quantizeCheck.setTextColor(Painter.colorFromHex(0));

		softQuantizeCheck = noteRoot.addButton(110, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
		softQuantizeCheck.addFrame(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
		softQuantizeCheck.setFont(mediumFont);
		softQuantizeCheck.setText("Soft (quantize 50%)");
		softQuantizeCheck.setPosition(EnumUtils.point(DimenIds.SOFT_QUANTIZE_CHECK_POS));
		softQuantizeCheck.setTextColor(Painter.colorFromHex(0));

		/**
		 * Export track.
		 */
		exportRoot = this.owner.layoutScale.addNode(111);
		exportRoot.setAlpha(0.0F);
		exportRoot.setScale(0.9F);

		shareTitle = exportRoot.addLabel(110, mediumFont);
		shareTitle.setAlignment(Alignment.TOP_LEFT);
		shareTitle.textAlign = Paint.Align.LEFT;
		shareTitle.setColor(colorTransparent);
		shareTitle.setPosition(EnumUtils.rect(DimenIds.SHARE_TITLE_RECT).origin);
		shareTitle.setSize(EnumUtils.rect(DimenIds.SHARE_TITLE_RECT).size);

		shareCaption = exportRoot.addLabel(110, mediumFont);
		shareCaption.setAlignment(Alignment.TOP_LEFT);
		shareCaption.textAlign = Paint.Align.LEFT;
		shareCaption.setColor(colorTransparent);
		shareCaption.setPosition(EnumUtils.rect(DimenIds.SHARE_CAPTION_RECT).origin);
		shareCaption.setSize(EnumUtils.rect(DimenIds.SHARE_CAPTION_RECT).size);
		shareCaption.setText("Share via:");

		Sprite line = exportRoot.addSprite(110, DrawableIds.setup_line_horizontal);
		line.setAlignment(Alignment.TOP_LEFT);
		line.setSize(EnumUtils.rect(DimenIds.SHARE_LINE_RECT).size);
		line.setPosition(EnumUtils.rect(DimenIds.SHARE_LINE_RECT).origin);

		// Nineteen frames: closed, open, item, item-on, last-item and last-item-on pieces, each
		// with left, middle and right, plus a scrollbar. All ten dropdowns below are built from
		// this one array.
		DrawableIds[] dropdownDrawables = {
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

		// The item order is MIDI, Wave, AAC, ZIP, and everywhere else ExportFormat.X - 1 is used
		// as the item index. Each label must therefore sit at its format's ExportFormat value
		// minus one for the dispatch in onPositiveClick to match what the user picked.
		formatList = exportRoot.addDropdown(32, dropdownDrawables);
		formatList.itemOffFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_off);
		formatList.itemOnFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_on);
		formatList.setAlignment(Alignment.TOP_LEFT);
		formatList.setSize(EnumUtils.size(DimenIds.WIDE_LIST_SIZE));
		formatList.setListSize(EnumUtils.size(DimenIds.WIDE_LIST_ITEM_SIZE));
		formatList.setPosition(EnumUtils.point(DimenIds.FORMAT_LIST_POS));
		formatList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		formatList.setFont(mediumFont);
		formatList.setTextColor(Painter.colorFromHex(2899788));
		formatList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET));
		formatList.setScreenSize(this.owner.layoutScale.size);
		formatList.listPadding = 0.5F;
		formatList.setItems(new String[] {"MIDI (.mid file)", "Wave (.wav file)", "AAC (.m4a file)", "ZIP (.zip file)"});
		// These enabled flags are only initial. Every time EXPORT opens, onPopupStateChanged sets
		// all four from the selected file's type.
		formatList.setItemEnabled(ExportFormat.WAVE - 1, true);

		// When pressed, this checkbox sets owner.useLoopRange for WAVE exports and for AAC exports
		// of projects. It is disabled for wave and AAC source files.
		markersCheck = exportRoot.addButton(110, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
		markersCheck.addFrame(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
		markersCheck.addFrame(DrawableIds.btn_checkbox_2, ButtonFrame.DISABLED);
		markersCheck.setFont(mediumFont);
		markersCheck.setText("Apply markers");
		markersCheck.setPosition(EnumUtils.point(DimenIds.MARKERS_CHECK_POS));
		markersCheck.setTextColor(Painter.colorFromHex(0));

		// List index maps to bits per second through selectedBitRate: 0 gives 128000, 1 gives
		// 160000, 2 gives 192000, 3 gives 256000 and 4 gives 320000. The list is shown only while
		// AAC is the selected format.
		bitrateList = exportRoot.addDropdown(30, dropdownDrawables);
		bitrateList.setAlignment(Alignment.TOP_LEFT);
		bitrateList.setSize(EnumUtils.size(DimenIds.SMALL_LIST_SIZE));
		bitrateList.setListSize(EnumUtils.size(DimenIds.SMALL_LIST_ITEM_SIZE));
		bitrateList.setPosition(EnumUtils.point(DimenIds.BITRATE_LIST_POS));
		bitrateList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		bitrateList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET_SMALL));
		bitrateList.setFont(mediumFont);
		bitrateList.setTextColor(Painter.colorFromHex(2899788));
		bitrateList.setScreenSize(this.owner.layoutScale.size);
		bitrateList.setItems(new String[] {"128kb/s", "160kb/s", "192kb/s", "256kb/s", "320kb/s"});

		formatList.setItemEnabled(0, true);

		/**
		 * Tap tempo.
		 */
		tempoDecreasing = false;
		tempoIncreasing = false;
		// pulseIndex counts beats from 1 to the bar length for preview clicks. Starting at 1 makes
		// the first click play pulse 2.
		pulseIndex = 1;
		lastBlinkTime = System.currentTimeMillis();
		lastRampTime = System.currentTimeMillis();
		tempoRoot = this.owner.layoutScale.addNode(111);
		tempoRoot.setAlpha(0.0F);
		tempoRoot.setScale(0.9F);

		// The tap and preview buttons sit on boardRoot rather than tempoRoot, at 80% of the
		// default button height. onPopupStateChanged shows them only for TEMPO.
		tapTempoButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		tapTempoButton.setPosition(EnumUtils.point(DimenIds.TAP_TEMPO_POS));
		tapTempoButton.setSize(new Size(tapTempoButton.size.width, tapTempoButton.size.height * 0.8F));
		tapTempoButton.textScale = 1.0F;
		tapTempoButton.setFont(mediumFont);
		tapTempoButton.setText("Tap Tempo");
		tapTempoButton.setTextColor(Painter.colorFromHex(0));

		previewTempoButton = boardRoot.addButton(110, Layout.BUTTON - 1, null);
		previewTempoButton.setPosition(EnumUtils.point(DimenIds.PREVIEW_TEMPO_POS));
		previewTempoButton.setSize(new Size(previewTempoButton.size.width, previewTempoButton.size.height * 0.8F));
		previewTempoButton.textScale = 1.0F;
		previewTempoButton.setFont(mediumFont);
		previewTempoButton.setText("Preview");
		previewTempoButton.setTextColor(Painter.colorFromHex(0));

		// Dragging that starts inside TEMPO_LCD_RECT changes the tempo in onDragMove.
		Sprite tapTempoLCD = tempoRoot.addSprite(29, DrawableIds.lcd);
		tapTempoLCD.setAlignment(Alignment.TOP_LEFT);
		tapTempoLCD.setPosition(EnumUtils.rect(DimenIds.TEMPO_LCD_RECT).origin);
		tapTempoLCD.setSize(EnumUtils.rect(DimenIds.TEMPO_LCD_RECT).size);

		// bpmLabel shows the rounded tempo, right-aligned. It is rewritten by onTick whenever a
		// TEMPO update is pending.
		bpmLabel = tempoRoot.addLabel(30, this.owner.layoutScale.findLabel("lcdFont"));
		bpmLabel.setAlignment(Alignment.TOP_RIGHT);
		bpmLabel.setPosition(EnumUtils.rect(DimenIds.BPM_LABEL_RECT).origin);
		bpmLabel.setSize(EnumUtils.rect(DimenIds.BPM_LABEL_RECT).size);
		bpmLabel.textAlign = Paint.Align.RIGHT;
		bpmLabel.textSize = EnumUtils.dimen(DimenIds.LCD_TEXT_SIZE);
		bpmLabel.setColor(Painter.colorFromHex(11184810));

		// Both sprites are placed at the origins of BPM_MINUS_RECT and BPM_PLUS_RECT. onDragEnd
		// checks those rects to decide which press to commit.
		bpmMinusButton = tempoRoot.addSprite(30, DrawableIds.btn_minus_0);
		bpmMinusButton.setAlignment(Alignment.TOP_LEFT);
		bpmMinusButton.setPosition(EnumUtils.rect(DimenIds.BPM_MINUS_RECT).origin);

		bpmPlusButton = tempoRoot.addSprite(30, DrawableIds.btn_plus_0);
		bpmPlusButton.setAlignment(Alignment.TOP_LEFT);
		bpmPlusButton.setPosition(EnumUtils.rect(DimenIds.BPM_PLUS_RECT).origin);

		Label tempoSignLabel = tempoRoot.addLabel(110, mediumFont);
		tempoSignLabel.setAlignment(Alignment.TOP_LEFT);
		tempoSignLabel.textAlign = Paint.Align.LEFT;
		tempoSignLabel.setColor(colorTransparent);
		tempoSignLabel.setPosition(EnumUtils.point(DimenIds.SIGNATURE_LABEL_POS));
		tempoSignLabel.setText("Signature:");

		// Item index plus two is beats per bar: "2/4" at index 0 up to "7/4" at index 5.
		// onTouchDown writes index + 2, and onTick selects beatsPerBar - 2. Example: 4/4 sits at
		// index 2.
		signatureList = tempoRoot.addDropdown(32, dropdownDrawables);
		signatureList.setAlignment(Alignment.TOP_LEFT);
		signatureList.setSize(EnumUtils.size(DimenIds.SIGNATURE_LIST_SIZE));
		signatureList.setListSize(EnumUtils.size(DimenIds.SIGNATURE_LIST_ITEM_SIZE));
		signatureList.setPosition(EnumUtils.point(DimenIds.SIGNATURE_LIST_POS));
		signatureList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		signatureList.setFont(mediumFont);
		signatureList.setTextColor(Painter.colorFromHex(2899788));
		signatureList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET));
		signatureList.setScrollbarOffset(EnumUtils.point(DimenIds.LIST_SCROLLBAR_OFFSET_SMALL));
		signatureList.setItems(new String[] {"2/4", "3/4", "4/4", "5/4", "6/4", "7/4"});

		/**
		 * Record.
		 */
		recordRoot = this.owner.layoutScale.addNode(111);
		recordRoot.setAlpha(0.0F);
		recordRoot.setScale(0.9F);

		filenameField = recordRoot.addSprite(110, DrawableIds.popup_textfield);
		filenameField.setAlignment(Alignment.TOP_LEFT);
		filenameField.setSize(EnumUtils.rect(DimenIds.FILENAME_FIELD_RECT).size);

		filenameLabel = recordRoot.addLabel(90, mediumFont);
		filenameLabel.setAlignment(Alignment.LEFT);
		filenameLabel.textAlign = Paint.Align.LEFT;
		filenameLabel.setColor(Painter.BLACK);
		filenameLabel.setSize(EnumUtils.rect(DimenIds.SHARE_CAPTION_RECT).size);
		filenameLabel.setText("Filename");

		inputLevelLabel = recordRoot.addLabel(90, mediumFont);
		inputLevelLabel.setAlignment(Alignment.LEFT);
		inputLevelLabel.textAlign = Paint.Align.LEFT;
		inputLevelLabel.setColor(Painter.BLACK);
		inputLevelLabel.setSize(EnumUtils.rect(DimenIds.SHARE_CAPTION_RECT).size);
		inputLevelLabel.setText("Input levels");

		// onTick sets this button to disabled while the name field is empty, pressed while
		// recording, and normal otherwise.
		recordButton = recordRoot.addButton(90, Layout.RECORD_BUTTON - 1, null);
		recordButton.setSize(EnumUtils.size(DimenIds.RECORD_BUTTON_SIZE));
		recordButton.setAlignment(Alignment.TOP_LEFT);
		recordButton.textScale = 1.8F;
		recordButton.setFont(mediumFont);
		recordButton.setTextColor(Painter.colorFromHex(0));
		recordButton.setText("Record");

		// The toggle mirrors owner.settingsChanged.metronome. That setting is swapped when RECORD
		// opens and restored in onDismiss.
		metronomeToggle = recordRoot.addFramedSprite(90, new Enum[] { DrawableIds.btn_metronome_s_0, DrawableIds.btn_metronome_s_1 });
		metronomeToggle.setAlignment(Alignment.TOP_LEFT);
		metronomeToggle.setSize(EnumUtils.size(DimenIds.METRONOME_SIZE));

		// startInputMonitoring reads the index. 0 leaves monitoring off, 1 routes input to output
		// bus 0, and 2 routes it to the current track's bus. onTick forces it back to 0 while mic
		// monitoring is unavailable.
		inputSourceList = recordRoot.addDropdown(30, dropdownDrawables);
		inputSourceList.itemOffFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_off);
		inputSourceList.itemOnFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_on);
		inputSourceList.setAlignment(Alignment.TOP_LEFT);
		inputSourceList.setSize(EnumUtils.size(DimenIds.INPUT_LIST_SIZE));
		inputSourceList.setListSize(EnumUtils.size(DimenIds.INPUT_LIST_ITEM_SIZE));
		inputSourceList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		inputSourceList.setFont(mediumFont);
		inputSourceList.setTextColor(Painter.colorFromHex(2899788));
		inputSourceList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET_SMALL));
		inputSourceList.setScrollbarOffset(EnumUtils.point(DimenIds.LIST_SCROLLBAR_OFFSET));
		inputSourceList.setScreenSize(this.owner.layoutScale.size);
		inputSourceList.setItems(new String[] {"Monitoring off", "No effects", "Track effects"});

		// The pressed state mirrors owner.recordingMonitored, and the checkbox is drawn at half
		// alpha while recording.
		monitorCheck = recordRoot.addButton(110, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
		monitorCheck.addFrame(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
		monitorCheck.addFrame(DrawableIds.btn_checkbox_2, ButtonFrame.DISABLED);
		monitorCheck.setFont(mediumFont);
		monitorCheck.setTextColor(Painter.BLACK);
		monitorCheck.setText("Play song during recording");

		// No items are set here. onTick rebuilds the channel choices on every RECORD update from
		// the input channel count.
		channelList = recordRoot.addDropdown(30, dropdownDrawables);
		channelList.itemOffFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_off);
		channelList.itemOnFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_on);
		channelList.setAlignment(Alignment.TOP_LEFT);
		channelList.setSize(EnumUtils.size(DimenIds.INPUT_LIST_SIZE));
		channelList.setListSize(EnumUtils.size(DimenIds.WIDE_LIST_ITEM_SIZE));
		channelList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		channelList.setFont(mediumFont);
		channelList.setTextColor(Painter.colorFromHex(2899788));
		channelList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET));
		channelList.setScrollbarOffset(EnumUtils.point(DimenIds.LIST_SCROLLBAR_OFFSET_SMALL));
		channelList.setScreenSize(this.owner.layoutScale.size);

		doneButton = recordRoot.addButton(110, Layout.BUTTON - 1, null);
		doneButton.textScale = 1.8F;
		doneButton.setFont(mediumFont);
		doneButton.setTextColor(Painter.colorFromHex(0));
		doneButton.setText("Done");

		meterScale = recordRoot.addSprite(110, DrawableIds.popup_rec_scale);
		meterScale.setAlignment(Alignment.TOP_LEFT);

		// Eight meter rows are created, matching the cap of 8 used by layoutMeters and onTick.
		// Each row has a bar sprite, a black level box at 0.75 alpha and a peak box. onTick
		// narrows the level box as the level rises, and layoutMeters stacks the rows.
		for (int i = 7; i >= 0; i--) {
			meterBars[i] = recordRoot.addSprite(110, DrawableIds.popup_rec_bars);
			meterBars[i].setAlignment(Alignment.TOP_LEFT);

			meterLevels[i] = recordRoot.addBox(111);
			meterLevels[i].setAlignment(Alignment.TOP_RIGHT);
			meterLevels[i].setSize(EnumUtils.rect(DimenIds.METER_LEVEL_RECT).size);
			meterLevels[i].setColor(Painter.BLACK);
			meterLevels[i].setAlpha(0.75F);

			meterPeaks[i] = recordRoot.addBox(111);
			meterPeaks[i].setAlignment(Alignment.TOP_LEFT);
			meterPeaks[i].setSize(EnumUtils.rect(DimenIds.METER_PEAK_RECT).size);
			meterPeaks[i].setColor(Painter.BLACK);
			meterPeaks[i].setAlpha(0.75F);
		}

		// timeLabel shows seconds since recordStartMillis, with one decimal. It is visible only
		// while owner.recording is true.
		timeLabel = recordRoot.addLabel(30, mediumFont);
		timeLabel.setAlignment(Alignment.TOP_RIGHT);
		timeLabel.setSize(EnumUtils.rect(DimenIds.TIME_LABEL_RECT).size);
		timeLabel.textAlign = Paint.Align.RIGHT;
		timeLabel.setColor(colorTransparent);

		/**
		 * Audio file list.
		 */
		saveFileList = boardRoot.addDropdown(110, dropdownDrawables);
		saveFileList.itemOffFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_off);
		saveFileList.itemOnFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_on);
		saveFileList.setAlignment(Alignment.TOP_CENTER);
		saveFileList.setSize(EnumUtils.size(DimenIds.FILE_LIST_SIZE));
		saveFileList.setListSize(EnumUtils.size(DimenIds.FILE_LIST_ITEM_SIZE));
		saveFileList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		saveFileList.setFont(mediumFont);
		saveFileList.setTextColor(Painter.colorFromHex(2899788));
		saveFileList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET_SMALL));
		saveFileList.setScrollbarOffset(EnumUtils.point(DimenIds.LIST_SCROLLBAR_OFFSET));
		saveFileList.setScreenSize(this.owner.layoutScale.size);

		// Shown only for SAVE_SAMPLE. It is disabled when there is no partial selection, and when
		// pressed, only the selection is saved.
		saveSelectionCheck = boardRoot.addButton(110, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
		saveSelectionCheck.addFrame(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
		saveSelectionCheck.addFrame(DrawableIds.btn_checkbox_2, ButtonFrame.DISABLED);
		saveSelectionCheck.setSize(EnumUtils.size(DimenIds.SAVE_SELECTION_SIZE));
		saveSelectionCheck.setFont(mediumFont);
		saveSelectionCheck.setTextColor(Painter.BLACK);
		saveSelectionCheck.setText("Save selection only");

		/**
		 * Insert silence.
		 */
		playStartTime = System.currentTimeMillis();
		playRate = 1.0F;
		playRoot = this.owner.layoutScale.addNode(111);
		playRoot.setAlpha(0.0F);
		playRoot.setScale(0.9F);

		// Dragging that starts on playLcd changes playRate in onDragMove.
		playLcd = playRoot.addSprite(29, DrawableIds.lcd);
		playLcd.setAlignment(Alignment.TOP_LEFT);

		playRateLabel = playRoot.addLabel(30, this.owner.layoutScale.findLabel("lcdFont"));
		playRateLabel.setAlignment(Alignment.TOP_RIGHT);
		playRateLabel.setSize(EnumUtils.rect(DimenIds.SILENCE_LABEL_RECT).size);
		playRateLabel.textAlign = Paint.Align.RIGHT;
		playRateLabel.setColor(Painter.colorFromHex(11184810));
		playRateLabel.textSize = EnumUtils.dimen(DimenIds.LCD_TEXT_SIZE);

		playRateUp = playRoot.addSprite(110, DrawableIds.btn_plus_0);
		playRateUp.setAlignment(Alignment.TOP_LEFT);

		playRateDown = playRoot.addSprite(110, DrawableIds.btn_minus_0);
		playRateDown.setAlignment(Alignment.TOP_LEFT);

		/**
		 * Normalize.
		 */
		limiterStartTime = System.currentTimeMillis();
		limiterAmount = 1.0F;
		limiterRoot = this.owner.layoutScale.addNode(111);
		limiterRoot.setAlpha(0.0F);
		limiterRoot.setScale(0.9F);

		// onTick keeps the soft-knee option disabled until the amount rises above 1.0. softKnee
		// then selects NormalizeSoft in onPositiveClick.
		limiterSoftKneeCheck = limiterRoot.addButton(110, Layout.CHECKBOX - 1, DrawableIds.btn_checkbox_0);
		limiterSoftKneeCheck.addFrame(DrawableIds.btn_checkbox_1, ButtonFrame.PRESSED);
		limiterSoftKneeCheck.addFrame(DrawableIds.btn_checkbox_2, ButtonFrame.DISABLED);
		limiterSoftKneeCheck.setFont(mediumFont);
		limiterSoftKneeCheck.setTextColor(Painter.colorFromHex(0));
		limiterSoftKneeCheck.setText("Limiter (soft knee)");

		limiterLcd = limiterRoot.addSprite(29, DrawableIds.lcd);
		limiterLcd.setAlignment(Alignment.TOP_LEFT);

		limiterLabel = limiterRoot.addLabel(30, this.owner.layoutScale.findLabel("lcdFont"));
		limiterLabel.setAlignment(Alignment.TOP_RIGHT);
		limiterLabel.setSize(EnumUtils.rect(DimenIds.LIMITER_LABEL_RECT).size);
		limiterLabel.textAlign = Paint.Align.RIGHT;
		limiterLabel.setColor(Painter.colorFromHex(11184810));
		limiterLabel.textSize = EnumUtils.dimen(DimenIds.LCD_TEXT_SIZE);

		limiterDownButton = limiterRoot.addSprite(110, DrawableIds.btn_minus_0);
		limiterDownButton.setAlignment(Alignment.TOP_LEFT);

		limiterUpButton = limiterRoot.addSprite(110, DrawableIds.btn_plus_0);
		limiterUpButton.setAlignment(Alignment.TOP_LEFT);

		/**
		 * Import audio.
		 */
		bounceRoot = this.owner.layoutScale.addNode(111);
		bounceRoot.setAlpha(0.0F);
		bounceRoot.setScale(0.9F);

		// Index 0 lists audio files from the audio folder in sourceList, and index 1 lists kit
		// labels instead.
		destinationList = bounceRoot.addDropdown(30, dropdownDrawables);
		destinationList.setAlignment(Alignment.TOP_LEFT);
		destinationList.setSize(EnumUtils.size(DimenIds.WIDE_LIST_SIZE));
		destinationList.setListSize(EnumUtils.size(DimenIds.SOURCE_LIST_ITEM_SIZE));
		destinationList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		destinationList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET_SMALL));
		destinationList.setFont(mediumFont);
		destinationList.setTextColor(Painter.colorFromHex(2899788));
		destinationList.setScreenSize(this.owner.layoutScale.size);
		destinationList.setPosition(EnumUtils.point(DimenIds.DESTINATION_LIST_POS));
		destinationList.setItems(new String[] { "Audio folder", "Existing kit" });

		// sourceList holds either file names or kit labels, depending on destinationList.
		// onTouchDown disables the entries already used by the current track's kit.
		sourceList = bounceRoot.addDropdown(30, dropdownDrawables);
		sourceList.itemOffFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_off);
		sourceList.itemOnFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_on);
		sourceList.setAlignment(Alignment.TOP_LEFT);
		sourceList.setSize(EnumUtils.size(DimenIds.WIDE_LIST_SIZE));
		sourceList.setListSize(EnumUtils.size(DimenIds.SOURCE_LIST_ITEM_SIZE));
		sourceList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		sourceList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET_SMALL));
		sourceList.setFont(mediumFont);
		sourceList.setTextColor(Painter.colorFromHex(2899788));
		sourceList.setScreenSize(this.owner.layoutScale.size);
		sourceList.setPosition(EnumUtils.point(DimenIds.SOURCE_LIST_POS));

		Label destinationKey = bounceRoot.addLabel(30, mediumFont);
		destinationKey.setAlignment(Alignment.TOP_LEFT);
		destinationKey.textAlign = Paint.Align.LEFT;
		destinationKey.setColor(colorTransparent);
		destinationKey.setPosition(EnumUtils.rect(DimenIds.DESTINATION_KEY_RECT).origin);
		destinationKey.setSize(EnumUtils.rect(DimenIds.DESTINATION_KEY_RECT).size);
		destinationKey.setText("Destination key:");

		destinationKeyList = bounceRoot.addDropdown(30, dropdownDrawables);
		destinationKeyList.itemOffFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_off);
		destinationKeyList.itemOnFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_on);
		destinationKeyList.setAlignment(Alignment.TOP_LEFT);
		destinationKeyList.setSize(EnumUtils.size(DimenIds.SIGNATURE_LIST_SIZE));
		destinationKeyList.setListSize(EnumUtils.size(DimenIds.KEY_LIST_ITEM_SIZE));
		destinationKeyList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		destinationKeyList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET_SMALL));
		destinationKeyList.setFont(mediumFont);
		destinationKeyList.setTextColor(Painter.colorFromHex(2899788));
		destinationKeyList.listPadding = 0.5F;
		destinationKeyList.setScreenSize(this.owner.layoutScale.size);
		destinationKeyList.setPosition(EnumUtils.point(DimenIds.KEY_LIST_POS));

		// soundList holds the clips of the kit picked in sourceList. Choosing one previews it
		// through the native player.
		soundList = bounceRoot.addDropdown(30, dropdownDrawables);
		soundList.itemOffFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_off);
		soundList.itemOnFrame = this.owner.layoutScale.canvas.getTexture(DrawableIds.list_item_on);
		soundList.setAlignment(Alignment.TOP_LEFT);
		soundList.setSize(EnumUtils.size(DimenIds.SMALL_LIST_SIZE));
		soundList.setListSize(EnumUtils.size(DimenIds.SMALL_LIST_ITEM_SIZE));
		soundList.setTextOffset(EnumUtils.point(DimenIds.LIST_TEXT_OFFSET));
		soundList.setArrowOffset(EnumUtils.point(DimenIds.LIST_ARROW_OFFSET_SMALL));
		soundList.setFont(mediumFont);
		soundList.setTextColor(Painter.colorFromHex(2899788));
		soundList.listPadding = 0.5F;
		soundList.setScreenSize(this.owner.layoutScale.size);
		soundList.setPosition(EnumUtils.point(DimenIds.SOUND_LIST_POS));
	}

	/**
	 * Any index outside 1 to 4, including 0 or a negative value, falls to the default of 128000.
	 * Example: index 3 gives 256000.
	 */
	private int selectedBitRate() {

		int value;

		switch (bitrateList.selected) {
			case 1: {
				value = 160000;
				break;
			}
			case 2: {
				value = 192000;
				break;
			}
			case 3: {
				value = 256000;
				break;
			}
			case 4: {
				value = 320000;
				break;
			}
			default: {
				value = 128000;
				break;
			}
		}

		return value;
	}

	/**
	 * Looks up the platform EditText placed over the popup's text field. Callers handle a null
	 * result: commitPopupText checks for it, and getTrimmedText turns it into an empty string.
	 */
	final EditText getPopupEditText() {

		return ((EditText) owner.findViewById(R.id.popupEditText));
	}

	/**
	 * The native text field must stay enabled only while a text-taking dialog is active. Otherwise
	 * it would accept typing under other popups. The change is posted to the UI thread, because
	 * Android views may only be changed there.
	 */
	final void commitPopupText() {

		boolean enabled = true;
		final EditText textEdit = getPopupEditText();
		if (textEdit != null) {

			// Only SAVE_SONG, SAVE_SAMPLE and RECORD take text, and only while a dialog is active.
			boolean editable = (active && ((popupState == AlertType.SAVE_SONG) ||
										   (popupState == AlertType.RECORD) ||
										   (popupState == AlertType.SAVE_SAMPLE) ||
										   (popupState == AlertType.RECORD)));

			// In RECORD, the field is also disabled while either dropdown is opened and expanded.
			// onTouchRelease calls this method again after closing them, which re-enables it.
			if (popupState == AlertType.RECORD) {
				if (!editable ||
					((inputSourceList.opened) && (inputSourceList.expanded)) ||
					((channelList.opened) && (channelList.expanded))) {
					enabled = false;
				}
			}
			else {
				enabled = editable;
			}

			XMSActivity.postToUi(new EditTextEnabler(this, enabled, textEdit));
		}
	}

	/**
	 * With forced set, the text is assigned on the calling thread, so callers must already be on
	 * the UI thread. Otherwise the assignment is handed to XMSActivity.runOnUi. The method is
	 * synchronized on this controller, like onPopupStateChanged and onTick.
	 */
	final synchronized void setTextSafely(TextView text, String str_, boolean forced) {

		if (forced) {
			text.setText(str_);
		}
		else {
			XMSActivity.runOnUi(new SetTextTask(this, text, str_));
		}
	}

	/**
	 * Never returns null: a null view gives an empty string, and text is trimmed at both ends.
	 */
	static String getTrimmedText(TextView text) {

		return ((text != null) ? text.getText().toString().trim() : "");
	}

	/**
	 * Looks up the "input_method" system service and hides the soft keyboard for the view's
	 * window. Nothing happens when the view or its context is null.
	 */
	static void hideKeyboard(View view) {

		if ((view != null) &&
			(view.getContext() != null)) {

			try {
				((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			catch (RuntimeException e) {
				Log.e("XMS", "PopupView: could not hide keyboard.");
			}
		}
	}

	/**
	 * Applies a change of dialog type. It is synchronized with onTick so a tick never sees a
	 * half-applied layout. It first tears down the previous type's group. Then, if a dialog is
	 * active, it sizes the board and sets visibility, position, text and state for every shared
	 * widget before the type-specific branch overrides some of them.
	 */
	public final synchronized void onPopupStateChanged(boolean fromUI) {

		// The old type must be captured before popupState is overwritten; the teardown of the
		// previous section group below depends on it.
		int lastPopupState = popupState;
		popupState = owner.dialogs.getType();

		active = (popupState != AlertType.NONE);

		// When the type goes from NONE to NONE, nothing is touched, not even the redraw flag at
		// the end.
		if ((lastPopupState != AlertType.NONE) ||
			(popupState != AlertType.NONE)) {

			// Opening TEMPO from the UI records the current tempo for undo, unless the newest undo
			// entry is already a tempo one, so repeated opens add one entry. The cast truncates: a
			// tempo of 120.7 is stored as 120.
			if ((fromUI) &&
				(popupState == AlertType.TEMPO) &&
				(owner.lastUndoType() != UndoAction.TEMPO)) {

				owner.pushUndo(UndoAction.TEMPO, (int) owner.song.tempo);
			}

			owner.appInfo.reset();

			// Preview clicks and tempo ramps stop on any dialog change, because onTick only acts
			// while these flags are set.
			previewTempoButton.pressed = false;
			tempoDecreasing = false;
			tempoIncreasing = false;

			// Leaving TEMPO for any other type, including none, ends the song's tempo edit.
			if (lastPopupState == AlertType.TEMPO) {
				owner.song.endTempoEdit();
			}

			// The six section groups belong to one type each. On a full close, the previous group
			// fades out over 0.3 s. On a switch to another type, it is snapped back to alpha 0 and
			// scale 0.9, so the next type's show() starts from the same state. group is never null
			// here, because the chain covers the same six types as this condition.
			if ((lastPopupState == AlertType.NOTE_LENGTH) ||
				(lastPopupState == AlertType.EXPORT) ||
				(lastPopupState == AlertType.TEMPO) ||
				(lastPopupState == AlertType.RECORD) ||
				(lastPopupState == AlertType.INSERT_SILENCE) ||
				(lastPopupState == AlertType.NORMALIZE)) {

				Group group = null;
				if (lastPopupState == AlertType.NOTE_LENGTH) {
					group = noteRoot;
				}
				else if (lastPopupState == AlertType.EXPORT) {
					group = exportRoot;
				}
				else if (lastPopupState == AlertType.TEMPO) {
					group = tempoRoot;
				}
				else if (lastPopupState == AlertType.RECORD) {
					group = recordRoot;
				}
				else if (lastPopupState == AlertType.INSERT_SILENCE) {
					group = playRoot;
				}
				else if (lastPopupState == AlertType.NORMALIZE) {
					group = limiterRoot;
				}
				group.stopAnimation();

				if (popupState == AlertType.NONE) {
					group.setHideDuration(0.3F);
					group.hide();
				}
				else {
					group.setAlpha(0.0F);
					group.setScale(0.9F);
				}
			}

			if (active) {
				final Jni.Xound nativeProcessor = Jni.Xound.getInstance();

				// headerVisible types use the taller header board, HEADER_ title and detail rects,
				// and the header Cancel row.
				final boolean headerVisible = ((popupState == AlertType.BUSY) ||
											   (popupState == AlertType.BUSY_WITH_TITLE) ||
											   (popupState == AlertType.HEADER_MESSAGE) ||
											   (popupState == AlertType.HEADER_PROGRESS));

				// Types that show the segmented progress bar. The bars are reset when the dialog
				// opens and filled in by onTick.
				final boolean progressVisible = ((popupState == AlertType.BUSY) ||
												 (popupState == AlertType.BUSY_WITH_TITLE) ||
												 (popupState == AlertType.PLAYBACK_PROGRESS) ||
												 (popupState == AlertType.HEADER_PROGRESS) ||
												 (popupState == AlertType.STOPPABLE_PROGRESS) ||
												 (popupState == AlertType.OPTIONAL_PLAYBACK_PROGRESS) ||
												 (popupState == AlertType.CANCELLABLE_PROGRESS) ||
												 (popupState == AlertType.TRACK_LOADING) ||
												 (popupState == AlertType.SAMPLE_LOADING) ||
												 (popupState == AlertType.MIXDOWN) ||
												 (popupState == AlertType.SAMPLE_EDITING) ||
												 (popupState == AlertType.MESSAGE_PROGRESS));

				// Types whose detail message is hidden, because they lay out their own content or
				// show only a title.
				final boolean detailHidden = ((popupState == AlertType.BUSY) ||
											  (popupState == AlertType.NOTE_LENGTH) ||
											  (popupState == AlertType.TEMPO) ||
											  (popupState == AlertType.EXPORT) ||
											  (popupState == AlertType.BUSY_WITH_TITLE) ||
											  (popupState == AlertType.HEADER_PROGRESS) ||
											  (popupState == AlertType.IMPORT_AUDIO) ||
											  (popupState == AlertType.MESSAGE_PROGRESS));

				// Types that show OK together with Cancel, with OK at OK_BUTTON_POS and Cancel at
				// CANCEL_BUTTON_POS unless a later branch moves them.
				final boolean okCancelVisible = ((popupState == AlertType.CONFIRM_TASK) ||
												 (popupState == AlertType.BACKGROUND_TASK) ||
												 (popupState == AlertType.NEW_PROJECT) ||
												 (popupState == AlertType.CONFIRM_ACTION) ||
												 (popupState == AlertType.CLEAR_SELECTION) ||
												 (popupState == AlertType.OVERWRITE_SAMPLE) ||
												 (popupState == AlertType.OVERWRITE_SONG) ||
												 (popupState == AlertType.EXPORT_OVERWRITE) ||
												 (popupState == AlertType.EXPORT) ||
												 (popupState == AlertType.TEXT_MESSAGE) ||
												 (popupState == AlertType.YES_NO) ||
												 (popupState == AlertType.NOTE_LENGTH) ||
												 (popupState == AlertType.NEW_SONG) ||
												 (popupState == AlertType.YES_NO) ||
												 (popupState == AlertType.SAVE_BEATS_ONLY) ||
												 (popupState == AlertType.CONFIRM) ||
												 (popupState == AlertType.SELECT_TRACK) ||
												 (popupState == AlertType.SAVE_SAMPLE) ||
												 (popupState == AlertType.IMPORT_AUDIO) ||
												 (popupState == AlertType.NORMALIZE) ||
												 (popupState == AlertType.INSERT_SILENCE) ||
												 (popupState == AlertType.CLOSE_SAMPLE) ||
												 (popupState == AlertType.SHARE) ||
												 (popupState == AlertType.DELETE_FILE) ||
												 (popupState == AlertType.SAVE_SONG));

				// OK-only types. OK then moves to REDO_BUTTON_POS.
				final boolean okAlt = ((popupState == AlertType.LOAD_ERROR) ||
									   (popupState == AlertType.PROTECTED_FOLDER) ||
									   (popupState == AlertType.MESSAGE) ||
									   (popupState == AlertType.TEMPO) ||
									   (popupState == AlertType.EMPTY_SONG_NAME) ||
									   (popupState == AlertType.EMPTY_NAME) ||
									   (popupState == AlertType.NOTICE));

				// Progress types that offer only a Cancel button, placed at the REDO_BUTTON_POS
				// column.
				final boolean cancelAlt = ((popupState == AlertType.PLAYBACK_PROGRESS) ||
										   (popupState == AlertType.STOPPABLE_PROGRESS) ||
										   (popupState == AlertType.OPTIONAL_PLAYBACK_PROGRESS) ||
										   (popupState == AlertType.SAMPLE_EDITING) ||
										   (popupState == AlertType.CANCELLABLE_PROGRESS) ||
										   (popupState == AlertType.MESSAGE_PROGRESS));

				final boolean undoRedoVisible = ((popupState == AlertType.UNDO_ONLY) ||
												 (popupState == AlertType.REDO_ONLY) ||
												 (popupState == AlertType.UNDO_REDO));

				float headerOffset = 0.0F;

				// The board size depends on the type. RECORD and the header types also lift the
				// top sprite by an offset, so the top piece is not always flush with the middle.
				if (popupState == AlertType.TEMPO) {
					boardMiddle.setSize(EnumUtils.size(DimenIds.TEMPO_BOARD_SIZE));
				}
				else if (popupState == AlertType.NOTE_LENGTH) {
					boardMiddle.setSize(EnumUtils.size(DimenIds.NOTE_BOARD_SIZE));
				}
				else if (popupState == AlertType.RECORD) {
					headerOffset = EnumUtils.dimen(DimenIds.RECORD_BOARD_OFFSET);
					boardMiddle.setSize(EnumUtils.size(DimenIds.RECORD_BOARD_SIZE));
				}
				else if (headerVisible) {
					boardMiddle.setSize(EnumUtils.size(DimenIds.HEADER_BOARD_SIZE));
					headerOffset = EnumUtils.dimen(DimenIds.HEADER_BOARD_OFFSET);
				}
				else {
					boardMiddle.setSize(EnumUtils.size(DimenIds.DEFAULT_BOARD_SIZE));
				}

				// The middle piece is centred horizontally, and vertically within the layout
				// height minus the status bar.
				boardMiddle.setPosition(new Point(0.5F * owner.layoutScale.size.width, 0.5F * (owner.layoutScale.size.height - EnumUtils.statusBarSize().height)));

				boardTop.resetTransform();
				boardTop.setSize(new Size(boardMiddle.size.width, boardTop.size.height));
				// The top sprite starts at the middle's left edge and sits at half the middle
				// height plus headerOffset from the vertical centre. Example: an 800x480 layout, a
				// 40-unit status bar and a 600x300 middle give a centre y of 220, x = 400 - 300 =
				// 100, and y = 220 + 150 = 370 plus the offset.
				Point topPosition = new Point(0.5F * owner.layoutScale.size.width - boardMiddle.size.width / 2.0F,
											  headerOffset + (0.5F * (owner.layoutScale.size.height - EnumUtils.statusBarSize().height) + boardMiddle.size.height / 2.0F));
				boardTop.setPosition(topPosition);

				boardBottom.resetTransform();
				boardBottom.setSize(new Size(boardMiddle.size.width, boardBottom.size.height));
				// The bottom sprite sits on the other side of the middle, its own full height
				// beyond the middle's edge. In the same example with a 20-tall bottom piece, that
				// is 220 - 150 - 20 = 50.
				boardBottom.setPosition(new Point(0.5F * owner.layoutScale.size.width - boardMiddle.size.width / 2.0F,
												  boardMiddle.position.y - boardMiddle.size.height / 2.0F - boardBottom.size.height));

				// y is the middle piece's bounds origin y plus its height, rounded. Text field,
				// save-selection, silence, limiter and file-list positions below are offset by it,
				// so they follow the board size chosen above.
				final float y = MathUtils.round(boardMiddle.getBounds().origin.y + boardMiddle.size.height);

				warningIcon.setVisible(false);
				warningText.setVisible(warningIcon.visible);

				// Header types take the title and detail origins from the HEADER_ rects. The
				// message is reloaded from owner.dialogs on every change.
				titleLabel.setPosition(headerVisible ? EnumUtils.rect(DimenIds.HEADER_TITLE_RECT).origin : EnumUtils.rect(DimenIds.TITLE_RECT).origin);
				titleLabel.setText(owner.dialogs.getTitle());
				titleLabel.setColor(colorWhite);
				titleLabel.setVisible(true);

				detailText.setSize(EnumUtils.rect(DimenIds.DETAIL_RECT).size);
				detailText.setPosition(headerVisible ? EnumUtils.rect(DimenIds.HEADER_DETAIL_RECT).origin : EnumUtils.rect(DimenIds.DETAIL_RECT).origin);
				detailText.setVisible(!detailHidden);
				detailText.textAlign = Paint.Align.CENTER;
				detailText.setText(owner.dialogs.getMessage());

				// The field is centred on boardRoot. SAVE_SAMPLE and SAVE_SONG, the only types
				// that show it, add TEXT_FIELD_OFFSET on top of the base position.
				textField.setVisible((popupState == AlertType.SAVE_SONG) || (popupState == AlertType.SAVE_SAMPLE));
				textField.setPosition(new Point(MathUtils.round(0.5F * boardRoot.size.width),
												EnumUtils.point(DimenIds.TEXT_FIELD_POS).y + y));

				if ((popupState == AlertType.SAVE_SAMPLE) ||
					(popupState == AlertType.SAVE_SONG)) {

					textField.setPosition(MathUtils.addPoints(textField.position, EnumUtils.point(DimenIds.TEXT_FIELD_OFFSET)));
				}

				// updateWarning has to run after the text field is placed, because it reads the
				// field's bounds. RECORD lays out its meters here and again in its own branch.
				updateWarning();
				if (popupState == AlertType.RECORD) {
					layoutMeters();
				}

				// Opening a progress dialog hides every bar, so a new task's progress starts
				// empty. onTick only ever turns bars on.
				progressRoot.setVisible(progressVisible);
				if (progressVisible) {
					for (int i = 0, count = progressBars.length; i < count; ++i) {
						progressBars[i].setVisible(false);
					}
				}

				okButton.setVisible(okCancelVisible || okAlt);
				// OK-only types use the REDO position, and all other types use OK_BUTTON_POS. The
				// label goes back to "OK" each time because YES_NO, TEMPO and SHARE rename it.
				okButton.setPosition(okAlt ? EnumUtils.point(DimenIds.REDO_BUTTON_POS) : EnumUtils.point(DimenIds.OK_BUTTON_POS));
				okButton.setState(ButtonFrame.NORMAL - 1);
				okButton.setText("OK");

				// Cancel appears for a wider set than OK: progress types, undo/redo, note editing,
				// share and replace-or-append.
				cancelButton.setVisible(okCancelVisible ||
										cancelAlt ||
										undoRedoVisible ||
										(popupState == AlertType.EDIT_NOTES) ||
										(popupState == AlertType.SHARE) ||
										(popupState == AlertType.REPLACE_OR_APPEND));

				// Cancel x comes from the REDO column for cancel-only progress, the CANCEL column
				// when OK is also shown, and otherwise the APPEND column. Example: UNDO_REDO
				// matches neither of the first two sets, so Cancel takes APPEND x.
				final float cancel_x = (cancelAlt ? EnumUtils.point(DimenIds.REDO_BUTTON_POS).x :
									   (okCancelVisible ? EnumUtils.point(DimenIds.CANCEL_BUTTON_POS).x :
										EnumUtils.point(DimenIds.APPEND_BUTTON_POS).x));
				final float cancel_y = (headerVisible ? EnumUtils.point(DimenIds.HEADER_CANCEL_BUTTON_POS).y :
										EnumUtils.point(DimenIds.REDO_BUTTON_POS).y);
				cancelButton.setPosition(new Point(cancel_x, cancel_y));
				cancelButton.setState(ButtonFrame.NORMAL - 1);
				cancelButton.setText("Cancel");

				// Clear is offered only when editing notes on a track whose mode is not BEAT.
				clearButton.setVisible((popupState == AlertType.EDIT_NOTES) && (owner.song.currentTrack().mode != TrackType.BEAT));
				clearButton.setState(ButtonFrame.NORMAL - 1);
				deleteButton.setVisible(popupState == AlertType.EDIT_NOTES);
				deleteButton.setState(ButtonFrame.NORMAL - 1);
				appendButton.setVisible(popupState == AlertType.REPLACE_OR_APPEND);
				appendButton.setState(ButtonFrame.NORMAL - 1);
				replaceButton.setVisible(popupState == AlertType.REPLACE_OR_APPEND);
				replaceButton.setState(ButtonFrame.NORMAL - 1);

				/** The pitch bend option is only offered if some note carries pitch bend data. */
				boolean hasPitchBends = false;
				if (popupState == AlertType.EDIT_NOTES) {
					// The scan stops at the first note that has any bend points. With no bends the
					// checkbox stays hidden, and onTick then leaves deleteButton alone.
					for (Object note : owner.song.currentTrack().notes) {
						if (((Note) note).bends.size() > 0) {
							hasPitchBends = true;
							break;
						}
					}
				}
				clearPitchBendCheck.setVisible(hasPitchBends);

				undoButton.setVisible(undoRedoVisible);
				undoButton.setState(ButtonFrame.NORMAL - 1);
				redoButton.setVisible(undoRedoVisible);
				redoButton.setState(ButtonFrame.NORMAL - 1);

				tapTempoButton.setVisible(popupState == AlertType.TEMPO);
				previewTempoButton.setVisible(popupState == AlertType.TEMPO);
				saveSelectionCheck.setVisible(popupState == AlertType.SAVE_SAMPLE);
				saveFileList.setVisible(popupState == AlertType.IMPORT_AUDIO);

				// This builds the suggested song name. It is the browser's name prefix plus a
				// space, or the song name when there is no prefix. A prefix-based name whose
				// "<name>.xms" already exists in the main folder is replaced by a unique variant.
				// A directory selected in the browser empties the field.
				if (popupState == AlertType.SAVE_SONG) {

					String keyStr;
					if (owner.fileBrowser.namePrefix() != null) {
						keyStr = owner.fileBrowser.namePrefix() + " ";
					}
					else {
						keyStr = "";
					}

					/** If there's no prefix, use the song name. */
					boolean nameAsKey;
					// A name taken from the song is kept even when the file exists, so re-saving a
					// song proposes its own name.
					if ((keyStr.equals("")) &&
						(owner.song.name.length() > 0)) {

						keyStr = owner.song.name;
						nameAsKey = true;
					}
					else {
						nameAsKey = false;
					}

					// The field is set twice. The final text, shownName, is posted after the
					// uniqueness and directory checks.
					setTextSafely(getPopupEditText(), keyStr, false);

					final File f = new File(owner.fileBrowser.mainDir, String.format("%s.%s", keyStr, "xms"));
					if ((f.exists()) &&
						(!nameAsKey)) {

						keyStr = FileExtensions.baseName(FileBrowser.uniquePath(f));
					}

					String shownName = (owner.fileBrowser.selectedType() == FileType.Dir) ? "" : keyStr;
					setTextSafely(getPopupEditText(), shownName, false);

					owner.dialogs.needsUpdate = true;
				}
				else if (popupState == AlertType.SAVE_SAMPLE) {

					// The checkbox follows the board, and it is disabled when the selection is
					// 0..0 or reaches the end of the buffer. Example: 441000 samples at 44100 Hz
					// give 10 s, so a selection ending at 10 s or later counts as none.
					saveSelectionCheck.setPosition(new Point(EnumUtils.point(DimenIds.SAVE_SELECTION_POS).x, EnumUtils.point(DimenIds.SAVE_SELECTION_POS).y + y));

					/** Without a partial selection the option is disabled. */
					final boolean noSelection = ((owner.listener.times.selectionStart == 0.0F) && (owner.listener.times.selectionEnd == 0.0F)) ||
												(owner.listener.times.selectionEnd >= owner.listener.sound.getBufferLength() / owner.listener.sound.getSampleRate());
					saveSelectionCheck.setState(noSelection ? (ButtonFrame.DISABLED - 1) : (ButtonFrame.NORMAL - 1));

					// The field is prefilled with the open sound's file name without its
					// extension.
					String keyStr = FileExtensions.baseName(new File(owner.listener.sound.getPath()));

					setTextSafely(getPopupEditText(), keyStr, false);

					owner.dialogs.needsUpdate = true;
				}
				else if (popupState == AlertType.RECORD) {
					layoutMeters();
					// The metronome setting is saved here and restored in onDismiss. While
					// recording, the metronome follows owner.recordingMonitored.
					savedMonitoring = owner.settingsChanged.metronome;
					owner.settingsChanged.metronome = owner.recordingMonitored;
					nativeProcessor.inputMonitor.levelMeteringEnabled(true);

					// Each open starts with monitoring off (index 0) and a name of "<song>
					// Recording", or just "Recording" for an unnamed song.
					inputSourceList.select(0);
					recordRoot.stopAnimation();
					recordRoot.setShowDuration(0.3F);
					recordRoot.show();

					doneButton.setState(ButtonFrame.NORMAL - 1);

					String str = ((owner.song.name.length() > 0) ? (owner.song.name + " ") : "") + "Recording";
					owner.setRecordingName(str);
					setTextSafely(getPopupEditText(), str, false);

					owner.dialogs.needsUpdate = true;
				}
				else if (popupState == AlertType.INSERT_SILENCE) {
					// Each silence widget is placed at its fixed position plus the board offset y.
					playLcd.setPosition(new Point(EnumUtils.point(DimenIds.SILENCE_LCD_POS).x, EnumUtils.point(DimenIds.SILENCE_LCD_POS).y + y));
					playRateLabel.setPosition(new Point(EnumUtils.rect(DimenIds.SILENCE_LABEL_RECT).origin.x, EnumUtils.rect(DimenIds.SILENCE_LABEL_RECT).origin.y + y));
					playRateUp.setPosition(new Point(EnumUtils.point(DimenIds.SILENCE_PLUS_POS).x, EnumUtils.point(DimenIds.SILENCE_PLUS_POS).y + y));
					playRateDown.setPosition(new Point(EnumUtils.point(DimenIds.SILENCE_MINUS_POS).x, EnumUtils.point(DimenIds.SILENCE_MINUS_POS).y + y));

					playRoot.stopAnimation();
					playRoot.setShowDuration(0.3F);
					playRoot.show();

					owner.dialogs.needsUpdate = true;
				}
				else if (popupState == AlertType.NORMALIZE) {
					limiterSoftKneeCheck.setPosition(new Point(EnumUtils.point(DimenIds.LIMITER_CHECK_POS).x, EnumUtils.point(DimenIds.LIMITER_CHECK_POS).y + y));
					limiterLcd.setPosition(new Point(EnumUtils.point(DimenIds.LIMITER_LCD_POS).x, EnumUtils.point(DimenIds.LIMITER_LCD_POS).y + y));
					limiterLabel.setPosition(new Point(EnumUtils.rect(DimenIds.LIMITER_LABEL_RECT).origin.x, EnumUtils.rect(DimenIds.LIMITER_LABEL_RECT).origin.y + y));
					limiterDownButton.setPosition(new Point(EnumUtils.point(DimenIds.LIMITER_MINUS_POS).x, EnumUtils.point(DimenIds.LIMITER_MINUS_POS).y + y));
					limiterUpButton.setPosition(new Point(EnumUtils.point(DimenIds.LIMITER_PLUS_POS).x, EnumUtils.point(DimenIds.LIMITER_PLUS_POS).y + y));

					limiterRoot.stopAnimation();
					limiterRoot.setShowDuration(0.3F);
					limiterRoot.show();

					// The gain and soft-knee choice start fresh on every open: 100%, with soft
					// knee off.
					limiterAmount = 1.0F;
					softKnee = false;

					owner.dialogs.needsUpdate = true;
				}
				else if (popupState == AlertType.IMPORT_AUDIO) {
					saveFileList.setPosition(new Point(EnumUtils.point(DimenIds.FILE_LIST_POS).x, EnumUtils.point(DimenIds.FILE_LIST_POS).y + y));

					// Files in the audio folder are sorted by name. Missing files, directories and
					// names starting with "." are dropped, and of the rest only Wave and AAC types
					// are listed. An empty list is drawn at half alpha.
					ArrayList fileList = FileBrowser.listFiles(owner.fileBrowser.audioDir, null, true);
					Collections.sort(fileList, FileBrowser.NAME_COMPARATOR);

					ArrayList<String> newFileList = new ArrayList<>();
					for (File f : (ArrayList<File>) fileList) {
						if ((f.exists()) &&
							(!f.isDirectory()) &&
							(!f.getName().startsWith("."))) {

							FileType fileType = owner.fileBrowser.typeOf(f);
							if ((fileType == FileType.Wave) ||
								(fileType == FileType.AAC)) {

								newFileList.add(f.getName());
							}
						}
					}
					saveFileList.setItemList(newFileList);

					if (saveFileList.items.length == 0) {
						saveFileList.setAlpha(0.5F);
					}
					else {
						saveFileList.setAlpha(1.0F);
					}

					owner.dialogs.needsUpdate = true;
				}
				else if (popupState == AlertType.NOTE_LENGTH) {
					// The note dialog shows its own title label, so the shared title is copied
					// into it and then hidden. OK and Cancel move to the note positions, replacing
					// the ones set above.
					noteTitle.setText(titleLabel.text);
					titleLabel.setVisible(false);

					noteRoot.stopAnimation();
					noteRoot.setShowDuration(0.3F);
					noteRoot.show();

					okButton.setPosition(new Point(EnumUtils.point(DimenIds.NOTE_OK_POS).x, EnumUtils.point(DimenIds.NOTE_OK_POS).y));
					cancelButton.setPosition(new Point(EnumUtils.point(DimenIds.NOTE_CANCEL_POS).x, EnumUtils.point(DimenIds.NOTE_CANCEL_POS).y));

					owner.dialogs.needsUpdate = true;
				}
				else if (popupState == AlertType.EDIT_NOTES) {
					deleteButton.setState(ButtonFrame.NORMAL - 1);
					// Clear is disabled when the current track has no notes.
					clearButton.setState(owner.song.currentTrack().notes.isEmpty() ? (ButtonFrame.DISABLED - 1) : (ButtonFrame.NORMAL - 1));
					clearPitchBendCheck.setState(ButtonFrame.NORMAL - 1);
				}
				else if (undoRedoVisible) {
					// REDO_ONLY disables undo, UNDO_ONLY disables redo, and UNDO_REDO leaves both
					// enabled.
					undoButton.setState((popupState == AlertType.REDO_ONLY) ? (ButtonFrame.DISABLED - 1) : (ButtonFrame.NORMAL - 1));
					redoButton.setState((popupState == AlertType.UNDO_ONLY) ? (ButtonFrame.DISABLED - 1) : (ButtonFrame.NORMAL - 1));
				}
				else if (popupState == AlertType.REPLACE_OR_APPEND) {

					// Cancel takes the undo spot, so Cancel, Replace (redo spot) and Append form
					// one row.
					cancelButton.setPosition(EnumUtils.point(DimenIds.UNDO_BUTTON_POS));
				}
				else if (popupState == AlertType.YES_NO) {
					okButton.setText("Yes");
					cancelButton.setText("No");
				}
				else if (popupState == AlertType.EXPORT) {
					// Formats are enabled by source type. A project can use all four, a wave file
					// AAC and ZIP, an AAC file only ZIP, and anything else none. The initial
					// choice is WAVE for a project and AAC for any other type.
					boolean project = owner.fileBrowser.selectedType() == FileType.Project;
					boolean wave = owner.fileBrowser.selectedType() == FileType.Wave;
					boolean mobile = owner.fileBrowser.selectedType() == FileType.AAC;

					if (project) {
						formatList.setItemEnabled(ExportFormat.MIDI - 1, true);
						formatList.setItemEnabled(ExportFormat.WAVE - 1, true);
						formatList.setItemEnabled(ExportFormat.AAC - 1, true);
						formatList.setItemEnabled(ExportFormat.ZIP - 1, true);
					}
					else if (wave) {
						formatList.setItemEnabled(ExportFormat.MIDI - 1, false);
						formatList.setItemEnabled(ExportFormat.WAVE - 1, false);
						formatList.setItemEnabled(ExportFormat.AAC - 1, true);
						formatList.setItemEnabled(ExportFormat.ZIP - 1, true);
					}
					else if (mobile) {
						formatList.setItemEnabled(ExportFormat.MIDI - 1, false);
						formatList.setItemEnabled(ExportFormat.WAVE - 1, false);
						formatList.setItemEnabled(ExportFormat.AAC - 1, false);
						formatList.setItemEnabled(ExportFormat.ZIP - 1, true);
					}
					else {
						formatList.setItemEnabled(ExportFormat.MIDI - 1, false);
						formatList.setItemEnabled(ExportFormat.WAVE - 1, false);
						formatList.setItemEnabled(ExportFormat.AAC - 1, false);
						formatList.setItemEnabled(ExportFormat.ZIP - 1, false);
					}
					formatList.setAlpha(1.0F);
					formatList.select((project ? ExportFormat.WAVE : ExportFormat.AAC) - 1);

					// The markers option is disabled for wave and AAC source files. It is normal
					// for everything else, including projects.
					markersCheck.setState((!wave && !mobile) ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.DISABLED - 1));

					bitrateList.setVisible(formatList.selected == ExportFormat.AAC - 1);

					// Every bitrate is offered again; a mono wave file takes the higher ones away
					for (int i = 2; i <= 4; i++) bitrateList.setItemEnabled(i, true);
					if ((bitrateList.visible) &&
						(wave)) {

						Sound sound = null;

						try {
							sound = Jni.createSound();
							if (sound.setAudioFile(owner.fileBrowser.selectedFile().toString())) {
								bitrateList.setItemEnabled(2, sound.getChannels() == 2);
								bitrateList.setItemEnabled(3, sound.getChannels() == 2);
								bitrateList.setItemEnabled(4, sound.getChannels() == 2);

								if ((sound.getChannels() == 1) &&
									(bitrateList.selected > 1)) {

									bitrateList.select(1);
								}
							}
						}
						finally {
							// The native Sound is freed in finally even when opening the file
							// fails.
							Jni.deleteSound(sound);
						}
					}

					exportRoot.stopAnimation();
					exportRoot.setShowDuration(0.3F);
					exportRoot.show();
					exportRoot.setVisible(true);

					shareTitle.setText(owner.fileBrowser.selectedName());
				}
				else if (popupState == AlertType.TEMPO) {
					tempoRoot.stopAnimation();
					tempoRoot.setShowDuration(0.3F);
					tempoRoot.show();

					tapTempoButton.setState(ButtonFrame.NORMAL - 1);
					previewTempoButton.setState(ButtonFrame.NORMAL - 1);

					// TEMPO moves OK to its own position, relabels it "Ok", replaces the title and
					// lowers the title's y by 2%.
					okButton.setPosition(EnumUtils.point(DimenIds.TEMPO_OK_POS));
					okButton.setText("Ok");

					titleLabel.setText("Tempo (BPM) & Signature");
					titleLabel.setPosition(new Point(titleLabel.position.x, titleLabel.position.y * 0.98F));

					owner.dialogs.needsUpdate = true;
				}
				else if (popupState == AlertType.SHARE) {
					okButton.setText("Yes");
					cancelButton.setText("No");
				}

				// Opening from no dialog stops any running fade and resets the three shared roots
				// to alpha 0 and scale 0.9 before animating them in. Without that reset, a
				// half-finished close would restart from its current alpha.
				if (lastPopupState == AlertType.NONE) {
					popupRoot.stopAnimation();
					boardRoot.stopAnimation();
					progressRoot.stopAnimation();
					popupRoot.setAlpha(0.0F);
					boardRoot.setAlpha(0.0F);
					boardRoot.setScale(0.9F);
					progressRoot.setAlpha(0.0F);
					progressRoot.setScale(0.9F);
					popupRoot.animate(headerLayoutShown);
					boardRoot.setShowDuration(0.3F);
					boardRoot.show();
					progressRoot.setShowDuration(0.3F);
					progressRoot.show();
					// show() makes the group visible; only the progress popups keep it so
					progressRoot.setVisible(progressVisible);

					// Opening or closing a popup while in FILES mode flags a pending autosave.
					if (owner.appMode == ViewIds.FILES) {
						owner.autosavePending = true;
					}
				}
			}
			else if (lastPopupState != AlertType.NONE) {
				popupRoot.stopAnimation();
				boardRoot.stopAnimation();
				progressRoot.stopAnimation();
				// Closing fades all three shared roots out over 0.3 s. The section group was
				// already hidden in the teardown above.
				popupRoot.animate(headerLayoutHidden);
				boardRoot.setHideDuration(0.3F);
				boardRoot.hide();
				progressRoot.setHideDuration(0.3F);
				progressRoot.hide();

				if (owner.appMode == ViewIds.FILES) {
					owner.autosavePending = true;
				}

				// Closing RECORD lets the native processor idle again and switches input metering
				// and all input routes off. startInputMonitoring had set them up.
				if (lastPopupState == AlertType.RECORD) {
					final Jni.Xound nativeProcessor = Jni.Xound.getInstance();

					nativeProcessor.setIdleAllowed(true);
					nativeProcessor.inputMonitor.levelMeteringEnabled(false);
					nativeProcessor.inputMonitor.removeAllInputs();
				}
			}

			/** Without animations, or while playing if not wanted, jump to the end state. */
			if (!owner.settingsChanged.animationsEnabled ||
				(!owner.settingsChanged.animateWhilePlaying && owner.playing)) {

				// Every root, shared and per section, is jumped to its end state, so no animation
				// is left running when animations are off.
				popupRoot.finishAnimation();
				boardRoot.finishAnimation();
				progressRoot.finishAnimation();
				exportRoot.finishAnimation();
				noteRoot.finishAnimation();
				tempoRoot.finishAnimation();
				bounceRoot.finishAnimation();
				recordRoot.finishAnimation();
				playRoot.finishAnimation();
				limiterRoot.finishAnimation();
			}

			// commitPopupText runs after every change, so the native text field's enabled state
			// matches the new type.
			commitPopupText();

			owner.layoutScale.enabled = true;
		}
	}

	public final boolean isActive() {

		return active;
	}

	/**
	 * Runs repeatedly and is synchronized with onPopupStateChanged. Each section depends only on
	 * popupState or a press flag, so sections for inactive dialogs do nothing. The redraw at the
	 * end runs only when owner.dialogs.needsUpdate was set, by this method or by a handler.
	 */
	public final synchronized void onTick() {

		final Jni.Xound nativeProcessor = Jni.Xound.getInstance();

		//
		// Tempo preview clicks.
		//

		if ((previewTempoButton.pressed) &&
			(Clock.elapsedSeconds(lastBlinkTime) >= 1.0F / owner.song.tempo * 60.0F)) {

			lastBlinkTime = System.currentTimeMillis();
			if (++pulseIndex > owner.song.beatsPerBar) {
				pulseIndex = 1;
			}

			owner.audioEngine.playPreviewNote(pulseIndex, true);
		}

		//
		// The tempo can be modified by pressing.
		//

		if ((popupState == AlertType.TEMPO) &&
			(tempoDecreasing ||
			 tempoIncreasing)) {

			// Holding a tempo button waits 0.48 s before the second step, then steps every 0.12 s,
			// and after ten steps every 0.06 s. Each step changes the tempo by 1 BPM, clamped to
			// 20–240.
			float time_step = (repeatStep == 0) ? 0.48F :
							  (repeatStep > 10) ? 0.06F : 0.12F;

			if (Clock.elapsedSeconds(lastRampTime) >= time_step) {

				lastRampTime = System.currentTimeMillis();

				owner.dialogs.needsUpdate = true;
				repeatStep++;

				if (tempoDecreasing) {
					owner.song.tempo = MathUtils.round(Math.max(20.0F, owner.song.tempo - 1.0F));
				}
				else if (tempoIncreasing) {
					owner.song.tempo = MathUtils.round(Math.min(owner.song.tempo + 1.0F, 240.0F));
				}

				// The timeline is marked dirty so it redraws at the new tempo.
				owner.dirtyViews[ViewIds.TIMELINE - 1] = true;
			}
		}

		//
		// The silence length can be modified by pressing.
		//

		if ((popupState == AlertType.INSERT_SILENCE) &&
			((playRateUp.pressed) ||
			 (playRateDown.pressed))) {

			// Holding a silence button waits 0.5 s, then steps every 0.02 s, and after 50 steps
			// every 0.002 s. There is at most one step per tick, so the tick rate caps the speed.
			// Each step is 0.01 s, kept within 0.01–60.
			float time_step = (pitchRepeatCount == 0) ? 0.5F :
							  (pitchRepeatCount < 50) ? 0.02F : 0.002F;

			if (Clock.elapsedSeconds(playStartTime) >= time_step) {

				playStartTime = System.currentTimeMillis();

				owner.dialogs.needsUpdate = true;
				pitchRepeatCount++;

				if (playRateUp.pressed) {
					playRate = Math.min(playRate + 0.01F, 60.0F);
				}
				else if (playRateDown.pressed) {
					playRate = Math.max(0.01F, playRate - 0.01F);
				}
			}
		}

		//
		// The gain can be modified by pressing.
		//

		if ((popupState == AlertType.NORMALIZE) &&
			((limiterDownButton.pressed) ||
			 (limiterUpButton.pressed))) {

			// Same timing as the silence ramp, with a 0.01 step in gain factor, kept within
			// 0.01–10 (1%–1000%).
			float time_step = (gainRepeatCount == 0) ? 0.5F :
							  (gainRepeatCount < 50) ? 0.02F : 0.002F;

			if (Clock.elapsedSeconds(limiterStartTime) >= time_step) {

				limiterStartTime = System.currentTimeMillis();

				owner.dialogs.needsUpdate = true;
				gainRepeatCount++;

				if (limiterDownButton.pressed) {
					limiterAmount = Math.max(0.01F, limiterAmount - 0.01F);
				}
				else if (limiterUpButton.pressed) {
					limiterAmount = Math.min(limiterAmount + 0.01F, 10.0F);
				}
			}
		}

		//
		// Update levels on every third tick.
		//

		if ((popupState == AlertType.RECORD) &&
			(++levelUpdateCounter == 3)) {

			final float maxWidth = EnumUtils.rect(DimenIds.METER_LEVEL_RECT).size.width;
			final float height = EnumUtils.rect(DimenIds.METER_LEVEL_RECT).size.height;

			int channelCount = nativeProcessor.engine.getInputChannelCount();
			if (channelCount > 0) {

				final int count = Math.min(channelCount, 8);
				for (int i = 0; i < count; ++i) {

					/** Show levels only for visible bars for better performace. */
					if ((channelCount > 2) &&
						(!meterLevels[i].visible)) {

						continue;
					}

					float[] meterDb = new float[2];
					boolean[] clipped = new boolean[2];
					// Level and clip values come back in two-slot arrays, and only slot 0 is used
					// for each input.
					nativeProcessor.inputMonitor.getLevels(Constants.InputType.Mic, i, false, meterDb, clipped);

					float DB;
					// Level is converted to dB as 20·log10(level), clamped to −72..0. A level of
					// zero or below is treated as −72 dB.
					if (meterDb[0] > 0.0F) {
						DB = MathUtils.clamp(-72.0F, 20.0F * MathUtils.log10(meterDb[0]), 0.0F);
					}
					else {
						DB = -72.0F;
					}

					// Linear above -20 dB, quadratic below.
					float val = ((DB >= -20.0F) ? ((DB * 0.025F) + 1.0F) :
								 ((DB + 72.0F) * (72.0F + DB) / 5408.0F));
					meterLevels[i].setSize(new Size(maxWidth - MathUtils.round(val * maxWidth), height));

					// The black peak box is hidden when slot 0 reports clipping, which uncovers
					// whatever is drawn beneath it.
					meterPeaks[i].setVisible(!clipped[0]);
				}
			}

			if (owner.recording) {

				timeLabel.setText(String.format("%.1fs", Clock.elapsedSeconds(recordStartMillis)));
			}

			nativeProcessor.inputMonitor.resetLevels();

			owner.layoutScale.enabled = true;

			levelUpdateCounter = 0;
		}

		//
		// Update progress.
		//

		if (popupState == AlertType.MIXDOWN) {

			// With at least two recorded files, mixdown progress is read from the sound of the
			// last track in the song, and otherwise from the wave editor's sound. Values of 1.0 or
			// more are not forwarded in several branches, so the bar keeps its last value.
			if (nativeProcessor.recorder.getRecAudioFileCount() >= 2) {
				final Track track = owner.song.tracks.get(owner.song.tracks.size() - 1);
				if (track.sound.getProgressValue() < 1.0) {
					owner.dialogs.setProgress(track.sound.getProgressValue());
				}
			}
			else if (owner.listener.sound != null) {
				owner.dialogs.setProgress(owner.listener.sound.getProgressValue());
			}
		}
		else if (popupState == AlertType.SAMPLE_EDITING) {

			if (owner.listener.sound.getProgressValue() < 1.0) {
				owner.dialogs.setProgress(owner.listener.sound.getProgressValue());
			}
		}
		else if (popupState == AlertType.TRACK_LOADING) {

			if ((owner.song.currentTrack().sound != null) &&
				(owner.song.currentTrack().sound.getProgressValue() < 1.0)) {

				owner.dialogs.setLoadingProgress(owner.song.currentTrack().sound.getProgressValue());
			}
		}
		else if ((popupState == AlertType.SAMPLE_LOADING) &&
				 (owner.listener.sound.getProgressValue() < 1.0)) {

			owner.dialogs.setLoadingProgress(owner.listener.sound.getProgressValue());
		}

		//
		// Update elements if set.
		//

		if (owner.dialogs.needsUpdate) {

			// The section branches test the live dialog type. The title-colour branches test
			// popupState, which onPopupStateChanged keeps equal to it.
			final int currentType = owner.dialogs.getType();
			if ((currentType == AlertType.SAVE_SAMPLE) ||
				(currentType == AlertType.SAVE_SONG)) {

				updateWarning();
			}
			else if (currentType == AlertType.NOTE_LENGTH) {

				int data = owner.dialogs.noteLength;

				noteWhole.setState((data == 1) ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));
				noteHalf.setState((data == 2) ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));
				noteQuarter.setState((data == 4) ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));
				noteEighth.setState((data == 8) ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));
				noteSixteenth.setState((data == 16) ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));
				noteThirtySecond.setState((data == 32) ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));

				noteDotted.setState(owner.dialogs.dotted ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));
				noteTriplet.setState(owner.dialogs.triplet ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));

				quantizeCheck.setState(owner.dialogs.quantize ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));
				softQuantizeCheck.setState(owner.dialogs.softQuantize ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));
			}
			else if (currentType == AlertType.TEMPO) {

				// The tempo shows as a whole number, and the signature list index is beatsPerBar -
				// 2.
				bpmLabel.setText(Integer.toString((int) MathUtils.round(owner.song.tempo)));
				signatureList.select(owner.song.beatsPerBar - 2);
				previewTempoButton.setState(previewTempoButton.pressed ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));
			}
			else if (popupState == AlertType.PLAYBACK_PROGRESS) {
				titleLabel.setColor(Painter.WHITE);
			}
			else if (popupState == AlertType.HEADER_PROGRESS) {
				titleLabel.setColor(Painter.WHITE);
			}
			else if (popupState == AlertType.STOPPABLE_PROGRESS) {
				titleLabel.setColor(Painter.WHITE);
			}
			else if (popupState == AlertType.OPTIONAL_PLAYBACK_PROGRESS) {
				titleLabel.setColor(Painter.WHITE);
			}
			else if (popupState == AlertType.MESSAGE_PROGRESS) {
				titleLabel.setColor(Painter.WHITE);
			}
			else if (popupState == AlertType.CANCELLABLE_PROGRESS) {
				titleLabel.setColor(Painter.WHITE);
			}
			else if (popupState == AlertType.CANCELLABLE_PROGRESS) {
				titleLabel.setColor(Painter.WHITE);
			}
			else if (popupState == AlertType.BUSY_WITH_TITLE) {
				titleLabel.setColor(Painter.WHITE);
			}
			else if (popupState == AlertType.RECORD) {

				// The record controls are refreshed from the engine state each time. The record
				// button is disabled while the name field is empty after trimming.
				timeLabel.setVisible(owner.recording);

				final String nameStr = getTrimmedText(getPopupEditText());
				recordButton.setState((nameStr.length() == 0) ? (ButtonFrame.DISABLED - 1) :
									  ((!owner.recording) ? (ButtonFrame.NORMAL - 1) : (ButtonFrame.PRESSED - 1)));
				metronomeToggle.setState(owner.settingsChanged.metronome ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));

				monitorCheck.setAlpha(owner.recording ? 0.5F : 1.0F);
				monitorCheck.setState(owner.recordingMonitored ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1));

				layoutMeters();
				final int lastCount = channelList.items.length;

				// Choices depend on the input count. One input gives "Mono". Two give Mono L, Mono
				// R, Stereo and 2 mono files. More add N mono files and floor(N/2) stereo files: 5
				// inputs give "5 mono files" and "2 stereo files". No inputs give an empty list.
				ArrayList<String> channels = new ArrayList<>();
				int inputCount = nativeProcessor.engine.getInputChannelCount();
				if (inputCount == 1) {
					channels.add("Mono");
					channelList.setAlpha(0.5F);
				}
				else if (inputCount == 2) {
					channels.add("Mono L");
					channels.add("Mono R");
					channels.add("Stereo");
					channels.add("2 mono files");
					channelList.setAlpha(1.0F);
				}
				else if (inputCount > 2) {
					channels.add("Mono L");
					channels.add("Mono R");
					channels.add("Stereo");
					channels.add(String.format("%d mono files", Integer.valueOf(inputCount)));
					channels.add(String.format("%d stereo files", Integer.valueOf((int) MathUtils.floor(0.5F * inputCount))));
					channelList.setAlpha(1.0F);
				}
				channelList.setItemList(channels);
				// The selection resets only when the number of choices changed, to "Mono" for one
				// input and to "Stereo" (index 2) otherwise. A user's choice therefore survives
				// refreshes while the device stays the same.
				if (lastCount != channels.size()) {
					if (inputCount == 1) {
						channelList.select(0);
					}
					else {
						channelList.select(2);
					}
				}
				// Without mic monitoring, the source list is closed, drawn at half alpha and
				// forced to "Monitoring off".
				if (nativeProcessor.inputMonitor.micMonitoringEnabled()) {
					inputSourceList.setAlpha(1.0F);
				}
				else {
					if (inputSourceList.opened) {
						inputSourceList.close();
					}
					inputSourceList.setAlpha(0.5F);
					inputSourceList.select(0);
				}

				// Routing is rebuilt on every RECORD update, so list changes take effect on the
				// next refresh.
				startInputMonitoring();
			}
			else if (currentType == AlertType.INSERT_SILENCE) {
				// Silence length shows two decimals below 10 s and one from 10 s on: 9.5 shows as
				// "9.50", 12 as "12.0".
				if (playRate < 10.0F) {
					playRateLabel.setText(String.format("%.2f", Float.valueOf(playRate)));
				}
				else {
					playRateLabel.setText(String.format("%.1f", Float.valueOf(playRate)));
				}
			}
			else if (currentType == AlertType.NORMALIZE) {
				// The gain shows as a rounded percentage: 1.25 shows as "125%". Soft knee is
				// disabled at 100% or below.
				limiterLabel.setText(String.format("%.0f%%", Float.valueOf(limiterAmount * 100.0F)));
				limiterSoftKneeCheck.setState((limiterAmount <= 1.0) ? (ButtonFrame.DISABLED - 1) :
											  (softKnee ? (ButtonFrame.PRESSED - 1) : (ButtonFrame.NORMAL - 1)));
			}
			else if ((currentType == AlertType.EDIT_NOTES) &&
					 (clearPitchBendCheck.visible)) {

				// While "clear only pitch bend" is pressed, delete is disabled.
				deleteButton.setState((clearPitchBendCheck.state == ButtonFrame.PRESSED - 1) ?
									  (ButtonFrame.DISABLED - 1) : (ButtonFrame.NORMAL - 1));
			}

			if ((progressRoot.visible) &&
				(progressRoot.alpha > 0.05F)) {

				// Bars 0 to (count − 1) × progress are shown, truncated. Example: 30 bars at
				// progress 0.5 show bars 0–14. The clamp keeps a progress above 1 within the
				// array. Progress 0 still shows bar 0.
				int maxProgress = (int) ((progressBars.length - 1) * owner.dialogs.progress);
				if (maxProgress >= progressBars.length) {
					maxProgress = progressBars.length - 1;
				}

				for (int i = 0; i <= maxProgress; ++i) {
					progressBars[i].setVisible(true);
				}
			}

			owner.layoutScale.enabled = true;
			owner.dialogs.needsUpdate = false;
		}
	}

	/**
	 * Rebuilds input routing and metering from the two record dropdowns. It returns early without
	 * enabling metering or resuming the engine when monitoring is requested but the mic cannot be
	 * monitored, or the chosen bus is null. Otherwise it keeps the engine awake and meters every
	 * input.
	 */
	private void startInputMonitoring() {

		final Jni.Xound nativeProcessor = Jni.Xound.getInstance();

		nativeProcessor.inputMonitor.resetMonitoring();
		int numInputs = nativeProcessor.engine.getInputChannelCount();

		if ((inputSourceList.selected == 1) || (inputSourceList.selected == 2)) { // No effects || Track effects.

			if (!nativeProcessor.inputMonitor.micMonitoringEnabled()) {

				return;
			}
			Jni.Bus monitorBus;
			// "No effects" routes to output bus 0. "Track effects" routes to the bus chosen by the
			// current track's transpose value.
			if (inputSourceList.selected == 1) {
				monitorBus = nativeProcessor.router.getOutputBus(0);
			}
			else {
				monitorBus = owner.audioEngine.getBus(owner.song.currentTrack().transpose);
			}
			if (monitorBus == null) {

				return;
			}

			// channelArrangement is the channel list index plus one. With an even input count,
			// arrangements 1, 2 and 4 route inputs in pairs, stepping by two with the stereo flag.
			// Everything else routes each input alone. Example: 4 inputs with arrangement 1 set
			// routes on inputs 0 and 2.
			int channelArrangement = channelList.selected + 1;

			boolean numericStereo = ((numInputs % 2 == 0) &&
									 ((channelArrangement == 1) ||
									  (channelArrangement == 2) ||
									  (channelArrangement == 4)));
			int monitorNumInputs = (numericStereo ? 2 : 1);

			for (int i = 0; i < numInputs; i += monitorNumInputs) {

				nativeProcessor.inputMonitor.setMonitoring(true, Constants.InputType.Mic, i, numericStereo, monitorBus);
			}
		}

		nativeProcessor.setIdleAllowed(false);
		nativeProcessor.inputMonitor.levelMeteringEnabled(true);

		// Metering is enabled on every input, not only the routed ones, so all meter rows get
		// levels.
		for (int i = 0; i < numInputs; ++i) {

			nativeProcessor.inputMonitor.setMetering(true, Constants.InputType.Mic, i, false);
		}

		nativeProcessor.resume();
	}

	/**
	 * Runs only while the text field is shown. It posts a UI task to place the native EditText,
	 * then stores EDIT_TEXT_RECT shifted by the field's bounds origin as popupOffset.
	 */
	private void updateWarning() {

		if (textField.visible) {
			XMSActivity.postToUi(new PlaceEditTextTask(this));
			popupOffset = MathUtils.offsetRect(EnumUtils.rect(DimenIds.EDIT_TEXT_RECT), textField.getBounds().origin);
		}
	}

	/**
	 * Places all record widgets. Meter rows stack from just past the scale, one bar-texture height
	 * apart. The highest used index is placed first, so row 0 ends up farthest from the scale.
	 * Rows from the input count to 7 are hidden. Widgets below the meters are offset by the bottom
	 * board sprite's bounds origin y.
	 */
	private void layoutMeters() {

		final int numInputs = Math.min(Jni.Xound.getInstance().engine.getInputChannelCount(), 8);
		// Row height comes from the first frame texture of bar 0, not from the bar's current size.
		final float meterHeight = ((Texture) meterBars[0].frames.get(0)).size.height;

		final float contentY = boardBottom.size.height + boardTop.size.height;
		MathUtils.floor((owner.layoutScale.size.height - contentY) * 0.5F);
		MathUtils.floor((owner.layoutScale.size.width - boardBottom.size.width) * 0.5F);

		titleLabel.setPosition(EnumUtils.point(DimenIds.RECORD_TITLE_POS));

		XMSActivity.postToUi(new PlaceRecordEditTextTask(this));

		// In RECORD, popupOffset is the record edit rect without any board offset, unlike
		// updateWarning.
		popupOffset = EnumUtils.rect(DimenIds.RECORD_EDIT_TEXT_RECT);

		float meterOffset = EnumUtils.point(DimenIds.METER_SCALE_POS).y;
		meterScale.setPosition(new Point(EnumUtils.point(DimenIds.METER_SCALE_POS).x, EnumUtils.point(DimenIds.METER_SCALE_POS).y));
		meterOffset += meterScale.size.height;

		// Example: scale at y 100 and 20 tall, bar height 30, two inputs. Row 1 goes at 120, row 0
		// at 150, and meterPanelHeight becomes 20 + 2 × 30 = 80.
		for (int i = numInputs - 1; i >= 0; --i) {

			meterBars[i].setVisible(true);
			meterBars[i].setPosition(new Point(EnumUtils.point(DimenIds.METER_BAR_POS).x, meterOffset));
			meterBars[i].setSize(new Size(meterBars[i].size.width, meterHeight));

			meterLevels[i].setVisible(true);
			meterLevels[i].setPosition(MathUtils.offsetPointY(EnumUtils.rect(DimenIds.METER_LEVEL_RECT).origin, meterOffset));

			meterPeaks[i].setPosition(MathUtils.offsetPointY(EnumUtils.rect(DimenIds.METER_PEAK_RECT).origin, meterOffset));
			meterOffset += meterHeight;
		}

		for (int i = numInputs; i < 8; ++i) {

			meterBars[i].setVisible(false);
			meterLevels[i].setVisible(false);
			meterPeaks[i].setVisible(false);
		}

		meterPanelHeight = meterScale.size.height + numInputs * meterBars[0].size.height;

		filenameLabel.setPosition(EnumUtils.point(DimenIds.FILENAME_LABEL_POS));
		inputLevelLabel.setPosition(EnumUtils.point(DimenIds.INPUT_LEVELS_LABEL_POS));
		recordButton.setPosition(MathUtils.offsetPointY(EnumUtils.point(DimenIds.RECORD_BUTTON_POS), boardBottom.getBounds().origin.y));
		metronomeToggle.setPosition(MathUtils.offsetPointY(EnumUtils.point(DimenIds.METRONOME_POS), boardBottom.getBounds().origin.y));
		inputSourceList.setPosition(MathUtils.offsetPointY(EnumUtils.point(DimenIds.INPUT_LIST_POS), boardBottom.getBounds().origin.y));
		channelList.setPosition(MathUtils.offsetPointY(EnumUtils.point(DimenIds.CHANNEL_LIST_POS), boardBottom.getBounds().origin.y));
		monitorCheck.setPosition(MathUtils.offsetPointY(EnumUtils.point(DimenIds.PLAY_SONG_CHECK_POS), boardBottom.getBounds().origin.y));
		doneButton.setPosition(MathUtils.offsetPointY(EnumUtils.point(DimenIds.DONE_BUTTON_POS), boardBottom.getBounds().origin.y));
		timeLabel.setPosition(MathUtils.offsetPointY(EnumUtils.rect(DimenIds.TIME_LABEL_RECT).origin, boardBottom.getBounds().origin.y));
	}

	/**
	 * Fills soundList with the clips of the kit named by the selected source. Each clip is shown
	 * by its wave name, or by the key name of its base key when it has none. Null clips are
	 * skipped. Any other destination, or an empty source list, clears the list. An empty list is
	 * dimmed, and the first enabled item is selected.
	 */
	private void refreshSoundList() {

		if ((destinationList.selected == 1) &&
			(sourceList.items.length > 0)) {

			final ClipTrack clipTrack = owner.audioEngine.findInstrumentByName(sourceList.itemText(sourceList.selected));

			ArrayList<String> strings = new ArrayList<>();

			// The kit's clip count and clips are read while holding the kit's monitor, so the list
			// matches one consistent state of the kit.
			synchronized (clipTrack) {
				int numClips = clipTrack.getClipCount();
				strings.ensureCapacity(numClips);

				for (int i = 0; i < numClips; ++i) {

					Clip e = clipTrack.getClip(i);
					if (e != null) {
						strings.add(((e.wavName != null) && (e.wavName.length() > 0)) ? e.wavName : owner.songStore.keyName(e.baseKey));
					}
				}
			}
			soundList.setItemList(strings);
		}
		else {
			soundList.setItems((String[]) null);
		}

		if (soundList.items.length == 0) {
			soundList.setAlpha(0.5F);
		}
		else {
			soundList.setAlpha(1.0F);
		}
		soundList.select(soundList.firstEnabledItem());
		soundList.lastExpanded = soundList.expanded;
	}

	/**
	 * Runs only while OK is visible. The branches follow the dialog that was answered, and many
	 * start work on new threads.
	 */
	final void onPositiveClick() {

		Jni.Xound.getInstance();

		if (okButton.visible) {

			okButton.setState(ButtonFrame.PRESSED - 1);
			owner.layoutScale.enabled = true;
			// lastState keeps the answered type for the branches below. It is captured before
			// owner.dialogs.dismiss().
			final int lastState = popupState;

			owner.dialogs.dismiss();

			if (lastState == AlertType.NEW_SONG) {

				// A new song pauses playback and resets the current track's source to a fixed
				// instrument id, before the mixer and project are reset and every view is redrawn.
				if (owner.playing) {
					owner.pausePlayback();
				}

				final Track track = owner.song.currentTrack();
				if (track != null) {
					track.source = owner.audioEngine.findInstrumentById(100L);
				}

				owner.resetMixer();
				owner.newProject();
				owner.refreshViews();
				owner.dirtyViews[ViewIds.ALL - 1] = true;
			}
			else if (lastState == AlertType.CONFIRM) {
				Events.CONFIRMED.post();
			}
			// TracksView: yes to "Clear the filter track?" deletes the recorded filter events
			else if (lastState == AlertType.CLEAR_FILTER) {
				owner.pushUndo(UndoAction.FILTER, 0);
				owner.song.transport.clear();
				owner.modified = true;
				owner.dirtyViews[ViewIds.TRACKS - 1] = true;
			}
			else if (lastState == AlertType.SELECT_TRACK) {
				// Track 2 is selected through songStore. Undo is recorded unless the newest entry
				// is already a track change.
				if (owner.lastUndoType() != UndoAction.TRACK) {
					owner.pushUndo(UndoAction.TRACK, 2);
				}
				owner.songStore.setTrack(2, false);
				if (owner.song.findTrack(2) != null) {
					owner.selectTrack(owner.song.findTrack(2).trackNumber - 1);
				}
				owner.dirtyViews[ViewIds.TRACKS - 1] = true;
			}
			else if (lastState == AlertType.CONFIRM_TASK) {

				new Thread(new ConfirmTask(this)).start();
			}
			else if (lastState == AlertType.NEW_PROJECT) {

				owner.newProject();
			}
			else if (lastState == AlertType.CONFIRM_ACTION) {

				owner.confirmAction();
			}
			else if (lastState == AlertType.DELETE_FILE) {

				owner.fileBrowser.deleteSelected();
			}
			else if (lastState == AlertType.CLEAR_SELECTION) {

				// The undo push and selection clear happen under owner.stateLock, so other code
				// holding that lock never sees one without the other.
				synchronized (owner.stateLock) {
					owner.pushUndo(UndoAction.CLEAR, 0);

					owner.song.selection.clear();
					owner.song.selection.active = false;

					owner.updateSelection();
				}
				owner.playheadNeedsUpdate = true;
				owner.projectChanged = true;
				owner.dirtyViews[ViewIds.TIMELINE - 1] = true;
				owner.mixerChanged = true;
			}
			else if (lastState == AlertType.BACKGROUND_TASK) {

				// taskRunning is set before the thread starts, so it is already true when the task
				// begins.
				owner.taskRunning = true;
				new Thread(new BackgroundTask(this)).start();
			}
			else if (lastState == AlertType.SAVE_BEATS_ONLY) {

				saveTyped();
			}
			else if (lastState == AlertType.SAVE_SONG) {

				// An empty trimmed name opens the EMPTY_SONG_NAME notice, and OK on that notice
				// reopens SAVE_SONG.
				final String temp = getTrimmedText(getPopupEditText());
				if ((temp != null) &&
					(temp.length() > 0)) {

					/** If not writable, set current dir to be the main folder. */
					if (!owner.fileBrowser.writable) {
						owner.fileBrowser.setDirectory(owner.fileBrowser.mainDir);
						owner.dirtyViews[ViewIds.FILES - 1] = true;

						/** Show warning only if an existing song name was displayed. */
						if (owner.song.name.length() > 0) {
							owner.dialogs.show(AlertType.PROTECTED_FOLDER,
											   "Protected Folder",
											   "This folder is write protected. The file will be saved into the main folder.");
						}
					}

					final String nameStr = getTrimmedText(getPopupEditText());
					final String songName = owner.song.name;
					if ((nameStr != null) &&
						(nameStr.length() > 0)) {

						// The typed name becomes the song name from here on, except in the
						// beats-only branch below, which restores the old name.
						owner.song.name = nameStr;
					}

					File appBeatFolder = new File(owner.fileBrowser.beatsPath);
					if ((appBeatFolder != null) &&
						(appBeatFolder.equals(owner.fileBrowser.currentDir()))) {

						final int beats = owner.song.beatTrackCount();

						// Saving a mixed song into the Beats folder asks first. Example: 2 beat
						// and 3 other tracks give "contains 2 beat and 3 other tracks". The typed
						// name is read again by saveTyped when SAVE_BEATS_ONLY is confirmed.
						if ((beats > 0) &&
							(beats < owner.song.tracks.size())) {

							String message = String.format(Locale.US,
									"The current song contains %d beat and %d other tracks. Saving it into the Beats folder will only save the beat tracks.",
									Integer.valueOf(beats), Integer.valueOf(owner.song.tracks.size() - beats));
							// Only the saved beat tracks take the typed name (saveTyped)
							owner.song.name = songName;
							owner.dialogs.show(AlertType.SAVE_BEATS_ONLY, "Save the beat tracks only?", message);
							return;
						}
					}

					owner.saveAsBeat();
				}
				else {

					owner.dialogs.show(AlertType.EMPTY_SONG_NAME,
									   "Empty song name",
									   "Please, set a song name.");
				}
			}
			else if (lastState == AlertType.EXPORT) {

				// Export dispatch depends on the selected format and source type. AAC runs for
				// wave files and projects, MIDI and WAVE only for projects, and ZIP for any
				// source. Each export runs on its own thread, and useLoopRange is set from the
				// markers checkbox only for project AAC and WAVE exports.
				owner.exportSource = owner.fileBrowser.selectedFile();

				if (formatList.selected == ExportFormat.AAC - 1) {

					owner.aacBitrate = selectedBitRate();
					if (owner.fileBrowser.selectedType() == FileType.Wave) {
						new Thread(new ExportWaveAacTask(this)).start();
					}
					else if (owner.fileBrowser.selectedType() == FileType.Project) {
						owner.useLoopRange = (markersCheck.state == ButtonFrame.PRESSED - 1);
						new Thread(new ExportSongAacTask(this)).start();
					}
				}
				else if ((formatList.selected == ExportFormat.MIDI - 1) &&
						 (owner.fileBrowser.selectedType() == FileType.Project)) {

					new Thread(new ExportMidiTask(this)).start();
				}
				else if ((formatList.selected == ExportFormat.WAVE - 1) &&
						 (owner.fileBrowser.selectedType() == FileType.Project)) {

					owner.useLoopRange = (markersCheck.state == ButtonFrame.PRESSED - 1);
					new Thread(new ExportWaveTask(this)).start();
				}
				else if (formatList.selected == ExportFormat.ZIP - 1) {

					new Thread(new ExportZipTask(this)).start();
				}
			}
			else if (lastState == AlertType.EXPORT_OVERWRITE) {

				// The format chosen in the export dialog is still selected, so the overwrite
				// repeats the same dispatch with overwriteConfirmed set.
				owner.overwriteConfirmed = true;

				if (formatList.selected == ExportFormat.MIDI - 1) {

					new Thread(new OverwriteMidiTask(this)).start();
				}
				else if (formatList.selected == ExportFormat.WAVE - 1) {

					owner.useLoopRange = (markersCheck.state == ButtonFrame.PRESSED - 1);
					new Thread(new OverwriteWaveTask(this)).start();
				}
				else if (formatList.selected == ExportFormat.AAC - 1) {

					owner.useLoopRange = (markersCheck.state == ButtonFrame.PRESSED - 1);
					owner.aacBitrate = selectedBitRate();

					if (owner.fileBrowser.selectedType() == FileType.Wave) {
						new Thread(new OverwriteWaveAacTask(this)).start();
					}
					else if (owner.fileBrowser.selectedType() == FileType.Project) {
						new Thread(new OverwriteSongAacTask(this)).start();
					}
				}
			}
			else if (lastState == AlertType.NOTE_LENGTH) {

				// Undo stores the current note length truncated to an integer.
				owner.pushUndo(UndoAction.NOTE_LENGTH, (int) owner.song.noteLength());

				// pan holds the quantize strength: 0.5 for soft, 1.0 for full. gain holds the
				// dialog's note length (1, 2, 4, 8, 16 or 32). Dotted divides it by 1.5, so a
				// dotted quarter gives 4 / 1.5 ≈ 2.67. Triplet multiplies it by 1.5, so a quarter
				// triplet gives 6. When both flags are set, dotted wins.
				float pan = owner.dialogs.softQuantize ? 0.5F : 1.0F;
				float gain = owner.dialogs.noteLength;

				if (owner.dialogs.dotted) {
					gain /= 1.5F;
				}
				else if (owner.dialogs.triplet) {
					gain *= 1.5F;
				}

				owner.song.setNoteLength(gain, owner.dialogs.quantize, pan);

				owner.refreshTracks();

				owner.projectChanged = true;
			}
			else if (lastState == AlertType.SHARE) {

				// A project with audio tracks or referenced files is mixed down before sharing.
				// Anything else is shared directly. finishShare runs in both cases, and Cancel on
				// SHARE calls it too.
				owner.exportInProgress = true;

				final Set owners = ProjectFileIO.referencedFiles(owner.fileBrowser.selectedFile());
				final int count = ProjectFileIO.audioTrackCount(owner.fileBrowser.selectedFile());

				if ((owner.fileBrowser.selectedType() == FileType.Project) &&
					((count > 0) ||
					 ((owners != null) &&
					  (owners.size() > 0)))) {

					owner.mixdownAndShare();
				}
				else {

					owner.share();
				}

				owner.finishShare(owner.fileBrowser.selectedFile());
			}
			else if (lastState == AlertType.TEMPO) {

				// The tempo was already applied while the dialog was open. OK only refreshes
				// tracks, announces the change and marks views.
				owner.refreshTracks();
				Events.TEMPO_CHANGED.post();
				owner.mixerChanged = true;
				owner.projectChanged = true;
				owner.dirtyViews[ViewIds.MAIN - 1] = true;
				owner.dirtyViews[ViewIds.TIMELINE - 1] = true;
			}
			else if (lastState == AlertType.IMPORT_AUDIO) {

				if (owner.playing) {
					owner.pausePlayback();
				}

				// With no importable files, only the flag resets below run. A file missing at
				// import time returns early and skips them too.
				if (saveFileList.items.length > 0) {
					synchronized (playerLock) {
						if ((previewPlayer != null) &&
							(previewPlayer.isPlaying())) {

							stopPlayback();
						}
					}

					final String fileName = saveFileList.itemText(saveFileList.selected);
					final File f = new File(owner.fileBrowser.audioDir + "/" + fileName);
					if (!f.exists()) {
						return;
					}

					final String extension = FileExtensions.getExtension(fileName);
					if (extension.equals("wav")) {
						// A wave file is opened natively to read its sample rate and the value
						// getBitRate returns, and the handle is freed in finally. A file that
						// opens is imported directly. One that fails, with that value not 16 and a
						// rate other than 44100, gets an error. Any other failure takes the
						// resampling import.
						Sound sound = null;
						boolean openedFile;
						float sampleRate;
						int bitRate;

						try {
							sound = Jni.createSound();
							openedFile = sound.setAudioFile(f.toString());
							sampleRate = sound.getSampleRate();
							bitRate = sound.getBitRate();
						}
						finally {
							Jni.deleteSound(sound);
						}
						float bitsPerSample = bitRate;

						if (openedFile) {
							new Thread(new ImportWaveTask(this, f)).start();
						}
						else if ((bitsPerSample != 16.0F) &&
								 (sampleRate != 44100.0F)) {

							String str = String.format("An error occured while opening\n%s", f.getName());
							owner.dialogs.show(AlertType.LOAD_ERROR,
											   "Error loading audio file",
											   str);
						}
						else {
							owner.importSource = f;
							owner.importType = ImportTarget.AUDIO_FILE;
							owner.resampleOnImport = true;
							new Thread(new ImportResampledTask(this)).start();
						}
					}
					else if (extension.equals("mp3") ||
							 extension.equals("m4a")) {

						owner.importSource = f;
						owner.importType = ImportTarget.AUDIO_FILE;
						new Thread(new ImportCompressedTask(this)).start();
					}
				}

				// After an import, the wave editor's finished-recording flag and trim offset are
				// cleared. The timeline is marked dirty only when the editor is not editing.
				owner.listener.recordingFinished = false;
				owner.listener.trimOffset = 0L;

				owner.dirtyViews[ViewIds.MAIN - 1] = true;

				if (!owner.listener.editing) {

					owner.dirtyViews[ViewIds.TIMELINE - 1] = true;
					owner.projectChanged = true;
				}
			}
			else if (lastState == AlertType.SAVE_SAMPLE) {

				final String filename = getTrimmedText(getPopupEditText());
				if ((filename != null) &&
					(filename.length() > 0)) {

					// The sample is saved as "<name>.wav" in the audio folder. An existing file
					// leads to an overwrite question instead, and the overwrite path saves the
					// selection or the whole sound according to the checkbox.
					final File f = new File(owner.fileBrowser.audioDir + "/" + filename + ".wav");
					if (f.exists()) {
						owner.overwriteConfirmed = true;

						owner.dialogs.show(AlertType.OVERWRITE_SAMPLE,
										   "File already exists",
										   "Overwrite " + f.getName() + "?");
					}
					else if (saveSelectionCheck.state == ButtonFrame.PRESSED - 1) {
						owner.listener.saveSelection(f);
					}
					else {
						owner.listener.save(f);
					}
				}
				else {

					owner.dialogs.show(AlertType.EMPTY_NAME,
									   "Empty name",
									   "Please, set a name.");
				}
			}
			else if (lastState == AlertType.OVERWRITE_SAMPLE) {

				// The overwrite path reads the name field again. An empty name does nothing.
				final String filename = getTrimmedText(getPopupEditText());
				if ((filename != null) &&
					(filename.length() > 0)) {

					final File f = new File(owner.fileBrowser.audioDir + "/" + filename + ".wav");
					if (saveSelectionCheck.state == ButtonFrame.PRESSED - 1) {
						owner.listener.saveSelection(f);
					}
					else {
						owner.listener.save(f);
					}
				}
			}
			else if (lastState == AlertType.OVERWRITE_SONG) {

				owner.overwriteConfirmed = true;
				saveTyped();
			}
			else if (lastState == AlertType.NORMALIZE) {

				final WaveEditor listener = owner.listener;
				float value = limiterAmount;
				boolean processAll = softKnee;

				// The selection in seconds is converted to samples, with the end clamped to the
				// last sample. No selection end processes to the buffer end. Example: 1.0–2.0 s at
				// 44100 Hz covers samples 44100 to 88200.
				final long bufSize = listener.sound.getBufferLength();
				final float engineSampleRate = listener.sound.getSampleRate();

				long start = (long) (listener.times.selectionStart * engineSampleRate);
				long limitedEnd = Math.min((long) (engineSampleRate * listener.times.selectionEnd), bufSize - 1L);

				// Without a selection end, process up to the end of the buffer.
				long end = (listener.times.selectionEnd == 0.0F) ? (bufSize - 1L) : limitedEnd;

				listener.applyEdit((processAll ? Constants.SoundEditAction.NormalizeSoft : Constants.SoundEditAction.Normalize),
								   value, start, end);
			}
			else if (lastState == AlertType.INSERT_SILENCE) {

				final WaveEditor listener = owner.listener;
				float value = playRate;

				final float engineSampleRate = listener.sound.getSampleRate();

				// Silence is inserted at the cursor, lasting playRate seconds. Example: cursor at
				// 2 s, 0.5 s of silence at 44100 Hz covers samples 88200 to 110250.
				long start = (long) (listener.times.position * engineSampleRate);

				listener.applyEdit(Constants.SoundEditAction.Silence, 0.0F, start, start + (long) (value * engineSampleRate));
			}
			else if (lastState == AlertType.CLOSE_SAMPLE) {

				if (owner.playing) {
					owner.pausePlayback();
				}

				owner.listener.closeRequested = true;
				owner.listener.close();
			}
			else if (lastState == AlertType.EMPTY_SONG_NAME) {

				owner.dialogs.show(AlertType.SAVE_SONG, "Save song", "");
			}
		}
	}

	// Saves under the name typed in the popup (saveAsBeat names the file after the song); the song
	// keeps its own name, which differs from it only when its beat tracks alone are saved
	private void saveTyped() {
		final String songName = owner.song.name;
		// An empty field gives an empty name, because getTrimmedText never returns null.
		owner.song.name = getTrimmedText(getPopupEditText());
		owner.saveAsBeat();
		owner.song.name = songName;
	}

	/**
	 * Runs only while Cancel is visible. Previews and edits are stopped first, then abort and
	 * cancel flags are set for the matching progress type. The dialog is dismissed last, so every
	 * branch reads the live popupState.
	 */
	final void onNegativeClick() {

		if (cancelButton.visible) {

			cancelButton.setState(ButtonFrame.PRESSED - 1);
			owner.layoutScale.enabled = true;

			if (popupState == AlertType.IMPORT_AUDIO) {
				synchronized (playerLock) {
					if ((previewPlayer != null) &&
						(previewPlayer.isPlaying())) {

						stopPlayback();
					}
				}
			}
			else if (popupState == AlertType.SAMPLE_EDITING) {
				if (owner.listener.sound != null) {
					owner.listener.sound.setAbortEditing(true);
				}
			}

			// Cancelling playback progress sets all three request flags, stops continued playback
			// and pauses. The optional variant pauses only when keepPlaying is false, and
			// CANCELLABLE_PROGRESS sets only cancelled.
			if (popupState == AlertType.PLAYBACK_PROGRESS) {
				owner.dialogs.abortRequested = true;
				owner.dialogs.stopRequested = true;
				owner.dialogs.cancelled = true;
				owner.continuePlayback = false;

				owner.pausePlayback();
			}
			else if (popupState == AlertType.STOPPABLE_PROGRESS) {
				owner.dialogs.abortRequested = true;
				owner.dialogs.stopRequested = true;
				owner.dialogs.cancelled = true;
			}
			else if (popupState == AlertType.OPTIONAL_PLAYBACK_PROGRESS) {
				owner.dialogs.abortRequested = true;
				owner.dialogs.stopRequested = true;
				owner.dialogs.cancelled = true;
				owner.continuePlayback = false;

				if (!owner.dialogs.keepPlaying) {
					owner.pausePlayback();
				}
			}
			else if (popupState == AlertType.CANCELLABLE_PROGRESS) {

				owner.dialogs.cancelled = true;
			}
			else if (popupState == AlertType.SHARE) {

				owner.finishShare(owner.fileBrowser.selectedFile());
			}
			else if ((popupState == AlertType.UNDO_ONLY) ||
					 (popupState == AlertType.UNDO_REDO) ||
					 (popupState == AlertType.REDO_ONLY)) {

				// Cancelling an undo/redo prompt marks the current app view for redraw.
				owner.dirtyViews[owner.appMode - 1] = true;
			}
			owner.dialogs.dismiss();
		}
	}

	/**
	 * The tempo is estimated from the last four taps. A gap of more than two seconds since the
	 * previous tap starts a new series. The first tap finds no previous entry, and the resulting
	 * IndexOutOfBoundsException is ignored.
	 */
	final void onTapTempo() {

		tapTempoButton.setState(ButtonFrame.PRESSED - 1);
		owner.layoutScale.enabled = true;

		long currentTime = System.currentTimeMillis();
		try {
			// Taps more than two seconds apart start a new measurement.
			if (Clock.secondsBetween(tapTimes.get(tapTimes.size() - 1).longValue(), currentTime) > 2.0) {
				tapTimes.clear();
			}
		}
		catch (IndexOutOfBoundsException e) {}

		tapTimes.add(Long.valueOf(currentTime));
		while (tapTimes.size() > 4) {
			tapTimes.remove(0);
		}

		if (tapTimes.size() >= 2) {
			long first = tapTimes.get(0);
			long last = tapTimes.get(tapTimes.size() - 1);

			// Tempo is 60 × (taps − 1) / seconds between the first and last kept tap. Example:
			// four taps over 1.5 s give 60 × 3 / 1.5 = 120 BPM.
			int tempo = (int) (60.0F * (tapTimes.size() - 1) / Clock.secondsBetween(first, last));

			owner.setTempo(tempo, true);
			owner.dialogs.needsUpdate = true;
		}
	}

	/**
	 * Handles only the first open dropdown in this chain, so one touch changes at most one list.
	 * needsUpdate is always set at the end. onDragMove calls this again while dragging, so
	 * dragging across an open list keeps changing the selection.
	 */
	final void onTouchDown(Point p) {

		if (signatureList.opened) {

			// The item index plus two is beats per bar, clamped to 2–7. Picking "3/4" (index 1)
			// sets 3.
			int selectedItem = signatureList.itemAt(p);
			if (selectedItem >= 0) {
				selectedItem += 2;
				int beats = MathUtils.clampInt(2, selectedItem, 7);

				owner.song.setBeatsPerBar(beats);
				owner.modified = true;
				owner.keyboardChanged = true;
			}
		}
		else if (formatList.opened) {

			final boolean project = owner.fileBrowser.selectedType() == FileType.Project;
			final boolean wave = owner.fileBrowser.selectedType() == FileType.Wave;

			final int selectedItem = formatList.itemAt(p);
			if (selectedItem >= 0) {
				formatList.select(selectedItem);
			}

			// Picking a format updates the markers checkbox and the bitrate list. ZIP leaves both
			// as they were.
			if (formatList.selected == ExportFormat.WAVE - 1) {
				if (project) {
					markersCheck.setState(ButtonFrame.NORMAL - 1);
				}
				else if (wave) {
					markersCheck.setState(ButtonFrame.DISABLED - 1);
				}
				bitrateList.setVisible(false);
			}
			else if (formatList.selected == ExportFormat.MIDI - 1) {
				markersCheck.setState(ButtonFrame.DISABLED - 1);
				bitrateList.setVisible(false);
			}
			else if (formatList.selected == ExportFormat.AAC - 1) {
				if (project) {
					markersCheck.setState(ButtonFrame.NORMAL - 1);
				}
				else if (wave) {
					markersCheck.setState(ButtonFrame.DISABLED - 1);
				}
				bitrateList.setVisible(true);
			}
		}
		else if (bitrateList.opened) {
			final int selectedItem = bitrateList.itemAt(p);
			if (selectedItem >= 0) {
				bitrateList.select(selectedItem);
			}
		}
		else if (destinationList.opened) {
			final int selectedItem = destinationList.itemAt(p);
			if (selectedItem >= 0) {
				destinationList.select(selectedItem);
			}
			// Audio folder: files are filtered by AudioFileFilter and sorted with fileComparator.
			// Existing kit: lists labels of instruments whose lastUpdate is below the fixed limit
			// in the code.
			if (destinationList.selected == 0) {    // Audio folder.
				AudioFileFilter filter = new AudioFileFilter(this);
				ArrayList files = FileBrowser.listFiles(owner.fileBrowser.audioDir, filter, false);
				Collections.sort(files, fileComparator);

				final String[] strings = new String[files.size()];
				int c = 0;
				for (Object f : files) {
					strings[c] = ((File) f).getName();
					c++;
				}
				sourceList.setItems(strings);
			}
			else if (destinationList.selected == 1) { // Existing kit.
				ArrayList<String> strings = new ArrayList<>();
				for (ClipTrack e : (ArrayList<ClipTrack>) owner.audioEngine.instruments) {
					if (e.lastUpdate < 100000L) {
						strings.add(e.label);
					}
				}
				sourceList.setItemList(strings);
			}

			if (sourceList.items.length == 0) {
				sourceList.setAlpha(0.5F);
			}
			else {
				sourceList.setAlpha(1.0F);
			}

			final ClipTrack clipTrack = owner.song.currentTrack().source;

			/** Sources already used by the current kit can't be picked again. */
			sourceList.enableAllItems();
			for (int i = clipTrack.lowNote; i <= clipTrack.highNote; ++i) {
				Clip e = clipTrack.clipAt(i);
				if (e != null) {
					for (int j = 0; j <= sourceList.items.length; ++j) {
						if (j == sourceList.indexOf(e.sound.getWavName())) {
							sourceList.setItemEnabled(j, false);
						}
					}
				}
			}
			sourceList.select(sourceList.firstEnabledItem());
			sourceList.lastExpanded = sourceList.expanded;

			// Changing the destination refreshes the kit's clips and stops any preview.
			refreshSoundList();
			stopPlayback();
		}
		else if ((sourceList.opened) &&
				 (!sourceList.expanded)) {

			final int selectedItem = sourceList.itemAt(p);
			if (selectedItem >= 0) {
				sourceList.select(selectedItem);
			}
			refreshSoundList();

			final String fileName = sourceList.itemText(sourceList.selected);
			final File f = new File(owner.fileBrowser.audioDir, fileName);

			// The extension is compared in lower case here, so "WAV" files are previewed too.
			String extension = FileExtensions.getExtension(f).toLowerCase(Locale.US);
			if ((extension.equals("wav")) ||
				(extension.equals("m4a")) ||
				(extension.equals("mp3"))) {

				playAudioFile(f);
			}
		}
		else if ((destinationKeyList.opened) &&
				 (!destinationKeyList.expanded)) {
			final int selectedItem = destinationKeyList.itemAt(p);
			if (selectedItem >= 0) {
				destinationKeyList.select(selectedItem);
			}
		}
		else if ((soundList.opened) &&
				 (!soundList.expanded)) {
			// Picking a clip previews it through the native player at its base key.
			final int selectedItem = soundList.itemAt(p);
			if (selectedItem >= 0) {
				soundList.select(selectedItem);
				previewSelectedSound();
			}
		}
		else if ((saveFileList.opened) &&
				 (!saveFileList.expanded)) {

			final int selectedItem = saveFileList.itemAt(p);
			if (selectedItem >= 0) {
				saveFileList.select(selectedItem);
			}

			final String fileName = saveFileList.itemText(saveFileList.selected);
			final File f = new File(owner.fileBrowser.audioDir + "/" + fileName);
			final String extension = FileExtensions.getExtension(fileName);
			// This preview runs PreviewFileTask on a new thread. The extension test is
			// case-sensitive here.
			if ((extension.equals("wav")) ||
				(extension.equals("m4a")) ||
				(extension.equals("mp3"))) {

				new Thread(new PreviewFileTask(this, f)).start();
			}
		}
		else if (inputSourceList.opened) {

			// Only the selection changes here. Routing follows on the next RECORD update, through
			// startInputMonitoring.
			final int selectedItem = inputSourceList.itemAt(p);
			if (selectedItem >= 0) {
				inputSourceList.select(selectedItem);
			}
		}
		else if (channelList.opened) {

			final int selectedItem = channelList.itemAt(p);
			if (selectedItem >= 0) {
				channelList.select(selectedItem);
			}
		}
		owner.dialogs.needsUpdate = true;
	}

	/**
	 * Closes the first open dropdown, restores its z-order to 110 and relays out its group.
	 * Closing source or file lists also stops previews. Closing record lists calls commitPopupText
	 * again, because the text field is disabled while they are expanded.
	 */
	final void onTouchRelease() {

		if (signatureList.opened) {
			signatureList.close();
		}
		else if (formatList.opened) {
			formatList.close();
			formatList.zOrder = 110;
			exportRoot.relayout();
		}
		else if (bitrateList.opened) {
			bitrateList.close();
			bitrateList.zOrder = 110;
			exportRoot.relayout();
		}
		else if (destinationList.opened) {
			destinationList.close();
			destinationList.zOrder = 110;
			bounceRoot.relayout();
		}
		else if (sourceList.opened) {
			sourceList.close();
			sourceList.zOrder = 110;
			bounceRoot.relayout();
			stopPlayback();
		}
		else if (destinationKeyList.opened) {
			destinationKeyList.close();
			destinationKeyList.zOrder = 110;
			bounceRoot.relayout();
		}
		else if (soundList.opened) {
			soundList.close();
			soundList.zOrder = 110;
			bounceRoot.relayout();
		}
		else if (saveFileList.opened) {
			saveFileList.close();
			saveFileList.zOrder = 110;
			boardRoot.relayout();
			synchronized (playerLock) {
				if ((previewPlayer != null) &&
					(previewPlayer.isPlaying())) {

					stopPlayback();
				}
			}
		}
		else if (inputSourceList.opened) {
			inputSourceList.close();
			inputSourceList.zOrder = 110;
			recordRoot.relayout();

			commitPopupText();
		}
		else if (channelList.opened) {
			channelList.close();
			channelList.zOrder = 110;
			recordRoot.relayout();

			commitPopupText();
		}
		// A release always ends list dragging, so onDragMove stops routing moves to onTouchDown.
		dragging = false;
		owner.layoutScale.enabled = true;
	}

	final void clearPopupText() {

		// During recording the name field is left unchanged. The text is set directly, without
		// posting, so callers must be on the UI thread.
		if (!owner.recording) {
			setTextSafely(getPopupEditText(), "", true);
			owner.layoutScale.enabled = true;
		}
	}

	/**
	 * Treats dismissal as cancel. An active recording is stopped: the trim offset and recorded
	 * file are stored for the wave editor, and playback is paused. Then native idling and metering
	 * are restored, and the metronome setting saved when RECORD opened is put back.
	 */
	public final void onDismiss() {

		final Jni.Xound nativeProcessor = Jni.Xound.getInstance();

		cancelButton.setState(ButtonFrame.PRESSED - 1);
		owner.layoutScale.enabled = true;

		owner.dialogs.dismiss();

		if (owner.recording) {

			// The trim offset starts at the current sample position. Count-in bars are subtracted
			// only for monitored recordings already past them. Example: 2 bars of 88200 samples at
			// position 400000 give 400000 − 176400 = 223600.
			owner.listener.trimOffset = owner.song.samplePosition();

			// Leave out the count-in bars.
			if ((owner.settingsChanged.countInBars > 0) &&
				(owner.recordingMonitored) &&
				(owner.settingsChanged.countInBars > 0) &&
				(owner.song.samplePosition() > owner.settingsChanged.countInBars * owner.song.samplesPerBar())) {

				owner.listener.trimOffset -= (long) (owner.settingsChanged.countInBars * owner.song.samplesPerBar());
			}

			owner.listener.recordedFile = ((owner.listener.sound != null) ?
										   new File(owner.listener.sound.getPath()) : null);
			owner.listener.recordingFinished = true;
			owner.pausePlayback();
			owner.dialogs.needsUpdate = true;
		}

		owner.setPlaybackFlag(false);
		nativeProcessor.setIdleAllowed(true);
		nativeProcessor.inputMonitor.levelMeteringEnabled(false);
		owner.settingsChanged.metronome = savedMonitoring;
		owner.dirtyViews[ViewIds.MAIN - 1] = true;
	}

	/**
	 * Plays a file through a fresh platform MediaPlayer after stopping any preview and pausing the
	 * song. A missing file does nothing. If the data source cannot be set, the player is released
	 * and cleared. Otherwise preparation runs asynchronously, and PreviewPreparedListener receives
	 * the prepared callback.
	 */
	void playAudioFile(File file) {
		if (file.exists()) {
			stopPlayback();
			if (owner.playing) {
				owner.pausePlayback();
			}
			final Uri uri = Uri.fromFile(file);

			synchronized (playerLock) {
				previewPlayer = new MediaPlayer();
				previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
					previewPlayer.setDataSource(owner.context, uri);
				}
				catch (Exception e) {
					if (previewPlayer != null) {
						previewPlayer.release();
					}
					previewPlayer = null;
					return;
				}
				previewPlayer.setOnPreparedListener(new PreviewPreparedListener(this));
				previewPlayer.prepareAsync();
			}
		}
	}

	/**
	 * Finds the kit clip whose label matches the selected sound, using the naming rule of
	 * refreshSoundList, and plays it once natively at its base key. Only the first matching clip
	 * is used.
	 */
	private void previewSelectedSound() {
		stopPlayback();

		final ClipTrack clipTrack = owner.audioEngine.findInstrumentByName(sourceList.itemText(sourceList.selected));
		final String item = soundList.itemText(soundList.selected);

		int c = clipTrack.getClipCount();
		for (int i = 0; i < c; ++i) {
			final Clip e = clipTrack.getClip(i);
			if (e == null) {
				continue;
			}

			boolean matches;
			if ((e.wavName != null) &&
				(e.wavName.length() > 0)) {

				matches = item.equals(e.wavName);
			}
			else {
				matches = item.equals(owner.songStore.keyName(e.baseKey));
			}

			if (matches) {
				selectedSound = e;
				// wasLoaded records whether the sound was already resident, so stopPlayback
				// unloads only sounds this preview loaded.
				wasLoaded = e.sound.isLoaded();
				if (!wasLoaded) {
					e.sound.load();
				}

				final float length = e.sound.getLengthSec();
				final InstrumentManager audioEngine = owner.audioEngine;
				final int key = e.baseKey;
				final int busIndex = owner.song.currentTrack().transpose;

				if (clipTrack != null) {
					final Clip keyClip = clipTrack.clipAt(key);
					if ((keyClip != null) &&
						(keyClip.sound != null)) {

						// Playback parameters come from a pool and are returned in finally even if
						// playSound throws. Note id 9999 is the id stopPlayback later stops and
						// polls for.
						PooledParams pooled = null;
						try {
							pooled = audioEngine.obtainPlaybackParams();
							Jni.PlaybackParams params = (Jni.PlaybackParams) pooled.params;
							params.trackId = Constants.kSourceIdNil;
							params.instrId = Constants.kSourceIdNil;
							params.noteId = 9999;
							params.key = key;
							params.sampleBaseKey = keyClip.baseKey;
							// Track and event gain are both 0.7874, so the combined gain is about
							// 0.62.
							params.trackGain = 0.7874F;
							params.eventGain = 0.7874F;
							params.gain = params.trackGain * params.eventGain;
							params.initialGain = 0.0F;
							params.inPoint = 0L;
							params.pan = 0.0F;
							params.attack = 0.0F;
							params.release = 0.5F;
							params.releasing = false;
							params.pitchbend = 0.0F;
							params.pitchbendOffset = 0.0F;
							params.pitchbendRange = 24.0F;
							params.priority = 0;
							params.triggerNow = true;
							Jni.Xound.getInstance().playSound(params, keyClip.sound, audioEngine.getBus(busIndex));
						}
						finally {
							ObjectPool.release(pooled);
						}
						// A release is scheduled after the clip's length in seconds.
						audioEngine.scheduleRelease(length);
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Ends both kinds of preview: the platform player under playerLock, and a native clip preview,
	 * if one is recorded in selectedSound.
	 */
	private void stopPlayback() {

		synchronized (playerLock) {
			if (previewPlayer != null) {
				previewPlayer.release();
				previewPlayer = null;
			}
		}

		if (selectedSound != null) {
			final Jni.Xound nativeProcessor = Jni.Xound.getInstance();
			// Native sources with note id 9999 are stopped at once. The loop then polls until none
			// plays, sleeping the engine's minimum release time between polls for at most 20
			// sleeps. An interrupted sleep adds the retry back.
			nativeProcessor.player.stopSources(Constants.kSourceIdAll,
											   Constants.kSourceIdAll,
											   9999,
											   Constants.kSourceIdAll,
											   Constants.Urgency.StopNow);

			// Wait for the release to finish, at most 20 times.
			int timeout = 20;
			while (nativeProcessor.player.isSourcePlaying(Constants.kSourceIdAll,
														  Constants.kSourceIdAll, 9999,
														  Constants.kSourceIdAll)) {
				if (timeout-- <= 0) {

					break;
				}

				try {
					Thread.sleep((int) (Constants.kReleaseTimeMin * 1000.0F), 0);
				}
				catch (InterruptedException e) {
					timeout++;
				}
			}

			if (!wasLoaded) {
				selectedSound.sound.unload();
			}
			selectedSound = null;
		}
	}

	/**
	 * Drag priority: scrolling the expanded import file list, then list dragging, which replays
	 * onTouchDown at the new point, then per-dialog LCD drags. Each drag uses the sum of x and y
	 * movement, so moving right or in the direction of growing y increases the value.
	 */
	public final void onDragMove() {

		final TouchEvent evt = owner.appInfo.touch;

		if ((saveFileList.visible) &&
			(saveFileList.opened) &&
			(saveFileList.expanded) &&
			(evt.moved) &&
			(saveFileList.listBounds.contains(evt.start))) {

			saveFileList.scroll(evt.previous, evt.position);
		}
		else if (dragging) {
			onTouchDown(evt.position);
		}
		else if (popupState == AlertType.TEMPO) {
			if (EnumUtils.rect(DimenIds.TEMPO_LCD_RECT).contains(evt.start)) {

				// Tempo drag accumulates half the movement, rounds, and clamps to 20–240. setTempo
				// is called only when the rounded value changes. Example: +10 in x and +4 in y
				// adds 7.
				tempoDragValue += (evt.position.x - evt.previous.x + evt.position.y - evt.previous.y) * 0.5F;

				final float value = MathUtils.clamp(20.0F, MathUtils.round(tempoDragValue), 240.0F);

				if (value != owner.song.tempo) {
					owner.setTempo(value, false);
				}

				owner.dialogs.needsUpdate = true;
			}
		}
		else if (popupState == AlertType.INSERT_SILENCE) {
			if (((evt.held) || (evt.moved)) &&
				(playLcd.getBounds().contains(evt.start))) {

				// Silence drag adds 0.01 s per unit of movement, then rounds to 0.1 s and clamps
				// to 0.01–60. A 20-unit move from 1.0 gives 1.2. A 3-unit move gives 1.03, which
				// rounds back to 1.0.
				playRate = MathUtils.clamp(0.01F,
						MathUtils.round(((evt.position.x - evt.previous.x + evt.position.y - evt.previous.y) * 0.01F + playRate) * 10.0F) / 10.0F,
						60.0F);

				owner.dialogs.needsUpdate = true;
			}
		}
		else if ((popupState == AlertType.NORMALIZE) &&
				 ((evt.held) || (evt.moved)) &&
				 (limiterLcd.getBounds().contains(evt.start)) &&
				 (limiterUpButton.state != ButtonFrame.DISABLED - 1)) {

			// Gain drag adds 0.01 per unit of movement without rounding, clamped to 0.01–10. It is
			// ignored while the plus button is disabled.
			limiterAmount = MathUtils.clamp(0.01F,
					(evt.position.x - evt.previous.x + evt.position.y - evt.previous.y) * 0.01F + limiterAmount,
					10.0F);

			owner.dialogs.needsUpdate = true;
		}
	}

	/**
	 * Finishes a drag. With list dragging active, an unmoved tap in the expanded import list
	 * either closes it, when the selected item is tapped again, or selects and previews the tapped
	 * file. A moved drag ends the scroll. Otherwise the drag ends tempo, silence or gain presses.
	 */
	public final void onDragEnd() {

		final TouchEvent evt = owner.appInfo.touch;

		if (dragging) {

			if ((saveFileList.opened) &&
				(saveFileList.expanded) &&
				(saveFileList.listBounds.contains(evt.start))) {

				if (!evt.moved) {
					final int touchedItem = saveFileList.itemAt(owner.appInfo.touch.position);
					if (touchedItem >= 0) {
						if (touchedItem == saveFileList.selected) {

							owner.appInfo.release(owner.appInfo.touch.id);
							onTouchRelease();

							synchronized (playerLock) {
								if ((previewPlayer != null) &&
									(previewPlayer.isPlaying())) {

									stopPlayback();
								}
							}
						}
						else {

							saveFileList.select(touchedItem);
							owner.dialogs.needsUpdate = true;

							final String fileName = saveFileList.itemText(saveFileList.selected);
							final File f = new File(owner.fileBrowser.audioDir + "/" + fileName);
							final String extension = FileExtensions.getExtension(fileName);
							if ((extension.equals("wav")) ||
								(extension.equals("m4a")) ||
								(extension.equals("mp3"))) {

								playAudioFile(f);
							}
						}
					}
				}
				else {
					saveFileList.releaseScroll(evt.position);
				}
			}

			/** Dragging out of an open list closes it. */
			if ((signatureList.opened) && (signatureList.getBounds().contains(evt.start)) && (!signatureList.getBounds().contains(evt.position)) ||
				(saveFileList.opened) && (!saveFileList.expanded) && (saveFileList.getBounds().contains(evt.start)) && (!saveFileList.getBounds().contains(evt.position)) ||
				(inputSourceList.opened) && (inputSourceList.getBounds().contains(evt.start)) && (!inputSourceList.getBounds().contains(evt.position)) ||
				(channelList.opened) && (channelList.getBounds().contains(evt.start)) && (!channelList.getBounds().contains(evt.position)) ||
				(formatList.opened) && (formatList.getBounds().contains(evt.start)) && (!formatList.getBounds().contains(evt.position)) ||
				(bitrateList.opened) && (bitrateList.getBounds().contains(evt.start)) && (!bitrateList.getBounds().contains(evt.position)) ||
				(destinationList.opened) && (destinationList.getBounds().contains(evt.start)) && (!destinationList.getBounds().contains(evt.position)) ||
				(sourceList.opened) && (!sourceList.expanded) && (sourceList.getBounds().contains(evt.start)) && (!sourceList.getBounds().contains(evt.position)) ||
				(destinationKeyList.opened) && (!destinationKeyList.expanded) && (destinationKeyList.getBounds().contains(evt.start)) && (!destinationKeyList.getBounds().contains(evt.position)) ||
				(soundList.opened) && (!soundList.expanded) && (soundList.getBounds().contains(evt.start)) && (!soundList.getBounds().contains(evt.position))) {

				onTouchRelease();
			}
		}
		else if (popupState == AlertType.TEMPO) {
			// Releasing in TEMPO resets the tap button. A drag started on the LCD or the minus or
			// plus spot commits the current tempo through setTempo with true. Both ramp flags are
			// cleared, so onTick stops ramping.
			if (tapTempoButton.state == ButtonFrame.PRESSED - 1) {
				tapTempoButton.setState(ButtonFrame.NORMAL - 1);
				owner.layoutScale.enabled = true;
			}

			if (previewTempoButton.getBounds().contains(evt.start)) {

				previewTempoButton.pressed = false;
				owner.dialogs.needsUpdate = true;
			}
			else if (EnumUtils.rect(DimenIds.TEMPO_LCD_RECT).contains(evt.start)) {

				owner.setTempo(owner.song.tempo, true);
				owner.dialogs.needsUpdate = true;
			}
			else if (EnumUtils.rect(DimenIds.BPM_MINUS_RECT).contains(evt.start)) {

				owner.setTempo(owner.song.tempo, true);
				tempoDecreasing = false;
			}
			else if (EnumUtils.rect(DimenIds.BPM_PLUS_RECT).contains(evt.start)) {

				owner.setTempo(owner.song.tempo, true);
				tempoIncreasing = false;
			}
			tempoDecreasing = false;
			tempoIncreasing = false;
		}
		else if (popupState == AlertType.INSERT_SILENCE) {
			// Clearing the press flags stops the silence and gain ramps in onTick.
			playRateUp.pressed = false;
			playRateDown.pressed = false;
		}
		else if (popupState == AlertType.NORMALIZE) {
			limiterDownButton.pressed = false;
			limiterUpButton.pressed = false;
		}
	}

	/**
	 * repeatStep counts tempo ramp steps and picks the interval in onTick: 0 waits 0.48 s, up to
	 * 10 waits 0.12 s, more waits 0.06 s.
	 */
	int repeatStep;
	/**
	 * tempoDragValue is the unrounded tempo built up by LCD drags in onDragMove.
	 */
	float tempoDragValue;
	/**
	 * previewPlayer is the platform player for file previews. Every access in this class is inside
	 * synchronized (playerLock).
	 */
	MediaPlayer previewPlayer;
	float meterPanelHeight;
	/**
	 * savedMonitoring is the metronome setting saved when RECORD opens and restored by onDismiss.
	 */
	boolean savedMonitoring;
	/**
	 * levelUpdateCounter counts RECORD ticks and resets to 0 after each third tick's meter
	 * refresh.
	 */
	int levelUpdateCounter;
	long recordStartMillis;
	/**
	 * pitchRepeatCount counts silence ramp steps and picks the onTick interval. gainRepeatCount
	 * does the same for the gain ramp.
	 */
	int pitchRepeatCount;
	boolean softKnee;
	int gainRepeatCount;
	/**
	 * popupOffset is the rect for the native text field, set by updateWarning or layoutMeters
	 * depending on the dialog.
	 */
	Rect popupOffset;
	boolean active = false;
	/**
	 * popupState mirrors the last type applied by onPopupStateChanged, and most handlers branch on
	 * it.
	 */
	int popupState = AlertType.NONE;
	/**
	 * While dragging is set, onDragMove replays touches into onTouchDown and onDragEnd handles
	 * list taps. onTouchRelease clears it.
	 */
	boolean dragging = false;
	/**
	 * tapTimes holds at most four tap timestamps in milliseconds, oldest first.
	 */
	private ArrayList<Long> tapTimes = new ArrayList<>();
	/**
	 * The meter arrays have eight slots, matching the eight rows built in the constructor and the
	 * cap of 8 used by layoutMeters and onTick.
	 */
	Sprite[] meterBars = new Sprite[8];
	Sprite[] meterLevels = new Sprite[8];
	Sprite[] meterPeaks = new Sprite[8];
	Object playerLock = new Object();
	private Comparator fileComparator = new FileNameComparator(this);
	TextView.OnEditorActionListener editorActionListener = new EditorActionHandler(this);
	AppModel owner;
	boolean pending;
	long startTime;
	/**
	 * wasLoaded and selectedSound describe the current native clip preview. stopPlayback uses them
	 * to stop it and unload the sound if the preview loaded it.
	 */
	private boolean wasLoaded;
	private Clip selectedSound;
	private Group popupRoot;
	private Sprite headerText;
	private Motion headerLayoutShown;
	private Motion headerLayoutHidden;
	Group boardRoot;
	private Sprite boardTop;
	private Sprite boardMiddle;
	private Sprite boardBottom;
	private Group progressRoot;
	private Sprite[] progressBars;
	private Sprite progressBackground;
	private Sprite warningIcon;
	private Label warningText;
	private Label titleLabel;
	private Label detailText;
	Checkbox cancelButton;
	Checkbox okButton;
	Sprite textField;
	Checkbox undoButton;
	Checkbox redoButton;
	Checkbox replaceButton;
	Checkbox appendButton;
	Checkbox deleteButton;
	Checkbox clearButton;
	Checkbox clearPitchBendCheck;
	private Group noteRoot;
	private Label noteTitle;
	Sprite noteWhole;
	Sprite noteHalf;
	Sprite noteQuarter;
	Sprite noteEighth;
	Sprite noteSixteenth;
	Sprite noteThirtySecond;
	Sprite noteDotted;
	Sprite noteTriplet;
	Checkbox quantizeCheck;
	Checkbox softQuantizeCheck;
	Group exportRoot;
	private Label shareTitle;
	private Label shareCaption;
	Dropdown formatList;
	Checkbox markersCheck;
	Dropdown bitrateList;
	boolean tempoDecreasing;
	boolean tempoIncreasing;
	int pulseIndex;
	long lastBlinkTime;
	long lastRampTime;
	private Group tempoRoot;
	Checkbox tapTempoButton;
	Checkbox previewTempoButton;
	private Label bpmLabel;
	Sprite bpmMinusButton;
	Sprite bpmPlusButton;
	Dropdown signatureList;
	Group recordRoot;
	Sprite filenameField;
	Label filenameLabel;
	Label inputLevelLabel;
	Checkbox recordButton;
	Sprite metronomeToggle;
	Dropdown inputSourceList;
	Checkbox monitorCheck;
	Dropdown channelList;
	Checkbox doneButton;
	Sprite meterScale;
	Label timeLabel;
	Dropdown saveFileList;
	Checkbox saveSelectionCheck;
	long playStartTime;
	float playRate;
	private Group playRoot;
	Sprite playLcd;
	Label playRateLabel;
	Sprite playRateUp;
	Sprite playRateDown;
	long limiterStartTime;
	float limiterAmount;
	private Group limiterRoot;
	Checkbox limiterSoftKneeCheck;
	Sprite limiterLcd;
	Label limiterLabel;
	Sprite limiterDownButton;
	Sprite limiterUpButton;
	private Group bounceRoot;
	private Dropdown destinationList;
	private Dropdown sourceList;
	private Dropdown destinationKeyList;
	private Dropdown soundList;
}
