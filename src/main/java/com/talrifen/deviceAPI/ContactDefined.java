package com.talrifen.deviceAPI;

/*
 * Type & PType
 * Mobile
 * Home
 * Work
 *  */
public class ContactDefined
{
    // Type
    public final String TYPE_CUSTOM      = "0";  // custom
    /**
     * Codes are decimal strings matched with equals, so callers must send "10", not "010" or a
     * number. The fields are per instance, so a ContactDefined object is needed to read them.
     */
    public final String TYPE_CALLBACK    = "1";  // CALLBACK
    public final String TYPE_FAX_HOME    = "2";  // FAX_HOME
    public final String TYPE_FAX_WORK    = "3";  // FAX_WORK
    public final String TYPE_HOME        = "4";  // HOME
    public final String TYPE_MAIN        = "5";  // MAIN
    public final String TYPE_MOBILE      = "6";  // MOBILE
    public final String TYPE_OTHER       = "7";  // OTHER
    public final String TYPE_OTHER_FAX   = "8";  // OTHER FAX
    public final String TYPE_PAGER       = "9";  // PAGER
    public final String TYPE_WORK        = "10";  // WORK
    public final String TYPE_IPHONE      = "11";  // IPHONE
    public final String TYPE_HOMEPAGE    = "12";  // HOMEPAGE


    // PType
    public final String PTYPE_CUSTOM = "0"; // custom    
    /**
     * PType codes reuse the same strings as Type codes, so a code only has meaning for the field
     * it was read from.
     */
    public final String PTYPE_AIM = "1"; // AIM
    public final String PTYPE_MSN = "2"; // MSN
    public final String PTYPE_YAHOO = "3"; // YAHOO
    public final String PTYPE_SKYPE = "4"; // SKYPE
    public final String PTYPE_QQ = "5"; // QQ
    public final String PTYPE_GOOGLE_TALK = "6"; //GOOGLE TALK
    public final String PTYPE_ICQ = "7"; //ICQ
    public final String PTYPE_JABBER = "8"; //JABBER
    public final String PTYPE_NETMEETING = "9"; //NETMEETING
    public final String PTYPE_FACEBOOK = "10"; // FACEBOOK
    public final String PTYPE_GADUGADU = "11"; //GADUGADU

}
