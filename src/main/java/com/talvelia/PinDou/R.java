package com.talvelia.PinDou;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099702;
    public static int iconBackground = 2131099767;
    public static int splashscreen_background = 2131100610;
  }
  public static final class drawable {
    private drawable() {}

    public static int assets_arrowrightbox = 2131230839;
    public static int assets_cong = 2131230840;
    public static int assets_exporticon = 2131230841;
    public static int assets_gift = 2131230842;
    public static int assets_giftopen = 2131230843;
    public static int assets_icon_001mail = 2131230844;
    public static int assets_icon_arrowleft = 2131230845;
    public static int assets_icon_cart = 2131230846;
    public static int assets_icon_check = 2131230847;
    public static int assets_icon_close = 2131230848;
    public static int assets_icon_clouddone = 2131230849;
    public static int assets_icon_cloudupload = 2131230850;
    public static int assets_icon_color = 2131230851;
    public static int assets_icon_copy = 2131230852;
    public static int assets_icon_cut = 2131230853;
    public static int assets_icon_dashboard = 2131230854;
    public static int assets_icon_del = 2131230855;
    public static int assets_icon_dima = 2131230856;
    public static int assets_icon_downasaur = 2131230857;
    public static int assets_icon_draganddrop = 2131230858;
    public static int assets_icon_droparea = 2131230859;
    public static int assets_icon_drophalf = 2131230860;
    public static int assets_icon_duplicate = 2131230861;
    public static int assets_icon_edit = 2131230862;
    public static int assets_icon_editbox = 2131230863;
    public static int assets_icon_expand = 2131230864;
    public static int assets_icon_fig = 2131230865;
    public static int assets_icon_fillhalf = 2131230866;
    public static int assets_icon_gps = 2131230867;
    public static int assets_icon_grid = 2131230868;
    public static int assets_icon_group = 2131230869;
    public static int assets_icon_imagearrowright = 2131230870;
    public static int assets_icon_invert = 2131230871;
    public static int assets_icon_label = 2131230872;
    public static int assets_icon_layoutsidebarleft = 2131230873;
    public static int assets_icon_menu = 2131230874;
    public static int assets_icon_moonstar = 2131230875;
    public static int assets_icon_move = 2131230876;
    public static int assets_icon_plus = 2131230877;
    public static int assets_icon_redo = 2131230878;
    public static int assets_icon_reply = 2131230879;
    public static int assets_icon_save = 2131230880;
    public static int assets_icon_sunalt = 2131230881;
    public static int assets_icon_trashalt = 2131230882;
    public static int assets_icon_undo = 2131230883;
    public static int assets_icon_unlink = 2131230884;
    public static int assets_icon_wx = 2131230885;
    public static int assets_icon_xhs = 2131230886;
    public static int assets_loading = 2131230887;
    public static int assets_pdtext = 2131230888;
    public static int assets_profileavatar = 2131230889;
    public static int assets_shouye = 2131230890;
    public static int ic_launcher_background = 2131230944;
    public static int node_modules_exporouter_assets_arrow_down = 2131231017;
    public static int node_modules_exporouter_assets_error = 2131231018;
    public static int node_modules_exporouter_assets_file = 2131231019;
    public static int node_modules_exporouter_assets_forward = 2131231020;
    public static int node_modules_exporouter_assets_pkg = 2131231021;
    public static int node_modules_exporouter_assets_sitemap = 2131231022;
    public static int node_modules_exporouter_assets_unmatched = 2131231023;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231024;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231025;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231026;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231027;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231028;
    public static int rn_edit_text_material = 2131231046;
    public static int splashscreen_logo = 2131231048;
    public static int src_features_editor_icon_eye = 2131231049;
    public static int src_features_editor_icon_eyeclosed = 2131231050;
    public static int src_features_editor_icon_lightbulb = 2131231051;
    public static int src_features_editor_icon_lightbulb2 = 2131231052;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361862;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;
  }
  public static final class raw {
    private raw() {}

    public static int keep = 2131820546;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820547;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820548;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820549;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820550;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820551;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820552;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820553;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820554;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820555;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820556;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820557;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820558;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820559;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820560;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820561;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820562;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820563;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820564;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820565;
    public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131820566;
    public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131820567;
    public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131820568;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820569;
    public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131820570;
    public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131820571;
    public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131820572;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131886114;
    public static int expo_splash_screen_resize_mode = 2131886198;
    public static int react_native_dev_server_ip = 2131886356;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;
    public static int Theme_App_SplashScreen = 2131952226;
  }
}
