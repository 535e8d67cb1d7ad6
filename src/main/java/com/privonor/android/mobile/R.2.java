/*
 * Holds int resource identifiers for animations, colors, drawables, a string, a style and an XML
 * resource, each kind in its own nested class and each field named after its resource.
 */
package com.privonor.android.mobile;

public final class R {
  /**
   * This private constructor, and the one in each nested class, stop anyone creating instances, so
   * code reads only the static fields.
   */
  private R() {
  }

  public static final class anim {
    /**
     * These fields are static but not final, so they are not compile-time constants: callers read
     * them at run time instead of inlining them.
     */
    public static int slide_bottom_up = 2130772016;
    public static int slide_top_down = 2130772017;

    private anim() {
    }
  }

  public static final class color {
    public static int privonor_black = 2131100587;
    public static int privonor_custom_twa_background = 2131100588;
    public static int privonor_custom_twa_statusbar = 2131100589;
    public static int privonor_open_url_background = 2131100591;
    public static int privonor_payments_statusbar = 2131100592;
    public static int privonor_payments_tab = 2131100593;
    public static int privonor_white = 2131100596;

    private color() {
    }
  }

  public static final class drawable {
    public static int square = 2131231378;
    public static int privonor_mobile_twa_logo = 2131231383;
    public static int privonor_mobile_twa_logo_footer = 2131231384;
    public static int privonor_mobile_twa_splash = 2131231385;

    private drawable() {
    }
  }

  public static final class string {
    public static int privonor_custom_twa_fileprovider_authority = 2131952094;

    private string() {
    }
  }

  public static final class style {
    public static int FullscreenDialogStyle = 2132017479;

    private style() {
    }
  }

  public static final class xml {
    public static int privonor_custom_twa_filepaths = 2132148227;

    private xml() {
    }
  }
}
