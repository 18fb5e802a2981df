package com.torritia.appnativabus;

/** Application-specific resources */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060022;
    public static int purple_200 = 0x7f060293;
    public static int purple_500 = 0x7f060294;
    public static int purple_700 = 0x7f060295;
    public static int teal_200 = 0x7f0603f9;
    public static int teal_700 = 0x7f0603fa;
    public static int white = 0x7f0603ff;
  }

  public static final class drawable {
    private drawable() {}

    public static int arrow = 0x7f08007d;
    public static int arrow1 = 0x7f08007e;
    public static int aviso = 0x7f080081;
    public static int bg_dialog_rounded = 0x7f080082;
    public static int bg_info_box = 0x7f080083;
    public static int bg_marker_info = 0x7f080084;
    public static int bus_icon = 0x7f08008d;
    public static int bus_icon1 = 0x7f08008e;
    public static int bus_marker = 0x7f08008f;
    public static int circular_speed_background = 0x7f080090;
    public static int empresa_icon = 0x7f0800a9;
    public static int empresa_icon1 = 0x7f0800aa;
    public static int fondo_login = 0x7f0800ad;
    public static int fondo_login1 = 0x7f0800ae;
    public static int fondo_login2 = 0x7f0800af;
    public static int fondo_ofertas = 0x7f0800b0;
    public static int ic_accidente = 0x7f0800b4;
    public static int ic_alerta = 0x7f0800b5;
    public static int ic_evento = 0x7f0800bf;
    public static int ic_gestion = 0x7f0800c0;
    public static int ic_launcher_background = 0x7f0800c2;
    public static int ic_launcher_foreground = 0x7f0800c3;
    public static int ic_location = 0x7f0800c4;
    public static int ic_mantenimiento = 0x7f0800c8;
    public static int ic_meteorologia = 0x7f0800c9;
    public static int ic_navigate_next = 0x7f0800ce;
    public static int ic_obras = 0x7f0800cf;
    public static int ic_obstruccion = 0x7f0800d0;
    public static int ic_speed_warning = 0x7f0800d2;
    public static int ic_trafico = 0x7f0800d3;
    public static int ic_vehiculo = 0x7f0800d4;
    public static int parking = 0x7f08011f;
    public static int pdi_icon = 0x7f080120;
    public static int pdi_icon1 = 0x7f080121;
    public static int report_button_background = 0x7f080129;
    public static int restriccion = 0x7f08012a;
    public static int rounded_background_dark = 0x7f08012b;
    public static int rounded_transparent_white = 0x7f08012c;
    public static int tacografo = 0x7f08012d;
    public static int tarjeta = 0x7f08012e;
    public static int texto = 0x7f080130;
    public static int ubicacion_roja = 0x7f080133;
    public static int volante = 0x7f080134;
    public static int whatsapp_logo = 0x7f080135;
  }

  public static final class id {
    private id() {}

    public static int btnCerrar = 0x7f090061;
    public static int btn_calcular_ruta = 0x7f090062;
    public static int btn_ir = 0x7f090063;
    public static int btn_report = 0x7f090064;
    public static int dialog_accept = 0x7f090093;
    public static int dialog_cancel = 0x7f090095;
    public static int dialog_logo = 0x7f090096;
    public static int dialog_message = 0x7f090097;
    public static int dialog_title = 0x7f090098;
    public static int infoViewContainer = 0x7f0900e1;
    public static int marker_description = 0x7f0900f5;
    public static int marker_image = 0x7f0900f6;
    public static int marker_title = 0x7f0900f7;
    public static int navigationView = 0x7f090132;
    public static int txtInfo = 0x7f0901ec;
  }

  public static final class layout {
    private layout() {}

    public static int activity_turn_by_turn = 0x7f0c001c;
    public static int dialog_aparcamiento = 0x7f0c0033;
    public static int info_view_layout = 0x7f0c0037;
    public static int marker_info_window = 0x7f0c003d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_round = 0x7f0e0003;
  }

  public static final class raw {
    private raw() {}

    public static int demo = 0x7f100000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;
    public static int gcm_defaultSenderId = 0x7f110059;
    public static int google_api_key = 0x7f11005d;
    public static int google_app_id = 0x7f11005e;
    public static int google_crash_reporting_api_key = 0x7f11005f;
    public static int google_storage_bucket = 0x7f110060;
    public static int project_id = 0x7f11011c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Appnativabus = 0x7f12021a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;
    public static int data_extraction_rules = 0x7f140001;
    public static int file_paths = 0x7f140002;
  }
}
