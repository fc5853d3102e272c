package com.commonsware.cwac.merge.demo;

public final class R {
  public static final class xml {
    public static int app_preferences = 0x7f050000;
    public static int file_paths = 0x7f050001;
    public static int preferences = 0x7f050002;
  }

  public static final class styleable {
    public static final int[] ActionBar = { 2130772020,
        2130772021, 2130772022, 2130772023, 2130772024, 2130772025,
        2130772026, 2130772027, 2130772028, 2130772029, 2130772030,
        2130772031, 2130772032, 2130772033, 2130772034, 2130772035,
        2130772036, 2130772037, 2130772038 };
    public static int ActionBar_background = 10;
    public static int ActionBar_backgroundSplit = 12;
    public static int ActionBar_backgroundStacked = 11;
    public static int ActionBar_customNavigationLayout = 13;
    public static int ActionBar_displayOptions = 3;
    public static int ActionBar_divider = 9;
    public static int ActionBar_height = 1;
    public static int ActionBar_homeLayout = 14;
    public static int ActionBar_icon = 7;
    public static int ActionBar_indeterminateProgressStyle = 16;
    public static int ActionBar_itemPadding = 18;
    public static int ActionBar_logo = 8;
    public static int ActionBar_navigationMode = 2;
    public static int ActionBar_progressBarPadding = 17;
    public static int ActionBar_progressBarStyle = 15;
    public static int ActionBar_subtitle = 4;
    public static int ActionBar_subtitleTextStyle = 6;
    public static int ActionBar_title = 0;
    public static int ActionBar_titleTextStyle = 5;
    public static final int[] ActionBarLayout = { 16842931 };
    public static int ActionBarLayout_android_layout_gravity = 0;
    public static final int[] ActionBarWindow = { 2130771987,
        2130771988, 2130771989 };
    public static int ActionBarWindow_windowActionBar = 0;
    public static int ActionBarWindow_windowActionBarOverlay = 1;
    public static int ActionBarWindow_windowSplitActionBar = 2;
    public static final int[] ActionMenuItemView = { 16843071 };
    public static int ActionMenuItemView_android_minWidth = 0;
    public static final int[] ActionMenuView = {};
    public static final int[] ActionMode = { 2130772021, 2130772025,
        2130772026, 2130772030, 2130772032 };
    public static int ActionMode_background = 3;
    public static int ActionMode_backgroundSplit = 4;
    public static int ActionMode_height = 0;
    public static int ActionMode_subtitleTextStyle = 2;
    public static int ActionMode_titleTextStyle = 1;
    public static final int[] ActivityChooserView = { 2130772089,
        2130772090 };
    public static int ActivityChooserView_expandActivityOverflowButtonDrawable = 1;
    public static int ActivityChooserView_initialActivityCount = 0;
    public static final int[] AdsAttrs = { 2130772112, 2130772113,
        2130772114 };
    public static int AdsAttrs_adSize = 0;
    public static int AdsAttrs_adSizes = 1;
    public static int AdsAttrs_adUnitId = 2;
    public static final int[] BoundedView = { 2130772148, 2130772149 };
    public static int BoundedView_bounded_height = 1;
    public static int BoundedView_bounded_width = 0;
    public static final int[] CompatTextView = { 2130772092 };
    public static int CompatTextView_textAllCaps = 0;
    public static final int[] LinearLayoutICS = { 2130772029,
        2130772068, 2130772069 };
    public static int LinearLayoutICS_divider = 0;
    public static int LinearLayoutICS_dividerPadding = 2;
    public static int LinearLayoutICS_showDividers = 1;
    public static final int[] MapAttrs = { 2130772115, 2130772116,
        2130772117, 2130772118, 2130772119, 2130772120, 2130772121,
        2130772122, 2130772123, 2130772124, 2130772125, 2130772126,
        2130772127, 2130772128 };
    public static int MapAttrs_cameraBearing = 1;
    public static int MapAttrs_cameraTargetLat = 2;
    public static int MapAttrs_cameraTargetLng = 3;
    public static int MapAttrs_cameraTilt = 4;
    public static int MapAttrs_cameraZoom = 5;
    public static int MapAttrs_mapType = 0;
    public static int MapAttrs_uiCompass = 6;
    public static int MapAttrs_uiRotateGestures = 7;
    public static int MapAttrs_uiScrollGestures = 8;
    public static int MapAttrs_uiTiltGestures = 9;
    public static int MapAttrs_uiZoomControls = 10;
    public static int MapAttrs_uiZoomGestures = 11;
    public static int MapAttrs_useViewLifecycle = 12;
    public static int MapAttrs_zOrderOnTop = 13;
    public static final int[] MenuGroup = { 16842766, 16842960,
        16843156, 16843230, 16843231, 16843232 };
    public static int MenuGroup_android_checkableBehavior = 5;
    public static int MenuGroup_android_enabled = 0;
    public static int MenuGroup_android_id = 1;
    public static int MenuGroup_android_menuCategory = 3;
    public static int MenuGroup_android_orderInCategory = 4;
    public static int MenuGroup_android_visible = 2;
    public static final int[] MenuItem = { 16842754, 16842766,
        16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
        16843234, 16843235, 16843236, 16843237, 16843375, 2130772060,
        2130772061, 2130772062, 2130772063 };
    public static int MenuItem_actionLayout = 14;
    public static int MenuItem_actionProviderClass = 16;
    public static int MenuItem_actionViewClass = 15;
    public static int MenuItem_android_alphabeticShortcut = 9;
    public static int MenuItem_android_checkable = 11;
    public static int MenuItem_android_checked = 3;
    public static int MenuItem_android_enabled = 1;
    public static int MenuItem_android_icon = 0;
    public static int MenuItem_android_id = 2;
    public static int MenuItem_android_menuCategory = 5;
    public static int MenuItem_android_numericShortcut = 10;
    public static int MenuItem_android_onClick = 12;
    public static int MenuItem_android_orderInCategory = 6;
    public static int MenuItem_android_title = 7;
    public static int MenuItem_android_titleCondensed = 8;
    public static int MenuItem_android_visible = 4;
    public static int MenuItem_showAsAction = 13;
    public static final int[] MenuView = { 16842926, 16843052,
        16843053, 16843054, 16843055, 16843056, 16843057, 16843829 };
    public static int MenuView_android_headerBackground = 4;
    public static int MenuView_android_horizontalDivider = 2;
    public static int MenuView_android_itemBackground = 5;
    public static int MenuView_android_itemIconDisabledAlpha = 6;
    public static int MenuView_android_itemTextAppearance = 1;
    public static int MenuView_android_preserveIconSpacing = 7;
    public static int MenuView_android_verticalDivider = 3;
    public static int MenuView_android_windowAnimationStyle = 0;
    public static final int[] PagerSlidingTabStrip = { 2130771978,
        2130771979, 2130771980, 2130771981, 2130771982, 2130771983,
        2130771984, 2130771985, 2130771986 };
    public static int PagerSlidingTabStrip_dividerColor = 2;
    public static int PagerSlidingTabStrip_indicatorColor = 0;
    public static int PagerSlidingTabStrip_indicatorHeight = 3;
    public static int PagerSlidingTabStrip_scrollOffset = 6;
    public static int PagerSlidingTabStrip_shouldExpand = 8;
    public static int PagerSlidingTabStrip_tabBackground = 7;
    public static int PagerSlidingTabStrip_tabPaddingLeftRight = 5;
    public static int PagerSlidingTabStrip_underlineColor = 1;
    public static int PagerSlidingTabStrip_underlineHeight = 4;
    public static final int[] PullToRefresh = { 2130772093,
        2130772094, 2130772095, 2130772096, 2130772097, 2130772098,
        2130772099, 2130772100, 2130772101, 2130772102, 2130772103,
        2130772104, 2130772105, 2130772106, 2130772107, 2130772108,
        2130772109, 2130772110, 2130772111 };
    public static int PullToRefresh_ptrAdapterViewBackground = 16;
    public static int PullToRefresh_ptrAnimationStyle = 12;
    public static int PullToRefresh_ptrDrawable = 6;
    public static int PullToRefresh_ptrDrawableBottom = 18;
    public static int PullToRefresh_ptrDrawableEnd = 8;
    public static int PullToRefresh_ptrDrawableStart = 7;
    public static int PullToRefresh_ptrDrawableTop = 17;
    public static int PullToRefresh_ptrHeaderBackground = 1;
    public static int PullToRefresh_ptrHeaderSubTextColor = 3;
    public static int PullToRefresh_ptrHeaderTextAppearance = 10;
    public static int PullToRefresh_ptrHeaderTextColor = 2;
    public static int PullToRefresh_ptrListViewExtrasEnabled = 14;
    public static int PullToRefresh_ptrMode = 4;
    public static int PullToRefresh_ptrOverScroll = 9;
    public static int PullToRefresh_ptrRefreshableViewBackground = 0;
    public static int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
    public static int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
    public static int PullToRefresh_ptrShowIndicator = 5;
    public static int PullToRefresh_ptrSubHeaderTextAppearance = 11;
    public static final int[] ResizableImageView = { 2130772147 };
    public static int ResizableImageView_fixedRatio = 0;
    public static final int[] RoundedImageView = { 16843037,
        2130771973, 2130771974, 2130771975, 2130771976, 2130771977 };
    public static int RoundedImageView_android_scaleType = 0;
    public static int RoundedImageView_border_color = 3;
    public static int RoundedImageView_border_width = 2;
    public static int RoundedImageView_corner_radius = 1;
    public static int RoundedImageView_is_oval = 5;
    public static int RoundedImageView_round_background = 4;
    public static final int[] SearchView = { 16843039, 16843296,
        16843364, 2130772073, 2130772074 };
    public static int SearchView_android_imeOptions = 2;
    public static int SearchView_android_inputType = 1;
    public static int SearchView_android_maxWidth = 0;
    public static int SearchView_iconifiedByDefault = 3;
    public static int SearchView_queryHint = 4;
    public static final int[] SlidingUpPanelLayout = { 2130771968,
        2130771969, 2130771970, 2130771971, 2130771972 };
    public static int SlidingUpPanelLayout_collapsedHeight = 0;
    public static int SlidingUpPanelLayout_dragView = 4;
    public static int SlidingUpPanelLayout_fadeColor = 2;
    public static int SlidingUpPanelLayout_flingVelocity = 3;
    public static int SlidingUpPanelLayout_shadowHeight = 1;
    public static final int[] Spinner = { 16842927, 16843125, 16843126,
        16843362, 16843436, 16843437, 2130772064, 2130772065, 2130772066,
        2130772067 };
    public static int Spinner_android_dropDownHorizontalOffset = 4;
    public static int Spinner_android_dropDownSelector = 1;
    public static int Spinner_android_dropDownVerticalOffset = 5;
    public static int Spinner_android_dropDownWidth = 3;
    public static int Spinner_android_gravity = 0;
    public static int Spinner_android_popupBackground = 2;
    public static int Spinner_disableChildrenWhenDisabled = 9;
    public static int Spinner_popupPromptView = 8;
    public static int Spinner_prompt = 6;
    public static int Spinner_spinnerMode = 7;
    public static final int[] Theme = { 2130772054, 2130772055,
        2130772056, 2130772057, 2130772058, 2130772059 };
    public static int Theme_actionDropDownStyle = 0;
    public static int Theme_dropdownListPreferredItemHeight = 1;
    public static int Theme_listChoiceBackgroundIndicator = 5;
    public static int Theme_panelMenuListTheme = 4;
    public static int Theme_panelMenuListWidth = 3;
    public static int Theme_popupMenuStyle = 2;
    public static final int[] TogglePrefAttrs = { 16842900 };
    public static int TogglePrefAttrs_android_preferenceLayoutChild = 0;
    public static final int[] View = { 16842970, 2130772039,
        2130772040 };
    public static int View_android_focusable = 0;
    public static int View_paddingEnd = 2;
    public static int View_paddingStart = 1;
    public static final int[] com_facebook_friend_picker_fragment = { 2130772136 };
    public static int com_facebook_friend_picker_fragment_multi_select = 0;
    public static final int[] com_facebook_login_view = { 2130772141,
        2130772142, 2130772143, 2130772144 };
    public static int com_facebook_login_view_confirm_logout = 0;
    public static int com_facebook_login_view_fetch_user_info = 1;
    public static int com_facebook_login_view_login_text = 2;
    public static int com_facebook_login_view_logout_text = 3;
    public static final int[] com_facebook_picker_fragment = { 2130772129,
        2130772130, 2130772131, 2130772132, 2130772133, 2130772134,
        2130772135 };
    public static int com_facebook_picker_fragment_done_button_background = 6;
    public static int com_facebook_picker_fragment_done_button_text = 4;
    public static int com_facebook_picker_fragment_extra_fields = 1;
    public static int com_facebook_picker_fragment_show_pictures = 0;
    public static int com_facebook_picker_fragment_show_title_bar = 2;
    public static int com_facebook_picker_fragment_title_bar_background = 5;
    public static int com_facebook_picker_fragment_title_text = 3;
    public static final int[] com_facebook_place_picker_fragment = { 2130772137,
        2130772138, 2130772139, 2130772140 };
    public static int com_facebook_place_picker_fragment_radius_in_meters = 0;
    public static int com_facebook_place_picker_fragment_results_limit = 1;
    public static int com_facebook_place_picker_fragment_search_text = 2;
    public static int com_facebook_place_picker_fragment_show_search_box = 3;
    public static final int[] com_facebook_profile_picture_view = { 2130772145,
        2130772146 };
    public static int com_facebook_profile_picture_view_is_cropped = 1;
    public static int com_facebook_profile_picture_view_preset_size = 0;
  }
}
