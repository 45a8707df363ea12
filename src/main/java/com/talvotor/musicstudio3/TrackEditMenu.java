/*
 * Drives the track list's bottom-bar edit menu and its overlays: a current edit mode, the buttons
 * that switch it, and the song edits those buttons start. setMode is the one place that switches
 * between NONE, SELECT, SELECT_CHANGE, MOVE, TRANSPOSE and BAR_EDIT; it saves undo on entry, fades
 * each mode's overlay group in or out, and does the cleanup when a mode ends. refreshButtons runs
 * every frame through refresh; it sets each button's frame from the song's selection and places
 * the BAR_EDIT overlay. handleTouch routes a touch-down to the bar buttons, to the active mode's
 * overlay, or to starting a selection in the viewport, and it leaves anchors that onTouchDown and
 * showCopyMenu read later. Edits that change tracks or bars run under app.stateLock.
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Kinds;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Motion;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import java.util.ArrayList;

/**
 * Most fields are package-private so the tracks view can read and write the drag state directly;
 * the second block of fields near the end is set and read from there.
 */
public final class TrackEditMenu {
	/**
	 * Counted once when the class loads, from the number of EditMode constants.
	 */
	public static final int MODE_COUNT = EditMode.values().length;
	private boolean enabled;
	AppModel app;
	private Group rootGroup;
	private Sprite selectButton, changeButton, moveButton, duplicateButton, repeatButton, transposeButton, quantizeButton, editNotesButton, regionEditButton, deleteButton;
	private Group addBarGroup;
	Sprite addBarButton;
	/**
	 * The current edit mode; setMode changes it, but dragCopy writes it directly.
	 */
	int mode = EditMode.NONE;
	/**
	 * Running total of semitones applied since TRANSPOSE was entered; setMode resets it to 0 and
	 * transposeSelection writes it into app.transposeText.
	 */
	private int transposeOffset;
	/**
	 * While true, refreshButtons leaves the add-bar button's fade alone.
	 */
	public boolean locked;
	/**
	 * Track index under a MOVE touch, clamped to the last track; onTouchDown copies it into
	 * dragTrack.
	 */
	int touchedIndex;
	/**
	 * These three are cleared at the start of every handleTouch; touchMoved being set stops
	 * showCopyMenu from opening.
	 */
	boolean wasScrolled;
	boolean wasDragged;
	boolean touchMoved;
	/**
	 * touchTime holds the wall-clock milliseconds of a selection touch-down, or 0 when there is
	 * none; dragPosition is the tick under an unsnapped MOVE touch.
	 */
	long touchTime, dragPosition;
	/**
	 * True when a touch lands on the extra row one past the last track, which exists only while
	 * globalSelection holds.
	 */
	boolean atEnd;
	/**
	 * Song length recorded on entering MOVE; on leaving MOVE the length is set back up to it, so a
	 * move never makes the song shorter.
	 */
	private long savedPosition;
	/**
	 * True only inside setActive's setMode call, so leaving a mode there does not autosave.
	 */
	private boolean modeChanging;
	TimelineState timeline;
	TrackList viewport;
	Sprite bottomBar;
	private Sprite bottomShadow;
	/**
	 * Slide motions for the menu bar's group; fadeMenu starts one or the other.
	 */
	private Motion showTween, hideTween;
	private Group transposeGroup;
	private Sprite semitoneUpButton, semitoneDownButton, octaveUpButton, octaveDownButton;
	private Group dragHintGroup;
	private Group snapGroup;
	private Checkbox snapLabelButton;
	private Sprite snapToggleButton;
	private Checkbox doneButton;
	private Group regionGroup;
	private Sprite regionBody, regionEdge, regionDeleteButton, regionAddButton;
	private Group trimGroup;
	private Checkbox trimButton;
	/**
	 * Bar index marked in BAR_EDIT. It can be one past the last bar (equal to barCount), which
	 * lets insertBar append a bar at the end.
	 */
	private int currentBar;
	/**
	 * Whether MOVE drags snap to whole bars; viewport.filterNotes is kept as its inverse wherever
	 * either one is set.
	 */
	boolean snapOn;
	Group copyGroup;
	Sprite copyButton, pasteButton;

	/**
	 * Builds every sprite and group once, all hidden or at alpha 0, so later code only changes
	 * frames, alpha and positions; app must already have its layoutScale for the addNode and
	 * findLabel calls.
	 */
	public TrackEditMenu(AppModel appModel, TimelineState timeline, TrackList pianoRollView) {
		snapOn = true;
		// useLoopRange is declared near the end of the class with no initializer, so the value set
		// here is its starting value.
		useLoopRange = true;
		enabled = false;
		locked = false;
		pendingMove = moved = atEnd = false;

		// create views
		app = appModel;
		this.timeline = timeline;
		viewport = pianoRollView;
		// The group starts invisible; setActive shows and hides it together with addBarGroup.
		rootGroup = app.layoutScale.addNode(70);
		rootGroup.setVisible(false);

		bottomBar = rootGroup.addSprite(89, DrawableIds.menu_bottom);
		bottomBar.setAlignment(Alignment.LEFT);
		bottomBar.setPosition(new Point(0, 0));
		bottomBar.setSize(EnumUtils.size(DimenIds.MENU_BAR));
		bottomBar.consumeTouch = true;

		bottomShadow = rootGroup.addSprite(88, DrawableIds.shadow);
		bottomShadow.setAlignment(Alignment.LEFT);
		// The shadow sits directly under the bar, at y equal to the bar's height, and is rotated
		// 180 degrees.
		bottomShadow.setPosition(new Point(0, bottomBar.size.height));
		bottomShadow.setSize(EnumUtils.size(DimenIds.MENU_SHADOW));
		bottomShadow.setRotation(180f);

		selectButton = rootGroup.addSprite(90, DrawableIds.btn_selectnew_s_0, DrawableIds.btn_selectnew_s_1);
		selectButton.setAlignment(Alignment.LEFT);
		selectButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		selectButton.setPosition(EnumUtils.point(DimenIds.SELECT_NEW_POS));
		changeButton = rootGroup.addSprite(90, DrawableIds.btn_selectchange_0, DrawableIds.btn_selectchange_1, DrawableIds.btn_selectchange_0);
		changeButton.setAlignment(Alignment.LEFT);
		changeButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		changeButton.setPosition(EnumUtils.point(DimenIds.SELECT_CHANGE_POS));

		moveButton = rootGroup.addSprite(90, DrawableIds.btn_move_0, DrawableIds.btn_move_1, DrawableIds.btn_move_2);
		moveButton.setAlignment(Alignment.RIGHT);
		moveButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		moveButton.setPosition(EnumUtils.point(DimenIds.MOVE_POS));
		duplicateButton = rootGroup.addSprite(90, DrawableIds.btn_duplicate_0, DrawableIds.btn_duplicate_1, DrawableIds.btn_duplicate_2);
		duplicateButton.setAlignment(Alignment.RIGHT);
		duplicateButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		duplicateButton.setPosition(EnumUtils.point(DimenIds.DUPLICATE_POS));
		repeatButton = rootGroup.addSprite(90, DrawableIds.btn_repeat_0, DrawableIds.btn_repeat_1, DrawableIds.btn_repeat_2);
		repeatButton.setAlignment(Alignment.RIGHT);
		repeatButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		repeatButton.setPosition(EnumUtils.point(DimenIds.REPEAT_POS));

		transposeButton = rootGroup.addSprite(90, DrawableIds.btn_transpose_0, DrawableIds.btn_transpose_1, DrawableIds.btn_transpose_2);
		transposeButton.setAlignment(Alignment.RIGHT);
		transposeButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		transposeButton.setPosition(EnumUtils.point(DimenIds.TRANSPOSE_POS));
		quantizeButton = rootGroup.addSprite(90, DrawableIds.btn_quant_0, DrawableIds.btn_quant_1, DrawableIds.btn_quant_2);
		quantizeButton.setAlignment(Alignment.RIGHT);
		quantizeButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		quantizeButton.setPosition(EnumUtils.point(DimenIds.QUANTIZE_POS));

		editNotesButton = rootGroup.addSprite(90, DrawableIds.btn_editnotes_r_0, DrawableIds.btn_editnotes_r_1, DrawableIds.btn_editnotes_r_2);
		editNotesButton.setAlignment(Alignment.RIGHT);
		editNotesButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		editNotesButton.setPosition(EnumUtils.point(DimenIds.EDIT_NOTES_POS));
		regionEditButton = rootGroup.addSprite(90, DrawableIds.btn_baredit_0, DrawableIds.btn_baredit_1);
		regionEditButton.setAlignment(Alignment.RIGHT);
		regionEditButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		regionEditButton.setPosition(EnumUtils.point(DimenIds.BAR_EDIT_POS));
		deleteButton = rootGroup.addSprite(90, DrawableIds.btn_delete_s_0, DrawableIds.btn_delete_s_1, DrawableIds.btn_delete_s_2);
		deleteButton.setAlignment(Alignment.RIGHT);
		deleteButton.setSize(EnumUtils.size(DimenIds.MENU_BUTTON));
		deleteButton.setPosition(EnumUtils.point(DimenIds.DELETE_POS));

		showTween = new Motion();
		showTween.type = Kinds.SLIDE; showTween.scale = 0.2f; showTween.active = false;
		showTween.originX = 0; showTween.velocity = -bottomBar.size.height; showTween.originY = 0; showTween.rotation = 0;
		// hideTween copies every setting of showTween and then swaps the two fields that hold the
		// bar height, so each motion runs the other's slide in reverse.
		hideTween = new Motion(showTween);
		hideTween.velocity = 0; hideTween.rotation = -bottomBar.size.height;

		addBarGroup = app.layoutScale.addNode(30);
		addBarGroup.setVisible(false);
		addBarButton = addBarGroup.addSprite(20, DrawableIds.btn_addbar);
		addBarButton.setAlignment(Alignment.LEFT);
		addBarButton.setSize(EnumUtils.rect(DimenIds.ADD_BAR).size);
		// The add-bar button gets the ADD_BAR rect's width but its height minus ADD_BAR_INSET; its
		// position is not set in this class.
		addBarButton.setSize(new Size(addBarButton.size.width, addBarButton.size.height - EnumUtils.dimen(DimenIds.ADD_BAR_INSET)));

		transposeGroup = app.layoutScale.addNode(72);
		transposeGroup.setAlpha(0);
		Sprite transposeBoard = transposeGroup.addSprite(20, DrawableIds.tip_board_m);
		transposeBoard.setAlignment(Alignment.LEFT);
		transposeBoard.setPosition(EnumUtils.rect(DimenIds.TRANSPOSE_BOARD).origin);
		transposeBoard.setSize(EnumUtils.rect(DimenIds.TRANSPOSE_BOARD).size);
		transposeBoard.setAlpha(0.7f);

		Label label;
		label = transposeGroup.addLabel(30, app.layoutScale.findLabel("smallFont"));
		label.setAlignment(Alignment.LEFT);
		label.setPosition(EnumUtils.point(DimenIds.SEMITONE_LABEL_POS));
		label.textAlign = Paint.Align.LEFT;
		label.padding = 0; label.setText("Semitone");
		label = transposeGroup.addLabel(30, app.layoutScale.findLabel("smallFont"));
		label.setAlignment(Alignment.LEFT);
		label.setPosition(EnumUtils.point(DimenIds.OCTAVE_LABEL_POS));
		label.textAlign = Paint.Align.LEFT;
		label.padding = 0; label.setText("Octave");

		semitoneUpButton = transposeGroup.addSprite(30, DrawableIds.btn_semitone_up_0, DrawableIds.btn_semitone_up_0, DrawableIds.btn_semitone_up_2);
		semitoneUpButton.setAlignment(Alignment.LEFT);
		semitoneUpButton.setSize(EnumUtils.size(DimenIds.SMALL_BUTTON));
		semitoneUpButton.setPosition(EnumUtils.point(DimenIds.SEMITONE_UP_POS));
		semitoneDownButton = transposeGroup.addSprite(30, DrawableIds.btn_semitone_down_0, DrawableIds.btn_semitone_down_0, DrawableIds.btn_semitone_down_2);
		semitoneDownButton.setAlignment(Alignment.LEFT);
		semitoneDownButton.setSize(EnumUtils.size(DimenIds.SMALL_BUTTON));
		semitoneDownButton.setPosition(EnumUtils.point(DimenIds.SEMITONE_DOWN_POS));
		octaveUpButton = transposeGroup.addSprite(30, DrawableIds.btn_transpose_up_0, DrawableIds.btn_transpose_up_0, DrawableIds.btn_transpose_up_2);
		octaveUpButton.setAlignment(Alignment.LEFT);
		octaveUpButton.setSize(EnumUtils.size(DimenIds.SMALL_BUTTON));
		octaveUpButton.setPosition(EnumUtils.point(DimenIds.OCTAVE_UP_POS));
		octaveDownButton = transposeGroup.addSprite(30, DrawableIds.btn_transpose_down_0, DrawableIds.btn_transpose_down_0, DrawableIds.btn_transpose_down_2);
		octaveDownButton.setAlignment(Alignment.LEFT);
		octaveDownButton.setSize(EnumUtils.size(DimenIds.SMALL_BUTTON));
		octaveDownButton.setPosition(EnumUtils.point(DimenIds.OCTAVE_DOWN_POS));

		dragHintGroup = app.layoutScale.addNode(72);
		dragHintGroup.setAlpha(0);
		Sprite tipBoard = dragHintGroup.addSprite(20, DrawableIds.tip_board_m);
		tipBoard.setAlignment(Alignment.LEFT);
		tipBoard.setPosition(EnumUtils.rect(DimenIds.DRAG_HINT_BOARD).origin);
		tipBoard.setSize(EnumUtils.rect(DimenIds.DRAG_HINT_BOARD).size);
		tipBoard.setAlpha(0.8f);
		tipBoard.setAlpha(0.7f);
		Sprite xyArrows = dragHintGroup.addSprite(20, DrawableIds.tracks_move_xy);
		xyArrows.setAlignment(Alignment.LEFT);
		xyArrows.setPosition(EnumUtils.rect(DimenIds.DRAG_HINT_ARROWS).origin);
		xyArrows.setSize(EnumUtils.rect(DimenIds.DRAG_HINT_ARROWS).size);
		Label dragLabel = dragHintGroup.addLabel(30, app.layoutScale.findLabel("mediumFont"));
		dragLabel.setAlignment(Alignment.LEFT);
		dragLabel.setPosition(EnumUtils.rect(DimenIds.DRAG_HINT_LABEL).origin);
		dragLabel.setSize(EnumUtils.rect(DimenIds.DRAG_HINT_LABEL).size);
		dragLabel.textAlign = Paint.Align.LEFT;
		dragLabel.padding = 0; dragLabel.setText("Drag the selection");

		// snapGroup holds only doneButton; the two snap buttons below go into dragHintGroup, so
		// they fade in and out with the drag hint.
		snapGroup = app.layoutScale.addNode(72);
		snapGroup.setAlpha(0);

		// The text button and the snap sprite share the same size and position; refreshButtons
		// copies the sprite's frame onto the text button so they look like one control.
		snapLabelButton = dragHintGroup.addTextButton(30, Layout.TEXT_BUTTON - 1, null);
		snapLabelButton.setAlignment(Alignment.LEFT);
		snapLabelButton.setSize(EnumUtils.size(DimenIds.SNAP_BUTTON));
		snapLabelButton.setPosition(EnumUtils.point(DimenIds.SNAP_BUTTON_POS));
		snapToggleButton = dragHintGroup.addSprite(31, DrawableIds.btn_snap_0, DrawableIds.btn_snap_0);
		snapToggleButton.setAlignment(Alignment.LEFT);
		snapToggleButton.setSize(EnumUtils.size(DimenIds.SNAP_BUTTON));
		snapToggleButton.setPosition(EnumUtils.point(DimenIds.SNAP_BUTTON_POS));

		doneButton = snapGroup.addTextButton(30, Layout.TEXT_BUTTON - 1, null);
		doneButton.setPosition(EnumUtils.rect(DimenIds.DONE_BUTTON).origin);
		doneButton.setAlignment(Alignment.LEFT);
		doneButton.setSize(EnumUtils.rect(DimenIds.DONE_BUTTON).size);
		doneButton.textScale = 1.4f;
		doneButton.setFont(app.layoutScale.findLabel("mediumFont"));
		doneButton.setText("Done");
		doneButton.setTextColor(Painter.rgb(0x2c3f4c));

		// BAR_EDIT overlay: a translucent body over the current bar, a thin edge at its left
		// boundary, and round delete and add buttons; refreshButtons positions all four each
		// frame.
		regionGroup = app.layoutScale.addNode(72);
		regionGroup.setAlpha(0);
		regionBody = regionGroup.addRect(20);
		regionBody.setAlignment(Alignment.LEFT);
		regionBody.setFillColor(Painter.rgb(0xffffff));
		regionBody.setAlpha(0.3f);
		regionEdge = regionGroup.addRect(21);
		regionEdge.setAlignment(Alignment.LEFT);
		regionEdge.setAlpha(0.6f);
		regionDeleteButton = regionGroup.addSprite(30, DrawableIds.btn_delete_round);
		regionDeleteButton.setAlignment(Alignment.LEFT);
		regionDeleteButton.setSize(EnumUtils.size(DimenIds.BAR_BUTTON));
		regionAddButton = regionGroup.addSprite(30, DrawableIds.btn_addbar);
		regionAddButton.setAlignment(Alignment.LEFT);
		regionAddButton.setSize(EnumUtils.size(DimenIds.BAR_BUTTON));

		// The Trim board and button fade in only while refreshButtons finds the song longer than
		// its content and the view reaching the song end.
		trimGroup = app.layoutScale.addNode(73);
		trimGroup.setAlpha(0);
		Sprite trimBoard = trimGroup.addSprite(50, DrawableIds.tip_board_m);
		trimBoard.setAlignment(Alignment.LEFT);
		trimBoard.setPosition(EnumUtils.rect(DimenIds.TRIM_BOARD).origin);
		trimBoard.setSize(EnumUtils.rect(DimenIds.TRIM_BOARD).size);
		trimButton = trimGroup.addTextButton(51, Layout.TEXT_BUTTON - 1, null);
		trimButton.setPosition(EnumUtils.point(DimenIds.TRIM_BUTTON_POS));
		trimButton.setSize(EnumUtils.size(DimenIds.SMALL_BUTTON));
		trimButton.textScale = 1.0f;
		trimButton.setFont(app.layoutScale.findLabel("mediumFont"));
		trimButton.setText("Trim");
		trimButton.setTextColor(Painter.rgb(0x2c3f4c));

		// Copy and paste share one popup group, and showCopyMenu makes only one of them visible at
		// a time.
		copyGroup = app.layoutScale.addNode(94);
		copyGroup.setAlpha(0);
		copyButton = copyGroup.addSprite(30, DrawableIds.btn_copy_0);
		copyButton.setAlignment(Alignment.CENTER);
		copyButton.setSize(EnumUtils.size(DimenIds.COPY_BUTTON));
		pasteButton = copyGroup.addSprite(30, DrawableIds.btn_copypaste_0);
		pasteButton.setAlignment(Alignment.CENTER);
		pasteButton.setSize(EnumUtils.size(DimenIds.PASTE_BUTTON));
	}

	/**
	 * Acts only when the flag actually changes. Enabling or disabling both go through SELECT
	 * first, so a MOVE, TRANSPOSE or BAR_EDIT in progress is wound up before the groups are shown
	 * or hidden.
	 */
	public final void setActive(boolean flag) {
		if (enabled != flag) {
			enabled = flag;
			// Held true around the call so that leaving a mode here does not autosave.
			modeChanging = true;
			setMode(EditMode.SELECT);
			modeChanging = false;
			addBarGroup.setVisible(enabled);
			rootGroup.setVisible(enabled);
			dragHintGroup.finishAnimations();
			transposeGroup.finishAnimations();
			regionGroup.finishAnimations();
			copyGroup.setAlpha(0);
			pendingMove = false; moved = false;
			if (enabled) {
				// useLoopRange being false means the last selection was a free tick range on an
				// audio track; enabling clears it and goes back to whole-bar selection.
				if (!useLoopRange) {
					app.song.deselectAll();
					useLoopRange = true;
				}
				// Bar-wide global selection is offered only when the transport has automation
				// points or picked events and the audio engine's filter is enabled; refreshButtons
				// recomputes the same expression every frame.
				viewport.globalSelection = (((AutomationPoint[]) app.song.transport.points).length > 0 || app.song.transport.pickedEvents.length > 0) && app.audioEngine.filter.isEnabled();
				app.undoDirty = true;
				app.mixerChanged = true;
				app.uiRefreshNeeded = true;
				app.playheadDirty = true;
				fadeMenu(true);
				rootGroup.finishAnimations();
			}
			// Set on every change, whether the menu is being enabled or disabled.
			app.layoutScale.enabled = true;
		}
	}

	/**
	 * True slides and fades the menu bar in, false slides and fades it out.
	 */
	public final void fadeMenu(boolean flag) {
		if (flag) {
			// Stopping first keeps a half-run fade or slide from competing with the new one.
			rootGroup.stopAnimations();
			rootGroup.fadeIn(0.2f);
			rootGroup.animate(showTween);
		} else {
			rootGroup.stopAnimations();
			rootGroup.fadeOut(0.2f);
			rootGroup.animate(hideTween);
		}
		// When animations are off, or playback is running with animateWhilePlaying off, the
		// animation jumps straight to its end state; the same test guards every fade in this
		// class.
		if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
			rootGroup.finishAnimations();
			app.layoutScale.enabled = true;
		}
	}

	/**
	 * Returns without any change when TRANSPOSE has no selected notes, or when MOVE has neither
	 * notes nor selected bars. Otherwise the work happens in enter and leave pairs for MOVE,
	 * TRANSPOSE and BAR_EDIT, each compared against the old mode, so calling with the current mode
	 * runs only the SELECT cleanup and the dirty flag.
	 */
	public final void setMode(int newMode) {
		if ((newMode == EditMode.TRANSPOSE && app.song.getSelectedNoteCount() == 0L) ||
		(newMode == EditMode.MOVE && app.song.getSelectedNoteCount() == 0L && app.song.transport.selectedBarCount == 0)) {
			return;
		}
		int oldMode = mode;
		mode = newMode;
		// Entering an editing mode during playback turns off follow-playhead, so the view does not
		// scroll away from the edit.
		if (app.playing && (mode == EditMode.MOVE || mode == EditMode.TRANSPOSE || mode == EditMode.BAR_EDIT)) {
			app.followPlayhead = false;
		}
		if (mode == EditMode.SELECT) {
			// Leaving a free-range MOVE (filterNotes set) for SELECT drops that selection, then
			// snapping is turned back on.
			if (oldMode == EditMode.MOVE && viewport.filterNotes) app.song.deselectAll();
			viewport.invalidate();
			snapOn = true;
			viewport.filterNotes = false;
		}

		if (oldMode != EditMode.MOVE && mode == EditMode.MOVE) {
			// The length is recorded before anything is picked up, so the leave branch can restore
			// it.
			savedPosition = app.song.length;
			if (viewport.globalSelection && app.song.transport.selectedBarCount > 0) {
				app.saveUndo(UndoAction.GLOBAL_SELECTION);
				// Bar-wide MOVE lifts the transport's selected bars. The flag passed to pickUp is
				// whether duplicateButton shows its PRESSED frame, which addBar sets before it
				// enters MOVE.
				app.song.transport.pickUp(duplicateButton.frame == ButtonFrame.PRESSED - 1);
			} else {
				app.saveUndoWithCount(UndoAction.MOVE, (int) app.song.getSelectedNoteCount());
			}
			// MOVE snaps to bars only when the selection was made in whole bars; a free range on
			// an audio track moves freely.
			snapOn = useLoopRange;
			viewport.filterNotes = !snapOn;
			dragHintGroup.stopAnimations();
			dragHintGroup.fadeIn(0.1f);
			snapGroup.stopAnimations();
			snapGroup.fadeIn(0.1f);
			if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
				dragHintGroup.finishAnimations();
				snapGroup.finishAnimations();
			}
		} else if (oldMode == EditMode.MOVE && mode != EditMode.MOVE) {
			// Picked-up transport events are put back down before the song length is recomputed.
			if (viewport.globalSelection && app.song.transport.pickedEvents.length > 0) {
				app.song.transport.drop();
			}
			// Clears the duplicate button's pressed look, which also lets refreshButtons manage
			// that button again.
			duplicateButton.setFrame(ButtonFrame.NORMAL - 1);
			moved = false;
			if (!modeChanging) app.autosave();
			if (!app.metronomeAtPlay) app.rebuildPlayback();
			// Example: the song was 8 bars when MOVE began and the notes were dragged to end at
			// bar 5; updateLength(true) may shrink the song, and the check below restores the 8
			// bars.
			app.song.updateLength(true);
			if (app.song.length < savedPosition) {
				app.song.setLength(savedPosition);
			}
			// The drag hint is faded only if it is showing, so leaving MOVE from a hidden state
			// does not start a needless fade.
			if (dragHintGroup.alpha > 0) {
				dragHintGroup.stopAnimations();
				dragHintGroup.fadeOut(0.1f);
				if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
					dragHintGroup.finishAnimations();
				}
			}
			snapGroup.stopAnimations();
			snapGroup.fadeOut(0.1f);
			if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
				snapGroup.finishAnimations();
			}
		}
		if (oldMode != EditMode.TRANSPOSE && mode == EditMode.TRANSPOSE) {
			// Undo is saved once on entering TRANSPOSE, so every semitone and octave step after
			// that undoes together.
			transposeOffset = 0;
			app.saveUndoWithCount(UndoAction.TRANSPOSE, (int) app.song.getSelectedNoteCount());
			transposeGroup.stopAnimations();
			transposeGroup.fadeIn(0.1f);
			if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
				transposeGroup.finishAnimations();
			}
		} else if (oldMode == EditMode.TRANSPOSE && mode != EditMode.TRANSPOSE) {
			// showPosition goes back to true so the readout shows the position again instead of
			// the transpose offset written by transposeSelection.
			app.showPosition = true;
			app.uiRefreshNeeded = true;
			if (!modeChanging) app.autosave();
			transposeGroup.stopAnimations();
			transposeGroup.fadeOut(0.1f);
			if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
				transposeGroup.finishAnimations();
			}
		}
		if (oldMode != EditMode.BAR_EDIT && mode == EditMode.BAR_EDIT) {
			app.saveUndo(UndoAction.BAR_EDIT);
			// The marked bar starts at the first selected step, or else at the bar under the
			// middle of the timeline.
			if (app.song.getSelectedStepCount() > 0) {
				currentBar = app.song.getFirstSelectedStep();
			} else {
				// The tick is cast to int and then integer-divided; e.g. with 1920 ticks per bar,
				// a centre tick of 5000 gives bar 2.
				currentBar = (int) timeline.tickAt(0.5f * timeline.size.width) / app.song.ticksPerBar;
			}
			// Bar editing works on whole bars, so any note or step selection is cleared.
			app.song.deselectAll();
			viewport.invalidate();
			regionGroup.stopAnimations();
			regionGroup.fadeIn(0.1f);
			if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
				regionGroup.finishAnimations();
			}
		} else if (oldMode == EditMode.BAR_EDIT && mode != EditMode.BAR_EDIT) {
			if (!modeChanging) app.autosave();
			regionGroup.stopAnimations();
			regionGroup.fadeOut(0.1f);
			trimGroup.stopAnimations();
			trimGroup.fadeOut(0.1f);
			if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
				regionGroup.finishAnimations();
			}
		}
		// Marks the tracks view for redraw; ViewIds values are one-based here, hence the -1.
		app.dirtyViews[ViewIds.TRACKS - 1] = true;
	}

	/**
	 * Recomputes every button frame from the current selection and mode, then updates the overlay
	 * for whichever mode is active. Frames are ButtonFrame constants minus one, used as zero-based
	 * sprite frame indices.
	 */
	public final void refreshButtons() {
		// check if notes are selected
		boolean notesSelected = app.song.getSelectedNoteCount() > 0L;

		// number of tracks with a selection
		int selectedTracks = app.song.countTracksWithSelectedSteps();

		// check if bars are selected
		boolean selectionActive = app.song.transport.selectedBarCount > 0;

		// count audio tracks with selected regions and check for a single selected region
		int audioTrackSelected = 0;
		// singleNoteSelected ends true only when exactly one audio track has a selection and that
		// track's only region is selected; a second audio track with a selection pushes the
		// counter past 1 and forces it false.
		boolean singleNoteSelected = false;
		int i = 0;
		for (int length = app.song.tracks.size(); i < length; i++) {
			try {
				Track track = app.song.tracks.get(i);
				if (track.mode == TrackType.AUDIO && track.selectedNoteCount > 0) {
					singleNoteSelected = track.notes.size() == 1 && track.selectedNoteCount == 1;
					if (++audioTrackSelected > 1) singleNoteSelected = false;
				}
			} catch (IndexOutOfBoundsException e) {
				// do nothing
			}
		}

		// Same formula as in setActive, recomputed here because transport points and the filter
		// can change while the menu is open.
		viewport.globalSelection = ((((AutomationPoint[]) app.song.transport.points).length > 0 ||
			app.song.transport.pickedEvents.length > 0) && app.audioEngine.filter.isEnabled());
		// Select and bar-edit are never drawn disabled; the other buttons depend on the selection.
		selectButton.setFrame(mode == EditMode.SELECT ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1);

		// Changing the selection is disabled while bars are selected.
		changeButton.setFrame(selectionActive ? ButtonFrame.DISABLED - 1 : (mode == EditMode.SELECT_CHANGE ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1));

		boolean nothingToRepeat = !notesSelected && !selectionActive;
		moveButton.setFrame(mode == EditMode.MOVE ? ButtonFrame.PRESSED - 1 : (nothingToRepeat ? ButtonFrame.DISABLED - 1 : ButtonFrame.NORMAL - 1));
		// While duplicate shows pressed (set by addBar), it is left alone until setMode leaves
		// MOVE and resets it.
		if (duplicateButton.frame != ButtonFrame.PRESSED - 1) {
			duplicateButton.setFrame(nothingToRepeat ? ButtonFrame.DISABLED - 1 : ButtonFrame.NORMAL - 1);
		}
		repeatButton.setFrame(nothingToRepeat ? ButtonFrame.DISABLED - 1 : ButtonFrame.NORMAL - 1);
		// Transpose needs selected notes, at least one track with selected steps, and no selected
		// audio region.
		transposeButton.setFrame(notesSelected && selectedTracks != 0 && audioTrackSelected <= 0
			? (mode == EditMode.TRANSPOSE ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1)
			: ButtonFrame.DISABLED - 1);
		quantizeButton.setFrame(notesSelected ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
		editNotesButton.setFrame(selectedTracks == 1 ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
		// Delete is also disabled when the only selection is the single region of an audio track,
		// matching the rule in deleteSelection that an audio track keeps one region.
		deleteButton.setFrame((!notesSelected && !selectionActive) || singleNoteSelected
			? ButtonFrame.DISABLED - 1 : ButtonFrame.NORMAL - 1);
		regionEditButton.setFrame(mode == EditMode.BAR_EDIT ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1);

		// add bar button alpha state
		if (!locked) {
			// The add-bar button is offered only when the view reaches the song end, the length is
			// below 16777216 ticks, and no editing mode is active.
			boolean canAddBar = timeline.viewEnd >= app.song.length && app.song.length < 16777216L &&
				mode != EditMode.BAR_EDIT && mode != EditMode.MOVE && mode != EditMode.TRANSPOSE;
			// The hasAnimation checks stop a fade that is already running from being restarted
			// every frame.
			if (canAddBar && addBarButton.alpha < 1.0f && !addBarButton.hasAnimation(Kinds.FADE_IN)) {
				addBarButton.stopAnimations();
				addBarButton.fadeIn(0.1f);
				if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
					addBarButton.finishAnimations();
				}
			} else if (!canAddBar && addBarButton.alpha > 0 && !addBarButton.hasAnimation(Kinds.FADE_OUT)) {
				addBarButton.stopAnimations();
				addBarButton.fadeOut(0.1f);
				if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
					addBarButton.finishAnimations();
				}
			}
		}

		if (mode == EditMode.MOVE) {
			snapToggleButton.setFrame(snapOn ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1);
			snapLabelButton.setFrame(snapToggleButton.frame);
		} else if (mode == EditMode.TRANSPOSE) {
			// Pitches may go from 0 to 84. The running max and min only widen as tracks are
			// visited, so after the loop each flag equals its test against the overall extremes.
			// Example: highest selected pitch 80, so 81 < 85 allows a semitone up, but 92 is not
			// below 85 and disables octave up.
			int maxPitch = 0;
			int minPitch = 84;
			boolean canTransposeUpSemitone = true;
			boolean canTransposeDownSemitone = true;
			boolean canTransposeUpOctave = true;
			boolean canTransposeDownOctave = true;

			// check which transpose buttons are active
			i = 0;
			for (int length = app.song.tracks.size(); i < length; i++) {
				try {
					Track track = app.song.tracks.get(i);
					if (track.selectedNoteCount > 0) {
						int trackMaxPitch = track.maxSelectedPitch();
						if (trackMaxPitch > maxPitch) maxPitch = trackMaxPitch;
						int trackMinPitch = track.minSelectedPitch();
						if (trackMinPitch < minPitch) minPitch = trackMinPitch;
						// Each flag stays false once a track has made it false.
						canTransposeUpSemitone = canTransposeUpSemitone && maxPitch + 1 < 85;
						canTransposeDownOctave = canTransposeDownOctave && minPitch - 12 >= 0;
						canTransposeUpOctave = canTransposeUpOctave && maxPitch + 12 < 85;
						canTransposeDownSemitone = canTransposeDownSemitone && minPitch - 1 >= 0;
					}
				} catch (IndexOutOfBoundsException e) {
					// do nothing
				}
			}

			// update transpose button states
			semitoneUpButton.setFrame(canTransposeUpSemitone ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
			semitoneDownButton.setFrame(canTransposeDownSemitone ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
			octaveUpButton.setFrame(canTransposeUpOctave ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
			octaveDownButton.setFrame(canTransposeDownOctave ? ButtonFrame.NORMAL - 1 : ButtonFrame.DISABLED - 1);
		} else if (mode == EditMode.BAR_EDIT) {
			// The body starts at the timeline's left edge plus the x of the current bar's first
			// tick, and its width is capped at one bar or at the space left to the timeline's
			// right edge.
			float timelineLeft = timeline.position.x, spriteX = timelineLeft + timeline.xForTick((long) (app.song.ticksPerBar * currentBar));
			float spriteWidth = Math.min(timeline.barWidth, timelineLeft + timeline.bounds().size.width - spriteX), spriteY = bottomBar.size.height;
			if (spriteX < timelineLeft) {
				spriteWidth -= timelineLeft - spriteX;
				spriteX = timelineLeft;
			}
			// Example: timelineLeft 100 and the bar starts at x 60, so the width loses 40 and the
			// body starts at 100. A bar entirely off screen gets width 0.
			if (spriteWidth < 0) spriteWidth = 0;
			regionBody.setPosition(new Point(spriteX, spriteY));
			regionBody.setSize(new Size(spriteWidth, timeline.position.y - spriteY));
			// The edge is centred on the bar's left boundary and runs from the menu bar down to
			// the timeline's top.
			regionEdge.setPosition(new Point(spriteX - EnumUtils.dimen(DimenIds.BAR_EDGE_WIDTH) * 0.5f, spriteY));
			regionEdge.setSize(new Size(EnumUtils.dimen(DimenIds.BAR_EDGE_WIDTH), timeline.position.y - spriteY));
			// MathUtils.clamp takes (min, value, max): the button is centred over the bar, but
			// kept between the timeline's left edge and the screen's right edge less its own
			// width.
			float regionDeleteX = MathUtils.clamp(timelineLeft, spriteX + 0.5f * (timeline.barWidth - regionDeleteButton.size.width),
				app.layoutScale.size.width - regionDeleteButton.size.width);
			regionDeleteButton.setPosition(new Point(regionDeleteX + EnumUtils.point(DimenIds.BAR_DELETE_OFFSET).x, EnumUtils.point(DimenIds.BAR_DELETE_OFFSET).y));
			// There is nothing to delete in the extra slot one past the last bar, so the button is
			// hidden there.
			regionDeleteButton.setVisible(currentBar < app.song.barCount);
			// The clamp uses the delete button's width, which works because both round buttons are
			// sized from BAR_BUTTON.
			float regionAddX = MathUtils.clamp(timelineLeft, spriteX + EnumUtils.point(DimenIds.BAR_ADD_OFFSET).x, app.layoutScale.size.width - regionDeleteButton.size.width);
			regionAddButton.setPosition(new Point(regionAddX, EnumUtils.point(DimenIds.BAR_ADD_OFFSET).y));

			// Trim is offered when the view reaches the song end and the song is longer than
			// computeSongLength reports for its content.
			boolean canTrim = timeline.viewEnd >= app.song.length && app.song.length > app.song.computeSongLength();
			if (canTrim && trimGroup.alpha < 1.0f && !trimGroup.hasAnimation(Kinds.FADE_IN)) {
				trimGroup.stopAnimations();
				trimGroup.fadeIn(0.1f);
				if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
					trimGroup.finishAnimations();
				}
			} else if (!canTrim && trimGroup.alpha > 0.0f && !trimGroup.hasAnimation(Kinds.FADE_OUT)) {
				trimGroup.stopAnimations();
				trimGroup.fadeOut(0.1f);
				if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
					trimGroup.finishAnimations();
				}
			}
		}
		app.layoutScale.enabled = true;
	}

	// scrolls the timeline or the track list while a touch is held near their edges
	final void autoScroll() {
		// A touch that started left of the timeline, in the track header column, never
		// auto-scrolls.
		if (!(app.appInfo.touch.start.x < timeline.position.x)) {
			Point point = new Point(app.appInfo.touch.position);
			// The outer 4% at each side of the timeline's width scrolls by one scrollStep; e.g. on
			// a 1000-pixel timeline, x past left+960 steps right, but only if the view end stays
			// within the song length.
			if (point.x > timeline.position.x + timeline.bounds().size.width * 0.96f) {
				if (timeline.viewEnd + app.song.scrollStep <= app.song.length) {
					timeline.viewStart += (long) app.song.scrollStep;
					timeline.viewEnd += (long) app.song.scrollStep;
					app.mixerChanged = true;
					viewport.invalidate();
				}
			} else if (point.x < timeline.position.x + timeline.bounds().size.width * 0.04f) {
				// Scrolls left only while at least a full step remains before tick 0, so viewStart
				// never goes negative.
				if (timeline.viewStart >= app.song.scrollStep) {
					timeline.viewStart -= (long) app.song.scrollStep;
					timeline.viewEnd -= (long) app.song.scrollStep;
					app.mixerChanged = true;
					viewport.invalidate();
				}
			} else if (point.y > timeline.bounds().origin.y * 0.96f) {
				if (viewport.scrollPosition > 0.0f) {
					viewport.scrollPosition = Math.max(0.0f, viewport.scrollPosition - EnumUtils.dimen(DimenIds.TRACK_HEIGHT) * 0.2f);
				}
			} else if (point.y < bottomBar.size.height + timeline.bounds().origin.y * 0.04f
				&& viewport.scrollPosition < viewport.maxScroll - EnumUtils.dimen(DimenIds.TRACK_HEIGHT)) {
				// The matching step the other way, taken near the menu bar, is allowed only while
				// more than one track height of scroll remains before maxScroll.
				viewport.scrollPosition += EnumUtils.dimen(DimenIds.TRACK_HEIGHT) * 0.2f;
			}
		}
	}

	private void togglePlayback() {
		// Tapping select with nothing selected while already in SELECT turns editing off (NONE);
		// any other tap clears the selection and enters SELECT.
		if ((app.song.getSelectedStepCount() == 0) && (app.song.getSelectedNoteCount() == 0L) && (mode == EditMode.SELECT)) {
			setMode(EditMode.NONE);
		} else {
			app.song.deselectAll();
			setMode(EditMode.SELECT);
		}
	}

	/**
	 * Tapping the change button again leaves for NONE rather than SELECT.
	 */
	private void toggleSelectMode() {
		setMode(mode == EditMode.SELECT_CHANGE ? EditMode.NONE : EditMode.SELECT_CHANGE);
	}

	/**
	 * Tapping move again returns to SELECT, which runs setMode's MOVE cleanup.
	 */
	private void toggleEditMode() {
		setMode(mode == EditMode.MOVE ? EditMode.SELECT : EditMode.MOVE);
	}

	private void toggleSnap() {
		app.appInfo.consume(app.appInfo.touch.id);
		// The view's note filter is kept as the inverse of snapping.
		snapOn = !snapOn;
		viewport.filterNotes = !snapOn;
		if (snapOn) {
			// Turning snap on moves the bar selection to the nearest bar boundary, then marks its
			// bars again. Example with 1920 ticks per bar: start 2500 gives 2500/1920 = 1.30,
			// which rounds to bar 1, so the move is 1920 - 2500 = -580 ticks.
			if (viewport.globalSelection && app.song.transport.selectedBarCount > 0) {
				// snap the bar selection to the nearest bar
				long selectedTick = app.song.transport.startTick();
				int bar = app.song.ticksPerBar;
				long tick = (int) MathUtils.round((float) selectedTick / (float) bar);
				tick = (tick * bar) - selectedTick;
				app.song.transport.move(tick);
				Transport transport = app.song.transport;
				transport.refresh();
				// The selected bars run from floor(start/barTicks) through floor(end/barTicks);
				// e.g. start 1920 and end 5000 give bars 1 and 2, a count of 2.
				if (transport.pickedEvents.length != 0) {
					int start = (int) MathUtils.floor((float) transport.startTick() / (float) transport.barTicks);
					transport.selectedBarCount = (int) MathUtils.floor((float) transport.endTick() / (float) transport.barTicks) - start + 1;
					for (int i = start; i < start + transport.selectedBarCount; i++) {
						transport.selectedBars[i] = true;
					}
				}
			} else if (viewport.firstTrack >= 0 && viewport.lastTrack >= 0 &&
			viewport.firstTrack < app.song.tracks.size() && viewport.lastTrack < app.song.tracks.size()) {
				// Finds, among firstTrack..lastTrack in either order, the track whose first
				// selected note starts earliest; that note is the lead for the snap.
				long selectionStart = Long.MAX_VALUE;
				int start = Math.min(viewport.firstTrack, viewport.lastTrack), leadIndex = start;
				int end = Math.max(viewport.firstTrack, viewport.lastTrack);
				for (int t = start; t <= end; t++) {
					try {
						if (app.song.tracks.get(t).selectedNoteCount != 0) {
							long curStart = app.song.tracks.get(t).firstSelectedNote().start;
							if (curStart < selectionStart) {
								leadIndex = t;
								selectionStart = curStart;
							}
						}
					} catch (IndexOutOfBoundsException e) {
						// do nothing
					}
				}
				// No track in the range has a selected note, so there is nothing to shift; the
				// view is only redrawn.
				if (selectionStart != Long.MAX_VALUE) {
					int bar = app.song.ticksPerBar;
					int barIndex = (int) MathUtils.round(selectionStart / (float) bar);
					Note lead = app.song.tracks.get(leadIndex).firstSelectedNote();
					// Example with a lead note at 3000 ticks and 1920 per bar: 1.56 rounds to bar
					// 2, so every selected note shifts by 3840 - 3000 = +840.
					if (lead == null) {
						selectionStart = 0L;
					} else {
						selectionStart = (barIndex * bar) - lead.start;
					}

					app.song.shiftSelectedNotes(selectionStart);
					// Each track's step grid is rebuilt from the shifted notes before the bar
					// range is read back below.
					for (int i = start; i <= end; i++) {
						try {
							app.song.tracks.get(i).syncGridToSelection();
						} catch (IndexOutOfBoundsException e) {
							// do nothing
						}
					}

					// The viewport's bar and tick ranges are read back from the new step
					// selection, with the end set on the following bar's start.
					viewport.firstBar = app.song.getFirstSelectedStep();
					viewport.lastBar = app.song.getLastSelectedStep();
					viewport.selectionStart = viewport.firstBar * app.song.ticksPerBar;
					viewport.selectionEnd = (viewport.lastBar + 1) * app.song.ticksPerBar;
				} else {
					viewport.invalidate();
					app.dirtyViews[ViewIds.TRACKS - 1] = true;
					return;
				}
			}
		} else {
			// Turning snap off widens the tick range to whole bars from firstBar through lastBar.
			viewport.selectionStart = viewport.firstBar * app.song.ticksPerBar;
			viewport.selectionEnd = (viewport.lastBar + 1) * app.song.ticksPerBar;
		}
		viewport.invalidate();
		app.dirtyViews[ViewIds.TRACKS - 1] = true;
	}

	/**
	 * Duplicates the selected notes in place and goes straight into MOVE, so the copies can be
	 * dragged off the originals.
	 */
	private void addBar() {
		// Does nothing while the duplicate button already shows frame 1, which this method sets
		// below.
		if (duplicateButton.frame == 1) return;
		app.appInfo.consume(app.appInfo.touch.id);
		boolean selectionSet = viewport.globalSelection && app.song.transport.selectedBarCount > 0;
		// A bar-wide move is first ended through NONE, which drops the picked-up bars, before undo
		// is saved; otherwise the undo records the selected note count.
		if (selectionSet && mode == EditMode.MOVE) {
			setMode(EditMode.NONE);
			app.saveUndo(UndoAction.GLOBAL_SELECTION);
		} else {
			app.saveUndoWithCount(UndoAction.DUPLICATE, (int) app.song.getSelectedNoteCount());
		}
		// Under stateLock, so the notes are copied and rescheduled at the current play tick
		// without the state changing in between.
		synchronized (app.stateLock) {
			for (int i = 0, length = app.song.tracks.size(); i < length; i++) {
				Track track;
				try {
					track = app.song.tracks.get(i);
				} catch (IndexOutOfBoundsException e) {
					continue;
				}
				if (track.selectedNoteCount > 0) {
					track.copySelection(true);
					track.reschedule((long) app.song.playTick);
				}
			}
			// The frame is set before entering MOVE because setMode reads it when picking up a bar
			// selection, and refreshButtons leaves a pressed duplicate button alone.
			duplicateButton.setFrame(1);
			setMode(EditMode.MOVE);
			app.discardRedo();
		}
		viewport.invalidate();
		app.dirtyViews[ViewIds.TRACKS - 1] = true;
	}

	/**
	 * Appends one copy of the selected bars right after them, bar-wide through the transport or
	 * per track.
	 */
	private void repeatSelection() {
		boolean globalMode = viewport.globalSelection && app.song.transport.selectedBarCount > 0;
		// This local length shadows the field and is used only to decide whether to move the view.
		long savedPosition = app.song.length;
		// Records whether the loop end sat at the song end, so it can follow the end once the song
		// grows.
		boolean positionAtMax = app.song.loopEnd == app.song.length;
		if (globalMode && mode == EditMode.MOVE) setMode(EditMode.NONE);
		if (mode == EditMode.TRANSPOSE) setMode(EditMode.NONE);
		app.saveUndoWithCount(UndoAction.REPEAT, (int) app.song.getSelectedNoteCount());
		synchronized (app.stateLock) {
			int start, end;
			if (globalMode) {
				start = app.song.transport.firstBar(); // inclusive
				end = app.song.transport.lastBar(); // inclusive
				// Example: bars 2 to 3 with 1920 ticks per bar gives 1920 x (3 + 3 - 2) = 7680,
				// which must stay below 16777216; the check returns before anything is edited.
				if ((app.song.ticksPerBar * (end + end - start)) >= 16777216L) return;
				// The selected bars are picked up, moved forward by their own span and dropped,
				// and extendRepeat is given the same span in bars.
				app.song.transport.pickUp(true);
				app.song.transport.move((long) ((end + 1 - start) * app.song.ticksPerBar));
				app.song.transport.drop();
				app.song.updateLength(false);
				app.song.transport.extendRepeat((end + 1 - start));
			} else {
				// A whole-bar selection uses its selected steps; a free range floors its start and
				// end ticks to bar indexes.
				if (useLoopRange) {
					start = app.song.getFirstSelectedStep(); // inclusive
					end = app.song.getLastSelectedStep(); // inclusive
				} else {
					start = (int) MathUtils.floor((float) app.song.getSelectionStart() / (float) app.song.ticksPerBar); // inclusive
					end = (int) MathUtils.floor((float) app.song.getSelectionEnd() / (float) app.song.ticksPerBar); // inclusive
				}
				// The song is lengthened first when the repeated copy would run past its current
				// end.
				long requiredLength = app.song.ticksPerBar * (end + end - start);
				if (requiredLength >= 16777216L) return;
				if (app.song.length < requiredLength) {
					app.song.setLength(requiredLength);
				}
				int i = 0;
				for (int length = app.song.tracks.size(); i < length; i++) {
					Track track;
					try {
						track = app.song.tracks.get(i);
					} catch (IndexOutOfBoundsException e) {
						continue;
					}
					// Each selected track copies its selection and repeats it once per span;
					// tracks with no selection have their lifted state reset.
					if (track.selectedNoteCount > 0) {
						track.copySelection(false);
						track.repeat(end + 1 - start);
						track.refreshNoteFlags(false);
						app.song.updateLength(false);
					} else {
						track.resetLifted();
					}
				}
			}

			// keep the loop end at the song end if it was there before
			if (positionAtMax) {
				// The song may have grown, so the loop end is moved onto the new end.
				app.song.setLoopEnd(app.song.length);
			}
			app.song.syncPlayTick();
			if (!app.playing || savedPosition < app.song.length) {
				// End tick of the repeated copy; e.g. bars 2 to 3 give (6 + 1 - 2) x 1920 = 9600.
				long upperBound = (end * 2 + 1 - start) * app.song.ticksPerBar;

				// extend timeline view if repeated section out of bounds
				if (timeline.xForTick(upperBound) >= timeline.bounds().size.width) {
					// If that end falls past the timeline's right edge, the view widens to one
					// more bar (capped at the song length), and a scrolled view slides its start
					// by the same amount.
					upperBound = Math.min(upperBound + app.song.ticksPerBar, app.song.length);
					if (timeline.viewStart > 0) {
						timeline.viewStart = upperBound - timeline.viewEnd + timeline.viewStart;
					}
					timeline.viewEnd = upperBound;
					// The targets are set to the new view so the timeline's easing does not pull
					// it back.
					timeline.targetStart = timeline.viewStart;
					timeline.targetEnd = timeline.viewEnd;
				}
			}

			app.appInfo.reset();
			app.mixerChanged = true;
			viewport.invalidate();
		}
	}

	private void toggleTransposeMode() {
		setMode(mode == EditMode.TRANSPOSE ? EditMode.SELECT : EditMode.TRANSPOSE);
	}

	/**
	 * Shifts every selected note by the given semitones and shows the running total in the
	 * position readout. handleTouch passes only +1, -1, +12 or -12, and only for enabled buttons.
	 */
	private void transposeSelection(int semitones) {
		app.appInfo.consume(app.appInfo.touch.id);
		// A zero step or an empty selection changes nothing, not even the offset.
		if (app.song.getSelectedNoteCount() == 0L || semitones == 0) return;
		transposeOffset += semitones;
		for (int i = 0, length = app.song.tracks.size(); i < length; i++) {
			Track track;
			try {
				track = app.song.tracks.get(i);
			} catch (IndexOutOfBoundsException e) {
				continue;
			}
			if (track.selectedNoteCount > 0) {
				// During playback each affected track's sources are all stopped before its notes
				// are transposed.
				if (app.playing) {
					Jni.Xound.getInstance().player.stopSources(track.serial,
						Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.Urgency.StopNow);
				}
				track.transposeSelected(semitones);
				track.refreshNoteFlags(false);
			}
		}
		// The shared buffer is changed under its own lock; after +12 then -1 it reads 11.
		synchronized (app.transposeText) {
			app.transposeText.delete(0, app.transposeText.length());
			app.transposeText.insert(0, transposeOffset);
		}
		// Showing the transpose text instead of the position until setMode leaves TRANSPOSE.
		app.showPosition = false;
		app.lcdDirty = true;
		if (!app.metronomeAtPlay) {
			app.rebuildPlayback();
		}
		app.appInfo.reset();
		app.dirtyViews[ViewIds.TRACKS - 1] = true;
		viewport.invalidate();
	}

	private void deleteSelection() {
		boolean globalSelectionMode = viewport.globalSelection && app.song.transport.selectedBarCount > 0;
		// A bar-wide move is ended first so the picked-up bars are dropped before undo is saved.
		if (globalSelectionMode && mode == EditMode.MOVE) setMode(EditMode.NONE);
		app.saveUndoWithCount(UndoAction.DELETE, (int) app.song.getSelectedNoteCount());
		synchronized (app.stateLock) {
			if (globalSelectionMode) {
				if (mode == EditMode.MOVE) setMode(EditMode.NONE);
				app.song.transport.deleteSelected();
				app.song.transport.reschedule(app.song.playTick);
			} else {
				boolean lastSingleNote = false;
				for (int i = 0, length = app.song.tracks.size(); i < length; i++) {
					Track track;
					try {
						track = app.song.tracks.get(i);
					} catch (IndexOutOfBoundsException e) {
						continue;
					}
					if (track.selectedNoteCount > 0) {
						if (app.playing) {
							Jni.Xound.getInstance().player.stopSources(track.serial,
								Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.Urgency.StopNow);
						}
						// an audio track keeps at least one region
						if (track.mode == TrackType.AUDIO && track.notes.size() == track.selectedNoteCount) {
							// An audio track must keep one region: with one region, nothing is
							// deleted on that track; with more and all selected, the first
							// selected region is spared. Example: three regions all selected, two
							// are deleted.
							if (track.notes.size() == 1) {
								lastSingleNote = true;
								continue;
							} else {
								for (Note note : track.notes) {
									if (note.selected) {
										note.selected = false;
										break;
									}
								}
								lastSingleNote = true;
							}
						}
						track.deleteSelected();
						track.reschedule((long) app.song.playTick);
					}
				}
				// The notice is shown once for any number of tracks that kept a region.
				if (lastSingleNote) {
					app.dialogs.show(AlertType.NOTICE,
						"Audio region not deleted", "An audio track must contain at least one audio region.");
				}
			}

			// Autosave and playback rebuild run inside the lock, before the selection is cleared.
			app.autosave();
			if (!app.metronomeAtPlay) {
				app.rebuildPlayback();
			}
			setMode(EditMode.SELECT);
			app.song.deselectAll();
		}
		app.appInfo.reset();
	}

	/**
	 * Opens the single track with a selection (or the selected track) in its editor; a pattern
	 * track first zooms the timeline to its notes.
	 */
	private void openRegion() {
		app.appInfo.consume(app.appInfo.touch.id);
		// With selections in several tracks there is no single track to open.
		if (app.song.countTracksWithSelectedSteps() > 1) {
			return;
		}
		int trackIndex;
		for (trackIndex = 0; trackIndex < app.song.tracks.size(); trackIndex++) {
			try {
				if (app.song.tracks.get(trackIndex).selectedSteps > 0) {
					break;
				}
				if (app.song.tracks.get(trackIndex).selectedNoteCount > 0) {
					break;
				}
			} catch (IndexOutOfBoundsException e) {
				// do nothing
			}
		}
		// The loop runs to the end when no track has selected steps or notes; the selected track
		// is used then, and a pattern track gets all its notes selected.
		if (trackIndex >= app.song.tracks.size()) {
			trackIndex = app.song.selectedTrack;
			if (app.song.getSelectedTrack().mode == TrackType.PATTERN) app.song.getSelectedTrack().selectAll();
		}
		app.selectTrack(trackIndex);

		Track track = app.song.tracks.get(trackIndex);
		if (track.mode == TrackType.PATTERN) {
			timeline.savedViewStart = timeline.viewStart;
			timeline.savedViewEnd = timeline.viewEnd;
			app.followPlayhead = false;
			timeline.viewStart = track.firstNoteBar() * app.song.ticksPerBar;
			// clamp(min, value, max): the view ends after the last note's bar, but at least one
			// bar past its start and no later than the song end. Example: notes in bars 2 to 4
			// with 1920 per bar give 3840 to 9600.
			timeline.viewEnd = (long) MathUtils.clamp(timeline.viewStart + app.song.ticksPerBar, (track.lastNoteBar() + 1) * app.song.ticksPerBar, app.song.length);
			// When stopped, the playhead moves to the start of the zoomed view.
			if (!app.playing) {
				app.song.setPlayTick((int) timeline.viewStart);
				app.song.syncPlayTick();
			}
		}
		// Pattern tracks open the pattern view; all others switch the app to the editor.
		if (track.mode == TrackType.PATTERN) {
			Events.patternView.open();
			return;
		}
		app.setAppMode(ViewIds.EDITOR);
	}

	/**
	 * Toggles BAR_EDIT; while recording, entering is refused with a notice, but leaving is always
	 * allowed.
	 */
	private void toggleRecording() {
		if (mode == EditMode.BAR_EDIT || !app.recording) {
			setMode(mode == EditMode.BAR_EDIT ? EditMode.SELECT : EditMode.BAR_EDIT);
		} else {
			app.dialogs.show(AlertType.NOTICE, "Recording active", "This action is not permitted during recording.");
		}
	}

	/**
	 * Sets currentBar from the touch's x and marks the tracks view dirty only when it changed.
	 */
	final void updateCurrentBar() {
		float timelinePosition = timeline.tickAt(app.appInfo.touch.position.x - timeline.position.x);
		int bar = (int) MathUtils.floor(timelinePosition / app.song.ticksPerBar);
		// A touch on the last bar inside BAR_EDGE_MARGIN of the screen's right edge selects the
		// slot past the end (bar == barCount), where insertBar appends a bar.
		if (bar == app.song.barCount - 1 && app.appInfo.touch.position.x > app.layoutScale.size.width - EnumUtils.dimen(DimenIds.BAR_EDGE_MARGIN)) {
			++bar;
		}
		if (bar != currentBar) {
			currentBar = bar;
			app.dirtyViews[ViewIds.TRACKS - 1] = true;
		}
	}

	/**
	 * Removes currentBar from every track and the transport, shortens the song by one bar, then
	 * keeps currentBar, view and loop consistent with the shorter song.
	 */
	private void removeBar() {
		synchronized (app.stateLock) {
			Song song = app.song;
			int bar = currentBar;
			// The extra slot past the end has no bar to remove; only the adjustments after this
			// block run.
			if (bar < song.barCount) {
				if (song.barCount > 0) {
					long barStart = bar * song.ticksPerBar, barEnd = barStart + song.ticksPerBar;
					for (int i = 0, length = song.tracks.size(); i < length; i++) {
						Track track;
						try {
							track = song.tracks.get(i);
						} catch (IndexOutOfBoundsException e) {
							continue;
						}
						// An audio track with a single region keeps that region and only has it
						// shifted.
						boolean audioTrack = track.mode == TrackType.AUDIO && track.notes.size() == 1;
						// With only one bar in the song, every other track is emptied instead of
						// shifted.
						if (song.barCount == 1 && !audioTrack) {
							track.clear();
							continue;
						}
						if (!audioTrack) {
							ArrayList<Note> partition = new ArrayList<>();
							// Collects notes starting inside [barStart, barEnd); the loop stops at
							// the first note starting at or after barEnd, so notes are expected in
							// ascending start order.
							for (Note note : track.notes) {
								if (note.start < barStart) continue;
								if (note.start >= barEnd) break;
								partition.add(note);
							}
							track.removeNotes(partition);
						}
						// Everything starting at barEnd or later moves back one bar to close the
						// gap.
						track.shift(barEnd, (long) -song.ticksPerBar);
					}
					// Automation is cut out of the bar, then every later bar is selected, moved
					// back one bar and the final bar deselected.
					if (((AutomationPoint[]) song.transport.points).length > 0) {
						if (song.barCount == 1) {
							song.transport.clear();
						} else {
							song.transport.removeRange(barStart, barEnd);
							song.transport.refresh();
							for (int i = bar + 1; i < song.transport.selectedBars.length; i++) {
								song.transport.selectBar(i);
							}
							song.transport.pickUp(false);
							song.transport.move((long) -song.ticksPerBar);
							song.transport.drop();
							song.transport.refresh();
							song.transport.deselectBar(song.transport.selectedBars.length - 1);
						}
					}
					// The song loses one bar but never drops below one bar.
					song.setLength(Math.max(song.ticksPerBar, song.length - song.ticksPerBar));
				}
			}
			// If currentBar now starts in or past the last bar, it steps back one bar so it stays
			// on a real bar.
			if (currentBar > 0 && currentBar * app.song.ticksPerBar > app.song.length - app.song.ticksPerBar) {
				currentBar--;
			}
			// The view scrolls just enough to keep currentBar in sight; otherwise, if it now runs
			// past the song end, it is clipped and moved back one bar.
			if (currentBar * app.song.ticksPerBar < timeline.viewStart) {
				long i = currentBar * app.song.ticksPerBar - timeline.viewStart;
				timeline.viewStart += i;
				timeline.viewEnd = Math.min(i + timeline.viewEnd, app.song.length);
			} else if ((currentBar + 1) * app.song.ticksPerBar > timeline.viewEnd) {
				long i = (currentBar + 1) * app.song.ticksPerBar - timeline.viewEnd;
				timeline.viewEnd += i;
				timeline.viewStart = Math.max(0, i + timeline.viewStart);
			} else if ((timeline.viewEnd > app.song.length)) {
				timeline.viewEnd = app.song.length;
				if (timeline.viewStart >= app.song.ticksPerBar) {
					timeline.viewStart -= app.song.ticksPerBar;
				}
			}
			// Loop points after the removed bar move back with the content; the loop end is left
			// alone when it sits at the song end, and never drops below one bar past the loop
			// start.
			if (currentBar * app.song.ticksPerBar < app.song.loopStart) {
				app.song.setLoopStart(Math.max(0, app.song.loopStart - app.song.ticksPerBar));
			}
			if (currentBar * app.song.ticksPerBar < app.song.loopEnd && app.song.loopEnd < app.song.length) {
				app.song.setLoopEnd(Math.max(app.song.loopStart + app.song.ticksPerBar, app.song.loopEnd - app.song.ticksPerBar));
			}
			// Saved and target views are matched to the new view so later restores or easing do
			// not jump back.
			timeline.savedViewStart = timeline.viewStart;
			timeline.savedViewEnd = timeline.viewEnd;
			timeline.targetStart = timeline.viewStart;
			timeline.targetEnd = timeline.viewEnd;
			// During playback the sounding notes are stopped and the play position resynced to the
			// changed song.
			if (app.playing) {
				app.stopTrackSounds();
				app.song.syncPlayTick();
			}

			app.appInfo.reset();
			app.mixerChanged = true;
			app.dirtyViews[ViewIds.TRACKS - 1] = true;
			viewport.invalidate();
		}
	}

	/**
	 * Inserts an empty bar at currentBar, shifting later content right, then keeps view and loop
	 * in step.
	 */
	private void insertBar() {
		synchronized (app.stateLock) {
			// Measured before the song changes: whether currentBar is at the view's left edge, and
			// whether it is at the right edge or the view is within a bar of the song end.
			boolean atViewStart = currentBar * app.song.ticksPerBar <= timeline.viewStart,
				atViewEnd = (currentBar + 1) * app.song.ticksPerBar >= timeline.viewEnd ||
				timeline.viewEnd > app.song.length - app.song.ticksPerBar;
			Song song = app.song;
			int bar = currentBar;
			// bar can equal barCount, which appends a bar after the last one.
			if (bar <= song.barCount) {
				song.setLength(song.length + song.ticksPerBar);
				for (int i = 0, length = song.tracks.size(); i < length; i++) {
					Track track;
					try {
						track = song.tracks.get(i);
					} catch (IndexOutOfBoundsException e) {
						continue;
					}
					// Each track shifts everything from the bar's first tick forward by one bar.
					track.shift(bar * song.ticksPerBar, song.ticksPerBar);
				}
				if (((AutomationPoint[]) song.transport.points).length > 0) {
					song.transport.refresh();
					for (int i = bar; i < song.transport.selectedBars.length; i++) {
						song.transport.selectBar(i);
					}
					song.transport.pickUp(false);
					song.transport.move((long) song.ticksPerBar);
					song.transport.drop();
					song.transport.refresh();
				}
			}
			// Widening the view by a bar on whichever side currentBar touched keeps the new bar
			// and its neighbour in sight.
			if (atViewStart) {
				timeline.viewStart = (timeline.viewStart >= app.song.ticksPerBar ? timeline.viewStart - app.song.ticksPerBar : 0);
			}
			if (atViewEnd) {
				timeline.viewEnd = Math.min(timeline.viewEnd + app.song.ticksPerBar, app.song.length);
			}

			// The same keep-in-sight scroll as in removeBar.
			if (currentBar * app.song.ticksPerBar < timeline.viewStart) {
				long i = currentBar * app.song.ticksPerBar - timeline.viewStart;
				timeline.viewStart += i;
				timeline.viewEnd = Math.min(i + timeline.viewEnd, app.song.length);
			} else if ((currentBar + 1) * app.song.ticksPerBar > timeline.viewEnd) {
				long i = (currentBar + 1) * app.song.ticksPerBar - timeline.viewEnd;
				timeline.viewEnd += i;
				timeline.viewStart = Math.max(0, i + timeline.viewStart);
			}
			// Example with 1920 per bar, a loop from 3840 to 7680, and a bar inserted at tick
			// 1920: the start moves to min(5760, 5760) = 5760 and the end to 9600, capped by the
			// song length.
			if (currentBar * app.song.ticksPerBar < app.song.loopStart) {
				app.song.setLoopStart(Math.min(app.song.loopStart + app.song.ticksPerBar, app.song.loopEnd - app.song.ticksPerBar));
			}
			if (currentBar * app.song.ticksPerBar < app.song.loopEnd) {
				app.song.setLoopEnd(Math.min(app.song.loopEnd + app.song.ticksPerBar, app.song.length));
			}
			// One more bar is revealed at the right when the view has not reached the new song
			// end.
			if (timeline.viewEnd < app.song.length) {
				timeline.viewEnd = Math.min(timeline.viewEnd + app.song.ticksPerBar, app.song.length);
			}
			timeline.savedViewStart = timeline.viewStart;
			timeline.savedViewEnd = timeline.viewEnd;
			timeline.targetStart = timeline.viewStart;
			timeline.targetEnd = timeline.viewEnd;

			if (app.playing) {
				app.stopTrackSounds();
				app.song.syncPlayTick();
			}
			app.appInfo.reset();
			app.mixerChanged = true;
			app.dirtyViews[ViewIds.TRACKS - 1] = true;
			viewport.invalidate();
		}
	}

	/**
	 * Consumes the touch so it does not also start a selection.
	 */
	private void cancelMode() {
		app.appInfo.consume(app.appInfo.touch.id);
		setMode(EditMode.SELECT);
	}

	/**
	 * Backs up as a BAR_EDIT, recomputes the song length from its content (which may trim empty
	 * bars) and moves the view's end onto the new end.
	 */
	private void jumpToEnd() {
		app.saveUndo(UndoAction.BAR_EDIT);
		app.appInfo.reset();
		// The recomputed length defines the last bar, which becomes currentBar.
		app.song.updateLength(true);
		timeline.viewEnd = app.song.length;
		timeline.alignEnd(timeline.viewEnd);
		timeline.savedViewEnd = timeline.viewEnd;
		currentBar = app.song.barCount - 1;
		app.mixerChanged = true;
		app.dirtyViews[ViewIds.TRACKS - 1] = true;
		viewport.invalidate();
	}

	private void showNewTrackDialog() {
		// touching an audio track does not trigger
		int index = viewport.trackAt(app.appInfo.touch.position);
		// The extra row and touches outside the tracks never open the dialog.
		if (index < 0 || index >= app.song.tracks.size()) return;
		try {
			if (app.song.tracks.get(index).mode == TrackType.AUDIO) return;
		} catch (IndexOutOfBoundsException e) {
			// fall through
		}

		// if audio regions selected, do not trigger
		for (int i = 0, length = app.song.tracks.size(); i < length; i++) {
			Track track;
			try {
				track = app.song.tracks.get(i);
			} catch (IndexOutOfBoundsException e) {
				continue;
			}
			if (track.selectedNoteCount > 0 && track.mode == TrackType.AUDIO) return;
		}

		// The dialog task is posted rather than shown directly, and is given this menu.
		XMSActivity.post(new NewTrackDialogTask(this));
	}

	/**
	 * Replaces the song's clipboard with the selected notes, one row per track from the first to
	 * the last track with a selection.
	 */
	private void copySelection() {
		if (app.song.getSelectedNoteCount() > 0L) {
			Song song = app.song;

			// clear saved notes and reset variables
			for (int i = 0; i < song.clipboardSize; i++) {
				// Old rows are cleared before the arrays are dropped.
				song.clipboard[i] = null;
			}
			if (song.clipboardSize > 0) {
				song.clipboard = null; song.clipboardCounts = null; song.clipboardSize = 0;
			}

			// copy notes to buffer
			long offset = song.getFirstSelectedStep() * song.ticksPerBar;
			// Tracks between these with no selection keep a null row and a count of 0; e.g.
			// selections on tracks 2 and 4 give 3 rows with the middle one empty.
			int first = song.getFirstSelectedTrackIndex(), last = song.getLastSelectedTrackIndex();
			song.clipboardSize = last - first + 1;
			song.clipboard = new Note[song.clipboardSize][];
			song.clipboardCounts = new int[song.clipboardSize];
			for (int i = first; i <= last; i++) {
				Track track;
				try {
					track = song.tracks.get(i);
				} catch (IndexOutOfBoundsException e) {
					continue;
				}
				if (track.selectedNoteCount != 0) {
					// The row is sized from selectedNoteCount, so the copy loop writes exactly
					// that many selected notes.
					song.clipboardCounts[i - first] = track.selectedNoteCount;
					song.clipboard[i - first] = new Note[track.selectedNoteCount];
					try {
						int pos = 0;
						for (Note note : track.notes) {
							if (note.selected) {
								// Copies are stored relative to the first selected bar's first
								// tick and unselected, so a paste can place them at any bar.
								note = new Note(note, note.start - offset);
								note.selected = false;
								song.clipboard[i - first][pos++] = note;
							}
						}
					} catch (IndexOutOfBoundsException e) {
						continue;
					}
				}
			}
		}

		// hide copy menu
		copyGroup.fadeOut(0.1f);
		// The popup is hidden even when there was nothing to copy.
		if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
			copyGroup.finishAnimations();
			app.layoutScale.enabled = true;
		}
		// The popup is closed, so a touch is no longer routed to it.
		pendingMove = false;
	}

	// shows the copy or paste button at the touch after a long press
	void showCopyMenu() {
		// Opens only for one still touch that started a selection, made no move, and has been held
		// at least 0.9 seconds.
		if (!touchMoved && !moved && touchTime != 0L && app.appInfo.count == 1
			&& !(Clock.secondsSince(touchTime) < 0.9f)) {
			// A filled clipboard shows paste; otherwise copy is offered only when steps are
			// selected.
			boolean hasClipboard = app.song.clipboardSize > 0;
			if (hasClipboard || app.song.getSelectedStepCount() != 0) {
				copyGroup.stopAnimations();
				copyGroup.fadeIn(0.1f);
				if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
					copyGroup.finishAnimations();
					app.layoutScale.enabled = true;
				}
				pendingMove = true;
				// Exactly one of the two buttons is visible, and handleTouch checks visibility
				// too.
				copyButton.setVisible(!hasClipboard);
				pasteButton.setVisible(hasClipboard);
				Sprite shown = hasClipboard ? pasteButton : copyButton;
				float touchX = app.appInfo.touch.position.x;
				// The centred button sits at the touch x unless half its width would cross the
				// screen's right edge, where it is pulled back to touch the edge; it sits half its
				// height below the touch.
				float x = shown.size.width * 0.5f + touchX >= app.layoutScale.size.width
					? app.layoutScale.size.width - shown.bounds().size.width * 0.5f : touchX;
				float y = app.appInfo.touch.position.y + shown.size.height * 0.5f;
				shown.setPosition(new Point(x, y));
			}
		}
	}

	/**
	 * True while the copy/paste popup is up; handleTouch then routes touches to it first.
	 */
	public boolean pendingMove;
	/**
	 * Set by a paste and cleared on leaving MOVE; while set, showCopyMenu will not open.
	 */
	boolean moved;

	/**
	 * Handles a touch-down in priority order: the copy/paste popup, then the menu bar, then the
	 * MOVE and TRANSPOSE and BAR_EDIT overlays, and last the track viewport, where a new selection
	 * or drag anchor is set up.
	 */
	public final void handleTouch() {
		TouchEvent touch = app.appInfo.touch;
		// Per-touch state starts clean; touchTime stays 0 unless this touch starts a selection.
		wasScrolled = wasDragged = touchMoved = false;
		touchTime = 0;
		// A touch outside the popup, once its fade has finished, only closes it and then carries
		// on to the checks below.
		if (pendingMove) {
			if (copyButton.bounds().contains(touch.position) && copyButton.visible) {
				copySelection();
				app.appInfo.consume(touch.id);
				return;
			} else if (pasteButton.bounds().contains(touch.position) && pasteButton.visible) {
				// The paste button's left half copies and its right half pastes.
				if (touch.position.x < pasteButton.bounds().origin.x + 0.5f * pasteButton.size.width) {
					copySelection();
				} else /* paste */ if (app.song.clipboardSize != 0) {
					if (app.playing) {
						app.stopPlayheadUpdate();
					}
					// Recorded so the ruler is redrawn only if the paste grows the song.
					long savedPosition = app.song.length;
					app.saveUndo(UndoAction.PASTE);
					Song song = app.song;
					// Pasting starts at the viewport's first selected track and first bar;
					// clipboard row i goes to track firstTrack + i.
					int trackIndex = viewport.firstTrack;
					long movedPosition = viewport.firstBar * app.song.ticksPerBar;
					song.deselectAll();
					for (int i = 0; i < song.clipboardSize; i++) {
						// One track is created for each row that lands past the last track.
						if (trackIndex + i >= song.tracks.size()) {
							song.createTrack();
						}
						if (song.clipboardCounts[i] != 0) {
							ArrayList<Note> partition = new ArrayList<>(song.clipboardCounts[i]);
							for (int j = 0, count = song.clipboardCounts[i]; j < count; j++) {
								Note pasted = song.clipboard[i][j];
								pasted = new Note(pasted, pasted.start + movedPosition);
								pasted.selected = true;
								partition.add(pasted);
							}
							// The song end is taken from the row's last note. Example: it ends at
							// 5000 with 1920 per bar, so the length becomes ceil(2.6) x 1920 =
							// 5760.
							long lastEnd = partition.get(song.clipboardCounts[i] - 1).start + partition.get(song.clipboardCounts[i] - 1).length;
							if (lastEnd >= song.length) {
								song.setLength((long) MathUtils.ceil((float) lastEnd / song.ticksPerBar) * song.ticksPerBar);
							}
							Track track;
							try {
								track = song.tracks.get(trackIndex + i);
							} catch (IndexOutOfBoundsException e) {
								continue;
							}
							track.addNotes(partition);
							// The selected count is set directly because the pasted copies are
							// added already selected.
							track.selectedNoteCount = song.clipboardCounts[i];
							track.syncGridToSelection();
						}
					}
					// The pasted notes are left selected and in MOVE, so the next drag moves them.
					setMode(EditMode.MOVE);
					app.rebuildPlayback();
					copyGroup.fadeOut(0.1f);
					if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
						copyGroup.finishAnimations();
					}
					pendingMove = false; moved = true;
					// The ruler is redone only when the paste made the song longer.
					app.rulerDirty = app.song.length > savedPosition;
					app.mixerChanged = true;
					app.playheadDirty = true;
					viewport.invalidate();
				}
				app.appInfo.consume(touch.id);
				return;
			} else if (!copyGroup.isBusy()) {
				// hide copy menu
				pendingMove = false;
				// Only this branch falls through; copy and paste return after consuming the touch.
				copyGroup.fadeOut(0.1f);
				if (!app.settingsChanged.animationsEnabled || (app.playing && !app.settingsChanged.animateWhilePlaying)) {
					copyGroup.finishAnimations();
					app.layoutScale.enabled = true;
				}
			}
		}

		// check event type
		if (touch.position.y < bottomBar.size.height) {
			// Select and bar-edit take any touch on them; every other button ignores touches while
			// its frame is DISABLED.
			if (selectButton.bounds().contains(touch.position)) {
				togglePlayback();
			} else if (changeButton.bounds().contains(touch.position) && changeButton.frame != ButtonFrame.DISABLED - 1) {
				toggleSelectMode();
			} else if (moveButton.bounds().contains(touch.position) && moveButton.frame != ButtonFrame.DISABLED - 1) {
				toggleEditMode();
			} else if (duplicateButton.bounds().contains(touch.position) && duplicateButton.frame != ButtonFrame.DISABLED - 1) {
				addBar();
			} else if (repeatButton.bounds().contains(touch.position) && repeatButton.frame != ButtonFrame.DISABLED - 1) {
				repeatSelection();
			} else if (transposeButton.bounds().contains(touch.position) && transposeButton.frame != ButtonFrame.DISABLED - 1) {
				toggleTransposeMode();
			} else if (quantizeButton.bounds().contains(touch.position) && quantizeButton.frame != ButtonFrame.DISABLED - 1) {
				// quantization does not apply if no notes selected
				long selectedNoteCount = app.song.getSelectedNoteCount();
				// The dialog is not reopened while it is already showing; its title reads e.g.
				// "Quantize 1 note" or "Quantize 3 notes".
				if (app.dialogs.current() != AlertType.QUANTIZE && selectedNoteCount > 0) {
					app.dialogs.show(AlertType.QUANTIZE,
						String.format("Quantize %d %s", selectedNoteCount, selectedNoteCount == 1 ? "note" : "notes"), "");
					app.followPlayhead = false;
				}
			} else if (deleteButton.bounds().contains(touch.position) && deleteButton.frame != ButtonFrame.DISABLED - 1) {
				deleteSelection();
			} else if (editNotesButton.bounds().contains(touch.position) && editNotesButton.frame != ButtonFrame.DISABLED - 1) {
				openRegion();
			} else if (regionEditButton.bounds().contains(touch.position)) {
				// Despite its name, toggleRecording toggles BAR_EDIT.
				toggleRecording();
			}
		} else if (mode == EditMode.MOVE && doneButton.bounds().contains(touch.position)) {
			cancelMode();
		} else if (mode == EditMode.MOVE && snapToggleButton.bounds().contains(touch.position)) {
			toggleSnap();
		} else if (mode == EditMode.TRANSPOSE) {
			if (octaveUpButton.bounds().contains(touch.position) && octaveUpButton.frame != ButtonFrame.DISABLED - 1) {
				transposeSelection(12);
			} else if (semitoneUpButton.bounds().contains(touch.position) && semitoneUpButton.frame != ButtonFrame.DISABLED - 1) {
				transposeSelection(1);
			} else if (semitoneDownButton.bounds().contains(touch.position) && semitoneDownButton.frame != ButtonFrame.DISABLED - 1) {
				transposeSelection(-1);
			} else if (octaveDownButton.bounds().contains(touch.position) && octaveDownButton.frame != ButtonFrame.DISABLED - 1) {
				transposeSelection(-12);
			}
		} else if (mode == EditMode.BAR_EDIT) {
			// BAR_EDIT touches on its buttons edit bars; anywhere else in the viewport they move
			// currentBar.
			if (regionDeleteButton.bounds().contains(touch.position)) {
				removeBar();
			} else if (regionAddButton.bounds().contains(touch.position)) {
				insertBar();
			} else if (trimButton.bounds().contains(touch.position) && trimGroup.alpha > 0.0f) {
				jumpToEnd();
			} else if (viewport.visibleRect.contains(touch.position)) {
				updateCurrentBar();
			}
		} else if (viewport.visibleRect.contains(touch.position)) {
			// A second finger in the viewport is consumed, so a pinch does not start a selection.
			if (app.appInfo.countIn(viewport.visibleRect) > 1) {
				app.appInfo.consume(touch.id);
			} else if (mode != EditMode.SELECT && mode != EditMode.SELECT_CHANGE) {
				if (mode == EditMode.MOVE) {
					// The MOVE anchor records the touched track, clamped to the last track.
					touchedIndex = Math.min(viewport.trackAt(touch.position), app.song.tracks.size() - 1);
					// With snap, the anchor is a one-bar range at the touched bar and an empty
					// tick range at the touched tick.
					if (snapOn) {
						viewport.firstBar = Math.min(timeline.barAt(touch.position.x - timeline.bounds().origin.x), app.song.barCount - 1);
						viewport.selectionStart = (int) timeline.tickAt(touch.position.x - timeline.bounds().origin.x);
						viewport.lastBar = viewport.firstBar + 1;
						viewport.selectionEnd = viewport.selectionStart;
					} else {
						// Unsnapped, the tick range is put in ascending order and the touched tick
						// is kept as the drag origin.
						if (viewport.selectionStart > viewport.selectionEnd) {
							int t = viewport.selectionStart;
							viewport.selectionStart = viewport.selectionEnd; viewport.selectionEnd = t;
						}
						dragPosition = timeline.tickAt(touch.position.x - timeline.bounds().origin.x);
					}
				}
			} else {
				// A selection touch: the touched row decides between whole-bar and free-range
				// selection.
				int index = viewport.trackAt(touch.position);
				// With globalSelection, the row one past the last track is valid too.
				int maxIndex = viewport.globalSelection ? app.song.tracks.size() : app.song.tracks.size() - 1;
				if (index < 0 || index > maxIndex) {
					// A touch off every track clears the selection, unless it is on the visible
					// add-bar button.
					if (!(addBarButton.bounds().contains(touch.position) && addBarButton.alpha > 0)) {
						app.song.deselectAll();
						app.dirtyViews[ViewIds.TRACKS - 1] = true;
						viewport.invalidate();
						app.layoutScale.enabled = true;
					}
				}
				// atEnd marks the extra row; onTouchDown copies it into masterRow.
				atEnd = viewport.globalSelection && index == app.song.tracks.size();

				// Whole-bar selection applies to the extra row, to SELECT_CHANGE, and to any track
				// that is not audio; an audio track in SELECT selects a free tick range.
				boolean editMidi = atEnd;
				if (!editMidi) {
					viewport.firstTrack = Math.min(index, app.song.tracks.size() - 1);
					viewport.lastTrack = viewport.firstTrack;
					editMidi = mode == EditMode.SELECT_CHANGE || app.song.tracks.get(viewport.firstTrack).mode != TrackType.AUDIO;
				}

				// The choice is kept in useLoopRange for entering MOVE and for repeatSelection.
				useLoopRange = editMidi;
				viewport.filterNotes = !useLoopRange;
				viewport.firstBar = Math.min(timeline.barAt(touch.position.x - timeline.bounds().origin.x), app.song.barCount - 1);
				viewport.selectionStart = (int) timeline.tickAt(touch.position.x - timeline.bounds().origin.x);
				viewport.lastBar = viewport.firstBar + 1;
				viewport.selectionEnd = viewport.selectionStart;

				// Time of the touch-down, so showCopyMenu can tell when it has been held long
				// enough.
				touchTime = System.currentTimeMillis();
				showNewTrackDialog();
			}
		}
	}

	/**
	 * True when selections are whole bars of steps, false for a free tick range on an audio track.
	 * It sets snapOn on entering MOVE, and repeatSelection uses it to pick its range.
	 */
	boolean useLoopRange;

	// TracksView (BarEditor names): app, timeline, viewport and bottomBar (set by TracksView), the
	// calls, and the state of the BARS drags that TracksView runs
	AppModel studio;
	/**
	 * Further names set and read by the tracks view.
	 */
	TimelineState ruler;
	TrackList trackList;
	Sprite header;
	/**
	 * onTouchDown clears scrolling, swiping and selectionCleared and copies wholeBars and
	 * masterRow from this menu's anchors.
	 */
	boolean modal, masterRow, wholeBars, scrolling, swiping, selectionCleared, barSelection;
	long dragTick;
	int dragTrack;
	/**
	 * Goes through setMode, so the same guards and undo saves apply.
	 */
	void setTool(int tool) { setMode(tool); }
	// Each frame of BARS mode; a drag held at an edge auto-scrolls, and the ruler's and list's
	// targets follow so TracksView's easing keeps the scroll
	void refresh() {
		refreshButtons();
		// Auto-scroll runs only for a single moving touch while some mode is active.
		if (app.appInfo.count == 1 && app.appInfo.touch.moved && mode != EditMode.NONE) {
			final long start = timeline.viewStart;
			final float scroll = viewport.scrollPosition;
			autoScroll();
			// The ruler's targets and the list's target scroll move by the same amount the view
			// just moved; e.g. viewStart going from 3840 to 4320 adds 480 to both targets.
			timeline.targetStart += timeline.viewStart - start;
			timeline.targetEnd += timeline.viewStart - start;
			viewport.targetScroll += viewport.scrollPosition - scroll;
		}
	}
	// The MOVE drag's anchor under TracksView's names: the touched track, the tick (free movement),
	// whole bars (snap) and the master row
	void onTouchDown() {
		scrolling = swiping = selectionCleared = false;
		handleTouch();
		// Read after handleTouch, so these hold this touch's anchors; touchedIndex and
		// dragPosition are written only by an unsnapped MOVE touch and keep older values
		// otherwise.
		dragTrack = touchedIndex;
		dragTick = dragPosition;
		wholeBars = snapOn;
		masterRow = atEnd;
	}
	// Off while the zoom menu is open: the menu shows dimmed
	void setEnabled(boolean on) { rootGroup.setAlpha(on ? 1f : 0.5f); }
	// The copy/paste button goes away when a drag starts
	void closeMenu() { if (pendingMove) { copyGroup.fadeOut(0.1f); pendingMove = false; } }
	// The COPY tool's drag leaves copies of the selected notes behind and moves the selection
	void dragCopy() { for (Track track : app.song.tracks) track.copySelection(false); mode = EditMode.MOVE; }
}
