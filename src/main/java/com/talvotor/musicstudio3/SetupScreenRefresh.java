package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.Label;

/**
 * Writes the settings and the keyboard options into the setup screen's widgets (tab frames,
 * checkboxes, LCD values, sliders, dropdown choices); AppModel runs it when the view is dirty.
 */
final class SetupScreenRefresh {
	private SetupScreenRefresh() { /* static */ }

	// Value ranges of the sliders: semitones 1..24, sensitivity, volume 0..1
	static void init(SetupScreen s) {
		s.sliderX.max = 24;
		s.sliderY.max = 5;
		s.quantValue.setText("888");
	}

	static void refresh(SetupScreen s, AppModel app) {
		final Settings st = app.settingsChanged;
		final Keyboard k = app.keyboard;
		for (SetupTab tab : SetupTab.values()) s.tabButtons[tab.ordinal()].setFrame(tab == s.currentTab ? 1 : 0);
		check(s.attackCheckbox, st.attack, true);
		check(s.velocityCheckbox, k.velocity, true);
		check(s.snapCheckbox, k.snap, true);
		check(s.touchBetweenKeysCheckbox, k.fullKeyTouch, true);
		check(s.germanLabelsCheckbox, k.german, true);
		final boolean accelOn = st.accelMode != AccelMode.None;
		check(s.invertAxisCheckbox, st.invertAxis, accelOn);
		check(s.adaptiveCheckbox, st.adaptive, accelOn);
		check(s.countInCheckbox, st.countInBars > 0, true);
		check(s.countInOnlyCheckbox, st.countInOnly, st.countInBars > 0);
		s.quantValueShadow.setText(st.quant == 0 ? "OFF" : Integer.toString(st.quant));
		s.transposeValueShadow.setText(Integer.toString(k.transpose));
		s.sliderX.setValue(st.accelX);
		s.sliderY.setValue(st.accelY);
		s.volumeSlider.setValue(st.volume);
		final int polyphony = Jni.Xound.getInstance().player.getPolyphony();
		for (int i = 0; i < 5; i++) {
			if (app.polyphonyLevels[i] == polyphony) s.polyphonyDropdown.select(i);
		}
		s.orientationDropdown.select(st.preset.ordinal());
		s.overwriteDropdown.select(st.overwrite ? 0 : 1);
		s.countInDropdown.select(Math.max(0, st.countInBars - 1));
		s.knob.setAlpha(accelOn ? 1 : 0.5f);
		// The knob points at the label of the axis that bends the pitch (rotation in degrees clockwise from up)
		final Label axis = st.accelMode == AccelMode.None ? s.offLabel : st.accelMode == AccelMode.AccelX ? s.xLabel : s.yLabel;
		final Rect knob = s.knob.getBounds(), label = axis.getBounds();
		s.knob.setRotation((float) Math.toDegrees(Math.atan2(label.origin.x + label.size.width / 2 - knob.origin.x - knob.size.width / 2,
				label.origin.y + label.size.height / 2 - knob.origin.y - knob.size.height / 2)));
	}

	private static void check(Checkbox box, boolean on, boolean enabled) {
		box.enabled = enabled;
		box.setState(!enabled && box.frames.size() >= ButtonFrame.DISABLED ? ButtonFrame.DISABLED - 1
				: on ? ButtonFrame.CHECKED - 1 : ButtonFrame.NORMAL - 1);
	}
}
