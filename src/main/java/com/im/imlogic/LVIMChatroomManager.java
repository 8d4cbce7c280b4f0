/*
 * Front for chatroom operations on the IMCore layer. Each operation validates its arguments,
 * checks SDK state with checkDefaultParams and calls imLogic.prepare(). It then wraps the caller's
 * context and listener in a context object flagged to run on the UI thread and hands everything to
 * the matching IMCore call. Argument and state errors come back as positive codes, and a nonzero
 * core result is shifted into the negative range. Until setImLogic is called, operations fail with
 * a state error.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;

public class LVIMChatroomManager {
    private final String TAG = "LVIMChatroomManager";
    /**
     * Set only through setImLogic. checkDefaultParams returns 3 while it is null, and every
     * operation runs that check before touching imLogic.
     */
    private IMLogic imLogic;

    public LVIMChatroomManager() {
    }

    /**
     * Checks in order: a valid config (else 3), a logged-in app user (6), chatroom enabled (3),
     * imLogic set (3), the work thread created (7) and work state equal to 1 (7). The first
     * failing check decides the code, so a user who is not logged in gets 6 even when chatrooms
     * are disabled.
     */
    private int checkDefaultParams() {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config != null && !config.invalid()) {
            if (!config.isAppUserLoginSuccessed()) {
                return 6; // appuser not login.
            } else if (!config.mIsChatroomEnabled) {
                return 3; // appuser has no right.
            } else if (this.imLogic == null) {
                return 3;
            } else if (LVIMSDK.sharedInstance().mWorkThread == null) {
                return 7; // workthread not ready.
            } else
            {
                if (1 != LVIMSDK.sharedInstance().mWorkState.get()) {
                    // work state not ready.
                    return 7;
                }
                return 0;
            }
        } else {
            return 3;
        }

    }

    /**
     * Returns 1 for a null or empty room id, or one longer than 256 chars. It runs before the
     * state checks, so a bad id is reported even when the SDK is not ready.
     */
    private int checkRid(String rid){
        if (null == rid){
            return 1;
        } else if (rid.isEmpty()){
            return 1;
        } else if (rid.length() > 256) {
            return 1;
        }

        return 0;
    }


    public void setImLogic(IMLogic imLogic) {
        this.imLogic = imLogic;
    }

    /**
     * Returns 0 when IMCore.createChatroom returns 0; listener and context travel to the core
     * inside mc.
     */
    public int createChatRoom(String rid, Object context, IMBridger.IMSendMessageListener listener) {
        int tres = checkRid(rid);
        if (tres != 0){
            return tres;
        }

        int dres = checkDefaultParams();
        if (dres != 0){
            return dres;
        }

        imLogic.prepare();

        IMBridger.IMSendMessageContext mc = new IMBridger.IMSendMessageContext();
        mc.tid = rid;
        mc.context = context;
        mc.isRunOnUIThread = true;
        mc.listener = listener;

        int result = IMCore.createChatroom(rid, mc);
        // For example, a core result of 5 is returned as -9995, which keeps it apart from the
        // positive local codes.
        if (0 != result){
            // core errors are offset by -10000
            result -= 10000;
            return result;
        }

        return 0;
    }


    /**
     * Same checks and flow as createChatRoom, calling IMCore.joinChatroom.
     */
    public int joinChatRoom(String rid, Object context, IMBridger.IMSendMessageListener listener) {
        int tres = checkRid(rid);
        if (tres != 0){
            return tres;
        }

        int dres = checkDefaultParams();
        if (dres != 0){
            return dres;
        }

        imLogic.prepare();

        IMBridger.IMSendMessageContext mc = new IMBridger.IMSendMessageContext();
        mc.tid = rid;
        mc.context = context;
        mc.isRunOnUIThread = true;
        mc.listener = listener;

        int result = IMCore.joinChatroom(rid, mc);
        if (0 != result){
            // core errors are offset by -10000
            result -= 10000;
            return result;
        }

        return 0;
    }

    /**
     * Same checks and flow as createChatRoom, calling IMCore.leaveChatroom.
     */
    public int leaveChatRoom(String rid, Object context, IMBridger.IMSendMessageListener listener) {

        int tres = checkRid(rid);
        if (tres != 0){
            return tres;
        }

        int dres = checkDefaultParams();
        if (dres != 0){
            return dres;
        }

        imLogic.prepare();

        IMBridger.IMSendMessageContext mc = new IMBridger.IMSendMessageContext();
        mc.tid = rid;
        mc.context = context;
        mc.isRunOnUIThread = true;
        mc.listener = listener;

        int result = IMCore.leaveChatroom(rid, mc);
        if (0 != result){
            // core errors are offset by -10000
            result -= 10000;
            return result;
        }

        return 0;
    }

    /**
     * Also validates uid with imLogic.checkUser, which runs after the state checks so imLogic is
     * already known to be set. A nonzero result from it is returned as is. opt is passed to the
     * core unchanged.
     */
    public int chatroomBlackUser(String rid, String uid, boolean opt, Object context, IMBridger.IMSendMessageListener listener) {

        int tres = checkRid(rid);
        if (tres != 0){
            return tres;
        }

        int dres = checkDefaultParams();
        if (dres != 0){
            return dres;
        }

        int cres = imLogic.checkUser(uid);
        if (cres !=0){
            return cres;
        }

        imLogic.prepare();

        IMBridger.IMSendMessageContext mc = new IMBridger.IMSendMessageContext();
        mc.tid = rid;
        mc.context = context;
        mc.isRunOnUIThread = true;
        mc.listener = listener;

        int result = IMCore.chatroomBlackUser(rid, uid, opt, mc);
        if (0 != result){
            // core errors are offset by -10000
            result -= 10000;
            return result;
        }

        return 0;
    }

    /**
     * Same as chatroomBlackUser, adding seconds, which goes to the core without a range check
     * here.
     */
    public int chatroomGagUser(String rid, String uid, int seconds, boolean opt, Object context, IMBridger.IMSendMessageListener listener) {

        int tres = checkRid(rid);
        if (tres != 0){
            return tres;
        }

        int dres = checkDefaultParams();
        if (dres != 0){
            return dres;
        }

        int cres = imLogic.checkUser(uid);
        if (cres !=0){
            return cres;
        }

        imLogic.prepare();

        IMBridger.IMSendMessageContext mc = new IMBridger.IMSendMessageContext();
        mc.tid = rid;
        mc.context = context;
        mc.isRunOnUIThread = true;
        mc.listener = listener;

        int result = IMCore.chatroomGagUser(rid, uid,
                                            seconds, opt, mc);
        if (0 != result){
            // core errors are offset by -10000
            result -= 10000;
            return result;
        }

        return 0;
    }

    /**
     * The key must be 1 to 50 chars for every type except LVIM_ROOM_DATA_QUERY_ALL. The value must
     * be 1 to 500 chars for ADD and UPDATE, and any other type accepts a null value. Violations
     * return 3105 before the state checks run.
     */
    public int chatroomData(String rid, int type, String key, String value, Object context, IMBridger.IMChatRoomListener listener) {

        int tres = checkRid(rid);
        if (tres != 0){
            return tres;
        }

        if (type != LVIMEnumDefine.LVIM_ROOM_DATA_QUERY_ALL){
            if (null == key){
                return 3105; // err options, 参数错误。
            } else if (true == key.isEmpty()){
                return 3105; // err options, 参数错误。
            } else if (key.length() > 50){
                return 3105; // err options, 参数错误。
            }
        }

        if (type == LVIMEnumDefine.LVIM_ROOM_DATA_ADD || type == LVIMEnumDefine.LVIM_ROOM_DATA_UPDATE){
            if (null == value){
                return 3105; // err options, 参数错误。
            } else if (true == value.isEmpty()){
                return 3105; // err options, 参数错误。
            } else if (value.length() > 500){
                return 3105; // err options, 参数错误。
            }
        }

        int dres = checkDefaultParams();
        if (dres != 0){
            return dres;
        }

        imLogic.prepare();

        // Uses IMChatRoomContext instead of the send-message context, matching the
        // IMChatRoomListener type of listener.
        IMBridger.IMChatRoomContext mc = new IMBridger.IMChatRoomContext();
        mc.tid = rid;
        mc.context = context;
        mc.isRunOnUIThread = true;
        mc.listener = listener;

        int result = IMCore.chatroomData(rid, type, key, value, mc);
        if (0 != result){
            // core errors are offset by -10000
            result -= 10000;
            return result;
        }

        return 0;
    }

    /**
     * Same rules and flow as chatroomData, using the LVIM_ROOM_USER_DATA_* types and
     * IMCore.chatroomUserData.
     */
    public int chatroomUserData(String rid, int type, String key, String value, Object context, IMBridger.IMChatRoomListener listener) {

        int tres = checkRid(rid);
        if (tres != 0){
            return tres;
        }

        if (type != LVIMEnumDefine.LVIM_ROOM_USER_DATA_QUERY_ALL){
            if (null == key){
                return 3105; // err options, 参数错误。
            } else if (true == key.isEmpty()){
                return 3105; // err options, 参数错误。
            } else if (key.length() > 50){
                return 3105; // err options, 参数错误。
            }
        }

        if (type == LVIMEnumDefine.LVIM_ROOM_USER_DATA_ADD || type == LVIMEnumDefine.LVIM_ROOM_USER_DATA_UPDATE){
            if (null == value){
                return 3105; // err options, 参数错误。
            } else if (true == value.isEmpty()){
                return 3105; // err options, 参数错误。
            } else if (value.length() > 500){
                return 3105; // err options, 参数错误。
            }
        }

        int dres = checkDefaultParams();
        if (dres != 0){
            return dres;
        }

        imLogic.prepare();

        IMBridger.IMChatRoomContext mc = new IMBridger.IMChatRoomContext();
        mc.tid = rid;
        mc.context = context;
        mc.isRunOnUIThread = true;
        mc.listener = listener;

        int result = IMCore.chatroomUserData(rid, type, key, value, mc);
        if (0 != result){
            // core errors are offset by -10000
            result -= 10000;
            return result;
        }

        return 0;
    }

    /**
     * Runs no state checks and reads the core's current room state as a string. Returns null when
     * that string is null or empty; otherwise returns an IMRoomState filled from it by
     * fromJsonString.
     */
    public IMRoomState getCurrentRoomState() {
        String result = IMCore.getCurrentChatroomState();
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        IMRoomState lvimRoomState = new IMRoomState();
        lvimRoomState.fromJsonString(result);
        return lvimRoomState;
    }
}
