/*
 * Builds and drives the track panel: a menu bar with mute, solo, fx, note-edit, duplicate and
 * delete buttons plus pan and gain sliders, a separate group with add-track and add-bar buttons,
 * and a move popup kept at alpha 0 until FadeInTask fades it in. setVisibleState shows or hides
 * the groups and, on show, raises the host's refresh flags. refreshButtons re-derives button
 * frames, slider values and the add-bar fade from the selected track or the filter, and forwards
 * queued pan or gain edits to the audio engine. The slider handlers write the touched value into
 * the track and queue it for that throttled sync. The short methods at the end forward alternate
 * names to these calls.
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Kinds;
import com.talvotor.musicstudio3.graphics.Motion;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Slider;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;
import com.talvotor.musicstudio3.graphics.render.Font;

public final class MixerControls {

    /**
     * Last state applied by setVisibleState; comparing against it makes repeated calls with the
     * same value do nothing.
     */
    private boolean visible;
    AppModel host;
    TrackList controller;
    TimelineState trackState;

    private Group trackGroup;

    /** Parts of the track panel */
    Sprite menuBar;
    private Sprite mixMenu,
            shadow;
    Sprite muteButton;
    Sprite soloButton;
    Sprite fxButton;
    Sprite editNotesButton;
    Sprite duplicateButton;
    Sprite deleteButton;
    Slider panSlider;
    Slider gainSlider;

    private Group buttonGroup;
    Sprite addTrackButton;
    Sprite addBarButton;

    // Track move dialog
    Group popupGroup;

    private Motion slideInAnim;
    private Motion slideOutAnim;

    /**
     * While true, refreshButtons leaves the add-bar button's fade untouched.
     */
    public boolean locked = false;

    // indicates that a change has occurred that needs to be
    // synced to audio engine
    boolean panChanged = false;
    boolean gainChanged = false;
    /**
     * Wall-clock milliseconds of the last pan/gain push to the engine; refreshButtons waits at
     * least 0.1 s after it before pushing again.
     */
    private long lastChangeTime = 0;

    boolean swiping;

    Point tmpPoint = new Point();
    long lastTrackTap;
    long lastPanTap;
    /**
     * Start of the current press, read by FadeInTask; 0 means no press is pending, so the popup
     * cannot fire.
     */
    long pressTime;
    long lastVolumeTap;
    /**
     * scrolling and reordering each block FadeInTask; reordering and recoloring are both set true
     * when it fires.
     */
    boolean scrolling;
    boolean recoloring;
    boolean reordering;

    // TracksView's names of the same objects and calls
    AppModel studio;
    TimelineState ruler;
    TrackList trackList;
    Sprite header, outputButton, instrumentButton;
    Slider volumeSlider;
    Group popup;

    public MixerControls(AppModel appModel, TimelineState timelineState,
                         TrackList pianoRollView2) {

        host = appModel;
        trackState = timelineState;
        controller = pianoRollView2;

        // One font is shared by both popup labels.
        Font font = host.layoutScale.findFont("mediumFont");

        // The panel and the add-button group start hidden; the move popup is added with alpha 0
        // further down so it can be faded in later.
        trackGroup = host.layoutScale.addNode(70);
        trackGroup.setVisible(false);

        menuBar = trackGroup.addSprite(89, DrawableIds.menu_bottom);
        menuBar.setAlignment(Alignment.LEFT);
        menuBar.setPosition(new Point(0, 0));
        menuBar.setSize(EnumUtils.getSize(DimenIds.MENU_BAR));
        menuBar.consumeTouch = true;

        mixMenu = trackGroup.addSprite(90, DrawableIds.mix_menu);
        mixMenu.setAlignment(Alignment.LEFT);
        mixMenu.setPosition(EnumUtils.getPosition(DimenIds.MIX_MENU));
        mixMenu.setSize(EnumUtils.getSize(DimenIds.MIX_MENU));

        shadow = trackGroup.addSprite(87, DrawableIds.shadow);
        shadow.setAlignment(Alignment.LEFT);
        // The shadow sits at the menu bar's bottom edge and is turned 180 degrees; it reads
        // menuBar.size, so the bar must be sized first.
        shadow.setPosition(new Point(0, menuBar.size.height));
        shadow.setSize(EnumUtils.getSize(DimenIds.SHADOW));
        shadow.setRotation(180f);

        // Mute lists two frames and the other buttons three; refreshButtons picks among them with
        // setFrame.
        muteButton = trackGroup.addSprite(90,
                DrawableIds.btn_mute_0,
                DrawableIds.btn_mute_1);
        muteButton.setAlignment(Alignment.LEFT);
        muteButton.setSize(EnumUtils.getSize(DimenIds.TRACK_BUTTON));
        muteButton.setPosition(EnumUtils.getPosition(DimenIds.MUTE_BUTTON));

        soloButton = trackGroup.addSprite(90,
                DrawableIds.btn_solo_0,
                DrawableIds.btn_solo_1,
                DrawableIds.btn_solo_2);
        soloButton.setAlignment(Alignment.LEFT);
        soloButton.setSize(EnumUtils.getSize(DimenIds.TRACK_BUTTON));
        soloButton.setPosition(EnumUtils.getPosition(DimenIds.SOLO_BUTTON));

        fxButton = trackGroup.addSprite(90,
                DrawableIds.btn_fx_0,
                DrawableIds.btn_fx_1,
                DrawableIds.btn_fx_2);
        fxButton.setAlignment(Alignment.LEFT);
        fxButton.setSize(EnumUtils.getSize(DimenIds.TRACK_BUTTON));
        fxButton.setPosition(EnumUtils.getPosition(DimenIds.FX_BUTTON));

        editNotesButton = trackGroup.addSprite(90,
                DrawableIds.btn_editnotes_0,
                DrawableIds.btn_editnotes_1,
                DrawableIds.btn_editnotes_2);
        editNotesButton.setAlignment(Alignment.LEFT);
        editNotesButton.setSize(EnumUtils.getSize(DimenIds.TRACK_BUTTON));
        editNotesButton.setPosition(EnumUtils.getPosition(DimenIds.EDIT_NOTES_BUTTON));

        duplicateButton = trackGroup.addSprite(90,
                DrawableIds.btn_duplicate_0,
                DrawableIds.btn_duplicate_1,
                DrawableIds.btn_duplicate_2);
        duplicateButton.setAlignment(Alignment.LEFT);
        duplicateButton.setSize(EnumUtils.getSize(DimenIds.TRACK_BUTTON));
        duplicateButton.setPosition(EnumUtils.getPosition(DimenIds.DUPLICATE_BUTTON));

        deleteButton = trackGroup.addSprite(90,
                DrawableIds.btn_delete_0,
                DrawableIds.btn_delete_1,
                DrawableIds.btn_delete_2);
        deleteButton.setAlignment(Alignment.LEFT);
        deleteButton.setSize(EnumUtils.getSize(DimenIds.TRACK_BUTTON));
        deleteButton.setPosition(EnumUtils.getPosition(DimenIds.DELETE_BUTTON));

        // Both sliders start disabled; pan spans -1 to 1 and gain 0 to 1, and the drag handlers
        // copy the value straight into the track.
        panSlider = trackGroup.addSlider(91, DrawableIds.slider_horizontal);
        panSlider.enabled = false;
        panSlider.setKnob(EnumUtils.getSize(DimenIds.SLIDER_KNOB));
        panSlider.setAlignment(Alignment.CENTER);
        panSlider.setPosition(EnumUtils.getRect(DimenIds.PAN_SLIDER).origin);
        panSlider.setSize(EnumUtils.getRect(DimenIds.PAN_SLIDER).size);
        panSlider.min = -1;
        panSlider.max = 1;

        gainSlider = trackGroup.addSlider(91, DrawableIds.slider_horizontal);
        gainSlider.enabled = false;
        gainSlider.setKnob(EnumUtils.getSize(DimenIds.SLIDER_KNOB));
        gainSlider.setAlignment(Alignment.CENTER);
        gainSlider.setPosition(EnumUtils.getRect(DimenIds.GAIN_SLIDER).origin);
        gainSlider.setSize(EnumUtils.getRect(DimenIds.GAIN_SLIDER).size);
        gainSlider.min = 0;
        gainSlider.max = 1;

        buttonGroup = host.layoutScale.addNode(31);
        buttonGroup.setVisible(false);

        // The add buttons get sizes here but no position.
        addTrackButton = buttonGroup.addSprite(21, DrawableIds.tracks_add);
        addTrackButton.setAlignment(Alignment.LEFT);
        addTrackButton.setSize(EnumUtils.getRect(DimenIds.ADD_TRACK_BUTTON).size);

        addBarButton = buttonGroup.addSprite(21, DrawableIds.btn_addbar);
        addBarButton.setAlignment(Alignment.LEFT);
        addBarButton.setSize(EnumUtils.getRect(DimenIds.ADD_BAR_BUTTON).size);
        // The add-bar height is cut by the inset dimension after taking the rect size, keeping the
        // width.
        addBarButton.setSize(new Size(addBarButton.size.width,
                addBarButton.size.height - EnumUtils.getDimension(DimenIds.ADD_BAR_BUTTON_INSET)));

        popupGroup = host.layoutScale.addNode(72);
        popupGroup.setAlpha(0);

        // The move popup holds a board at 0.8 alpha, horizontal and vertical move icons and two
        // labels.
        Sprite popupBoard = popupGroup.addSprite(20, DrawableIds.popup_board1_m);
        popupBoard.setAlignment(Alignment.LEFT);
        popupBoard.setPosition(EnumUtils.getRect(DimenIds.MOVE_POPUP_BOARD).origin);
        popupBoard.setSize(EnumUtils.getRect(DimenIds.MOVE_POPUP_BOARD).size);
        popupBoard.setAlpha(0.8f);

        Sprite moveHorizontal = popupGroup.addSprite(21, DrawableIds.tracks_move_horizontal);
        moveHorizontal.setAlignment(Alignment.LEFT);
        moveHorizontal.setPosition(EnumUtils.getRect(DimenIds.MOVE_HORIZONTAL_ICON).origin);
        moveHorizontal.setSize(EnumUtils.getRect(DimenIds.MOVE_HORIZONTAL_ICON).size);

        Sprite moveVertical = popupGroup.addSprite(21, DrawableIds.tracks_move_vert);
        moveVertical.setAlignment(Alignment.LEFT);
        moveVertical.setPosition(EnumUtils.getRect(DimenIds.MOVE_VERTICAL_ICON).origin);
        moveVertical.setSize(EnumUtils.getRect(DimenIds.MOVE_VERTICAL_ICON).size);

        Label changeColorLabel = popupGroup.addLabel(30, font);
        changeColorLabel.setAlignment(Alignment.LEFT);
        changeColorLabel.setPosition(EnumUtils.getRect(DimenIds.CHANGE_COLOR_LABEL).origin);
        changeColorLabel.setSize(EnumUtils.getRect(DimenIds.CHANGE_COLOR_LABEL).size);
        changeColorLabel.textAlign = Paint.Align.LEFT;
        changeColorLabel.spacing = 0.0f;
        changeColorLabel.multiline = false;
        changeColorLabel.setText("Change the color");

        Label moveTrackLabel = popupGroup.addLabel(30, font);
        moveTrackLabel.setAlignment(Alignment.LEFT);
        moveTrackLabel.setPosition(EnumUtils.getRect(DimenIds.MOVE_TRACK_LABEL).origin);
        moveTrackLabel.setSize(EnumUtils.getRect(DimenIds.MOVE_TRACK_LABEL).size);
        moveTrackLabel.textAlign = Paint.Align.LEFT;
        moveTrackLabel.spacing = 0.0f;
        moveTrackLabel.multiline = false;
        moveTrackLabel.setText("Move the track");

        // Slide used when showing the panel; its velocity is the negative menu-bar height, so
        // menuBar must already be sized.
        slideInAnim = new Motion();
        slideInAnim.type = Kinds.SLIDE;
        slideInAnim.scale = 0.2f;
        slideInAnim.active = false;
        slideInAnim.originX = 0;
        slideInAnim.velocity = -menuBar.size.height;
        slideInAnim.originY = 0;
        slideInAnim.rotation = 0;

        // Copies slideInAnim's settings, then moves the negative menu-bar height from velocity to
        // rotation.
        slideOutAnim = new Motion(slideInAnim);
        slideOutAnim.velocity = 0;
        slideOutAnim.rotation = -menuBar.size.height;
        // The alias fields refer to the same objects as the fields above; reassigning either name
        // later does not update the other.
        studio = host; ruler = trackState; trackList = controller; header = menuBar;
        outputButton = fxButton; instrumentButton = editNotesButton; volumeSlider = gainSlider; popup = popupGroup;
    }

    /** Shows/hides the menu. */
    final void setVisibleState(boolean visibleState) {

        // Acts only on an actual change, so repeating the same state redoes no refresh or
        // animation.
        if (visible != visibleState) {

            visible = visibleState;

            trackGroup.setVisible(visible);
            buttonGroup.setVisible(visible);

            if (visible) {
                // Showing the panel resets a stopped song's state (a playing one plays on) and raises
                // every refresh flag so all views redraw against the current track.
                if (!host.playing) host.song.resetPlayback();
                // The filter row exists only while the transport holds automation points.
                controller.hasFilterRow = ((AutomationPoint[]) host.song.transport.points).length > 0;
                host.undoDirty = true;
                host.mixerChanged = true;
                host.uiRefreshNeeded = true;
                host.playheadDirty = true;
                host.trackListDirty = true;
                // Only the track panel fades and slides; the add-button group just becomes
                // visible.
                animatePopup(true);
            }
            else {
                // Hiding stops any popup fade and drops the popup straight to alpha 0; the panel
                // itself is hidden without a fade-out.
                popupGroup.stopAnimations();
                popupGroup.setAlpha(0);
            }

            // Raised on every change of state, whether showing or hiding.
            host.layoutScale.enabled = true;
        }
    }

    /** Fades and slides the track panel in or out. */
    final void animatePopup(boolean show) {
        // Stopping first keeps a fade left over from a quick show/hide toggle from running
        // alongside the new one.
        if (show) {
            trackGroup.stopAnimations();
            trackGroup.fadeIn(0.2f);
            trackGroup.animate(slideInAnim);
        }
        else {
            trackGroup.stopAnimations();
            trackGroup.fadeOut(0.2f);
            trackGroup.animate(slideOutAnim);
        }

        // Same rule as elsewhere: with animations off, or while playing without
        // animate-while-playing, fade and slide jump straight to their end.
        if (!host.settingsChanged.animationsEnabled
                || (host.playing && !host.settingsChanged.animateWhilePlaying)) {
            trackGroup.finishAnimations();
            host.layoutScale.enabled = true;
        }
    }

    /**
     * Re-derives the panel from the model on each call and pushes queued pan/gain edits to the
     * engine.
     */
    final void refreshButtons() {
        Track track = host.song.getSelectedTrack();
        controller.hasFilterRow = ((AutomationPoint[]) host.song.transport.points).length > 0;

        // A filter selection cannot outlive the filter row, so it is dropped once the automation
        // points are gone.
        if (!controller.hasFilterRow && controller.filterSelected) {
            controller.filterSelected = false;
        }

        // sets the sliders to half alpha when the filter is selected,
        // since they cannot be changed
        gainSlider.setAlpha(controller.filterSelected ? 0.5f : 1.0f);
        panSlider.setAlpha(!controller.filterSelected ? 1.0f : 0.5f);

        // Disable note edit and duplicate buttons for the filter
        editNotesButton.setFrame(
                controller.filterSelected ? ButtonFrame.DISABLED - 1 : ButtonFrame.NORMAL - 1);
        duplicateButton.setFrame(
                controller.filterSelected ? ButtonFrame.DISABLED - 1 : ButtonFrame.NORMAL - 1);

        // Show the add bar button once the cursor reaches the end of the song
        if (!locked) {
            // Enabled once the visible range reaches the song end, e.g. viewEnd 3840 with length
            // 3840, and only while the length stays below 16777216.
            boolean enabled = trackState.viewEnd >= host.song.length &&
                    host.song.length < 16777216L;

            // don't change alpha if transition has already started
            if (enabled && addBarButton.alpha < 1 &&
                    !addBarButton.hasAnimation(Kinds.FADE_IN)) {
                // The alpha and running-animation checks make repeated refreshes start each fade
                // once instead of restarting it on every call.
                addBarButton.stopAnimations();
                addBarButton.fadeIn(0.1f);
                if (!host.settingsChanged.animationsEnabled
                        || (host.playing && !host.settingsChanged.animateWhilePlaying)) {
                    addBarButton.finishAnimations();
                }
            }
            else if (!enabled && addBarButton.alpha > 0 &&
                    !addBarButton.hasAnimation(Kinds.FADE_OUT)) {
                addBarButton.stopAnimations();
                addBarButton.fadeOut(0.1f);
                if (!host.settingsChanged.animationsEnabled
                        || (host.playing && !host.settingsChanged.animateWhilePlaying)) {
                    addBarButton.finishAnimations();
                }
            }
        }

        // update the track pan/gain, throttle these events
        if ((panChanged || gainChanged) &&
                Clock.elapsedSeconds(lastChangeTime) > 0.1f) {
            // Example: a gain drag with the engine busy sets gainChanged; the first refresh at
            // least 0.1 s after the last push sends the track's current volume, so faster drags
            // collapse into one engine call.
            Jni.Xound engine = Jni.Xound.getInstance();
            if (panChanged) {
                engine.player.changeTrackPan(track.serial,
                        Constants.kSourceIdAll, track.pan);
            }
            if (gainChanged) {
                engine.player.changeTrackGain(track.serial,
                        Constants.kSourceIdAll, track.volume);
            }
            // Flags clear only after a push, so an edit made inside the throttle window waits for
            // a later refresh.
            panChanged = false;
            gainChanged = false;
            lastChangeTime = System.currentTimeMillis();
        }

        // With the filter selected, the buttons describe the filter and transport rather than a
        // track.
        if (controller.filterSelected) {

            // Mute reflects the filter's state
            muteButton.setFrame((!host.song.transport.enabled &&
                    host.audioEngine.filter.isEnabled()) ?
                    (ButtonFrame.NORMAL - 1) : (ButtonFrame.ACTIVE - 1));

            // nothing to delete without automation points
            deleteButton.setFrame(
                    ((AutomationPoint[]) host.song.transport.points).length == 0 ?
                            (ButtonFrame.DISABLED - 1) : (ButtonFrame.NORMAL - 1));

            // Solo does not apply to the filter
            soloButton.setFrame(ButtonFrame.DISABLED - 1);

            // Fx shows whether the filter is on the preview bus
            fxButton.setFrame(
                    (host.audioEngine.previewBus.hasEffect(host.audioEngine.filter)) ?
                            (ButtonFrame.ACTIVE - 1) : (ButtonFrame.NORMAL - 1));
        }
        else if (host.song.tracks.size() > 0) {
            // only allow adding tracks while there are fewer than 127
            addTrackButton.setVisible(host.song.tracks.size() < 127);

            // Mute
            muteButton.setFrame((track.muted) ?
                    (ButtonFrame.ACTIVE - 1) : (ButtonFrame.NORMAL - 1));

            // Solo
            soloButton.setFrame((track.solo) ?
                    (ButtonFrame.ACTIVE - 1) : (ButtonFrame.NORMAL - 1));

            // Fx button
            fxButton.setFrame(
                    (track.transpose == 1 || track.transpose == 2) ?
                            (ButtonFrame.ACTIVE - 1) :
                            (track.transpose == 3 ?
                                    (ButtonFrame.DISABLED - 1) : (ButtonFrame.NORMAL - 1)));

            // Track Delete button
            deleteButton.setFrame(
                    (host.song.tracks.size() == 1 &&
                            track.notes.isEmpty()) ?
                            (ButtonFrame.DISABLED - 1) : (ButtonFrame.NORMAL - 1));

            // Sliders follow the track only in this branch; with the filter selected they keep
            // their last values at half alpha.
            gainSlider.setValue(track.volume);
            panSlider.setValue(track.pan);
        }

        host.layoutScale.enabled = true;
    }

    /**
     * Ignored while the filter is selected; otherwise the touched slider value becomes the track
     * volume and, as a percent, a transient message.
     */
    final void onGainChanged() {
        if (controller.filterSelected) {
            return;
        }

        gainSlider.setValueAt(host.appInfo.touch.position);

        Track track = host.song.getSelectedTrack();
        track.volume = gainSlider.value;

        // percentBuilder is shared, so it is cleared and refilled under its lock; the cast
        // truncates, e.g. volume 0.737 becomes 73.
        synchronized (host.percentBuilder) {
            host.percentBuilder.delete(0, host.percentBuilder.length());
            host.percentBuilder.insert(0, (int) (track.volume * 100f));
        }

        // The percent message shows for 1.5 s in place of the position readout.
        host.messageUntil = Clock.timeAfter(1.5f);
        host.showPosition = false;
        host.lcdDirty = true;
        // The edit is queued for refreshButtons only while the engine is not idle.
        gainChanged = !Jni.Xound.getInstance().isIdle();
        // ViewIds are offset by one to index dirtyViews.
        host.dirtyViews[ViewIds.TRACKS - 1] = true;
        host.modified = true;
    }

    /**
     * Same flow as onGainChanged, but for pan through setPan; a pan of -0.5 shows as -50.
     */
    final void onPanChanged() {
        if (controller.filterSelected) {
            return;
        }

        panSlider.setValueAt(host.appInfo.touch.position);

        Track track = host.song.getSelectedTrack();
        track.setPan(panSlider.value);

        synchronized (host.percentBuilder) {
            host.percentBuilder.delete(0, host.percentBuilder.length());
            host.percentBuilder.insert(0, (int) (track.pan * 100f));
        }

        host.messageUntil = Clock.timeAfter(1.5f);
        host.showPosition = false;
        host.lcdDirty = true;
        panChanged = !Jni.Xound.getInstance().isIdle();
        host.dirtyViews[ViewIds.TRACKS - 1] = true;
        host.modified = true;
    }

    /**
     * Acts only when the button is not in its disabled frame; the touch is marked ignored, then
     * instrument tracks open the note editor and audio tracks fire editAudio.
     */
    final void onEditNotes() {
        if (editNotesButton.frame != ButtonFrame.DISABLED - 1) {
            host.appInfo.ignore(host.appInfo.touch);
            if (host.song.getSelectedTrack().mode == TrackType.INSTRUMENT) {
                host.setAppMode(ViewIds.NOTE_EDITOR);
            }
            if (host.song.getSelectedTrack().mode == TrackType.AUDIO) {
                Events.editAudio.fire();
            }
        }
    }

    // TracksView's names of these calls
    void setActive(boolean active) { setVisibleState(active); }

    // Editing is off while the zoom menu is open: the panel shows dimmed
    void setEnabled(boolean enabled) { trackGroup.setAlpha(enabled ? 1.0f : 0.5f); }

    void refresh() { refreshButtons(); }

    void dragVolume() { onGainChanged(); }

    void dragPan() { onPanChanged(); }

    void openInstrument() { onEditNotes(); }
}
