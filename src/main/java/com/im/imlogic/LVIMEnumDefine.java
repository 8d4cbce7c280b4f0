package com.im.imlogic;

public class LVIMEnumDefine {
    /**
     * The user id that stands for every user in a chatroom gag or black call; LVIMSDK sets both.
     */
    public static String CHAT_ROOM_GAG_ALL;
    public static String CHAT_ROOM_BLACK_ALL;

    public static final int LVIM_ROOM_DATA_QUERY_ALL = 0;
    public static final int LVIM_ROOM_DATA_ADD = 1;
    public static final int LVIM_ROOM_DATA_UPDATE = 2;

    public static final int LVIM_ROOM_USER_DATA_QUERY_ALL = 0;
    public static final int LVIM_ROOM_USER_DATA_ADD = 1;
    public static final int LVIM_ROOM_USER_DATA_UPDATE = 2;
}
