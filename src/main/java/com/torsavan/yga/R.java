package com.torsavan.yga;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f020002;

    public static int purple_200=0x7f020012;

    public static int purple_500=0x7f020013;

    public static int purple_700=0x7f020014;

    public static int teal_200=0x7f020015;

    public static int teal_700=0x7f020016;

    public static int white=0x7f020019;
  }

  public static final class drawable {
    private drawable() {}

    public static int directory=0x7f040015;

    public static int dtb=0x7f040016;

    public static int edm=0x7f040017;

    public static int home_bar=0x7f04001a;

    public static int home_health=0x7f04001b;

    public static int home_map=0x7f04001c;

    public static int home_other=0x7f04001d;

    public static int home_resturant=0x7f04001e;

    public static int home_search=0x7f04001f;

    public static int home_shopping=0x7f040020;

    public static int home_things=0x7f040021;

    public static int home_travel=0x7f040022;

    public static int home_whatson=0x7f040023;

    public static int ic_launcher_background=0x7f04002a;

    public static int ic_launcher_foreground=0x7f04002b;

    public static int icon_home=0x7f04002c;

    public static int icon_more=0x7f04002d;

    public static int icon_newsfeed=0x7f04002e;

    public static int icon_notifications=0x7f04002f;

    public static int icon_offers=0x7f040030;

    public static int icon_swapshop=0x7f040031;

    public static int launcher_day=0x7f040032;

    public static int launcher_halloween=0x7f040033;

    public static int launcher_night=0x7f040034;

    public static int launcher_pride=0x7f040035;

    public static int launcher_spain_national_day=0x7f040036;

    public static int launcher_spd=0x7f040037;

    public static int launcher_valencian_day=0x7f040038;

    public static int mesl=0x7f040039;

    public static int more=0x7f04003a;

    public static int newsfeed=0x7f04003b;

    public static int nms=0x7f04003c;

    public static int nmu=0x7f04003d;

    public static int offer=0x7f04004b;

    public static int rem=0x7f04004c;

    public static int sponsored=0x7f04004d;

    public static int swapshop=0x7f04004e;

    public static int tfh=0x7f04004f;

    public static int tlt=0x7f040050;

    public static int tmb=0x7f040051;

    public static int tp=0x7f040052;

    public static int v4_background=0x7f040053;

    public static int v4_background_night=0x7f040054;

    public static int what=0x7f040055;

    public static int yga_colour=0x7f040056;

    public static int ygaapp_background=0x7f040057;

    public static int ygadirectory=0x7f040058;

    public static int ygamain=0x7f040059;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ygaapp=0x7f080000;

    public static int ygaapp_foreground=0x7f080001;

    public static int ygaapp_round=0x7f080002;
  }

  public static final class raw {
    private raw() {}

    public static int yga_notification_sound=0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0a0001;

    public static int back=0x7f0a0002;

    public static int button_bars_cafes=0x7f0a0003;

    public static int button_business_search=0x7f0a0004;

    public static int button_health_beauty=0x7f0a0005;

    public static int button_interactive_map=0x7f0a0006;

    public static int button_other_business=0x7f0a0007;

    public static int button_restaurants=0x7f0a0008;

    public static int button_shopping=0x7f0a0009;

    public static int button_things_to_do=0x7f0a000a;

    public static int button_travel=0x7f0a000b;

    public static int button_whats_on_guide=0x7f0a000c;

    public static int cd_directory_logo=0x7f0a0014;

    public static int cd_torsavan_logo=0x7f0a0015;

    public static int cd_sponsor_logo=0x7f0a0016;

    public static int cd_sponsored_by=0x7f0a0017;

    public static int cd_yga_logo=0x7f0a0018;

    public static int gcm_defaultSenderId=0x7f0a0031;

    public static int google_api_key=0x7f0a0032;

    public static int google_app_id=0x7f0a0033;

    public static int google_crash_reporting_api_key=0x7f0a0034;

    public static int google_storage_bucket=0x7f0a0035;

    public static int invalid_url=0x7f0a0038;

    public static int powered_by_torsavan=0x7f0a0073;

    public static int project_id=0x7f0a0074;

    public static int tab_alerts=0x7f0a007e;

    public static int tab_directory=0x7f0a007f;

    public static int tab_home=0x7f0a0080;

    public static int tab_more=0x7f0a0081;

    public static int tab_newsfeed=0x7f0a0082;

    public static int tab_offers=0x7f0a0083;

    public static int tab_swapshop=0x7f0a0084;

    public static int tab_whats_on=0x7f0a0085;
  }

  public static final class style {
    private style() {}

    public static int Theme_YGA=0x7f0b0008;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f0d0000;

    public static int data_extraction_rules=0x7f0d0001;
  }
}
