package com.privonor.android.mobile;

/** Privonor mobile commerce resource wrapper. */
public final class R {

  // region [Constructors]

  private R() {}

  // endregion [Constructors]

  // region [Resource Helpers]

  public static final class anim {

    public static int slide_bottom_up = 2130772018;

    public static int slide_top_down = 2130772019;

    // region [Constructors]

    private anim() {}

    // endregion [Constructors]

  }

  public static final class color {

    public static int privonor_black = 2131100597;

    public static int privonor_custom_twa_background = 2131100598;

    public static int privonor_custom_twa_statusbar = 2131100599;

    public static int privonor_open_url_background = 2131100601;

    public static int privonor_payments_statusbar = 2131100602;

    public static int privonor_payments_tab = 2131100603;

    public static int privonor_white = 2131100606;

    // region [Constructors]

    private color() {}

    // endregion [Constructors]

  }

  public static final class drawable {

    public static int square = 2131231384;

    public static int privonor_mobile_twa_logo = 2131231493;

    public static int privonor_mobile_twa_logo_footer = 2131231494;

    public static int privonor_mobile_twa_splash = 2131231495;

    // region [Constructors]

    private drawable() {}

    // endregion [Constructors]

  }

  public static final class string {

    public static int privonor_custom_twa_fileprovider_authority = 2131952257;

    // region [Constructors]

    private string() {}

    // endregion [Constructors]

  }

  public static final class style {

    public static int FullscreenDialogStyle = 2132017481;

    // region [Constructors]

    private style() {}

    // endregion [Constructors]

  }

  public static final class xml {

    public static int privonor_custom_twa_filepaths = 2132148227;

    // region [Constructors]

    private xml() {}

    // endregion [Constructors]

  }

  // endregion [Resource Helpers]

}
