package com.talvotor.musicstudio3;

/**
 * The app's images. Each constant names a placeholder image in res/drawable-nodpi; the renderer
 * loads it as a texture (BatchRenderer.getTexture).
 */
public enum DrawableIds {
  // EffectsPanel
  btn_checkbox_0, btn_checkbox_1, btn_checkbox_2, btn_notes16_0, btn_notes16_1, btn_notes1_0,
  btn_notes1_1, btn_notes2_0, btn_notes2_1, btn_notes32_r_0, btn_notes32_r_1, btn_notes4_0,
  btn_notes4_1, btn_notes8_0, btn_notes8_1, btn_subtab_left_0, btn_subtab_left_1,
  btn_subtab_middle_0, btn_subtab_middle_1, btn_subtab_right_0, btn_subtab_right_1,
  effects_accel_control, effects_amp_design, effects_amp_design2, effects_eq, effects_eq_knob,
  effects_eq_line, effects_filter_target, effects_knob_marker1, effects_knob_marker2,
  effects_knob_marker3, effects_limiter_frame_left, effects_limiter_frame_right,
  effects_limiter_needle, effects_volume_scale, knob, pulldown_control_closed_l,
  pulldown_control_closed_m, pulldown_control_closed_r, pulldown_control_open_l,
  pulldown_control_open_m, pulldown_control_open_r, pulldown_item_off_l, pulldown_item_off_m,
  pulldown_item_off_r, pulldown_item_on_l, pulldown_item_on_m, pulldown_item_on_r,
  pulldown_lastitem_off_l, pulldown_lastitem_off_m, pulldown_lastitem_off_r,
  pulldown_lastitem_on_l, pulldown_lastitem_on_m, pulldown_lastitem_on_r, scrollbar, setup_board,
  shadow, slider_background, slider_vertical, tab_effects,
  // SetupScreen
  btn_minus_0, btn_plus_0, lcd, setup_line_horizontal, setup_line_vertical, tab_setup,
  ;
}
