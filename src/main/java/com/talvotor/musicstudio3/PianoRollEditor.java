/*
 * Implements the piano roll editing screen: the constructor builds the main bottom toolbar, a note
 * toolbar that takes its place while moving, drawing or resizing notes, fading help tips, a volume
 * OK button, and a draw target with its own OK button and pitch label, each in its own node of
 * host.layoutScale. Touches arrive through handleTouch on press and handleDrag while a finger
 * moves, and both branch on the current mode. setMode runs the enter and leave work for each mode:
 * undo points, autosave, toolbar swaps and tip fades. Note edits go through
 * pianoRollView.sequence, several of them under host.editLock, while startTick, endTick,
 * startPitch and endPitch cache the selection's bounds between calls and anchorTick and
 * anchorPitch hold the drag origin. setActive(true) must run before any touch is handled, because
 * it assigns the sequence that every other method reads.
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;

/** Implements the piano roll editor screen and
 * the bottom toolbar that appears when it's in effect. */
public final class PianoRollEditor
{
    /**
     * Changed only by setActive, which returns at once when asked for the state already held, so
     * opening twice does not refit the key range.
     */
    boolean active = false;
    boolean initialized;
    /**
     * Shared app model: song, settings, touch state, undo stack, audio engine, scheduling flags
     * and the edit lock all come from here.
     */
    AppModel host;
    /**
     * Besides the drag in scrollAndMoveNote, a LENGTH resize also sets it; scrollAndMoveNote reads
     * it to decide whether updateNotes runs, then clears it at the end of each call.
     */
    boolean dirty = false;                          ///< Notes were changed during the current drag.
    /**
     * setActive raises it around its setMode(SELECT) call, so the leave blocks for MOVE, DRAW,
     * LENGTH and VOLUME skip autosave and reschedule when the editor opens or closes.
     */
    private boolean modeChanging;                   ///< For preventing disruptive saves.
    /**
     * Precisely, it counts touch events landing on the draw OK button since the last reset; a note
     * is added only while it is zero, so holding the button adds one note rather than one per
     * event.
     */
    private int holdFrames;                         ///< Counts presses on the draw OK button.
    /**
     * Stored with System.currentTimeMillis and passed to Clock.elapsedSeconds; a select press less
     * than 0.5 seconds after the previous one, without moving or holding, counts as a double tap.
     */
    private long lastTapTime;                       ///< For detecting a double tap on the select button.
    /**
     * Set on press to the first selected note's start; scrollAndMoveNote adds it back into the
     * drag amount, and shifts it by the scroll step in MOVE mode so the notes travel with the
     * scrolled view.
     */
    private long anchorTick;                        ///< For calculating note movements.
    /**
     * Key under the finger when the press began; after each transposition it is moved to the
     * current key, so each drag event applies only the pitch change since the last one.
     */
    private int anchorPitch;                        ///< For calculating note movements.
    /**
     * Cleared on every press; in DRAW mode a change from scrolling to not scrolling makes
     * scrollAndMoveNote drop the note at the draw target via moveSelectedNote.
     */
    private boolean wasScrolling;                   ///< For calculating note movements.
    /**
     * startTick and endTick are the start ticks of the first and last selected notes, not the end
     * of the last note's sound.
     */
    private long startTick, endTick;
    /**
     * All four are kept in step by adding every applied delta, so any edit made outside these
     * paths must re-read them from the sequence, as setMode, handleButton and
     * updateSelectionPosition do.
     */
    private int startPitch, endPitch;               ///< Bounding box of the selected notes.
    /**
     * Set true only by a press in the content area while in VOLUME mode; every other edit path in
     * this class clears it.
     */
    boolean skipRefresh;
    /**
     * Screen coordinates. commitNewNote reads it for pitch and tick unless fromCursor is set; a
     * draw-OK press makes it the filterTarget's own position object, and updateSelectionPosition
     * later replaces it with a fresh copy.
     */
    private com.talvotor.musicstudio3.graphics.Point selectionPoint;     ///< The location of the draw target.
    /**
     * When DRAW ends with this still zero, the redo state is discarded instead of an undo label
     * being set with the count.
     */
    private int stepCount;                          ///< Notes added with the OK button or by dragging the target.
    private boolean pendingPreview;                 ///< Set while the selection is being moved.

    /**
     * Time axis shared with the tracks screen: tickAt and xAt convert between ticks and x relative
     * to its position, and viewStart and viewEnd bound the visible ticks.
     */
    public TimelineState screen;
    /**
     * The roll widget; its sequence is the track under edit, and minKey, maxKey, targetMinKey,
     * targetMaxKey, viewMinKey and viewMaxKey describe the key range that can be reached, the
     * range being eased toward and the range shown.
     */
    public PianoRollView pianoRollView;
    /**
     * markedOn records that the draft note was dragged in DRAW mode, and only then does
     * stopPreviewAndCommit add it; loopExtended allows a single appended bar per stay at the right
     * edge; fromCursor tells commitNewNote to copy the selected note instead of reading
     * selectionPoint.
     */
    private boolean
            markedOn, loopExtended, fromCursor;

    /**
     * Holds an EditMode constant; change it only through setMode, which runs the enter and leave
     * work that the other methods depend on.
     */
    int mode = EditMode.IDLE;

    /**
     * A note or grid step spans ticksPerBeat * 4 / quantizeDivision ticks, so with 480 ticks per
     * beat a value of 16 gives 120 ticks and 4 gives 480.
     */
    int quantizeDivision; ///< Sixteenths, etc. 0 means quantize button is off.

    /// Whether dotted note lengths are used.
    boolean dottedNotes;

    /**
     * Drags in MOVE and DRAW snap to the grid when this is on; entering MOVE and every toolbar
     * press in MOVE recompute it as quantizeDivision > 0.
     */
    boolean quantizeOn = false;
    /**
     * LENGTH mode only: when on, handleDrag snaps each length change to the grid and snapLengths
     * rounds the selected lengths.
     */
    boolean stretchOn = false;
    /**
     * The two locks exclude each other, since turning one on clears the other; lockX zeroes the
     * time change of a drag, lockY blocks transposition, and entering DRAW clears both.
     */
    public boolean lockX = false;
    public boolean lockY = false;                    ///< Locked X or Y position for note editor.
    /**
     * Cleared on every press; while it is set, a MOVE drag held at the right edge stops scrolling
     * further.
     */
    boolean songExtended;                            ///< The song was lengthened by dragging past its end.

    /**
     * Main toolbar node; setMainGroupShown fades and slides it, and the note toolbar replaces it
     * while MOVE, DRAW or LENGTH is active.
     */
    private com.talvotor.musicstudio3.graphics.widgets.Group mainGroup;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite bottomBar, bottomShadow;
    private com.talvotor.musicstudio3.graphics.widgets.Group pianoRollGroup;
    /**
     * Tip groups start transparent and are faded in by setMode: drag tip for MOVE, length tip for
     * LENGTH, and the volume tip together with confirmGroup for VOLUME.
     */
    private com.talvotor.musicstudio3.graphics.widgets.Group dragTipGroup, lengthTipGroup, volumeTipGroup, confirmGroup;
    private Checkbox confirmButton;
    private com.talvotor.musicstudio3.graphics.widgets.Group noteToolbarGroup;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite noteBarBackground;
    private Checkbox doneButton;
    /**
     * Draw target, its OK button and its pitch label, faded in only while DRAW mode is on.
     */
    private com.talvotor.musicstudio3.graphics.widgets.Group filterGroup;
    private com.talvotor.musicstudio3.graphics.widgets.Sprite filterTarget, filterOkButton;
    private com.talvotor.musicstudio3.graphics.widgets.Label filterLabel;

    /**
     * Main toolbar buttons; handleTouch ignores any whose frame equals ButtonFrame.DISABLED - 1,
     * and duplicateButton's ACTIVE frame marks a duplicate that has not yet been dropped.
     */
    com.talvotor.musicstudio3.graphics.widgets.Sprite selectButton, selectChangeButton, moveButton, duplicateButton, repeatButton;
    com.talvotor.musicstudio3.graphics.widgets.Sprite lengthButton, volumeButton, quantRButton, editNotesButton, deleteButton;
    /**
     * Off and lock buttons share the note toolbar with the 64th, dotted and quantize buttons: MOVE
     * shows the first three and hides the others, while DRAW and LENGTH do the reverse.
     */
    com.talvotor.musicstudio3.graphics.widgets.Sprite offButton, lockXButton, lockYButton;
    com.talvotor.musicstudio3.graphics.widgets.Sprite wholeNoteButton, halfNoteButton, quarterNoteButton, eighthNoteButton;
    com.talvotor.musicstudio3.graphics.widgets.Sprite sixteenthNoteButton, thirtySecondNoteButton, sixtyFourthNoteButton, dottedButton, quantizeButton;
    com.talvotor.musicstudio3.graphics.widgets.Sprite addBarButton;

    /**
     * Slide motions passed to animate when a toolbar is shown or hidden; both are built from the
     * bottom bar's height.
     */
    private com.talvotor.musicstudio3.graphics.Motion shownOffset, hiddenOffset;

    /**
     * Keyboard strip from x 0 to gutterWidth over the roll's vertical bounds, captured once in the
     * constructor; a drag that begins here scrolls or zooms keys instead of editing notes.
     */
    private com.talvotor.musicstudio3.graphics.Rect scrollRegion;


    /**
     * Builds every widget at once and leaves all groups hidden or transparent until setActive and
     * setMode reveal them. Host must be assigned first, because unplaced() and all layout calls
     * read host.layoutScale.
     */
    public PianoRollEditor(final AppModel host, TimelineState screen)
    {
        this.host = host;
        this.screen = screen;

        //main group
        mainGroup = host.layoutScale.addNode(70);
        mainGroup.setVisible(false);

        // Top-left at the origin; handleTouch routes any touch whose y is below this sprite's
        // height to the toolbars, and the roll view is placed at that same y.
        bottomBar = mainGroup.addSprite(89, DrawableIds.menu_bottom);
        bottomBar.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        bottomBar.setPosition(new com.talvotor.musicstudio3.graphics.Point(0,0));
        bottomBar.setSize(Dimens.size(DimenIds.BOTTOM_BAR));
        bottomBar.tiled = true;

        // Placed just past the bar's height, rotated 180 degrees and drawn at half alpha.
        bottomShadow = mainGroup.addSprite(88, DrawableIds.shadow);
        bottomShadow.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        bottomShadow.setPosition(new com.talvotor.musicstudio3.graphics.Point(0, bottomBar.size.height));
        bottomShadow.setSize(Dimens.size(DimenIds.BOTTOM_SHADOW));
        bottomShadow.setAlpha(0.5f);
        bottomShadow.setRotation(180);

        // Sprite frames are given in order; editNotesButton and quantizeButton repeat their second
        // image as the third frame.
        selectButton = mainGroup.addSprite(90, DrawableIds.btn_selectnew_s_0, DrawableIds.btn_selectnew_s_1, DrawableIds.btn_selectnew_s_2);
        selectButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        selectButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        selectButton.setPosition(Dimens.position(DimenIds.SELECT_NEW_POS));

        selectChangeButton = mainGroup.addSprite(90, DrawableIds.btn_selectchange_0, DrawableIds.btn_selectchange_1);
        selectChangeButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        selectChangeButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        selectChangeButton.setPosition(Dimens.position(DimenIds.SELECT_CHANGE_POS));

        moveButton = mainGroup.addSprite(90, DrawableIds.btn_move_0, DrawableIds.btn_move_1, DrawableIds.btn_move_2);
        moveButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        moveButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        moveButton.setPosition(Dimens.position(DimenIds.MOVE_POS));

        duplicateButton = mainGroup.addSprite(90, DrawableIds.btn_duplicate_0, DrawableIds.btn_duplicate_1, DrawableIds.btn_duplicate_2);
        duplicateButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        duplicateButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        duplicateButton.setPosition(Dimens.position(DimenIds.DUPLICATE_POS));

        repeatButton = mainGroup.addSprite(90, DrawableIds.btn_repeat_0, DrawableIds.btn_repeat_1, DrawableIds.btn_repeat_2);
        // Aligned top-right, unlike its neighbours, so NOTE_REPEAT_POS gives its right edge.
        repeatButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_RIGHT);
        repeatButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        repeatButton.setPosition(Dimens.position(DimenIds.NOTE_REPEAT_POS));

        lengthButton = mainGroup.addSprite(90, DrawableIds.btn_length_0, DrawableIds.btn_length_1, DrawableIds.btn_length_2);
        lengthButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        lengthButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        lengthButton.setPosition(Dimens.position(DimenIds.LENGTH_POS));

        volumeButton = mainGroup.addSprite(90, DrawableIds.btn_volume_0, DrawableIds.btn_volume_1, DrawableIds.btn_volume_2);
        volumeButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        volumeButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        volumeButton.setPosition(Dimens.position(DimenIds.VOLUME_POS));

        quantRButton = mainGroup.addSprite(90, DrawableIds.btn_quant_r_0, DrawableIds.btn_quant_r_1, DrawableIds.btn_quant_r_2);
        quantRButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        quantRButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        quantRButton.setPosition(Dimens.position(DimenIds.QUANTIZE_POS));

        editNotesButton = mainGroup.addSprite(90, DrawableIds.btn_editnotes_s_0, DrawableIds.btn_editnotes_s_1, DrawableIds.btn_editnotes_s_1);
        editNotesButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        editNotesButton.setSize(Dimens.size(DimenIds.WIDE_BUTTON));
        editNotesButton.setPosition(Dimens.position(DimenIds.EDIT_NOTES_POS));

        deleteButton = mainGroup.addSprite(90, DrawableIds.btn_delete_s_0, DrawableIds.btn_delete_s_1, DrawableIds.btn_delete_s_2);
        deleteButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        deleteButton.setSize(Dimens.size(DimenIds.WIDE_BUTTON));
        deleteButton.setPosition(Dimens.position(DimenIds.NOTE_DELETE_POS));

        // Prepare some motions for adjusting the position.
        shownOffset = new com.talvotor.musicstudio3.graphics.Motion();
        // shownOffset gets velocity minus the bar height and rotation 0; hiddenOffset copies it
        // and swaps the two, so the pair share type and scale and differ only in those fields.
        shownOffset.type = com.talvotor.musicstudio3.graphics.Kinds.SLIDE;
        shownOffset.scale = 0.2f;
        shownOffset.active = false;
        shownOffset.originX = 0;
        shownOffset.velocity = -bottomBar.size.height;
        shownOffset.originY = 0;
        shownOffset.rotation = 0;

        hiddenOffset = new com.talvotor.musicstudio3.graphics.Motion(shownOffset);
        hiddenOffset.velocity = 0;
        hiddenOffset.rotation = -bottomBar.size.height;


        // Piano roll group
        pianoRollGroup = host.layoutScale.addNode(30);
        // Hidden until setActive(true); it holds the roll view and the add-bar button.
        pianoRollGroup.setVisible(false);

        pianoRollView = new PianoRollView(host, screen);
        // The alias fields and placeholder sprites are set straight after the roll exists, so no
        // field of this class stays null once the constructor returns.
        studio = host; ruler = screen; roll = pianoRollView;
        eraseButton = unplaced(); transposeButton = unplaced(); showAllButton = unplaced(); showVelocityButton = unplaced(); snapButton = unplaced();
        pianoRollView.zOrder = 20;
        pianoRollView.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        // Height is the screen minus the top bar, track bar and bottom bar heights; with a 1920
        // screen and bars of 120, 100 and 140 the roll gets 1560.
        pianoRollView.setSize(new com.talvotor.musicstudio3.graphics.Size(
                host.layoutScale.screenSize.width,
                host.layoutScale.screenSize.height - Dimens.value(DimenIds.TOP_BAR_HEIGHT) - Dimens.value(DimenIds.TRACK_BAR_HEIGHT) - bottomBar.size.height));
        pianoRollView.setPosition(new com.talvotor.musicstudio3.graphics.Point(
                0, bottomBar.size.height));
        pianoRollView.labelTexture = host.layoutScale.canvas.texture(DrawableIds.pianoroll_keyboard);
        pianoRollView.noteTexture = host.layoutScale.canvas.texture(DrawableIds.pianoroll_noterect);
        // Gutter width is also the width of scrollRegion and the inset that scrollAndMoveNote
        // removes from its scroll zone.
        pianoRollView.gutterWidth = Dimens.value(DimenIds.KEYBOARD_WIDTH);

        //Selection label
        PianoRollView view = this.pianoRollView;
        com.talvotor.musicstudio3.graphics.render.Font font = host.layoutScale.font("mediumFont");
        // The view may already own a label; it is released before a new one replaces it.
        if (view.labels != null)
            view.labels.release();
        view.labels = new com.talvotor.musicstudio3.graphics.widgets.Label(view.clock, view.bufferTracker, view.renderer, font);
        view.labels.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        view.labels.textAlign = Paint.Align.LEFT;
        view.labels.setSize(Dimens.rect(DimenIds.SELECTION_LABEL).size);
        view.labels.setColor(com.talvotor.musicstudio3.graphics.Painter.fromRgb(0));

        pianoRollGroup.add(this.pianoRollView);

        // Add bar button
        addBarButton = pianoRollGroup.addSprite(21, DrawableIds.btn_addbar);
        addBarButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        addBarButton.setSize(Dimens.rect(DimenIds.ADD_BAR_BUTTON).size);
        // Size is set twice: first from the ADD_BAR_BUTTON rect, then shortened by ADD_BAR_INSET
        // with the width kept.
        addBarButton.setSize(new com.talvotor.musicstudio3.graphics.Size(addBarButton.size.width, addBarButton.size.height - Dimens.value(DimenIds.ADD_BAR_INSET)));
        addBarButton.setPosition(new com.talvotor.musicstudio3.graphics.Point(Dimens.rect(DimenIds.ADD_BAR_BUTTON).position.x, Dimens.rect(DimenIds.ADD_BAR_BUTTON).position.y));

        // Raised once the roll group is built, before the scroll region and tips that read the
        // roll's bounds.
        initialized = true;

        // The keyboard strip on the left is used for scrolling and zooming the keys.
        scrollRegion = new com.talvotor.musicstudio3.graphics.Rect(0, this.pianoRollView.bounds().position.y,
                this.pianoRollView.gutterWidth, this.pianoRollView.bounds().size.height);

        //help popups
        dragTipGroup = host.layoutScale.addNode(80);
        // Each tip group starts at alpha 0; setMode fades it to full, so a group's alpha doubles
        // as its shown state.
        dragTipGroup.setAlpha(0);

        com.talvotor.musicstudio3.graphics.widgets.Sprite dragTipBackground = dragTipGroup.addSprite(20, DrawableIds.tip_board_m);
        dragTipBackground.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        dragTipBackground.setPosition(Dimens.rect(DimenIds.DRAG_TIP_BOARD).position);
        dragTipBackground.setSize(Dimens.rect(DimenIds.DRAG_TIP_BOARD).size);
        dragTipBackground.setAlpha(0.8f);

        com.talvotor.musicstudio3.graphics.widgets.Sprite dragTipIcon = dragTipGroup.addSprite(20, DrawableIds.tracks_move_xy);
        dragTipIcon.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        dragTipIcon.setPosition(Dimens.rect(DimenIds.DRAG_TIP_ICON).position);
        dragTipIcon.setSize(Dimens.rect(DimenIds.DRAG_TIP_ICON).size);

        com.talvotor.musicstudio3.graphics.widgets.Label dragTipLabel = dragTipGroup.addLabel(30, host.layoutScale.font("mediumFont"));
        dragTipLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        dragTipLabel.setPosition(Dimens.rect(DimenIds.DRAG_TIP_TEXT).position);
        dragTipLabel.setSize(Dimens.rect(DimenIds.DRAG_TIP_TEXT).size);
        dragTipLabel.textAlign = Paint.Align.LEFT;
        dragTipLabel.padding = 0;
        dragTipLabel.setText("Drag the selection");

        lengthTipGroup = host.layoutScale.addNode(80);
        lengthTipGroup.setAlpha(0);

        com.talvotor.musicstudio3.graphics.widgets.Sprite lengthTipBackground = lengthTipGroup.addSprite(20, DrawableIds.tip_board_m);
        lengthTipBackground.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        lengthTipBackground.setPosition(Dimens.rect(DimenIds.LENGTH_TIP_BOARD).position);
        lengthTipBackground.setSize(Dimens.rect(DimenIds.LENGTH_TIP_BOARD).size);
        lengthTipBackground.setAlpha(0.8f);

        com.talvotor.musicstudio3.graphics.widgets.Sprite lengthTipIcon = lengthTipGroup.addSprite(20, DrawableIds.tip_slide);
        lengthTipIcon.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        lengthTipIcon.setPosition(Dimens.rect(DimenIds.LENGTH_TIP_ICON).position);
        lengthTipIcon.setSize(Dimens.rect(DimenIds.LENGTH_TIP_ICON).size);

        com.talvotor.musicstudio3.graphics.widgets.Label lengthTipLabel = lengthTipGroup.addLabel(30, host.layoutScale.font("mediumFont"));
        lengthTipLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        lengthTipLabel.setPosition(Dimens.rect(DimenIds.LENGTH_TIP_TEXT).position);
        lengthTipLabel.setSize(Dimens.rect(DimenIds.LENGTH_TIP_TEXT).size);
        lengthTipLabel.textAlign = Paint.Align.LEFT;
        lengthTipLabel.padding = 0;
        lengthTipLabel.setText("Change the length");

        volumeTipGroup = host.layoutScale.addNode(80);
        volumeTipGroup.setAlpha(0);

        com.talvotor.musicstudio3.graphics.widgets.Sprite volumeTipBackground = volumeTipGroup.addSprite(20, DrawableIds.tip_board_m);
        volumeTipBackground.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        volumeTipBackground.setPosition(Dimens.rect(DimenIds.VOLUME_TIP_BOARD).position);
        volumeTipBackground.setSize(Dimens.rect(DimenIds.VOLUME_TIP_BOARD).size);
        volumeTipBackground.setAlpha(0.8f);

        com.talvotor.musicstudio3.graphics.widgets.Sprite volumeTipIcon = volumeTipGroup.addSprite(20, DrawableIds.tracks_move_vert);
        volumeTipIcon.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        volumeTipIcon.setPosition(Dimens.rect(DimenIds.VOLUME_TIP_ICON).position);
        volumeTipIcon.setSize(Dimens.rect(DimenIds.VOLUME_TIP_ICON).size);

        com.talvotor.musicstudio3.graphics.widgets.Label volumeTipLabel = volumeTipGroup.addLabel(30, host.layoutScale.font("mediumFont"));
        volumeTipLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        volumeTipLabel.setPosition(Dimens.rect(DimenIds.VOLUME_TIP_TEXT).position);
        volumeTipLabel.setSize(Dimens.rect(DimenIds.VOLUME_TIP_TEXT).size);
        volumeTipLabel.textAlign = Paint.Align.LEFT;
        volumeTipLabel.padding = 0;
        volumeTipLabel.setText("Change the volume");

        confirmGroup = host.layoutScale.addNode(80);
        confirmGroup.setAlpha(0);

        // In VOLUME mode handleTouch checks this button's bounds before anything else, so a press
        // there commits even where it overlaps other controls.
        confirmButton = confirmGroup.addButton(30, Layout.TEXT_BUTTON - 1, null);
        confirmButton.setPosition(Dimens.rect(DimenIds.VOLUME_OK_BUTTON).position);
        confirmButton.setSize(Dimens.rect(DimenIds.VOLUME_OK_BUTTON).size);
        confirmButton.textScale = 1.4f;

        // The same label is used for the volume confirm button and the note toolbar's done button.
        final String okString = "OK";
        confirmButton.setFont(host.layoutScale.font("mediumFont"));
        confirmButton.setText(okString);
        confirmButton.setColor(com.talvotor.musicstudio3.graphics.Painter.fromRgb(0x2c3f4c));


        //edit mode toolbar
        noteToolbarGroup = host.layoutScale.addNode(71);
        // Placed and sized like the main toolbar; showNoteToolbar and hideNoteToolbar swap the two
        // with the same motions.
        noteToolbarGroup.setAlpha(0);

        noteBarBackground = noteToolbarGroup.addSprite(20, DrawableIds.menu_bottom);
        noteBarBackground.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        noteBarBackground.setPosition(new com.talvotor.musicstudio3.graphics.Point(0, 0));
        noteBarBackground.setSize(Dimens.size(DimenIds.BOTTOM_BAR));
        noteBarBackground.tiled = true;

        com.talvotor.musicstudio3.graphics.widgets.Sprite noteBarShadow = noteToolbarGroup.addSprite(19, DrawableIds.shadow);
        noteBarShadow.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        noteBarShadow.setPosition(new com.talvotor.musicstudio3.graphics.Point(0, noteBarBackground.size.height));
        noteBarShadow.setSize(Dimens.size(DimenIds.BOTTOM_SHADOW));
        noteBarShadow.setAlpha(0.5f);
        noteBarShadow.setRotation(180);

        offButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_off_0, DrawableIds.btn_off_1);
        offButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        offButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        offButton.setPosition(Dimens.position(DimenIds.OFF_POS));

        lockXButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_lockx_0, DrawableIds.btn_lockx_1);
        lockXButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        lockXButton.setSize(Dimens.size(DimenIds.LOCK_X_BUTTON));
        lockXButton.setPosition(Dimens.position(DimenIds.LOCK_X_POS));

        lockYButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_locky_0, DrawableIds.btn_locky_1);
        lockYButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        lockYButton.setSize(Dimens.size(DimenIds.LOCK_Y_BUTTON));
        lockYButton.setPosition(Dimens.position(DimenIds.LOCK_Y_POS));

        wholeNoteButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_notes1_0, DrawableIds.btn_notes1_1);
        wholeNoteButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        wholeNoteButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        wholeNoteButton.setPosition(Dimens.position(DimenIds.NOTES_1_POS));

        halfNoteButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_notes2_0, DrawableIds.btn_notes2_1);
        halfNoteButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        halfNoteButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        halfNoteButton.setPosition(Dimens.position(DimenIds.NOTES_2_POS));

        quarterNoteButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_notes4_0, DrawableIds.btn_notes4_1);
        quarterNoteButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        quarterNoteButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        quarterNoteButton.setPosition(Dimens.position(DimenIds.NOTES_4_POS));

        eighthNoteButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_notes8_0, DrawableIds.btn_notes8_1);
        eighthNoteButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        eighthNoteButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        eighthNoteButton.setPosition(Dimens.position(DimenIds.NOTES_8_POS));

        sixteenthNoteButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_notes16_0, DrawableIds.btn_notes16_1);
        sixteenthNoteButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        sixteenthNoteButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        sixteenthNoteButton.setPosition(Dimens.position(DimenIds.NOTES_16_POS));

        thirtySecondNoteButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_notes32_0, DrawableIds.btn_notes32_1);
        thirtySecondNoteButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        thirtySecondNoteButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        thirtySecondNoteButton.setPosition(Dimens.position(DimenIds.NOTES_32_POS));

        sixtyFourthNoteButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_notes64_0, DrawableIds.btn_notes64_1);
        sixtyFourthNoteButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_LEFT);
        sixtyFourthNoteButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        sixtyFourthNoteButton.setPosition(Dimens.position(DimenIds.NOTES_64_POS));

        dottedButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_notesdotted_0, DrawableIds.btn_notesdotted_1);
        dottedButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_RIGHT);
        dottedButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        dottedButton.setPosition(Dimens.position(DimenIds.DOTTED_POS));

        quantizeButton = noteToolbarGroup.addSprite(30, DrawableIds.btn_quant_s_0, DrawableIds.btn_quant_s_1, DrawableIds.btn_quant_s_1);
        quantizeButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_RIGHT);
        quantizeButton.setSize(Dimens.size(DimenIds.TOOLBAR_BUTTON));
        quantizeButton.setPosition(Dimens.position(DimenIds.QUANTIZE_SNAP_POS));

        // Positioned from the TOOLBAR_OK_BUTTON rect but sized from TOOLBAR_BUTTON, so it matches
        // the icon buttons.
        doneButton = noteToolbarGroup.addButton(30, Layout.TEXT_BUTTON - 1, null);
        doneButton.setPosition(Dimens.rect(DimenIds.TOOLBAR_OK_BUTTON).position);
        doneButton.setSize(Dimens.rect(DimenIds.TOOLBAR_BUTTON).size);
        doneButton.textScale = 1.0f;
        doneButton.setFont(host.layoutScale.font("mediumFont"));
        doneButton.setText(okString);
        doneButton.setColor(com.talvotor.musicstudio3.graphics.Painter.fromRgb(0x2c3f4c));

        // Draw target with its OK button and note label
        filterGroup = host.layoutScale.addNode(80);
        // The filter group holds the draw target, its OK button and the pitch label, and is faded
        // only by the DRAW enter and leave blocks.
        filterGroup.setAlpha(0);

        // Centred, so its position is the exact point updateSelectionPosition computes for the
        // note and commitNewNote reads back.
        filterTarget = filterGroup.addSprite(30, DrawableIds.effects_filter_target);
        filterTarget.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.CENTER);
        filterTarget.setSize(Dimens.size(DimenIds.DRAW_TARGET));

        filterOkButton = filterGroup.addSprite(30, DrawableIds.btn_note_draw_ok);
        filterOkButton.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.CENTER);
        filterOkButton.setSize(Dimens.size(DimenIds.DRAW_OK_BUTTON));

        // updateSelectionPosition sets the text only while exactly one note is selected; otherwise
        // the label keeps its last note name.
        filterLabel = filterGroup.addLabel(30, host.layoutScale.font("largeFont"));
        filterLabel.setAlignment(com.talvotor.musicstudio3.graphics.Alignment.TOP_CENTER);
        filterLabel.setSize(Dimens.size(DimenIds.DRAW_NOTE_LABEL));
        filterLabel.textAlign = Paint.Align.CENTER;
        filterLabel.setColor(com.talvotor.musicstudio3.graphics.Painter.fromRgb(0xdcdcdc));
        filterLabel.setAlpha(0.5f);
    }

    /** Opens or closes the piano roll editor.
     * When opening, the visible key range is fitted to the selected track's notes. */
    public final void setActive(boolean active)
    {
        // A repeated call returns here, so the key range is fitted only on a real open.
        if (this.active == active)
            return;
        this.active = active;

        //center notes when opening the editor
        if (active)
        {
            // The sequence is assigned before setMode runs below, because setMode and its helpers
            // read pianoRollView.sequence.
            Track sequence = host.song.selectedTrack();
            pianoRollView.sequence = sequence;

            // The reachable range covers both the notes and the instrument's own range; maxKey is
            // one past the highest key. Notes at 60..67 with a source range of 36..96 give minKey
            // 36 and maxKey 97.
            pianoRollView.minKey = Math.min(sequence.lowestPitch(), sequence.source.lowNote);
            pianoRollView.maxKey = Math.max(sequence.highestPitch(), sequence.source.highNote) + 1;

            int pianoMin, pianoMax;
            // The visible range pads the notes by two keys each side, with the low end never below
            // 0; an empty track falls back to keys 24 to 48.
            if (!sequence.notes.isEmpty())
            {
                pianoMin = Math.max(0, sequence.lowestPitch() - 2);
                pianoMax = sequence.highestPitch() + 2;
            }
            else
            {
                pianoMin = 2 * 12;
                pianoMax = 4 * 12;
            }
            // Pulls the padded range back inside minKey and maxKey.
            pianoMin = (pianoMin >= pianoRollView.minKey) ? pianoMin : pianoRollView.minKey;
            pianoMax = (pianoMax <= pianoRollView.maxKey) ? pianoMax : pianoRollView.maxKey;
            // A range narrower than MIN_VISIBLE_KEYS is widened equally on both sides. With a
            // minimum of 12 and a range of 58..64, padding is (12 - 64 + 58) / 2 = 3, giving
            // 55..67, with the top also held to at most MAX_VISIBLE_KEYS above the new bottom.
            if (pianoMax - pianoMin < Dimens.value(DimenIds.MIN_VISIBLE_KEYS))
            {
                int padding = (int)((Dimens.value(DimenIds.MIN_VISIBLE_KEYS) - pianoMax + pianoMin) / 2.f);
                pianoRollView.setTargetMinKey(pianoMin - padding);
                pianoRollView.setTargetMaxKey(Math.min(pianoMax + padding, pianoRollView.targetMinKey + Dimens.value(DimenIds.MAX_VISIBLE_KEYS)));
            }
            else
            {
                pianoRollView.setTargetMinKey(pianoMin);
                // Otherwise the top stays at pianoMax but is clamped to lie between
                // MIN_VISIBLE_KEYS and MAX_VISIBLE_KEYS above the bottom.
                pianoRollView.setTargetMaxKey(com.talvotor.musicstudio3.graphics.MathUtils.clamp(pianoRollView.targetMinKey + Dimens.value(DimenIds.MIN_VISIBLE_KEYS), pianoMax, pianoRollView.targetMinKey + Dimens.value(DimenIds.MAX_VISIBLE_KEYS)));

            }
            // The shown range jumps to the target at once, so the editor opens already fitted
            // instead of easing in.
            pianoRollView.setViewMinKey(pianoRollView.targetMinKey);
            pianoRollView.setViewMaxKey(pianoRollView.targetMaxKey);
        }

        // Returns the editor to SELECT on both open and close, with modeChanging suppressing the
        // autosave and reschedule of whatever mode is being left.
        modeChanging = true;
        setMode(EditMode.SELECT);
        modeChanging = false;

        mainGroup.setVisible(active);
        pianoRollGroup.setVisible(active);
        // Every group is snapped to the end of its fade or slide, so no animation begun by setMode
        // is still running when the editor appears or vanishes.
        mainGroup.finishAnimation();
        noteToolbarGroup.finishAnimation();
        addBarButton.finishAnimation();
        filterGroup.finishAnimation();
        dragTipGroup.finishAnimation();
        lengthTipGroup.finishAnimation();
        volumeTipGroup.finishAnimation();
        confirmGroup.finishAnimation();

        // Opening requests an undo snapshot, a layout pass and a UI refresh; closing calls
        // finishEditing on the sequence last shown, which setMode(SELECT) above has already left.
        if (active)
        {
            pianoRollView.enabled = true;
            host.undoDirty = true;
            host.layoutChanged = true;
            host.uiRefreshNeeded = true;
        }
        else
            pianoRollView.sequence.finishEditing();

        // Set on both open and close, as the other paths here do after finishing an animation at
        // once.
        host.layoutScale.enabled = true;
    }

    /** Animates the piano roll editor controls onto and off of the screen. */
    public final void setMainGroupShown(boolean shown)
    {
        // Any running animation is stopped first, so a fade and slide begin from the current state
        // rather than being stacked on an earlier one.
        if (shown)
        {
            mainGroup.stopAnimation();
            mainGroup.fadeIn(0.2f);
            mainGroup.animate(shownOffset);
        }
        else
        {
            mainGroup.stopAnimation();
            mainGroup.fadeOut(0.2f);
            mainGroup.animate(hiddenOffset);
        }

        // Animation is skipped when animations are off, or when the song is playing and
        // animateWhilePlaying is off; finishAnimation then jumps straight to the end state. Every
        // fade in this class repeats this test.
        if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
        {
            mainGroup.finishAnimation();
            host.layoutScale.enabled = true;
        }
    }

    /**
     * Runs the leave block of the old mode and the enter block of the new one, in the order MOVE,
     * DRAW, LENGTH, VOLUME; when switching between two of these, the later block's toolbar call is
     * the one that takes effect. MOVE, LENGTH and VOLUME are refused while nothing is selected.
     */
    public final void setMode(int mode)
    {
        if ((mode == EditMode.MOVE || mode == EditMode.LENGTH || mode == EditMode.VOLUME)
                && pianoRollView.sequence.selectedNoteCount == 0)
            return;

        // Releases the touch that caused the change, so it does not carry on as a drag in the new
        // mode.
        host.appInfo.releaseTouch(host.appInfo.touch.id);

        int oldMode = this.mode;
        this.mode = mode;

        // While playing, the editing modes stop the view from following the playhead, so the notes
        // under the finger stay still.
        if (host.playing &&
                (this.mode == EditMode.MOVE || this.mode == EditMode.DRAW ||
                        this.mode == EditMode.LENGTH || this.mode == EditMode.VOLUME))
            host.followPlayhead = false;

        if (oldMode != EditMode.MOVE && this.mode == EditMode.MOVE)
        {
            // The grid setting chosen with the note buttons carries into the move: any division
            // above zero turns snapping on.
            quantizeOn = quantizeDivision > 0;

            // The undo point is taken before anything moves; stopPreview then plays the first
            // selected note as feedback.
            host.pushUndo(UndoAction.MOVE, (int) host.song.selectedTrackId());
            markViewDirty();
            stopPreview();

            // Show the off and lock buttons instead of the length options.
            sixtyFourthNoteButton.setVisible(false);
            // MOVE shows the off and lock buttons in place of the 64th, quantize and dotted
            // buttons.
            quantizeButton.setVisible(false);
            dottedButton.setVisible(false);
            offButton.setVisible(true);
            lockXButton.setVisible(true);
            lockYButton.setVisible(true);

            showNoteToolbar();

            dragTipGroup.stopAnimation();
            dragTipGroup.fadeIn(0.1f);
            if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
                dragTipGroup.finishAnimation();
        }
        else if (oldMode == EditMode.MOVE && this.mode != EditMode.MOVE)
        {
            // Leaving MOVE saves and reschedules playback unless setActive is driving the change.
            if (!modeChanging)
            {
                host.autosave();
                if (!host.scheduleSuspended)
                    host.reschedule();
            }

            hideNoteToolbar();

            dragTipGroup.stopAnimation();
            dragTipGroup.fadeOut(0.1f);
            if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
                dragTipGroup.finishAnimation();
        }

        // Unlike the other modes, DRAW pushes a whole-song undo point instead of one keyed by the
        // track id.
        if (oldMode != EditMode.DRAW && this.mode == EditMode.DRAW)
        {
            // Save the state.
            host.pushSongUndo(UndoAction.DRAW);

            // We haven't added any notes yet.
            stepCount = 0;
            // Drawing starts with no locks, no dotted length and the hold counter cleared; a
            // division of 0 becomes 4, which gives notes of one beat (ticksPerBeat * 4 / 4).
            holdFrames = 0;
            markedOn = false;
            fromCursor = false;
            dottedNotes = false;
            lockX = lockY = false;
            if (quantizeDivision == 0)
                quantizeDivision = 4;

            // The time axis enters editing and is fitted to view before the first note is placed.
            screen.setEditing(true);
            screen.fitView();

            // Show highlights on the new note.
            pianoRollView.highlightSelected = true;

            // Put the draw target in the middle of the screen and add a note there.
            selectionPoint = new com.talvotor.musicstudio3.graphics.Point(host.layoutScale.screenSize.width * 0.5f, host.layoutScale.screenSize.height * 0.5f);
            // This first note is not counted in stepCount here; the OK button or a drag of the target
            // counts it when it keeps it.
            commitNewNote();

            // By this point mode is already DRAW, so the commitNewNote call just above created a
            // note at the screen centre with fromCursor false, taking its pitch and tick from
            // selectionPoint and moving the target onto it.
            skipRefresh = false;

            markViewDirty();

            // If snapping stayed on from an earlier move, the new note is quantized and the bounds
            // and target are refreshed to its snapped place.
            if (quantizeOn && quantizeDivision > 0)
            {
                pianoRollView.sequence.quantize(quantizeDivision, false, 1.0f);
                startTick = pianoRollView.sequence.firstSelected().start;
                endTick = pianoRollView.sequence.lastSelected().start;
                updateSelectionPosition();
            }


            // Show the length options instead of the off and lock buttons.
            sixtyFourthNoteButton.setVisible(true);
            quantizeButton.setVisible(true);
            dottedButton.setVisible(true);
            offButton.setVisible(false);
            lockXButton.setVisible(false);
            lockYButton.setVisible(false);

            // The note toolbar replaces the main one and the new note is auditioned before the
            // draw target fades in.
            showNoteToolbar();
            stopPreview();

            filterGroup.stopAnimation();
            filterGroup.fadeIn(0.1f);
            if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
                filterGroup.finishAnimation();
        }
        else if (oldMode == EditMode.DRAW && this.mode != EditMode.DRAW)
        {
            // Clean up if the user entered nothing at all.
            if (stepCount == 0)
                host.discardRedo();
            else
                host.setUndoLabel(stepCount);

            // Whatever is still selected when DRAW ends is deleted and the selection cleared,
            // after the undo label or redo discard above has been decided from stepCount.
            if (pianoRollView.sequence != null)
            {
                pianoRollView.sequence.deleteSelected();
                pianoRollView.sequence.clearSelection();
            }

            if (!modeChanging)
            {
                host.autosave();
            }

            // Hide selection highlights.
            pianoRollView.highlightSelected = false;

            hideNoteToolbar();

            filterGroup.stopAnimation();
            filterGroup.fadeOut(0.1f);
            if (!host.settingsChanged.animationsEnabled)
                filterGroup.finishAnimation();
        }

        if (oldMode != EditMode.LENGTH && this.mode == EditMode.LENGTH)
        {
            // Reset attributes to default.
            quantizeDivision = 0;
            // LENGTH starts with no division, no dotted lengths and no stretching, so resizing is
            // free until a note button is pressed.
            dottedNotes = false;
            stretchOn = false;

            // Undo point keyed by the selected track id, taken before any resize.
            host.pushUndo(UndoAction.LENGTH, (int) host.song.selectedTrackId());

            // Show the length options instead of the off and lock buttons.
            sixtyFourthNoteButton.setVisible(true);
            quantizeButton.setVisible(true);
            dottedButton.setVisible(true);
            offButton.setVisible(false);
            lockXButton.setVisible(false);
            lockYButton.setVisible(false);

            showNoteToolbar();

            lengthTipGroup.stopAnimation();
            lengthTipGroup.fadeIn(0.1f);
            if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
                lengthTipGroup.finishAnimation();
        }
        else if (oldMode == EditMode.LENGTH && this.mode != EditMode.LENGTH)
        {
            if (!modeChanging)
            {
                host.autosave();
            }

            hideNoteToolbar();

            lengthTipGroup.stopAnimation();
            lengthTipGroup.fadeOut(0.1f);
            if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
                lengthTipGroup.finishAnimation();
        }

        // Shows the first selected note's velocity on the status display; writes to statusText
        // hold its lock, as every write in this class does, and showPosition is turned off so the
        // status text appears instead of the song position.
        if (oldMode != EditMode.VOLUME && this.mode == EditMode.VOLUME)
        {
            host.pushUndo(UndoAction.VOLUME, (int) host.song.selectedTrackId());

            // Show the velocity of the selected note.
            synchronized (host.statusText)
            {
                host.statusText.delete(0, host.statusText.length());
                host.statusText.insert(0, pianoRollView.sequence.firstSelected().velocity);
            }

            host.showPosition = false;
            host.lcdDirty = true;
            // The selected note is auditioned at its current velocity before the tip and the OK
            // button fade in.
            stopPreview();

            volumeTipGroup.stopAnimation();
            volumeTipGroup.fadeIn(0.1f);
            confirmGroup.stopAnimation();
            confirmGroup.fadeIn(0.1f);
            if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
            {
                volumeTipGroup.finishAnimation();
                confirmGroup.finishAnimation();
            }
        }
        else if (oldMode == EditMode.VOLUME && this.mode != EditMode.VOLUME)
        {
            if (!modeChanging)
                host.autosave();

            volumeTipGroup.stopAnimation();
            volumeTipGroup.fadeOut(0.1f);
            confirmGroup.stopAnimation();
            confirmGroup.fadeOut(0.1f);
            if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
            {
                volumeTipGroup.finishAnimation();
                confirmGroup.finishAnimation();
            }
        }

        // DRAW and MOVE both start with fresh selection bounds, since moves are applied as deltas
        // from these cached values.
        if (this.mode == EditMode.DRAW || this.mode == EditMode.MOVE)
        {
            startTick = pianoRollView.sequence.firstSelected().start;
            endTick = pianoRollView.sequence.lastSelected().start;
            startPitch = pianoRollView.sequence.lowestSelectedPitch();
            endPitch = pianoRollView.sequence.highestSelectedPitch();
        }

        // Any mode other than MOVE returns the duplicate button to its normal frame, ending the
        // pending duplicate that handleTouch began.
        if (this.mode != EditMode.MOVE)
            duplicateButton.setFrame(ButtonFrame.NORMAL - 1);

        // Modes that do not edit positions or velocity bring the song position display back.
        if (this.mode != EditMode.MOVE && this.mode != EditMode.DRAW &&
                this.mode != EditMode.VOLUME)
        {
            host.showPosition = true;
            host.uiRefreshNeeded = true;
        }

        // Flags the editor view for redraw at slot ViewIds.EDITOR - 1 of host.dirtyViews, the same
        // slot used throughout this class.
        host.dirtyViews[ViewIds.EDITOR - 1] = true;
    }

    /** Moves the selected note to the draw target's position. */
    public final synchronized void moveSelectedNote()
    {
        // Acts only in DRAW mode with at most one note selected; the method is synchronized on
        // this editor and not on host.editLock.
        if (mode != EditMode.DRAW || pianoRollView.sequence.selectedNoteCount > 1)
            return;

        skipRefresh = false;
        pendingPreview = true;

        // A draw target outside the roll's content area is first brought to the centre of that
        // area, and updateSelectionPosition then moves the note into view, so the note is not
        // moved to the off-screen point.
        if (!pianoRollView.contentRect.contains(selectionPoint))
        {
            // The draw target was off-screen: put it in the middle of the view.
            selectionPoint = new com.talvotor.musicstudio3.graphics.Point(
                    pianoRollView.contentRect.position.x + pianoRollView.contentRect.size.width * 0.5f,
                    pianoRollView.contentRect.position.y + pianoRollView.contentRect.size.height * 0.5f);
            filterTarget.setPosition(selectionPoint);

            pendingPreview = false;
            updateSelectionPosition();
        }
        else
        {
            // Move the selected note to the target position.
            final float x = selectionPoint.x - screen.position.x;
            // The note moves by the gap between the tick under the target and startTick: a target
            // over tick 1440 with startTick 960 gives dTime 480, and both bounds shift by the same
            // amount.
            long newTime = screen.tickAt(x), dTime = newTime - startTick;
            pianoRollView.sequence.moveSelected(dTime);
            startTick += dTime;
            endTick += dTime;

            // Pitch follows the same pattern: the key under the target minus startPitch is applied
            // by transposeSelected, and the pitch bounds shift with it.
            int newPitch = pianoRollView.keyAt(selectionPoint.y);
            int dPitch = newPitch - startPitch;
            pianoRollView.sequence.transposeSelected(dPitch);
            startPitch += dPitch;
            endPitch += dPitch;

            pendingPreview = false;
        }
    }

    /** Moves the draw target, its OK button and its label to the selected note. */
    private synchronized void updateSelectionPosition()
    {
        // Reused three times below as a scratch point for the target, the OK button and the label,
        // so each widget's setPosition is called before the point is changed again.
        com.talvotor.musicstudio3.graphics.Point position = new com.talvotor.musicstudio3.graphics.Point();

        pendingPreview = true;

        // Only the first selected note is placed; with several selected, the target follows that
        // one.
        Note note = pianoRollView.sequence.firstSelected();

        // If the selected note is off-screen, bring it into view.
        final long extraBeats = 1;
        // A note outside the view's ticks or the target key range is pulled just inside before the
        // target is placed on it.
        if (note != null &&
                ((note.start < screen.viewStart ||
                        note.start > screen.viewEnd) ||
                        (note.pitch < pianoRollView.targetMinKey ||
                                note.pitch > pianoRollView.targetMaxKey)))
        {
            // A note before the view moves to one tick after viewStart and a note after it to one
            // tick before viewEnd, since extraBeats is added to a tick value.
            long time = note.start;
            if (note.start < screen.viewStart)
                time = screen.viewStart + extraBeats;
            else if (note.start > screen.viewEnd)
                time = screen.viewEnd - extraBeats;
            // moveNote returns the note to use from now on, so the local is replaced and checked
            // for null again.
            if (time != note.start)
                note = pianoRollView.sequence.moveNote(note, time);

            if (note != null)
            {
                // Pitch is clamped into the target key range by writing the field directly, and
                // all four bounds are reset to this single note.
                if (note.pitch < pianoRollView.targetMinKey)
                    note.pitch = (int)pianoRollView.targetMinKey;
                else if (note.pitch > pianoRollView.targetMaxKey)
                    note.pitch = (int)pianoRollView.targetMaxKey;
                startTick = note.start;
                endTick = note.start;
                startPitch = note.pitch;
                endPitch = note.pitch;
            }
        }

        if (note != null)
        {
            // Move the draw target to the note's position.
            position.x = screen.position.x + screen.xAt(note.start);
            // The target's y is the roll's top plus the note's row offset within the key strip.
            float viewTop = pianoRollView.bounds().position.y;
            PianoRollView view = pianoRollView;
            int pitch = note.pitch;
            float nudge;
            // Pitches of 85 and above take no offset and do not index keyOffsets; lower pitches
            // refresh the offsets if marked dirty and aim at the middle of the key's row, so a key
            // at offset 200 with rows 20 high lands at 210.
            if (pitch >= 85)
                nudge = 0f;
            else
            {
                if (view.keyOffsetsDirty)
                {
                    view.updateKeyOffsets();
                }
                nudge = view.keyOffsets[pitch] + view.keyHeight * 0.5f;
            }
            position.y = viewTop + nudge;

            // Move the OK button and the note label along with it.
            selectionPoint = new com.talvotor.musicstudio3.graphics.Point(position);
            // selectionPoint was just set to a copy of this point, so the later edits to position
            // do not move the target.
            filterTarget.setPosition(position);
            // The OK button sits at DRAW_OK_OFFSET from the target but is kept half its bounds
            // away from the right screen edge and the roll's top: with a 1080 screen and 100-wide
            // bounds its x never exceeds 1030.
            position.x = Math.min(
                    filterTarget.position.x + Dimens.rect(DimenIds.DRAW_OK_OFFSET).position.x,
                    host.layoutScale.screenSize.width - Dimens.size(DimenIds.DRAW_OK_BOUNDS).width * 0.5f);
            position.y = Math.max(
                    pianoRollView.bounds().position.y + Dimens.size(DimenIds.DRAW_OK_BOUNDS).height * 0.5f,
                    filterTarget.position.y + Dimens.rect(DimenIds.DRAW_OK_OFFSET).position.y);
            filterOkButton.setPosition(position);
            // The label's x is limited the same way, while its y simply follows the target by the
            // DRAW_NOTE_LABEL offset.
            position.x = Math.min(
                    filterTarget.position.x + Dimens.rect(DimenIds.DRAW_NOTE_LABEL).position.x,
                    host.layoutScale.screenSize.width - Dimens.size(DimenIds.DRAW_NOTE_LABEL).width * 0.5f);
            position.y = filterTarget.position.y + Dimens.rect(DimenIds.DRAW_NOTE_LABEL).position.y;
            filterLabel.setPosition(position);

            if (pianoRollView.sequence.selectedNoteCount == 1)
            {
                filterLabel.setText(host.songStore.noteName(pianoRollView.sequence.firstSelected().pitch));
            }
        }

        pendingPreview = false;
    }

    /** Requests a refresh of the editor views. */
    private void markViewDirty()
    {
        // With nothing selected the song position display comes back; either way the editor view
        // is flagged for redraw.
        if (pianoRollView.sequence.selectedNoteCount == 0)
        {
            host.showPosition = true;
            host.uiRefreshNeeded = true;
        }
        else
        {
            int count = pianoRollView.sequence.selectedNoteCount;
        }

        host.dirtyViews[ViewIds.EDITOR - 1] = true;
    }

    /** Stops the sounding sources and previews the first selected note. */
    final void stopPreview()
    {
        // Nothing is auditioned while the song plays; during playback edits reach the audio
        // through reschedule calls elsewhere.
        if (!host.playing && pianoRollView.sequence != null)
        {
            // A source that is not silent is rescheduled with keepPlayback and keepVoices raised
            // only for the length of the call, then both flags are lowered again.
            if (!pianoRollView.sequence.source.isSilent())
            {
                host.keepPlayback = true;
                host.keepVoices = true;
                host.reschedule();
                host.keepPlayback = false;
                host.keepVoices = false;
            }

            Jni.Xound xoundWrapper = Jni.Xound.getInstance();
            // Stops every sounding source at once before the preview, so an earlier preview does
            // not overlap the new one.
            xoundWrapper.player.stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll, 9999, Constants.kSourceIdAll, Constants.Urgency.StopNow);

            // Play the selected note.
            if (pianoRollView.sequence.selectedNoteCount > 0)
            {
                Note note = pianoRollView.sequence.firstSelected();
                // Velocity is scaled by 0.007874 into the preview level, so velocity 127 gives
                // about 1.0 and 64 about 0.5.
                host.audioEngine.previewNote(note.pitch, note.velocity * 0.007874F, pianoRollView.sequence, 0.5f);
            }
        }
    }

    /** Shows the note toolbar and hides the main toolbar. */
    private void showNoteToolbar()
    {
        // Always shows the note toolbar and hides the main group together, so exactly one of the
        // two toolbars is brought in.
        noteToolbarGroup.stopAnimation();
        noteToolbarGroup.fadeIn(0.2f);
        noteToolbarGroup.animate(shownOffset);
        if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
            noteToolbarGroup.finishAnimation();
        setMainGroupShown(false);
    }

    /** Hides the note toolbar and shows the main toolbar. */
    private void hideNoteToolbar()
    {
        // The reverse of showNoteToolbar, with the same animation skip rule.
        noteToolbarGroup.stopAnimation();
        noteToolbarGroup.fadeOut(0.2f);
        noteToolbarGroup.animate(hiddenOffset);
        if (!host.settingsChanged.animationsEnabled || host.playing && !host.settingsChanged.animateWhilePlaying)
            noteToolbarGroup.finishAnimation();
        setMainGroupShown(true);
    }

    /** Adds a note to the line being created.
     * The note's pitch and starting location are determined automatically. */
    private void commitNewNote()
    {
        // Does nothing unless a division is set and the mode is DRAW; setMode guarantees a nonzero
        // division on entering DRAW, but the off button can clear it later.
        if (quantizeDivision != 0 && mode == EditMode.DRAW)
        {
            // All touches are released so no finger keeps dragging the note that is about to be
            // created.
            host.appInfo.releaseTouches();

            synchronized (host.editLock)
            {
                // From the OK button, the new note copies the selected note's position.
                int pitch;
                long tick;
                // From the draw OK button the new note copies the selected note's pitch and start,
                // so pressing OK repeatedly stacks notes at the same spot; otherwise the key and
                // tick under selectionPoint are used.
                if (fromCursor)
                {
                    Note note = pianoRollView.sequence.firstSelected();
                    pitch = note.pitch;
                    tick = note.start;
                }
                else
                {

                    pitch = pianoRollView.keyAt(selectionPoint.y);
                    tick = screen.tickAt(selectionPoint.x - screen.position.x);
                }

                // Length is ticksPerBeat * 4 / quantizeDivision, and dotted notes are 1.5 times as
                // long: 480 ticks per beat with division 8 gives 240, or 360 dotted; integer
                // division rounds down.
                long length = host.song.ticksPerBeat * 4 / quantizeDivision;
                if (dottedNotes)
                    length = length * 3 / 2;
                pianoRollView.sequence.createNote(pitch, tick, length);
                pianoRollView.sequence.updateNotes(true);
                // The drag origin is reset to the target, so the next drag is measured from the
                // new note.
                pianoRollView.dragStart.set(selectionPoint);
                pianoRollView.dragLast.set(selectionPoint);

                // markedOn is cleared so stopPreviewAndCommit does not add the same note again;
                // the target moves onto the new note only when it was not added from the OK
                // button.
                markedOn = false;
                if (!fromCursor)
                    updateSelectionPosition();

                // A source that is not silent is rescheduled with the keep flags raised only for
                // the call, as in stopPreview.
                if (!pianoRollView.sequence.source.isSilent())
                {
                    host.keepPlayback = true;
                    host.keepVoices = true;
                    host.reschedule();
                    host.keepPlayback = false;
                    host.keepVoices = false;
                }
                // stepCount counts notes added with the OK button here; stopPreviewAndCommit counts a
                // dragged note added without it.
                if (fromCursor)
                    ++stepCount;
                // Asks the roll to redraw once the new note is in place.
                pianoRollView.needsRedraw = true;
            }
        }
    }

    /** Move time and pitch simultaneously, scrolling when we're at the edges. */
    private void scrollAndMoveNote()
    {
        // Each call handles one drag event: first any edge scrolling (the outer 3 percent of each
        // side of the roll), then moving the selection by the part of the drag not yet applied,
        // then transposing it, then refreshing the notes.
        int dt;
        boolean scrolling;

        synchronized (host.editLock)
        {
            // The scroll zones exclude the keyboard on the left.
            com.talvotor.musicstudio3.graphics.Rect zone = new com.talvotor.musicstudio3.graphics.Rect(pianoRollView.bounds());
            // The zone skips the keyboard gutter, so a drag that began on the keys scrolls nothing
            // here.
            zone.position.x += pianoRollView.gutterWidth;

            final float scrollLeft = screen.position.x, scrollTop = pianoRollView.bounds().position.y;
            final float scrollRight = screen.bounds().size.width, scrollBottom = pianoRollView.size.height;
            com.talvotor.musicstudio3.graphics.Point pos = new com.talvotor.musicstudio3.graphics.Point(host.appInfo.touch.position);
            final float turnaroundX = 0.97f;
            final float turnaroundValue = 0.03f;

            // A drag that did not begin in the zone does not scroll, but the move and transpose
            // steps below still run.
            if (!zone.contains(host.appInfo.touch.downPosition))
            {
                dt = 0;
                scrolling = false;
            }
            else if (pos.x > turnaroundX * scrollRight + scrollLeft)
            {
                // Near the right edge: scroll forward in time.
                if (screen.viewEnd + host.song.ticksPerBeat <= host.song.length)
                {
                    // Scrolling right needs at least a beat of song left past the view; in MOVE it
                    // stops once the drag has lengthened the song. The step is the number of ticks
                    // in 25 pixels: 1920 ticks per bar over a 200 pixel bar gives 240 ticks per
                    // event.
                    if (mode == EditMode.DRAW || !songExtended)
                    {
                        dt = (int) (25.0f * host.song.ticksPerBar / screen.barWidth);
                        screen.viewStart += (long) dt;
                        screen.viewEnd += (long) dt;
                        // The tracks screen eases its ruler toward the target, which moves along
                        screen.targetStart += dt; screen.targetEnd += dt;
                        scrolling = true;
                    }
                    else
                    {
                        dt = 0;
                        scrolling = true;
                    }
                }
                else if (mode == EditMode.DRAW && !loopExtended)
                {
                    // End of the song reached: add a bar.
                    host.song.setLength(host.song.length + host.song.ticksPerBar);
                    // At the song's end DRAW mode appends one bar; loopExtended blocks another
                    // until the finger leaves the edge zones or a new press begins.
                    loopExtended = true;
                    dt = 0;
                    scrolling = true;
                }
                else
                {
                    dt = 0;
                    scrolling = true;
                }
            }
            else if (pos.x < scrollLeft + scrollRight * turnaroundValue)
            {
                // Near the left edge: scroll backwards in time.
                if (screen.viewStart > 0.0f)
                {
                    // Scrolling left uses the same step but never past tick 0: with viewStart 100
                    // the step is -100.
                    dt = (int) -Math.min(25.0f * host.song.ticksPerBar / screen.barWidth, screen.viewStart);
                    screen.viewStart += (long) dt;
                    screen.viewEnd += (long) dt;
                    screen.targetStart += dt; screen.targetEnd += dt;
                    scrolling = true;
                }
                else
                {
                    dt = 0;
                    scrolling = true;
                }
            }
            else if (pos.y > turnaroundX * scrollBottom + scrollTop)
            {
                // Near one vertical edge: scroll the keys.
                if (pianoRollView.targetMaxKey < pianoRollView.maxKey)
                {
                    // Near the lower-y edge the target key range rises by 0.4 keys per event until
                    // it reaches maxKey.
                    pianoRollView.setTargetMinKey(pianoRollView.targetMinKey + 0.4f);
                    pianoRollView.setTargetMaxKey(pianoRollView.targetMaxKey + 0.4f);
                    dt = 0;
                    scrolling = true;
                }
                else
                {
                    dt = 0;
                    scrolling = true;
                }
            }
            else if (!(pos.y < turnaroundValue * scrollBottom + scrollTop))
            {
                // Away from every edge, nothing scrolls and a later visit to the right edge may
                // add another bar.
                loopExtended = false;
                dt = 0;
                scrolling = false;
            }
            else if (pianoRollView.targetMinKey > pianoRollView.minKey)
            {
                // Near the other vertical edge: scroll the keys the other way.
                pianoRollView.setTargetMinKey(pianoRollView.targetMinKey - 0.4f);
                // Near the opposite edge the key range falls by 0.4 keys per event until it
                // reaches minKey.
                pianoRollView.setTargetMaxKey(pianoRollView.targetMaxKey - 0.4f);
                dt = 0;
                scrolling = true;
            }
            else
            {
                dt = 0;
                scrolling = true;
            }

            // In DRAW mode, while scrolling and on the event where scrolling stops, the drag
            // origin is moved to the finger and the bounds and anchorTick are re-read from the
            // note, which makes the drag amount below zero; the note therefore holds still during
            // the scroll.
            if (mode == EditMode.DRAW && (scrolling || !scrolling && wasScrolling))
            {
                // Keep the drag anchored to the selected note while scrolling.
                pianoRollView.dragStart.set(pos);
                pianoRollView.dragLast.set(pos);
                anchorPitch = pianoRollView.keyAt(pos.y);

                // Reads the first selected note; DRAW keeps one note selected from its first
                // commit onwards.
                Note note = pianoRollView.sequence.firstSelected();
                startPitch = note.pitch;
                endPitch = startPitch;
                startTick = note.start;
                endTick = startTick;
                anchorTick = startTick;

                // Scrolling just stopped: move the note to the draw target.
                if (!scrolling && wasScrolling)
                    moveSelectedNote();
            }
            else if (mode == EditMode.MOVE && dt != 0)
            {
                // Move selected notes.
                anchorTick += (long) dt;
            }

            // Stored before the drag below is applied, so the checks after this point use the new
            // scroll state.
            wasScrolling = scrolling;
            com.talvotor.musicstudio3.graphics.Point p = host.appInfo.touch.position;

            // dragAmount is the tick under the finger minus the tick at the drag start, less what
            // has already been applied (startTick - anchorTick). With anchor 960, a drag start
            // over 1000, the finger over 1200 and startTick already 1100, it is 1200 - 1000 - 1100
            // + 960 = 60.
            long dragStartTick = screen.tickAt(pianoRollView.dragStart.x - screen.position.x);
            long dragAmount = screen.tickAt(p.x - screen.position.x)
                    - dragStartTick
                    - startTick + anchorTick;

            // Pitch change is measured from anchorPitch, which is moved after each transposition,
            // so each event applies only the new part.
            int touchPitch = pianoRollView.keyAt(p.y);
            int dragPitch = touchPitch - anchorPitch;

            if (lockX)
                dragAmount = 0;
            else
            {
                // A finger that moved more than a pixel but rounds to no ticks still moves the
                // notes by one tick in that direction.
                if (dragAmount == 0 && p.x > pianoRollView.dragLast.x + 1.f)
                    dragAmount = 1;
                else if (dragAmount == 0 && p.x < pianoRollView.dragLast.x - 1.f)  //avoid snapping to 0 due to roundoff
                    dragAmount = -1;

                // Snap to the quantize grid.
                if (quantizeOn && quantizeDivision > 0)
                {
                    // Snapping rounds the new start down onto the grid: grid 240, startTick 480
                    // and drag 300 give 300 - (780 % 240) = 240, a start of 720; a drag of 100
                    // gives 100 - 100 = 0. Since startTick + clamped is never negative, the
                    // remainder is never negative.
                    int ts_denom = Math.max(1, host.song.ticksPerBeat * 4 / quantizeDivision);
                    long clamped = Math.max(-startTick, dragAmount);
                    dragAmount = clamped - ((startTick + clamped) % ts_denom);
                }
            }

            if (dragAmount != 0)
            {
                // The move is limited so the first selected note never starts before tick 0.
                long delta = Math.max(-startTick, dragAmount);
                pianoRollView.sequence.moveSelected(delta);
                dirty = true;
                startTick += delta;
                endTick += delta;

                // Lengthen the song if you drag past the end.
                if (endTick > host.song.length)
                {
                    // The song grows to the next bar boundary past endTick: with 1920 ticks per
                    // bar, endTick 2000 gives 3840, and endTick 3840 gives 5760; the view end
                    // follows.
                    long newEnd = endTick + (host.song.ticksPerBar - (endTick % host.song.ticksPerBar));
                    host.song.setLength(newEnd);
                    screen.viewEnd = newEnd;
                    songExtended = true;
                }

                // During playback the track is rescheduled from the current play tick so the moved
                // notes sound in their new place.
                if (host.playing)
                    pianoRollView.sequence.reschedule((long) host.song.playTick);
            }

            // With minKey 36, maxKey 97, selected pitches 40..90 and a drag of +10 keys, the upper
            // limit is 97 - 1 - 90 = 6, so only 6 is applied; anchorPitch still moves to the
            // finger's key.
            if (!lockY && dragPitch != 0)
            {
                // Limits the transposition so the lowest selected pitch stays at or above minKey
                // and the highest below maxKey.
                dragPitch = com.talvotor.musicstudio3.graphics.MathUtils.clamp(pianoRollView.minKey - startPitch, dragPitch, pianoRollView.maxKey - 1 - endPitch);
                pianoRollView.sequence.transposeSelected(dragPitch);
                dirty = true;
                anchorPitch = touchPitch;
                startPitch += dragPitch;
                endPitch += dragPitch;
                skipRefresh = false;
                // Each pitch step auditions the selection and refreshes the position display.
                stopPreview();
                markViewDirty();
            }

            // Outside scrolling, the draw target follows the note it is dragging.
            if (mode == EditMode.DRAW && !wasScrolling)
                updateSelectionPosition();

            // Notes are refreshed only after a change or during a scroll, passing true in DRAW
            // mode.
            if (dirty || wasScrolling)
                pianoRollView.sequence.updateNotes(mode == EditMode.DRAW);

            dirty = false;

            pianoRollView.needsRedraw = true;
        }
    }

    /** Handles a press on one of the note toolbar buttons. */
    private void handleButton(com.talvotor.musicstudio3.graphics.widgets.Sprite sprite)
    {
        // Note buttons set the division by value: whole 1, half 2 up to sixty-fourth 64; the
        // shared steps below then apply it.
        if (sprite == wholeNoteButton)
            quantizeDivision = 1;
        else if (sprite == halfNoteButton)
            quantizeDivision = 2;
        else if (sprite == quarterNoteButton)
            quantizeDivision = 4;
        else if (sprite == eighthNoteButton)
            quantizeDivision = 8;
        else if (sprite == sixteenthNoteButton)
            quantizeDivision = 16;
        else if (sprite == thirtySecondNoteButton)
            quantizeDivision = 32;
        else if (sprite == sixtyFourthNoteButton)
            quantizeDivision = 64;

        // Each special button acts only while visible; the lock buttons return at once, skipping
        // the grid move and length steps below.
        if (offButton.visible && sprite == offButton)
        {
            quantizeDivision = 0;
        }
        else if (lockXButton.visible && sprite == lockXButton)
        {
            lockX = !lockX;
            lockY = false;
            host.dirtyViews[ViewIds.EDITOR - 1] = true;
            return;
        }
        else if (lockYButton.visible && sprite == lockYButton)
        {
            lockY = !lockY;
            lockX = false;
            host.dirtyViews[ViewIds.EDITOR - 1] = true;
            return;
        }
        else if (dottedButton.visible && sprite == dottedButton)
        {
            // Dotted toggling changes only the flag here; the length step at the end applies it to
            // the selection in LENGTH and DRAW.
            dottedNotes = !dottedNotes;
        }
        else if ((mode == EditMode.MOVE || mode == EditMode.DRAW) &&
                quantizeButton.visible && sprite == quantizeButton)
        {
            // In MOVE and DRAW the quantize button toggles snapping, and turning it on quantizes
            // the selection and re-reads the tick bounds.
            quantizeOn = !quantizeOn;
            if (quantizeOn)
            {
                pianoRollView.sequence.quantize(quantizeDivision, false, 1.0f);
                startTick = pianoRollView.sequence.firstSelected().start;
                endTick = pianoRollView.sequence.lastSelected().start;
                updateSelectionPosition();
            }
        }
        else if (mode == EditMode.LENGTH && quantizeButton.visible && sprite == quantizeButton)
        {
            // In LENGTH the same button toggles stretching and always clears dotted lengths.
            stretchOn = !stretchOn;
            dottedNotes = false;

            if (stretchOn)
            {
                if (quantizeDivision == 0)
                {
                    // Pick the note division closest to the selected note's length.
                    Note note = pianoRollView.sequence.firstSelected();
                    // With no division chosen, the smallest power of two that fits the first note
                    // is picked: 480 ticks per beat and a 300-tick note give 1920 / 300 = 6.4,
                    // log2 about 2.68, ceil 3, so division 8; it is clamped to 1..64.
                    quantizeDivision = (int) com.talvotor.musicstudio3.graphics.MathUtils.pow(2.0f, com.talvotor.musicstudio3.graphics.MathUtils.ceil(
                            com.talvotor.musicstudio3.graphics.MathUtils.log2(4.0f * host.song.ticksPerBeat / note.length)));
                    quantizeDivision = com.talvotor.musicstudio3.graphics.MathUtils.clamp(1, quantizeDivision, 64);
                }
                pianoRollView.sequence.snapLengths((float) quantizeDivision);
            }
            else
                quantizeDivision = 0;
        }

        // After any button in MOVE, snapping follows the division, and the selection moves so the
        // first note lands on the nearest grid line.
        if (mode == EditMode.MOVE)
        {
            quantizeOn = quantizeDivision > 0;
            if (quantizeOn && !lockX)
            {
                Note note = pianoRollView.sequence.firstSelected();
                // Offset (positive is forward in time) to the nearest grid position
                int stepLength = Math.max(1, host.song.ticksPerBeat * 4 / quantizeDivision);
                // The distance is the first note's start past the grid line below it; ties go
                // back: step 240 and start 500 give 20, an offset of -20 and a start of 480, and a
                // start of 600 gives 120, also moved back to 480.
                float distance = note.start - com.talvotor.musicstudio3.graphics.MathUtils.floor(note.start / stepLength) * stepLength;
                if (distance != 0)
                {
                    long offset = (long) (distance <= 0.5f * stepLength ? -distance : stepLength - distance);
                    // The snap is skipped when the new start would fall outside the axis's
                    // minTick..maxTick.
                    if (note.start + offset >= screen.minTick &&
                            note.start + offset <= screen.maxTick)
                    {
                        pianoRollView.sequence.moveSelected(offset);
                        pianoRollView.sequence.updateNotes(false);
                        startTick += offset;
                        endTick += offset;
                    }
                }
            }
        }
        // In LENGTH and DRAW every selected note takes the division's length, dotted if set: 480
        // ticks per beat with division 4 and dotted gives 720.
        if (quantizeDivision > 0 && (mode == EditMode.LENGTH || mode == EditMode.DRAW))
        {
            int length = host.song.ticksPerBeat * 4 / quantizeDivision;
            if (dottedNotes)
                length = length * 3 / 2;

            {
                Track sequence = pianoRollView.sequence;
                long duration = length;

                // A zero length, which integer division can produce when ticksPerBeat * 4 is below
                // the division, or an empty selection leaves every note as it is.
                if (duration != 0 && sequence.selectedNoteCount != 0)
                {
                    for (Note note : (Iterable<Note>) sequence.notes)
                    {
                        if (note.selected)
                            note.length = duration;
                    }
                    sequence.updateNotes(false);
                }
            }
        }

        // Every button press ends with the editor view flagged for redraw.
        skipRefresh = false;
        host.dirtyViews[ViewIds.EDITOR - 1] = true;
    }

    /** Stops previewing notes and adopts the result. */
    public final void stopPreviewAndCommit()
    {
        // The finishing touch is released first so it cannot start a drag after the mode change.
        host.appInfo.releaseTouch(host.appInfo.touch.id);

        // After a drag in DRAW mode, the dragged note is counted unless it came from the OK
        // button, and commitNewNote adds another note at the target before setMode(SELECT) leaves
        // DRAW, whose leave block deletes whatever is still selected.
        if (mode == EditMode.DRAW && markedOn)
        {
            if (!fromCursor)
                ++stepCount;
            commitNewNote();
            stopPreview();
        }
        else if (mode == EditMode.MOVE)
            stopPreview();

        // Every path ends in SELECT, which runs the leave block of the mode that was active.
        setMode(EditMode.SELECT);
    }

    /** Implements the logic for every control in the piano roll editor. */
    public final void handleTouch()
    {
        // Checks run in a fixed order: the volume OK button, then the toolbar strip above the
        // bar's height, then the draw OK button, then the roll's content area; the first match
        // handles the press.
        TouchEvent touch = host.appInfo.touch;

        // Per-press drag state is cleared here, so scrolling and song growth from an earlier drag
        // never carry over.
        wasScrolling = false;
        songExtended = false;

        if (mode == EditMode.VOLUME &&
                confirmButton.bounds().contains(touch.position))
        {
            stopPreviewAndCommit();
        }
        else if (touch.position.y < bottomBar.size.height)
        {
            holdFrames = 0;
            // Main toolbar buttons respond only outside DRAW, MOVE and LENGTH; in those modes the
            // strip belongs to the note toolbar.
            if (mode != EditMode.DRAW && mode != EditMode.MOVE && mode != EditMode.LENGTH)
            {
                // Main toolbar
                if (selectButton.bounds().contains(touch.position))
                {
                    // Double tap: no movement, no hold, and under 0.5 seconds since the previous
                    // select press.
                    if (!touch.moved && !touch.held &&
                            com.talvotor.musicstudio3.graphics.Clock.elapsedSeconds(lastTapTime) < 0.5f)
                    {
                        // Double tap selects all notes.
                        pianoRollView.sequence.selectAll();
                        setMode(EditMode.SELECT);
                    }
                    else if (pianoRollView.sequence.selectedNoteCount == 0 &&
                            mode == EditMode.SELECT)
                    {
                        // Pressing select again with an empty selection while already in SELECT
                        // turns selecting off; any other single press clears the song's selection
                        // and enters SELECT.
                        setMode(EditMode.IDLE);
                    }
                    else
                    {
                        host.song.deselectAll();
                        setMode(EditMode.SELECT);
                    }
                    // Recorded after every select press, including a double tap, so a further
                    // quick tap counts as another double tap.
                    lastTapTime = System.currentTimeMillis();
                }
                else if (selectChangeButton.bounds().contains(touch.position))
                {
                    setMode(mode == EditMode.SELECT_CHANGE ? EditMode.IDLE : EditMode.SELECT_CHANGE);
                }
                else if (editNotesButton.bounds().contains(touch.position))
                {
                    // All touches are released before DRAW starts, so no finger keeps dragging
                    // into the first drawn note.
                    host.appInfo.releaseTouches();
                    setMode(mode == EditMode.DRAW ? EditMode.SELECT : EditMode.DRAW);
                }
                else if (moveButton.bounds().contains(touch.position) &&
                        moveButton.frame != ButtonFrame.DISABLED - 1)
                {
                    host.appInfo.releaseTouches();
                    setMode(mode == EditMode.MOVE ? EditMode.SELECT : EditMode.MOVE);
                }
                else if (lengthButton.bounds().contains(touch.position) &&
                        lengthButton.frame != ButtonFrame.DISABLED - 1)
                {
                    host.appInfo.releaseTouch(host.appInfo.touch.id);
                    setMode(mode == EditMode.LENGTH ? EditMode.SELECT : EditMode.LENGTH);
                }
                else if (volumeButton.bounds().contains(touch.position) &&
                        volumeButton.frame != ButtonFrame.DISABLED - 1)
                {
                    host.appInfo.releaseTouch(host.appInfo.touch.id);
                    setMode(mode == EditMode.VOLUME ? EditMode.SELECT : EditMode.VOLUME);
                }
                else if (duplicateButton.bounds().contains(touch.position) &&
                        duplicateButton.frame != ButtonFrame.DISABLED - 1)
                {
                    host.appInfo.releaseTouches();

                    // Duplicating needs a selection and no duplicate already pending: the copy is
                    // made, the button is marked active, and MOVE starts so the copies can be
                    // dragged; the undo point records the number of selected notes.
                    if (pianoRollView.sequence.selectedNoteCount != 0 &&
                            duplicateButton.frame != ButtonFrame.ACTIVE - 1)
                    {
                        host.pushUndo(UndoAction.DUPLICATE, pianoRollView.sequence.selectedNoteCount);
                        synchronized (host.editLock)
                        {
                            pianoRollView.sequence.copySelection(true);

                            duplicateButton.setFrame(ButtonFrame.ACTIVE - 1);
                            setMode(EditMode.MOVE);
                            host.discardRedo();
                        }
                    }
                }
                else if (repeatButton.bounds().contains(touch.position) &&
                        repeatButton.frame != ButtonFrame.DISABLED - 1)
                {
                    // Repeat the selection up to the end of its last bar.
                    if (pianoRollView.sequence.selectedNoteCount != 0)
                    {
                        // The song length before the repeat is kept to decide scrolling later; a
                        // loop end equal to the song length is noted so it can follow the new
                        // length.
                        long duration = host.song.length;
                        boolean cursorTrackEnd = host.song.loopEnd == host.song.length;
                        host.pushUndo(UndoAction.REPEAT, (int) host.song.selectedTrackId());
                        // Bar indexes of the first and last selected starts; the selection is
                        // repeated once for each bar they span, so starts in bars 1 and 2 give a
                        // count of 2.
                        long first = (long) com.talvotor.musicstudio3.graphics.MathUtils.floor(
                                (float) pianoRollView.sequence.firstSelected().start / host.song.ticksPerBar);
                        long last = (long) com.talvotor.musicstudio3.graphics.MathUtils.floor(
                                (float) pianoRollView.sequence.lastSelected().start / host.song.ticksPerBar);
                        pianoRollView.sequence.copySelection(false);
                        pianoRollView.sequence.repeatSelected((int) (1 + last - first));
                        pianoRollView.sequence.updateNotes(false);
                        // Song length, loop end and the track list are brought up to date after
                        // the repeat.
                        host.song.updateLength(false);
                        if (cursorTrackEnd)
                            host.song.setLoopEnd(host.song.length);
                        host.song.updateTracks();

                        // Scroll so the repeated notes stay visible.
                        if (!host.playing || duration < host.song.length)
                        {
                            // End is ticksPerBar * (2 * last + 1 - first); for first 1 and last 2
                            // at 1920 ticks per bar that is 7680. The view only moves when the
                            // song is stopped or has grown, and only when that tick is past the
                            // screen's right edge.
                            long end = host.song.ticksPerBar * (2 * last + 1 - first);
                            if (screen.xAt(end) >= screen.bounds().size.width)
                            {
                                // The view is pushed one bar past that point, capped at the song
                                // length; if the view does not start at 0 it shifts with its width
                                // kept, otherwise only its end moves.
                                end = Math.min(end + host.song.ticksPerBar, host.song.length);
                                if (screen.viewStart > 0)
                                    screen.viewStart = end - screen.viewEnd + screen.viewStart;
                                screen.viewEnd = end;
                            }
                        }

                        host.appInfo.releaseTouches();
                        // Posts a song length change and asks the roll to redraw.
                        Events.SONG_LENGTH_CHANGED.post();
                        pianoRollView.needsRedraw = true;
                    }
                }
                else if (quantRButton.bounds().contains(touch.position) &&
                        quantRButton.frame != ButtonFrame.DISABLED - 1)
                {
                    // Quantize the selected notes
                    if (host.dialogs.current() != AlertType.QUANTIZE &&
                            pianoRollView.sequence.selectedNoteCount > 0)
                    {
                        int len = pianoRollView.sequence.selectedNoteCount;
                        // The dialog opens only if it is not already the current one, with the
                        // note count in its title: "Quantize 1 note" or "Quantize 3 notes".
                        host.dialogs.show(AlertType.QUANTIZE, String.format("Quantize %d %s",
                                len, (len == 1) ? "note" : "notes"), "");
                        host.followPlayhead = false;
                    }
                }
                else if (deleteButton.bounds().contains(touch.position) &&
                        deleteButton.frame != ButtonFrame.DISABLED - 1 &&
                        pianoRollView.sequence.selectedNoteCount != 0)
                {
                    // Delete the selected notes
                    host.pushUndo(UndoAction.DELETE, (int) host.song.selectedTrackId());
                    // Deletion happens under the edit lock; the track is then rescheduled from the
                    // play tick and, while playing, every source of this track is stopped at once.
                    synchronized (host.editLock)
                    {
                        pianoRollView.sequence.deleteSelected();
                        pianoRollView.sequence.reschedule((long) host.song.playTick);

                        // Stop the sources of this track that are still sounding.
                        if (host.playing)
                        {
                            Jni.Xound xoundWrapper = Jni.Xound.getInstance();
                            xoundWrapper.player.stopSources(pianoRollView.sequence.serial, Constants.kSourceIdAll, Constants.kSourceIdAll,
                                    Constants.kSourceIdAll, Constants.Urgency.StopNow);
                        }

                        // The deletion is saved and rescheduled straight away, then the editor
                        // returns to SELECT with nothing selected.
                        host.autosave();
                        if (!host.scheduleSuspended)
                            host.reschedule();
                        setMode(EditMode.SELECT);
                        host.song.deselectAll();

                        host.appInfo.releaseTouches();
                        pianoRollView.needsRedraw = true;
                    }
                }
            }
            // Note toolbar
            else if (doneButton.bounds().contains(touch.position))
            {
                // The note toolbar's done button commits the current mode through
                // stopPreviewAndCommit.
                stopPreviewAndCommit();
            }
            else if (quantizeButton.bounds().contains(touch.position) &&
                    quantizeButton.visible)
            {
                // Each note toolbar button is routed only while visible, so buttons hidden for the
                // current mode never react.
                handleButton(quantizeButton);
            }
            else if (dottedButton.bounds().contains(touch.position) &&
                    dottedButton.visible)
            {
                handleButton(dottedButton);
            }
            else if (offButton.bounds().contains(touch.position) &&
                    offButton.visible)
            {
                handleButton(offButton);
            }
            else if (lockXButton.bounds().contains(touch.position) &&
                    lockXButton.visible)
            {
                handleButton(lockXButton);
            }
            else if (lockYButton.bounds().contains(touch.position) &&
                    lockYButton.visible)
            {
                handleButton(lockYButton);
            }
            else if (wholeNoteButton.bounds().contains(touch.position) &&
                    wholeNoteButton.visible)
            {
                handleButton(wholeNoteButton);
            }
            else if (halfNoteButton.bounds().contains(touch.position) &&
                    halfNoteButton.visible)
            {
                handleButton(halfNoteButton);
            }
            else if (quarterNoteButton.bounds().contains(touch.position) &&
                    quarterNoteButton.visible)
            {
                handleButton(quarterNoteButton);
            }
            else if (eighthNoteButton.bounds().contains(touch.position) &&
                    eighthNoteButton.visible)
            {
                handleButton(eighthNoteButton);
            }
            else if (sixteenthNoteButton.bounds().contains(touch.position) &&
                    sixteenthNoteButton.visible)
            {
                handleButton(sixteenthNoteButton);
            }
            else if (thirtySecondNoteButton.bounds().contains(touch.position) &&
                    thirtySecondNoteButton.visible)
            {
                handleButton(thirtySecondNoteButton);
            }
            else if (sixtyFourthNoteButton.bounds().contains(touch.position) &&
                    sixtyFourthNoteButton.visible)
            {
                handleButton(sixtyFourthNoteButton);
            }
        }
        else if (mode == EditMode.DRAW && filterOkButton.bounds().contains(touch.position))
        {
            // Add a note at the draw target.
            if (holdFrames == 0)
            {
                // A new press on the draw OK button adds one note copying the selected one and
                // counts it in stepCount; selectionPoint becomes the target's own position object.
                selectionPoint = filterTarget.position;
                fromCursor = true;
                commitNewNote();
                stopPreview();
            }
            // Counts every event of the press, so holding the button adds no further notes.
            ++holdFrames;
        }
        else if (pianoRollView.contentRect.contains(touch.position))
        {
            // A second finger in the content area is released, so it cannot start a drag of its
            // own.
            if (host.appInfo.touchesIn(pianoRollView.contentRect) > 1)
            {
                host.appInfo.releaseTouch(touch.id);
            }
            else
            {
                skipRefresh = mode == EditMode.VOLUME;
                // SELECT starts a fresh rubber band by clearing the song's selection;
                // SELECT_CHANGE starts a change that handleDrag applies on top of the existing
                // selection.
                if (mode == EditMode.SELECT)
                {
                    host.song.deselectAll();
                    pianoRollView.showSelection = true;
                    markViewDirty();
                }
                else if (mode == EditMode.SELECT_CHANGE)
                {
                    pianoRollView.sequence.startSelectionChange();
                    pianoRollView.showSelection = true;
                    markViewDirty();
                }
                // In MOVE and DRAW the drag is anchored to the first selected note, which
                // scrollAndMoveNote relies on.
                if ((mode == EditMode.MOVE || mode == EditMode.DRAW) && pianoRollView.sequence.selectedNoteCount > 0)
                    anchorTick = pianoRollView.sequence.firstSelected().start;
                // A new press allows the song to be extended by another bar at the right edge.
                loopExtended = false;
                // The drag start, last point and key are all taken from this press; holdFrames is
                // cleared so the next draw OK press adds a note.
                pianoRollView.dragStart.set(touch.position);
                pianoRollView.dragLast.set(touch.position);
                anchorPitch = pianoRollView.keyAt(touch.position.y);
                holdFrames = 0;
            }
        }
    }

    /** Updates the piano roll widget to account for user drags,
     * slider panning and the like. */
    public final void handleDrag()
    {
        // Drags are routed by where they went down: the keyboard strip first, then (in IDLE mode)
        // an upward drag between the bar and the time axis, which posts SHOW_TRACKS on each such
        // event, then the content area by mode. dragLast is updated last, after each handler has
        // read it.
        TouchEvent touch = host.appInfo.touch;

        // Keyboard strip: scroll with one finger, zoom with two.
        if (scrollRegion.contains(touch.downPosition))
        {
            // With one finger in the strip the keys scroll; with two they zoom.
            if (host.appInfo.dragsIn(scrollRegion) == 1)
            {
                // dy is the y change since the last event; scrolling stops at either end of the
                // keyboard instead of clamping.
                float dy = touch.previousPosition.y - touch.position.y;
                if ((pianoRollView.viewMinKey == pianoRollView.minKey && dy < 0) ||
                        (pianoRollView.viewMaxKey == pianoRollView.maxKey && dy > 0))
                {
                    // Already at the end of the keyboard.
                }
                else
                {
                    // Add a slight scrolling deceleration
                    dy *= 0.7f;
                    // The bottom moves by 0.7 of dy, kept so the current span still fits below
                    // maxKey, and the top follows at the current span: view 40..64 with dy 10
                    // gives 47..71.
                    pianoRollView.setTargetMinKey(
                            com.talvotor.musicstudio3.graphics.MathUtils.clamp(
                                    pianoRollView.minKey,
                                    dy + pianoRollView.viewMinKey,
                                    pianoRollView.maxKey - pianoRollView.targetMaxKey + pianoRollView.targetMinKey));
                    pianoRollView.setTargetMaxKey(Math.min(
                            pianoRollView.targetMinKey + pianoRollView.viewMaxKey - pianoRollView.viewMinKey,
                            pianoRollView.maxKey));
                }
            }
            else if (host.appInfo.dragsIn(scrollRegion) == 2)
            {
                // Zoom by pinch: the change in finger spread times 0.3 moves the top key, and the
                // span is kept between MIN_VISIBLE_KEYS and MAX_VISIBLE_KEYS.
                TouchEvent leftTouch = host.appInfo.otherTouch(scrollRegion, touch.id, true);
                float oldDy = Math.abs(touch.previousPosition.y - leftTouch.previousPosition.y);
                float dy = Math.abs(touch.position.y - leftTouch.position.y);
                pianoRollView.setTargetMaxKey(com.talvotor.musicstudio3.graphics.MathUtils.clamp(
                        pianoRollView.targetMinKey + Dimens.value(DimenIds.MIN_VISIBLE_KEYS),
                        pianoRollView.targetMaxKey - (dy - oldDy) * 0.3f,
                        pianoRollView.targetMinKey + Dimens.value(DimenIds.MAX_VISIBLE_KEYS)));
                // A top past maxKey shifts the bottom by the same pinch amount, capped at minKey,
                // and pins the top to maxKey.
                if (pianoRollView.targetMaxKey > pianoRollView.maxKey)
                {
                    // Keep the size constant.
                    pianoRollView.setTargetMinKey(Math.max(
                            pianoRollView.minKey, (dy - oldDy) * 0.3f + pianoRollView.targetMinKey));
                    pianoRollView.setTargetMaxKey(pianoRollView.maxKey);
                }
                // The zoom applies at once instead of easing, and moveSelectedNote keeps a drawn
                // note under the target when in DRAW mode.
                pianoRollView.setViewMinKey(pianoRollView.targetMinKey);
                pianoRollView.setViewMaxKey(pianoRollView.targetMaxKey);
                moveSelectedNote();
            }

            // Every drag in the strip asks for a redraw, even one blocked at the end of the
            // keyboard.
            pianoRollView.needsRedraw = true;
        }
        else if (mode == EditMode.IDLE)
        {
            // You can drag up to get all the tracks.
            if (touch.moved &&
                    touch.downPosition.y < screen.bounds().position.y &&
                    touch.downPosition.y > bottomBar.size.height)
                Events.SHOW_TRACKS.post();
        }
        else if (pianoRollView.contentRect.contains(touch.downPosition))
        {
            if (mode != EditMode.SELECT &&
                    mode != EditMode.SELECT_CHANGE)
            {
                if (mode == EditMode.MOVE)  // Move selected notes
                {
                    scrollAndMoveNote();
                }
                else if (mode == EditMode.DRAW) // Keep creating the selected note.
                {
                    // Dragging marks the draft note as placed, so the done button will add it.
                    markedOn = true;
                    scrollAndMoveNote();
                }
                else if (mode == EditMode.LENGTH)  // Resize note.
                {
                    synchronized (host.editLock)
                    {
                        boolean changed = true;
                        // The pixel distance since dragStart is converted to ticks: 50 pixels at
                        // 1920 ticks per bar over a 200 pixel bar gives 480.
                        int dt = (int) ((host.appInfo.touch.position.x - pianoRollView.dragStart.x) * host.song.ticksPerBar / screen.barWidth);
                        if (stretchOn && quantizeDivision > 0)
                        {
                            // Snap the length change to the note division grid.
                            int quant = (int) (dt * 0.5f);
                            // With stretching, half the tick change is rounded to the nearest grid
                            // multiple: grid 240 and a change of 300 give 150, rounded to 240; a
                            // change of 200 gives 100, rounded to 0, so nothing changes yet.
                            float ts_denom = host.song.ticksPerBeat * 4 / quantizeDivision;
                            float distance = quant - com.talvotor.musicstudio3.graphics.MathUtils.floor(quant / ts_denom) * ts_denom;
                            if (distance != 0)
                                quant = (int) ((distance < 0.5f * ts_denom ? -distance : ts_denom - distance) + quant);
                            if (quant != 0)
                            {
                                pianoRollView.sequence.resizeSelected(quant);
                                pianoRollView.sequence.snapLengths((float) quantizeDivision);
                                changed = true;
                            }
                            else
                                changed = false;
                        }
                        else if (dt != 0)
                        {
                            // A free resize drops the division and redraws the toolbar, because
                            // the lengths are no longer on the grid.
                            pianoRollView.sequence.resizeSelected(dt);
                            if (quantizeDivision > 0)
                            {
                                quantizeDivision = 0;
                                host.dirtyViews[ViewIds.EDITOR - 1] = true;
                            }
                        }
                        else
                            changed = false;
                        if (changed)
                        {
                            // Only after a real change do the song length update and the drag
                            // origin move to the finger, so small movements add up until they
                            // reach a tick or a grid step.
                            host.song.updateLength(false);
                            this.dirty = true;
                            pianoRollView.dragStart = new com.talvotor.musicstudio3.graphics.Point(host.appInfo.touch.position);

                            // Any resize also turns dotted lengths off.
                            if (dottedNotes)
                            {
                                dottedNotes = false;
                                host.dirtyViews[ViewIds.EDITOR - 1] = true;
                            }

                            pianoRollView.needsRedraw = true;
                        }
                    }
                }
                else if (mode == EditMode.VOLUME)  // Adjust volume.
                {
                    // The change is VOLUME_DRAG_SCALE times the y movement since the last event,
                    // truncated and clamped to plus or minus 127.
                    int dv = (int) com.talvotor.musicstudio3.graphics.MathUtils.clamp(-127.0f,
                            Dimens.value(DimenIds.VOLUME_DRAG_SCALE) * (host.appInfo.touch.position.y - pianoRollView.dragLast.y), 127.0f);

                    {
                        Track sequence = pianoRollView.sequence;
                        int value = dv;

                        // Each selected note's velocity changes by the same amount and is clamped
                        // to 0..127, so notes pinned at a limit stop moving while the others
                        // continue.
                        if (value != 0 && sequence.selectedNoteCount != 0)
                        {
                            for (Note note : (Iterable<Note>) sequence.notes)
                            {
                                if (note.selected)
                                    note.velocity = com.talvotor.musicstudio3.graphics.MathUtils.clamp(0, note.velocity + value, 127);
                            }
                        }
                    }

                    // Show the new velocity.
                    synchronized (host.statusText)
                    {
                        // The first selected note's velocity is shown again on the status display
                        // after each step.
                        host.statusText.delete(0, host.statusText.length());
                        host.statusText.insert(0, pianoRollView.sequence.firstSelected().velocity);
                    }
                    host.showPosition = false;
                    host.lcdDirty = true;

                    pianoRollView.needsRedraw = true;
                }
            }
            else  // Select notes.
            {
                synchronized (host.editLock)
                {
                    // The drag point is clamped to the content area before being handed to
                    // applySelection, so the rubber band never leaves the roll.
                    com.talvotor.musicstudio3.graphics.Point px = host.appInfo.touch.position;
                    float x = com.talvotor.musicstudio3.graphics.MathUtils.clamp(pianoRollView.contentRect.position.x, px.x,
                            pianoRollView.contentRect.position.x + pianoRollView.contentRect.size.width);
                    float y = com.talvotor.musicstudio3.graphics.MathUtils.clamp(pianoRollView.contentRect.position.y, px.y,
                            pianoRollView.contentRect.position.y + pianoRollView.contentRect.size.height);
                    pianoRollView.dragLast = new com.talvotor.musicstudio3.graphics.Point(x, y);
                    // SELECT replaces the selection and SELECT_CHANGE applies the change to it.
                    if (mode == EditMode.SELECT)
                        pianoRollView.applySelection(false);
                    else if (mode == EditMode.SELECT_CHANGE)
                        pianoRollView.applySelection(true);

                    markViewDirty();
                    host.dirtyViews[ViewIds.EDITOR - 1] = true;
                }
            }

            // Recorded after every content drag, so the volume and move steps measure from the
            // previous event.
            pianoRollView.dragLast = new com.talvotor.musicstudio3.graphics.Point(touch.position);
        }
    }

    // TracksView: NoteEditor's names of this editor, its time axis, roll and calls
    AppModel studio;
    TimelineState ruler;
    PianoRollView roll;
    /**
     * These forwarders call straight into the methods above, so setTool keeps setMode's rule that
     * MOVE, LENGTH and VOLUME need a selection.
     */
    void setTool(int tool) { setMode(tool); }
    void onTouchDown() { handleTouch(); }
    void onTouchMove() { handleDrag(); }
    void updateDrawing() { moveSelectedNote(); }
    void commit() { stopPreviewAndCommit(); }
    // The drawn note is dropped: the preview stops without adding it
    void cancelDraw() { markedOn = false; stopPreview(); setMode(EditMode.SELECT); }
    // Off while the zoom menu is open: the toolbars show dimmed
    void setEnabled(boolean enabled) { mainGroup.setAlpha(enabled ? 1f : 0.5f); noteToolbarGroup.setAlpha(enabled ? 1f : 0.5f); }
    // The tracks screen's state of the NOTES toolbar: the add-bar button's fade, the zoom step, and the flags its release handler consumes
    boolean addBarReady = true, fineZoom, followSelection, rebuildPending, commitPending;
    boolean showAll, showVelocity, snap = true;
    // Buttons of the tracks screen's NOTES toolbar with no counterpart here (this editor has no
    // erase tool, no transpose button, no other-track or velocity display, and no snap flag beside
    // the quantize button's quantizeOn/stretchOn): made but not shown
    com.talvotor.musicstudio3.graphics.widgets.Sprite eraseButton, transposeButton, showAllButton, showVelocityButton, snapButton;
    /**
     * Builds a sprite from the layout's clock and buffer tracker without adding it to any group;
     * host must already be set, which the constructor does before its first call here.
     */
    private com.talvotor.musicstudio3.graphics.widgets.Sprite unplaced() { return new com.talvotor.musicstudio3.graphics.widgets.Sprite(host.layoutScale.clock, host.layoutScale.bufferTracker); }
}
