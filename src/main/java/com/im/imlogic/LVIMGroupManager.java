/*
 * Front end for group calls: each public method validates its arguments, checks SDK readiness in
 * checkDefaultParams, calls imLogic.prepare(), wraps the caller's context and listener in an
 * IMGroupContext flagged to run on the UI thread, and forwards to a native IMCore call. The return
 * value is a status code, while results arrive later through the listener. Local failures use
 * small codes (1 bad argument, 3 config, feature or logic missing, 6 not logged in, 7 work thread
 * not running, 3105 bad operation), and a nonzero IMCore result is shifted by -10000. setImLogic
 * must be called first, or any call that passes argument checks returns 3.
 */
package com.im.imlogic;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;

import java.util.List;

public class LVIMGroupManager{

    /**
     * Set through setImLogic; while null, checkDefaultParams returns 3.
     */
    private IMLogic imLogic;

    private final String TAG = "LVIMGroupManager";
    public void setImLogic(IMLogic logic){

        imLogic = logic;

    }

    /**
     * Checks run in order and the first failure wins: missing or invalid config 3, user not logged
     * in 6, groups disabled 3, no IMLogic 3, no work thread 7, work state other than 1 gives 7.
     * Only when all pass does it return 0.
     */
    private int checkDefaultParams(){

        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null || config.invalid()){
            return 3;
        }
        if(!config.isAppUserLoginSuccessed()){
            return 6;
        }

        if(config.mIsGroupEnabled == false){
            return 3;
        }

        if(imLogic == null){
            return 3;
        }
        if(LVIMSDK.sharedInstance().mWorkThread == null)
        {
            return 7;
        }
        // 1: the work thread has started
        if(1 != LVIMSDK.sharedInstance().mWorkState.get())
        {
            return 7;
        }

        return 0;
    }

    /**
     * Accepts 1 to 25 characters; null, empty or longer gives 1.
     */
    private int checkNickname(String nickname){

        if(nickname == null || nickname.isEmpty()){
            return 1;
        }

        if(nickname.length() > 25){
            return 1;
        }

        return 0;
    }

    /**
     * Accepts 1 to 64 characters; otherwise 1.
     */
    private int checkGname(String gname){
        if (gname ==null || gname.isEmpty()) {
            return 1;
        }
        if(gname.length() > 64){
            return 1;
        }
        return 0;
    }

    /**
     * Only creation rejects an empty gid. Other calls accept an empty id up to 35 chars, but no
     * null id.
     */
    public int checkGid(String gid , boolean isCreate)
    {
        if (isCreate){
            if (gid ==null || gid.isEmpty()) {
                return 1;
            }
        }
        if(gid == null || gid.length() > 35){
            return 1;
        }

        return 0;
    }


    public int createGroup(String gid, String gname, String nickname, Object context, IMBridger.IMGroupListener<String> listener){

        int _code = 0;

        // Order decides which error is reported: gid, then name, then nickname, then SDK state, so
        // a bad name with a stopped work thread returns 1, not 7.
        _code = checkGid(gid,true);
        if(_code != 0){
            return _code;
        }

        _code = checkGname(gname);
        if(_code != 0){
            return _code;
        }

        _code = checkNickname(nickname);
        if(_code != 0){
            return _code;
        }

        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        // prepare runs only after every check passes, so rejected calls never reach it.
        imLogic.prepare();

        IMBridger.IMGroupContext<String> _context = new IMBridger.IMGroupContext<String>();
        // tid carries the group id here; getGroupList, operateGroup and editGroupTopic put the app
        // user id in it instead.
        _context.tid = gid;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;



        int _ret = IMCore.createGroup(gid, gname, nickname,  _context);
        if(_ret != 0){
            // Shifts a core result into a separate range; for example a core result of 5 returns
            // -9995.
            return _ret - 10000;
        }
        return 0;
    }


    public int joinGroup(String gid, String nickname, Object context, IMBridger.IMGroupListener<IMMsg> listener){
        int _code = 0;

        // Unlike createGroup, an empty gid passes here, as in every later call taking a gid.
        _code = checkGid(gid,false);
        if(_code != 0){
            return _code;
        }

        _code = checkNickname(nickname);
        if(_code != 0){
            return _code;
        }

        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        imLogic.prepare();

        IMBridger.IMGroupContext<IMMsg> _context = new IMBridger.IMGroupContext<IMMsg>();
        _context.tid = gid;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;

        int _ret = IMCore.joinGroup(gid,nickname,_context);
        if(_ret != 0){
            return _ret - 10000;
        }
        return 0;

    }

    /**
     * 获取群组信息
     */
    public int getGroupInfo(String gid ,Object context, IMBridger.IMGroupListener<LVIMGroup> listener )
    {
        int _code = 0;

        _code = checkGid(gid,false);
        if(_code != 0){
            return _code;
        }

        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        imLogic.prepare();
        IMBridger.IMGroupContext<LVIMGroup> _context = new IMBridger.IMGroupContext<LVIMGroup>();
        _context.tid = gid;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;

        int _ret = IMCore.getGroupInfo(gid,_context);
        if(_ret != 0){
            return _ret - 10000;
        }
        return 0;
    }


    /**
     * 修改群名称
     */
    public int updateGroupName(String gid, String gname ,Object context, IMBridger.IMGroupListener<IMMsg> listener )
    {
        int _code = 0;

        _code = checkGid(gid,false);
        if(_code != 0){
            return _code;
        }

        _code = checkGname(gname);
        if(_code != 0){
            return _code;
        }

        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        imLogic.prepare();
        IMBridger.IMGroupContext<IMMsg> _context = new IMBridger.IMGroupContext<IMMsg>();
        _context.tid = gid;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;

        int _ret = IMCore.updateGroupName(gid,gname,_context);
        if(_ret != 0){
            return _ret - 10000;
        }
        return 0;
    }



    /**
     * 修改群组管理员
     */
    public int changeGroupAdmin(String gid ,String adminId,Object context, IMBridger.IMGroupListener<IMMsg> listener )
    {
        int _code = 0;

        _code = checkGid(gid,false);
        if(_code != 0){
            return _code;
        }

        // adminId must only be non-empty; no length limit is applied.
        if(adminId == null || adminId.isEmpty()){
            return 1;
        }

        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        imLogic.prepare();
        IMBridger.IMGroupContext<IMMsg> _context = new IMBridger.IMGroupContext<IMMsg>();
        _context.tid = gid;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;

        int _ret = IMCore.changeGroupAdmin(gid,adminId,_context);
        if(_ret != 0){
            return _ret - 10000;
        }
        return 0;
    }


    /**
     * 获取群组成员
     */
    public int getGroupUserList(String gid, int pageIndex, int pageSize ,Object context, IMBridger.IMGroupListener<List<LVIMUser>> listener )
    {
        int _code = 0;

        _code = checkGid(gid,false);
        if(_code != 0){
            return _code;
        }

        // Pages are numbered from 1: a pageIndex or pageSize below 1 returns 1 before any SDK
        // check.
        if(pageIndex < 1){
            _code = 1;
        }
        if(_code != 0){
            return _code;
        }

        if(pageSize < 1){
            _code = 1;
        }

        if(_code != 0){
            return _code;
        }

        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        imLogic.prepare();
        IMBridger.IMGroupContext<List<LVIMUser>> _context = new IMBridger.IMGroupContext<List<LVIMUser>>();
        _context.tid = gid;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;

        int _ret = IMCore.getGroupUserList(gid,pageIndex,pageSize,_context);
        if(_ret != 0){
            return _ret - 10000;
        }
        return 0;
    }

    /**
     * 退出群组
     */
    public int leaveGroup(String gid, Object context, IMBridger.IMGroupListener<IMMsg> listener)
    {
        int _code = 0;

        _code = checkGid(gid,false);
        if(_code != 0){
            return _code;
        }

        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        imLogic.prepare();
        IMBridger.IMGroupContext<IMMsg> _context = new IMBridger.IMGroupContext<IMMsg>();
        _context.tid = gid;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;

        int _ret = IMCore.leaveGroup(gid,_context);
        if(_ret != 0){
            return _ret - 10000;
        }
        return 0;

    }


    /**
     * 获取当前用户的群组列表
     */
    public int getGroupList(int pageIndex, int pageSize ,Object context, IMBridger.IMGroupListener<List<LVIMGroup>> listener)
    {
        int _code = 0;

        // Same paging rule as getGroupUserList, with no gid to check.
        if(pageIndex < 1){
            _code = 1;
        }
        if(_code != 0){
            return _code;
        }

        if(pageSize < 1){
            _code = 1;
        }

        if(_code != 0){
            return _code;
        }

        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        imLogic.prepare();
        IMBridger.IMGroupContext<List<LVIMGroup>> _context = new IMBridger.IMGroupContext<List<LVIMGroup>>();
        // With no group id for this call, tid holds the app user id from the config, which
        // checkDefaultParams has found non-null.
        _context.tid = LVIMSDK.sharedInstance().getConfig().mAppUserID;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;

        int _ret = IMCore.getGroupList(pageIndex,pageSize,_context);
        if(_ret != 0){
            return _ret - 10000;
        }
        return 0;

    }

    /**
     * 群组操作
     */
    public int operateGroup(String gid, int operate ,Object context, IMBridger.IMGroupListener<IMMsg> listener)
    {
        int _code = 0;

        _code = checkGid(gid,false);
        if(_code != 0){
            return _code;
        }

        //参数不正确
        if(operate < 1){
            // Any operate of 1 or more passes; smaller values return 3105 rather than 1, checked
            // before SDK state.
            return 3105;
        }
        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        imLogic.prepare();
        IMBridger.IMGroupContext<IMMsg> _context = new IMBridger.IMGroupContext<IMMsg>();
        // tid is the app user id, not gid, although gid is what IMCore receives.
        _context.tid = LVIMSDK.sharedInstance().getConfig().mAppUserID;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;

        int _ret = IMCore.operateGroup(gid,operate,_context);
        if(_ret != 0){
            return _ret - 10000;
        }
        return 0;

    }

    /**
     * 编辑群
     */
    public int editGroupTopic(String gid, String topic, Object context, IMBridger.IMGroupListener<IMMsg> listener)
    {
        int _code = 0;

        _code = checkGid(gid,false);
        if(_code != 0){
            return _code;
        }

        // Topic must be 1 to 1024 characters; the null check comes first, so the length test
        // cannot hit a null.
        _code = 0;
        if(topic == null || topic.isEmpty()){
            _code = 1;
        }

        if(_code != 0){
            return _code;
        }

        _code = 0;
        if(topic.length() > 1024)
        {
            _code = 1;
        }

        if(_code != 0){
            return _code;
        }

        _code = checkDefaultParams();
        if(_code != 0){
            return _code;
        }
        imLogic.prepare();
        IMBridger.IMGroupContext<IMMsg> _context = new IMBridger.IMGroupContext<IMMsg>();
        // As in operateGroup, tid holds the app user id.
        _context.tid = LVIMSDK.sharedInstance().getConfig().mAppUserID;
        _context.context = context;
        _context.isRunOnUIThread = true;
        _context.listener = listener;

        int _ret = IMCore.editGroupTopic(gid,topic,_context);
        if(_ret != 0){
            return _ret - 10000;
        }
        return 0;
    }

}
