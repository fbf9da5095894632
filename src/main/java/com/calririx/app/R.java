package com.calririx.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f05005f;

    private color() {}
  }

  public static final class drawable {
    public static int ic_flash=0x7f07008f;

    public static int ic_gallery=0x7f070090;

    public static int ic_grid=0x7f070091;

    public static int ic_info=0x7f070092;

    public static int ic_launcher_background=0x7f070094;

    public static int ic_launcher_foreground=0x7f070095;

    public static int ic_ratio=0x7f07009d;

    public static int ic_settings=0x7f07009f;

    public static int ic_switch_lens=0x7f0700a0;

    public static int ic_timer=0x7f0700a1;

    public static int ic_watermark=0x7f0700a2;

    public static int ic_zoom=0x7f0700a3;

    private drawable() {}
  }

  public static final class id {
    public static int closeButton=0x7f080077;

    public static int deleteButton=0x7f080090;

    public static int flashButton=0x7f0800c8;

    public static int focusOverlay=0x7f0800cb;

    public static int galleryButton=0x7f0800d0;

    public static int gridButton=0x7f0800d6;

    public static int infoButton=0x7f0800eb;

    public static int lastThumb=0x7f0800f3;

    public static int photoView=0x7f08016b;

    public static int previewView=0x7f080170;

    public static int ratioButton=0x7f080175;

    public static int settingsButton=0x7f080196;

    public static int shareButton=0x7f080197;

    public static int shutterFlash=0x7f08019e;

    public static int statusText=0x7f0801ba;

    public static int switchLensButton=0x7f0801c0;

    public static int timerButton=0x7f0801e0;

    public static int topToolbar=0x7f0801e7;

    public static int zoomButton=0x7f08020b;

    private id() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0b001c;

    public static int dialog_photo_preview=0x7f0b002d;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0f001c;

    public static int camera_not_ready=0x7f0f002b;

    public static int capture_failed=0x7f0f002c;

    public static int close=0x7f0f0031;

    public static int delete=0x7f0f0032;

    public static int delete_failed=0x7f0f0033;

    public static int flash_auto=0x7f0f0039;

    public static int flash_off=0x7f0f003a;

    public static int flash_on=0x7f0f003b;

    public static int gallery=0x7f0f003c;

    public static int gallery_empty=0x7f0f003d;

    public static int grant=0x7f0f003e;

    public static int grid_off=0x7f0f003f;

    public static int grid_on=0x7f0f0040;

    public static int permission_camera_rationale=0x7f0f00ad;

    public static int photo_deleted=0x7f0f00ae;

    public static int preview_photo=0x7f0f00af;

    public static int settings=0x7f0f00b4;

    public static int share=0x7f0f00b5;

    public static int switch_lens=0x7f0f00b9;

    public static int update_check=0x7f0f00ba;

    public static int update_check_failed=0x7f0f00bb;

    public static int update_download_failed=0x7f0f00bc;

    public static int update_downloading=0x7f0f00bd;

    public static int update_forced=0x7f0f00be;

    public static int update_later=0x7f0f00bf;

    public static int update_no_update=0x7f0f00c0;

    public static int update_notes=0x7f0f00c1;

    public static int update_now=0x7f0f00c2;

    public static int update_title=0x7f0f00c3;

    public static int update_unknown_source=0x7f0f00c4;

    public static int watermark_off=0x7f0f00c5;

    public static int watermark_on=0x7f0f00c6;

    private string() {}
  }

  public static final class style {
    public static int Theme_CalriRix=0x7f100221;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f120000;

    private xml() {}
  }
}
