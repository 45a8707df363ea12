package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Kinds;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Dropdown;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

/**
 * The touches of an open popup (AppModel routes them here first): the buttons PopupController
 * answers itself (OK, Cancel, Tap Tempo, Done, the lists) and those whose action lies outside it
 * (the held +/- buttons, the note values, the checkboxes, opening a list, Delete/Clear, Undo/Redo,
 * Replace/Append).
 */
final class PopupTouch {
  private static Sprite down;
  // The touch that opened a list: its lift leaves the list open for the next touch to pick from
  private static boolean opening;

  private PopupTouch() { /* static dispatch */ }

  private static boolean hit(Sprite s, Point p) {
    // A popup group counts while it is shown or fading in; hidden groups stay visible at alpha 0
    final Sprite g = s == null ? null : s.parent;
    final boolean shown = g == null || (g.visible && (g.hasAnimation(Kinds.FADE_IN) || (g.alpha > 0 && !g.hasAnimation(Kinds.FADE_OUT))));
    return s != null && s.visible && shown && s.getBounds().contains(p);
  }

  private static void toggle(Sprite check) {
    if (check.state == ButtonFrame.DISABLED - 1) return;
    check.setState(check.state == ButtonFrame.PRESSED - 1 ? ButtonFrame.NORMAL - 1 : ButtonFrame.PRESSED - 1);
  }

  static void onTouch(AppModel app, PopupController pc, int kind) {
    final TouchEvent touch = app.appInfo.touch;
    final Point p = new Point(touch.position.x, touch.position.y);
    final Dialogs d = app.dialogs;
    touch.held = System.currentTimeMillis() - touch.downTime > 500;
    if (kind == TouchTracker.MOVE) {
      pc.onDragMove();
      return;
    }
    if (kind == TouchTracker.UP) {
      pc.onDragEnd();
      if (!opening) pc.onTouchRelease();
      opening = false;
      final Sprite was = down;
      down = null;
      if (was == null || !hit(was, p) || was.state == ButtonFrame.DISABLED - 1) return;
      if (was == pc.okButton) pc.onPositiveClick();
      else if (was == pc.cancelButton) pc.onNegativeClick();
      else if (was == pc.doneButton) pc.onDismiss();
      else if (was == pc.undoButton || was == pc.redoButton) {
        // An open draw is closed first, as the toolbar's undo does
        if (app.noteEditor.mode == EditMode.DRAW) app.noteEditor.cancelDraw();
        if (was == pc.undoButton) app.undo();
        else app.redo();
        d.dismiss();
      } else if (was == pc.replaceButton || was == pc.appendButton) {
        // The beat selected in the browser replaces the song's beat or follows its tracks
        app.showProgress(ProgressMessage.LOADING_BEAT);
        new Thread(new BeatLoadTask(app.projectBrowser, was == pc.appendButton)).start();
      } else if (was == pc.deleteButton) {
        app.pushUndo(UndoAction.DELETE, 0);
        app.song.removeTrack(app.song.tracks.indexOf(app.song.currentTrack()));
        app.rebindFirstRow();
        Events.trackRemoved.fire();
        app.refreshTracks();
        d.dismiss();
      } else if (was == pc.clearButton) {
        app.pushUndo(UndoAction.CLEAR, 0);
        if (pc.clearPitchBendCheck.visible && pc.clearPitchBendCheck.state == ButtonFrame.PRESSED - 1) app.song.currentTrack().clearPitchBends();
        else app.song.currentTrack().clearNotes();
        app.refreshTracks();
        d.dismiss();
      }
      return;
    }
    // DOWN: an opened list takes the touch; release closes it
    for (Dropdown list : new Dropdown[] {pc.formatList, pc.bitrateList, pc.signatureList, pc.saveFileList, pc.inputSourceList, pc.channelList}) {
      if (list.opened) {
        pc.onTouchDown(p);
        return;
      }
    }
    for (Dropdown list : new Dropdown[] {pc.formatList, pc.bitrateList, pc.signatureList, pc.saveFileList, pc.inputSourceList, pc.channelList}) {
      if (hit(list, p) && list.alpha == 1) {
        list.zOrder = 115;
        list.parent.relayout();
        list.open();
        pc.dragging = true;
        opening = true;
        return;
      }
    }
    for (Sprite b : new Sprite[] {pc.okButton, pc.cancelButton, pc.doneButton, pc.undoButton, pc.redoButton, pc.deleteButton, pc.clearButton, pc.replaceButton, pc.appendButton}) {
      if (hit(b, p) && b.state != ButtonFrame.DISABLED - 1) {
        down = b;
        return;
      }
    }
    final long now = System.currentTimeMillis();
    pc.tempoDragValue = app.song.tempo;   // a drag on the tempo LCD starts from the song's tempo
    if (hit(pc.tapTempoButton, p)) {
      pc.tapTempoButton.setState(ButtonFrame.PRESSED - 1);
      pc.onTapTempo();
    } else if (hit(pc.previewTempoButton, p)) {
      pc.previewTempoButton.pressed = !pc.previewTempoButton.pressed;
    } else if (pc.popupState == AlertType.TEMPO && (EnumUtils.rect(DimenIds.BPM_MINUS_RECT).contains(p) || EnumUtils.rect(DimenIds.BPM_PLUS_RECT).contains(p))) {
      // The first step is at once; onTick repeats it while held
      pc.tempoDecreasing = EnumUtils.rect(DimenIds.BPM_MINUS_RECT).contains(p);
      pc.tempoIncreasing = !pc.tempoDecreasing;
      pc.repeatStep = 0;
      pc.lastRampTime = now;
      app.song.tempo = Math.max(20, Math.min(240, Math.round(app.song.tempo) + (pc.tempoIncreasing ? 1 : -1)));
      d.needsUpdate = true;
    } else if (hit(pc.playRateUp, p) || hit(pc.playRateDown, p)) {
      (hit(pc.playRateUp, p) ? pc.playRateUp : pc.playRateDown).pressed = true;
      pc.pitchRepeatCount = 0;
      pc.playStartTime = now;
      pc.playRate = Math.max(0.01f, Math.min(60, pc.playRate + (pc.playRateUp.pressed ? 0.01f : -0.01f)));
      d.needsUpdate = true;
    } else if ((hit(pc.limiterUpButton, p) || hit(pc.limiterDownButton, p)) && pc.limiterUpButton.state != ButtonFrame.DISABLED - 1) {
      (hit(pc.limiterUpButton, p) ? pc.limiterUpButton : pc.limiterDownButton).pressed = true;
      pc.gainRepeatCount = 0;
      pc.limiterStartTime = now;
      pc.limiterAmount = Math.max(0.01f, Math.min(10, pc.limiterAmount + (pc.limiterUpButton.pressed ? 0.01f : -0.01f)));
      d.needsUpdate = true;
    } else if (hit(pc.limiterSoftKneeCheck, p)) {
      toggle(pc.limiterSoftKneeCheck);
      pc.softKnee = pc.limiterSoftKneeCheck.state == ButtonFrame.PRESSED - 1;
    } else if (hit(pc.clearPitchBendCheck, p)) {
      toggle(pc.clearPitchBendCheck);
      // Clearing only the bends leaves nothing to delete
      pc.deleteButton.setState(pc.clearPitchBendCheck.state == ButtonFrame.PRESSED - 1 ? ButtonFrame.DISABLED - 1 : ButtonFrame.NORMAL - 1);
    } else if (hit(pc.markersCheck, p) || hit(pc.saveSelectionCheck, p)) {
      toggle(hit(pc.markersCheck, p) ? pc.markersCheck : pc.saveSelectionCheck);
    } else if (hit(pc.monitorCheck, p)) {
      app.recordingMonitored = !app.recordingMonitored;
      d.needsUpdate = true;
    } else if (hit(pc.metronomeToggle, p)) {
      app.settingsChanged.metronome = !app.settingsChanged.metronome;
      d.needsUpdate = true;
    } else if (hit(pc.recordButton, p) && pc.recordButton.state != ButtonFrame.DISABLED - 1 && !app.recording) {
      app.setRecording(true);
      d.needsUpdate = true;
    } else {
      final Sprite[] notes = {pc.noteWhole, pc.noteHalf, pc.noteQuarter, pc.noteEighth, pc.noteSixteenth, pc.noteThirtySecond};
      for (int i = 0; i < notes.length; i++) {
        if (hit(notes[i], p)) d.noteLength = 1 << i;
      }
      if (hit(pc.noteDotted, p)) {
        d.dotted = !d.dotted;
        d.triplet = false;
      } else if (hit(pc.noteTriplet, p)) {
        d.triplet = !d.triplet;
        d.dotted = false;
      } else if (hit(pc.quantizeCheck, p)) {
        d.quantize = !d.quantize;
      } else if (hit(pc.softQuantizeCheck, p)) {
        d.softQuantize = !d.softQuantize;
      }
      d.needsUpdate = true;
      pc.onDragMove();
    }
  }
}
