package com.pelrobex.app;

public final class R {

    public static final class array {
        public static int piknik_authorities_group = 2130771968;

        private array() {
        }
    }

    public static final class string {
        public static int app_name = 2131427333;
        public static int piknik_authority = 2131427373;

        private string() {
        }
    }

    private R() {
    }
}
