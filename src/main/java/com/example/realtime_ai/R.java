package com.example.realtime_ai;

public final class R {
  private R() {
  }

  public static final class anim {
    private anim() {
    }

    public static int pulse = 0x7f01002c;
  }

  public static final class color {
    private color() {
    }

    public static int background_divider = 0x7f05001d;
    public static int background_light_gray = 0x7f050020;
    public static int background_white = 0x7f050023;
    public static int black = 0x7f050024;
    public static int brand_accent = 0x7f050025;
    public static int brand_primary = 0x7f050026;
    public static int brand_primary_dark = 0x7f050027;
    public static int brand_primary_light = 0x7f050028;
    public static int error = 0x7f050065;
    public static int gradient_center = 0x7f05006a;
    public static int gradient_end = 0x7f05006b;
    public static int gradient_light_end = 0x7f05006c;
    public static int gradient_light_start = 0x7f05006d;
    public static int gradient_start = 0x7f05006e;
    public static int info = 0x7f050071;
    public static int purple_200 = 0x7f0502ec;
    public static int purple_500 = 0x7f0502ed;
    public static int purple_700 = 0x7f0502ee;
    public static int success = 0x7f0502f5;
    public static int teal_200 = 0x7f0502fc;
    public static int teal_700 = 0x7f0502fd;
    public static int text_disabled = 0x7f0502fe;
    public static int text_hint = 0x7f0502ff;
    public static int text_primary = 0x7f050300;
    public static int text_secondary = 0x7f050301;
    public static int warning = 0x7f050304;
    public static int white = 0x7f050305;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int audio_level_height = 0x7f060052;
    public static int audio_level_icon_size = 0x7f060053;
    public static int audio_level_progress_height = 0x7f060054;
    public static int button_height = 0x7f060057;
    public static int button_padding_horizontal = 0x7f060058;
    public static int button_padding_vertical = 0x7f060059;
    public static int card_elevation = 0x7f06005a;
    public static int card_margin = 0x7f06005b;
    public static int card_padding = 0x7f06005c;
    public static int corner_radius_large = 0x7f060068;
    public static int corner_radius_medium = 0x7f060069;
    public static int corner_radius_small = 0x7f06006a;
    public static int spacing_large = 0x7f060321;
    public static int spacing_medium = 0x7f060322;
    public static int spacing_small = 0x7f060323;
    public static int spacing_tiny = 0x7f060324;
    public static int spacing_xlarge = 0x7f060325;
    public static int spacing_xxlarge = 0x7f060326;
    public static int text_size_body = 0x7f060327;
    public static int text_size_display = 0x7f060328;
    public static int text_size_headline = 0x7f060329;
    public static int text_size_large = 0x7f06032a;
    public static int text_size_medium = 0x7f06032b;
    public static int text_size_small = 0x7f06032c;
    public static int text_size_tiny = 0x7f06032d;
    public static int text_size_title = 0x7f06032e;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int bg_bottom_sheet = 0x7f07007a;
    public static int bg_bubble_ai = 0x7f07007b;
    public static int bg_bubble_user = 0x7f07007c;
    public static int bg_chip_soft = 0x7f07007d;
    public static int bg_direction_container = 0x7f07007e;
    public static int bg_header_card = 0x7f07007f;
    public static int bg_input_area = 0x7f070080;
    public static int bg_play_button = 0x7f070081;
    public static int bg_player_control = 0x7f070082;
    public static int bg_quota_chip = 0x7f070083;
    public static int bg_quota_glass = 0x7f070084;
    public static int bg_spinner_pill = 0x7f070085;
    public static int bg_status_dot_gray = 0x7f070086;
    public static int bg_status_pill = 0x7f070087;
    public static int gradient_background = 0x7f070095;
    public static int gradient_light = 0x7f070096;
    public static int ic_chevron_left = 0x7f07009e;
    public static int ic_interrupt = 0x7f0700a1;
    public static int ic_launcher_background = 0x7f0700a3;
    public static int ic_launcher_foreground = 0x7f0700a4;
    public static int ic_logout = 0x7f0700a5;
    public static int ic_mail_outline = 0x7f0700a9;
    public static int ic_play_arrow = 0x7f0700ae;
    public static int ic_shield_check = 0x7f0700b0;
    public static int ic_stop = 0x7f0700b1;
    public static int ic_switch_horizontal = 0x7f0700b2;
    public static int status_dot = 0x7f0700fc;
  }

  public static final class id {
    private id() {
    }

    public static int btnInterrupt = 0x7f08005d;
    public static int btnLogout = 0x7f08005e;
    public static int btnSendCode = 0x7f08005f;
    public static int btnSwitchLanguages = 0x7f080060;
    public static int btnToggle = 0x7f080061;
    public static int btnVerifyCode = 0x7f080062;
    public static int cardAiChat = 0x7f080065;
    public static int cardInterpreter = 0x7f080066;
    public static int cardLogin = 0x7f080067;
    public static int cardSpeech = 0x7f080068;
    public static int cardTTS = 0x7f080069;
    public static int chipSample1 = 0x7f080073;
    public static int chipSample2 = 0x7f080074;
    public static int chipSample3 = 0x7f080075;
    public static int customVoiceInput = 0x7f080089;
    public static int customVoiceLayout = 0x7f08008a;
    public static int downloadButton = 0x7f08009e;
    public static int dropSourceLanguage = 0x7f0800a5;
    public static int dropTargetLanguage = 0x7f0800a6;
    public static int durationText = 0x7f0800a8;
    public static int etEmail = 0x7f0800b5;
    public static int etOtpCode = 0x7f0800b6;
    public static int fabToggle = 0x7f0800ba;
    public static int fileSizeText = 0x7f0800bc;
    public static int historyScroll = 0x7f0800d6;
    public static int layoutContent = 0x7f0800ea;
    public static int layoutHistory = 0x7f0800eb;
    public static int layoutOtpInput = 0x7f0800ec;
    public static int loadingLayout = 0x7f0800f5;
    public static int moreVoicesDropdown = 0x7f080118;
    public static int moreVoicesLayout = 0x7f080119;
    public static int playButton = 0x7f08015f;
    public static int playerCard = 0x7f080160;
    public static int processingTimeText = 0x7f080164;
    public static int progressBar = 0x7f080165;
    public static int quotaCard = 0x7f080168;
    public static int quotaText = 0x7f080169;
    public static int scrollViewHistory = 0x7f08017e;
    public static int spinnerAgent = 0x7f08019a;
    public static int spinnerVoice = 0x7f08019b;
    public static int statusIndicator = 0x7f0801ab;
    public static int synthesizeButton = 0x7f0801b0;
    public static int textInput = 0x7f0801c4;
    public static int toolbar = 0x7f0801d7;
    public static int tvAgentStatus = 0x7f0801e3;
    public static int tvConnectionStatus = 0x7f0801e4;
    public static int tvContent = 0x7f0801e5;
    public static int tvFooter = 0x7f0801e6;
    public static int tvHistoryEmpty = 0x7f0801e7;
    public static int tvHistorySource = 0x7f0801e8;
    public static int tvHistoryTranslation = 0x7f0801e9;
    public static int tvQuotaRemaining = 0x7f0801ea;
    public static int tvQuotaTotal = 0x7f0801eb;
    public static int viewStatusDot = 0x7f0801f1;
    public static int voiceChipGroup = 0x7f0801fa;
    public static int voiceWaveView = 0x7f0801fb;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_conversation = 0x7f0b001c;
    public static int activity_interpreter = 0x7f0b001d;
    public static int activity_login = 0x7f0b001e;
    public static int activity_main = 0x7f0b001f;
    public static int activity_tts = 0x7f0b0020;
    public static int item_translation_history = 0x7f0b0035;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f0f001c;
    public static int audio_level_label = 0x7f0f001e;
    public static int btn_start = 0x7f0f0025;
    public static int btn_stop = 0x7f0f0026;
    public static int cancel = 0x7f0f002e;
    public static int conversation_agent_active = 0x7f0f0033;
    public static int conversation_agent_inactive = 0x7f0f0034;
    public static int conversation_agent_label = 0x7f0f0035;
    public static int conversation_agent_status = 0x7f0f0036;
    public static int conversation_connection_status = 0x7f0f0037;
    public static int conversation_history_placeholder = 0x7f0f0038;
    public static int conversation_history_title = 0x7f0f0039;
    public static int conversation_interrupt = 0x7f0f003a;
    public static int conversation_loading = 0x7f0f003b;
    public static int conversation_realtime_subtitle = 0x7f0f003c;
    public static int conversation_start = 0x7f0f003d;
    public static int conversation_status_connected = 0x7f0f003e;
    public static int conversation_status_disconnected = 0x7f0f003f;
    public static int conversation_stop = 0x7f0f0040;
    public static int conversation_subtitle = 0x7f0f0041;
    public static int conversation_subtitle_placeholder = 0x7f0f0042;
    public static int conversation_title = 0x7f0f0043;
    public static int conversation_voice_label = 0x7f0f0044;
    public static int conversation_volume = 0x7f0f0045;
    public static int error_code_empty = 0x7f0f0048;
    public static int error_email_empty = 0x7f0f0049;
    public static int error_insufficient_quota = 0x7f0f004b;
    public static int error_permission_denied = 0x7f0f004c;
    public static int error_quota_query_failed = 0x7f0f004d;
    public static int error_send_otp_failed = 0x7f0f004e;
    public static int error_start_interpreter_failed = 0x7f0f004f;
    public static int error_stop_interpreter_failed = 0x7f0f0050;
    public static int error_trtc_not_integrated = 0x7f0f0051;
    public static int error_verify_failed = 0x7f0f0052;
    public static int feature_ai_chat_desc = 0x7f0f0059;
    public static int feature_ai_chat_status = 0x7f0f005a;
    public static int feature_ai_chat_title = 0x7f0f005b;
    public static int feature_interpreter_cost = 0x7f0f005c;
    public static int feature_interpreter_desc = 0x7f0f005d;
    public static int feature_interpreter_title = 0x7f0f005e;
    public static int feature_speech_desc = 0x7f0f005f;
    public static int feature_speech_status = 0x7f0f0060;
    public static int feature_speech_title = 0x7f0f0061;
    public static int feature_tts_desc = 0x7f0f0062;
    public static int feature_tts_status = 0x7f0f0063;
    public static int feature_tts_title = 0x7f0f0064;
    public static int interpreter_language_hint = 0x7f0f0067;
    public static int interpreter_quota_format = 0x7f0f0068;
    public static int interpreter_quota_placeholder = 0x7f0f0069;
    public static int interpreter_round_placeholder = 0x7f0f006a;
    public static int interpreter_round_value = 0x7f0f006b;
    public static int interpreter_source_title = 0x7f0f006c;
    public static int interpreter_subtitle = 0x7f0f006d;
    public static int interpreter_title = 0x7f0f006e;
    public static int interpreter_translation_title = 0x7f0f006f;
    public static int language_chinese = 0x7f0f0071;
    public static int language_english = 0x7f0f0072;
    public static int language_japanese = 0x7f0f0073;
    public static int language_korean = 0x7f0f0074;
    public static int language_source = 0x7f0f0075;
    public static int language_target = 0x7f0f0076;
    public static int loading = 0x7f0f0077;
    public static int login_card_subtitle = 0x7f0f0078;
    public static int login_card_title = 0x7f0f0079;
    public static int login_code_sent = 0x7f0f007a;
    public static int login_email_hint = 0x7f0f007b;
    public static int login_footer_hint = 0x7f0f007c;
    public static int login_helper = 0x7f0f007d;
    public static int login_otp_hint = 0x7f0f007e;
    public static int login_send_code = 0x7f0f007f;
    public static int login_subtitle = 0x7f0f0080;
    public static int login_title = 0x7f0f0081;
    public static int login_verify = 0x7f0f0082;
    public static int main_balance_label = 0x7f0f0093;
    public static int main_feature_section_title = 0x7f0f0094;
    public static int main_logout = 0x7f0f0095;
    public static int main_quota_hint = 0x7f0f0096;
    public static int main_quota_label = 0x7f0f0097;
    public static int main_quota_placeholder = 0x7f0f0098;
    public static int main_quota_total = 0x7f0f0099;
    public static int main_quota_total_dynamic = 0x7f0f009a;
    public static int main_quota_used = 0x7f0f009b;
    public static int main_quota_used_placeholder = 0x7f0f009c;
    public static int main_subtitle = 0x7f0f009d;
    public static int main_title = 0x7f0f009e;
    public static int ok = 0x7f0f00f3;
    public static int permission_microphone_rationale = 0x7f0f00f9;
    public static int result_source_label = 0x7f0f00fa;
    public static int result_translation_label = 0x7f0f00fb;
    public static int result_waiting_start = 0x7f0f00fc;
    public static int result_waiting_translation = 0x7f0f00fd;
    public static int status_audio_started = 0x7f0f0104;
    public static int status_entering_room = 0x7f0f0106;
    public static int status_ready = 0x7f0f0107;
    public static int status_room_entered = 0x7f0f0108;
    public static int status_running = 0x7f0f0109;
    public static int status_starting = 0x7f0f010a;
    public static int status_stopped = 0x7f0f010b;
    public static int status_stopping = 0x7f0f010c;
    public static int success_interpreter_started = 0x7f0f010d;
    public static int success_interpreter_stopped = 0x7f0f010e;
    public static int success_login = 0x7f0f010f;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Realtimeai = 0x7f100271;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 0x7f120000;
    public static int data_extraction_rules = 0x7f120001;
  }
}
