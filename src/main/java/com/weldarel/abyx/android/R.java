package com.weldarel.abyx.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int shake=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int b_black=0x7f050004;
        public static final int sa_green=0x7f050002;
        public static final int selected=0x7f050000;
        public static final int stacked_green=0x7f050003;
        public static final int unselected=0x7f050001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int bg_tile=0x7f020000;
        public static final int close=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int logo=0x7f020003;
        public static final int lupa=0x7f020004;
        public static final int row_selector=0x7f020005;
        public static final int shadow_fin=0x7f020006;
        public static final int shadow_inicio=0x7f020007;
        public static final int splash_landscape_f=0x7f020008;
        public static final int splash_landscape_tp_explorer=0x7f020009;
        public static final int splash_portrait_f=0x7f02000a;
        public static final int splash_portrait_tp_explorer=0x7f02000b;
        public static final int tablet_planet_for_app=0x7f02000c;
    }
    public static final class layout {
        public static final int list_item=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int kButtonCancelTitle=0x7f07001e;
        public static final int kButtonOKTitle=0x7f07001d;
        public static final int kCancelDownloadButtonTitle=0x7f070020;
        public static final int kCancelDownloadMessage=0x7f070008;
        public static final int kCantDeleteWidget=0x7f070009;
        public static final int kDeleteMessage=0x7f07000a;
        public static final int kDoubleDonwloadErrorMessageExtended=0x7f070005;
        public static final int kDoubleDownloadErrorContinueMessage=0x7f070006;
        public static final int kDoubleDownloadErrorMessage=0x7f070004;
        public static final int kDoublePayloadStored=0x7f070018;
        public static final int kDoublePurchaseError=0x7f07001a;
        public static final int kDownloadButtonTitle=0x7f070021;
        public static final int kDownloadedButtonTitle=0x7f070022;
        public static final int kEmptyLibraryErrorMessage=0x7f07000c;
        public static final int kErrorStartingDownloadErrorMessage=0x7f070007;
        public static final int kFailToPurchaseOutOfBounds=0x7f07001b;
        public static final int kFreeButtonTitle=0x7f070025;
        public static final int kNoConnectionErrorMessage=0x7f07000b;
        public static final int kOfflineButtonTitle=0x7f070023;
        public static final int kOpenButtonTitle=0x7f070026;
        public static final int kPublicationDirUnavaliable=0x7f070003;
        public static final int kRestoreBuysSubscriptionButtonTitle=0x7f07000e;
        public static final int kRestoringPurchasesError=0x7f070019;
        public static final int kShowDetailButton=0x7f07001f;
        public static final int kStorageUnavaliable=0x7f070002;
        public static final int kStoreFailAlreadyOwned=0x7f070015;
        public static final int kStoreFailDeveloperError=0x7f070013;
        public static final int kStoreFailIndeterminateError=0x7f070014;
        public static final int kStoreFailItemUnavaliable=0x7f070012;
        public static final int kStoreFailNoConnection=0x7f070010;
        public static final int kStoreFailNotOwned=0x7f070016;
        public static final int kStoreFailUserCancelled=0x7f07000f;
        public static final int kStoreFailWrongAPI=0x7f070011;
        public static final int kStoredPayloadMismach=0x7f070017;
        public static final int kTextForSubscriptionMessage=0x7f07000d;
        public static final int kTitleForWarningMessages=0x7f07001c;
        public static final int kUnavailableButtonTitle=0x7f070024;
        public static final int web_developer=0x7f070000;
    }
    public static final class style {
        public static final int ActionBar=0x7f080002;
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int fullScreenVideo=0x7f080005;
        public static final int kiosk=0x7f080003;
        public static final int splash=0x7f080004;
    }
}
