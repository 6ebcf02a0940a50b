package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 2131296273;
        public static final int action_divider = 2131296276;
        public static final int action_image = 2131296278;
        public static final int action_text = 2131296284;
        public static final int actions = 2131296285;
        public static final int async = 2131296294;
        public static final int blocking = 2131296297;
        public static final int chronometer = 2131296305;
        public static final int forever = 2131296346;
        public static final int ghost_view = 2131296351;
        public static final int icon = 2131296356;
        public static final int icon_group = 2131296357;
        public static final int info = 2131296361;
        public static final int italic = 2131296366;
        public static final int line1 = 2131296371;
        public static final int line3 = 2131296372;
        public static final int normal = 2131296386;
        public static final int notification_background = 2131296387;
        public static final int notification_main_column = 2131296388;
        public static final int notification_main_column_container = 2131296389;
        public static final int parent_matrix = 2131296393;
        public static final int right_icon = 2131296412;
        public static final int right_side = 2131296413;
        public static final int save_image_matrix = 2131296414;
        public static final int save_non_transition_alpha = 2131296415;
        public static final int save_scale_type = 2131296416;
        public static final int tag_transition_group = 2131296457;
        public static final int text = 2131296459;
        public static final int text2 = 2131296460;
        public static final int time = 2131296466;
        public static final int title = 2131296467;
        public static final int transition_current_scene = 2131296473;
        public static final int transition_layout_save = 2131296474;
        public static final int transition_position = 2131296475;
        public static final int transition_scene_layoutid_cache = 2131296476;
        public static final int transition_transform = 2131296477;
    }
}
