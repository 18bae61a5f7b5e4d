package com.jalvetor.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 날짜관련 
 */
public class NWDateUtil {

    /**
     * 2010-05-14 형식.
     */
    public static final String SEPARATOR_DATE = "-";

    /**
     * 15:47 형식.
     */
    public static final String SEPARATOR_TIME = ":";

    /**
     * 타입에 맞는 현재 날짜 취득.
     * 
     * @param date_type 타입
     * @return string 날짜
     */
    public static String getDateType(String date_type) {
        String str_date = "";
        String str_style = "HH";

        if (date_type.equals("A")) {
            str_style = "yyyy-MM-dd aa hh:mm:ss";
        } else if (date_type.equals("B")) {
            str_style = "yyyyMMddHHmmss";
        } else if (date_type.equals("C")) {
            str_style = "yyyy-MM-dd HH:mm:ss";
        } else if (date_type.equals("D")) {
            str_style = "yyyyMMdd";
        } else if (date_type.equals("E")) {
            str_style = "yyyy-MM-dd HH:mm";
        } else if (date_type.equals("F")) {
            str_style = "HH:mm";
        } else if (date_type.equals("G")) {
            str_style = "HHmmss";
        } else if (date_type.equals("HH")) {
            str_style = "HH";
        } else if (date_type.equals("I")) {
            str_style = "yyyy년MM월dd일 HH시mm분";
        } else {
            str_style = "";
        }
        str_date = (new SimpleDateFormat(str_style)).format(new Date());
        return str_date;
    }

    /**
     * 년월일 문자열 포맷으로 변환
     * 
     * @param year 년
     * @param monthOfYear 월
     * @param dayOfMonth 일
     * @return yyyy-MM-dd 형식으로 리턴
     */
    public static String formatDate(int year, int monthOfYear, int dayOfMonth) {
        return new StringBuilder().append(year).append(SEPARATOR_DATE).append(pad(monthOfYear)).append(SEPARATOR_DATE)
                .append(pad(dayOfMonth)).toString();
    }

    /**
     * 
     * 24시간 단위로 시·분 값을 시:분 형식으로 만들어준다.
     * 
     * @param hourOfDay 시간
     * @param minutes 분
     * @return hh:mm 형식
     */
    public static String formatTime(int hourOfDay, int minutes) {
        return new StringBuilder().append(pad(hourOfDay)).append(SEPARATOR_TIME).append(pad(minutes)).toString();
    }

    /**
     * 
     * 10보다 작은수에 0을 붙인다.
     * 
     * @param c 시간
     * @return 만들어진 숫자
     */
    public static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * 
     * 날짜값이 숫자형태의 날짜값인지
     * 
     * @param packDate 날짜값.
     * @return 숫자여부
     */
    public static boolean isNumeric(String packDate) {
        if (packDate == null || packDate.length() == 0) {
            return false;
        }
        char[] chars = packDate.toCharArray();

        for (char c : chars) {
            if (c < '0' || c > '9') {
                return false;
            }
        }

        return true;
    }

}
