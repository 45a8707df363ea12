/*
 * Handles the first touch of a finger on the keyboard screen and picks one target, in a fixed
 * order of priority. The order is: the tips overlay, then the key-label menu, then the side panel
 * or the piano keys in KEYS mode, and otherwise the wave editor. Each branch returns once it has
 * handled the touch, so a layer that is open swallows touches meant for what lies below it.
 * Changes are passed on through shared flags such as keysDirty, dirtyViews and fadeDirty, and
 * through touch-to-key or touch-to-handle assignments that later move and up handling can read.
 * showPressedKeys is separate: it copies each key's pressed state into its sprite frame.
 */
package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

/**
 * The keyboard screen's touch-down, which KeyboardScreen leaves to its host: the tips' OK, the
 * key-label options, the octave buttons and minimap, note-on, and in the wave editor grabbing the
 * selection handles, the overview tap and the edit bar with its fade menus. It also shows held
 * keys in their pressed frame.
 */
final class KeyboardTouches {
  private KeyboardTouches() { /* static handlers */ }

  static void down(KeyboardScreen screen) {
    final AppModel host = screen.host;
    final TouchEvent touch = host.touches.current;
    // While the tips are shown, every touch is consumed; only the OK button closes them.
    if (screen.tipsVisible) {
      if (screen.okButton.getBounds().contains(touch.position)) screen.showTips(false);
      return;
    }
    // Any touch closes the menu, even one outside it, but only a hit on one of the four options
    // changes the label mode and marks the keys and the keyboard view for redrawing.
    if (screen.keyLabelMenuOpen) {
      final KeyLabelMode mode = hit(screen.keyLabelOff, touch) ? KeyLabelMode.Off : hit(screen.keyLabelC, touch) ? KeyLabelMode.C
          : hit(screen.keyLabelCd, touch) ? KeyLabelMode.On : hit(screen.keyLabelColor, touch) ? KeyLabelMode.Color : null;
      if (mode != null) {
        host.keyboard.labelMode = mode;
        host.keyboard.keysDirty = true;
        host.dirtyViews[ViewIds.KEYBOARD - 1] = true;
      }
      screen.closeKeyLabelMenu();
      return;
    }
    if (screen.mode == KeyboardMode.KEYS) {
      if (screen.sidePanelOpen) {
        // The octave buttons are tried before the minimap, and a touch that hits none of them is
        // swallowed, so no key under the open panel sounds.
        for (Sprite button : new Sprite[] {screen.octaveDownButtons[0], screen.octaveUpButtons[0], screen.octaveDownButtons[1], screen.octaveUpButtons[1]}) {
          if (button.visible && button.getBounds().contains(touch.position)) {
            screen.onOctaveShift(button);
            return;
          }
        }
        if (screen.keyboardButtons[0].getBounds().contains(touch.position)) screen.scrollToMinimapTouch();
        return;
      }
      final int row = host.keyboard.rowAt(touch.position);
      final int key = host.keyboard.keyAt(touch.position);
      // A negative row or key means the touch fell outside the keys.
      if (row < 0 || key < 0) return;
      // A key already held by another finger is not sounded again, but this touch is still bound
      // to it below.
      if (!host.keyboard.rows[row].cells[key].pressed) {
        host.noteOn(key, host.song.getTrack(row + 1), screen.getVelocity(key, row), host.song.playTick);
      }
      // The id packs row and key at 85 keys per row, counting from 1; for example, row 1, key 3
      // gives 3 + 1 + 85 = 89.
      host.touches.assignKey(key + 1 + row * 85, touch.id);
      // With two rows, touching the other row makes it current, but only if a track backs that
      // row.
      if (host.keyboard.rowCount == 2 && host.keyboard.currentRow != row && host.song.getTrack(row + 1) != null) {
        host.keyboard.currentRow = row;
        host.dirtyViews[ViewIds.KEYBOARD - 1] = true;   // the LCD shows the row's instrument
      }
      return;
    }
    waveDown(screen.trackController, touch);
  }

  private static boolean hit(Sprite sprite, TouchEvent touch) {
    return sprite.visible && sprite.getBounds().contains(touch.position);
  }

  private static boolean enabled(Sprite button, TouchEvent touch) {
    return button.frame != ButtonFrame.DISABLED - 1 && button.getBounds().contains(touch.position);
  }

  private static void waveDown(WaveformRulerLayout waveform, TouchEvent touch) {
    final WaveEditor editor = waveform.app.waveEditor;
    // Without a sound, or while the view is locked, touches are ignored.
    if (editor.sound == null || waveform.locked) return;
    final Selection times = editor.times;
    // While a fade menu is visible, a touch can only pick from it. The option's index is passed on
    // as the curve, with 0 for slow, 1 for linear and 2 for fast, and the menu closes whether or
    // not an option was hit.
    if (waveform.fadeInGroup.alpha > 0 || waveform.fadeOutGroup.alpha > 0) {
      final boolean fadeIn = waveform.fadeInGroup.alpha > 0;
      final Sprite[] options = fadeIn ? new Sprite[] {waveform.fadeInSlowBtn, waveform.fadeInLinearBtn, waveform.fadeInFastBtn}
          : new Sprite[] {waveform.fadeOutSlowBtn, waveform.fadeOutLinearBtn, waveform.fadeOutFastBtn};
      for (int i = 0; i < options.length; i++) {
        if (options[i].getBounds().contains(touch.position)) {
          editor.applyEdit(fadeIn ? Constants.SoundEditAction.FadeIn : Constants.SoundEditAction.FadeOut, i);
        }
      }
      waveform.resetFadeButtons();
      return;
    }
    final Rect overview = waveform.scrollGroup.toScreen(waveform.scrollBg.getBounds());
    // The markers are tried first, on bounds enlarged 1.5 times, so grabbing a handle wins over an
    // overview tap or a button that lies under it.
    if (waveform.leftMarker.visible && waveform.leftMarker.getBounds().scaledAroundCenter(1.5f).contains(touch.position)) {
      waveform.startHandleTouch = touch.id;
    } else if (waveform.rightMarker.visible && waveform.rightMarker.getBounds().scaledAroundCenter(1.5f).contains(touch.position)) {
      waveform.endHandleTouch = touch.id;
    } else if (overview.contains(touch.position)) {
      waveform.scrollTo(touch.position);
    } else if (waveform.selectNewButton.getBounds().contains(touch.position) && waveform.selectNewButton.frame != ButtonFrame.DISABLED - 1) {
      // The button toggles, and turning it on starts from an empty selection at 0.
      final boolean on = waveform.selectNewButton.frame != ButtonFrame.ACTIVE - 1;
      waveform.selectNewButton.setFrame(on ? ButtonFrame.ACTIVE - 1 : ButtonFrame.NORMAL - 1);
      waveform.selecting = false;
      waveform.selectingBackwards = false;
      if (on) {
        times.selectionStart = 0;
        times.selectionEnd = 0;
        waveform.updateMarkers();
      }
    } else if (waveform.selectNewButton.frame == ButtonFrame.ACTIVE - 1 && waveform.view.getBounds().contains(touch.position)) {
      // In select mode a drag selects from where it starts
      times.selectionStart = times.selectionEnd = waveform.view.visibleStart
          + waveform.view.visibleLength * (touch.position.x - waveform.view.position.x) / waveform.view.size.width;
      waveform.selectingBackwards = false;
      waveform.updateMarkers();
    } else if (enabled(waveform.selectStartButton, touch)) {
      times.selectionStart = 0;
      waveform.updateMarkers();
    } else if (enabled(waveform.selectEndButton, touch)) {
      times.selectionEnd = waveform.visibleDuration;
      waveform.updateMarkers();
    } else if (enabled(waveform.trimButton, touch)) {
      editor.applyEdit(Constants.SoundEditAction.Trim, 0);
    } else if (enabled(waveform.deleteButton, touch)) {
      editor.applyEdit(Constants.SoundEditAction.Delete, 0);
    } else if (enabled(waveform.silenceButton, touch)) {
      waveform.app.dialogs.show(AlertType.INSERT_SILENCE, "Insert silence", "");
    } else if (enabled(waveform.reverseButton, touch)) {
      editor.applyEdit(Constants.SoundEditAction.Reverse, 0);
    } else if (enabled(waveform.volumeButton, touch)) {
      waveform.app.dialogs.show(AlertType.NORMALIZE, "Volume", "");
    } else if (enabled(waveform.fadeInSlowButton, touch)) {
      openFadeMenu(waveform, waveform.fadeInSlowButton, waveform.fadeInGroup);
    } else if (enabled(waveform.fadeOutSlowButton, touch)) {
      openFadeMenu(waveform, waveform.fadeOutSlowButton, waveform.fadeOutGroup);
    }
  }

  private static void openFadeMenu(WaveformRulerLayout waveform, Sprite button, com.talvotor.musicstudio3.graphics.widgets.Group menu) {
    // The previous animation is stopped so that its fade cannot undo this one. With animations
    // turned off, finishAnimations shows the menu at once.
    button.setFrame(ButtonFrame.SELECTED - 1);
    menu.stopAnimations();
    menu.fadeIn(0.1f);
    if (!waveform.app.settingsChanged.animationsEnabled) menu.finishAnimations();
    waveform.fadeDirty = true;
  }

  /** Held keys show their pressed frame. */
  static void showPressedKeys(KeyboardScreen screen) {
    // Flags work at two levels: a row's dirty flag allows its cells to be skipped, and each cell's
    // redraw flag limits the work to keys whose state changed. Frame 1 is the pressed look.
    final Keyboard keyboard = screen.host.keyboard;
    for (int row = 0; row < keyboard.rowCount; row++) {
      final KeyRow keyRow = keyboard.rows[row];
      if (!keyRow.dirty) continue;
      keyRow.dirty = false;
      for (int key = 0; key < 85; key++) {
        if (!keyRow.cells[key].redraw) continue;
        keyRow.cells[key].redraw = false;
        screen.keyButtons[row][key].setFrame(keyRow.cells[key].pressed ? 1 : 0);
      }
    }
  }
}
