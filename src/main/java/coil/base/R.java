package coil.base;

public final class R {

  public static final class id {

    public static int coil_request_manager = 2131361970;
  }

  public static final class styleable {

    public static int[] AnimatedStateListDrawableCompat = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static int[] AnimatedStateListDrawableItem = {16842960, 16843161};

    public static int[] AnimatedStateListDrawableTransition = {16843161, 16843849, 16843850, 16843851};

    public static int[] Capability = {2130969590, 2130969653};

    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968632, 2130969259};

    public static int[] FontFamily = {2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145,
        2130969146, 2130969147};

    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969138, 2130969148,
        2130969149, 2130969150, 2130969939};

    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
        16844048, 16844049, 16844050, 16844051};

    public static int[] GradientColorItem = {16843173, 16844052};

    public static int[] StateListDrawable = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static int[] StateListDrawableItem = {16843161};
  }
}
