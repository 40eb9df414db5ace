/*
 * Keeps pack settings in two forms: a PackConfig instance holds the raw pack rows, and the nested
 * PackSettings holds static strings that any screen can read. loadPack stores the rows and the
 * pack id, then applyPackSettings copies fifteen fields from the first row into PackSettings and
 * strips the backslash escapes in front of quotes. Until loadPack runs in the process, the
 * PackSettings getters return their empty-string defaults.
 */
package com.pack;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class PackConfig {
    /**
     * Assigned by loadPack, not by the constructor.
     */
    String packId;
    Context context;
    /**
     * Rows as passed to loadPack; only the first row is read.
     */
    ArrayList<HashMap<String, Object>> packData = new ArrayList<>();

    /**
     * Stores nothing, so packId and context stay null until loadPack runs.
     */
    public PackConfig(String packId, Context context)
    {
    }

    /* PackSettings global class */
    public static class PackSettings {
        /**
         * Static, so the values are shared by every screen in the process and stay set across
         * activities until the next applyPackSettings overwrites them.
         */
        private static String packId = "0";
        private static String label = "";
        private static String labelColor = "";
        private static String iconTextColor = "";
        private static String menu1 = "";
        private static String menu2 = "";
        private static String menu3 = "";
        private static String menu4 = "";
        private static String menu5 = "";
        private static String font = "";
        private static String mailSubject = "";
        private static String email = "";
        private static String shareSubject = "";
        private static String shareBody = "";
        private static String aboutText = "";
        public static String getLabelColor() {
            return labelColor;
        }
        public static String getLabel() {
            return label;
        }
        public static String getIconTextColor() {
            return iconTextColor;
        }
        /**
         * menu1 to menu5 supply the menu rows in this order; BasePackActivity maps row position 0
         * to menu1, and so on up to position 4.
         */
        public static String getMenu1() {
            return menu1;
        }
        public static String getMenu2() {
            return menu2;
        }
        public static String getMenu3() {
            return menu3;
        }
        public static String getMenu4() {
            return menu4;
        }
        public static String getMenu5() {
            return menu5;
        }
        public static String getFont() {
            return font;
        }
        public static String getMailSubject() {
            return mailSubject;
        }
        public static String getEmail() {
            return email;
        }
        public static String getShareSubject() {
            return shareSubject;
        }
        public static String getShareBody() {
            return shareBody;
        }
        public static String getAboutText() {
            return aboutText;
        }
        public static void setPackId(String inPackId) {
            packId = inPackId;
        }
        public static void setLabelColor(String inValue) {
            labelColor = inValue;
        }
        public static void setLabel(String inValue) {
            label = inValue;
        }
        public static void setIconTextColor(String inValue) {
            iconTextColor = inValue;
        }
        public static void setMenu1(String inValue) {
            menu1 = inValue;
        }
        public static void setMenu2(String inValue)
        {
            menu2 = inValue;
        }
        public static void setMenu3(String inValue)
        {
            menu3 = inValue;
        }
        public static void setMenu4(String inValue)
        {
            menu4 = inValue;
        }
        public static void setMenu5(String inValue)
        {
            menu5 = inValue;
        }
        public static void setFont(String inValue)
        {
            font = inValue;
        }
        public static void setMailSubject(String inValue)
        {
            mailSubject = inValue;
        }
        public static void setEmail(String inValue)
        {
            email = inValue;
        }
        public static void setShareSubject(String inValue)
        {
            shareSubject = inValue;
        }
        public static void setShareBody(String inValue)
        {
            shareBody = inValue;
        }
        public static void setAboutText(String inValue)
        {
            aboutText = inValue;
        }
    }

    // Apply pack settings and initialise PackSettings global class
    private void applyPackSettings() {
        // Each value is read from the first row and turned into a string, and a backslash followed
        // by a single or double quote is reduced to the quote alone, so it\'s becomes it's. An
        // empty packData list makes get(0) throw IndexOutOfBoundsException, and a missing key
        // makes toString throw NullPointerException, and no later field is set.
        PackSettings.setPackId(this.packData.get(0).get("pack_id").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setLabel(this.packData.get(0).get("pack_label").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setLabelColor(this.packData.get(0).get("pack_label_color").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setIconTextColor(this.packData.get(0).get("pack_icon_text_color").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setMenu1(this.packData.get(0).get("pack_menu_1").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setMenu2(this.packData.get(0).get("pack_menu_2").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setMenu3(this.packData.get(0).get("pack_menu_3").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setMenu4(this.packData.get(0).get("pack_menu_4").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setMenu5(this.packData.get(0).get("pack_menu_5").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setFont(this.packData.get(0).get("pack_font").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setMailSubject(this.packData.get(0).get("pack_mail_subject").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setEmail(this.packData.get(0).get("pack_email").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setShareSubject(this.packData.get(0).get("pack_share_subject").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setShareBody(this.packData.get(0).get("pack_share_body").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        PackSettings.setAboutText(this.packData.get(0).get("pack_about_text").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));

    }

    // Load pack data and apply its settings
    public void loadPack(ArrayList<HashMap<String, Object>> packInfo, Context context) {
        // The list is kept as passed, and the pack id is taken from the first row without the
        // quote unescaping used for the settings.
        this.packData = packInfo;
        this.packId = this.packData.get(0).get("pack_id").toString();
        this.context = context;
        // PackList calls this from a worker thread, so PackSettings is written off the main thread
        // before that thread posts its handler message.
        applyPackSettings();
    }
}
