/*
 * Routes received IM messages to a listener, either at once on the caller's thread or through one
 * background worker that queues them. Producers add items to mWaitings under its lock and notify.
 * The worker loop moves them in a batch to mPendings and drains that list within a time budget,
 * calling dispatchReceiveMessageNow for each. mWorkState drives the lifecycle: start moves 0 to 1,
 * the worker moves 1 to 2, stop moves 1 or 2 to 3, and the worker sets 0 on exit.
 * dispatchReceiveMessageNow checks the message owner against the logged-in user, updates the
 * received-state flag in IMDB for private, group and system messages, and logs one line per
 * message.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.im.imtools.IMDebuger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class IMMessageDispatcher {
	private static IMMessageDispatcher _singleton = null;

	/**
	 * Lazily creates the single instance with double-checked locking on the class object.
	 */
	public static IMMessageDispatcher getInstance() {
		if (null == _singleton) {
			synchronized (IMMessageDispatcher.class) {
				if (null == _singleton) {
					_singleton = new IMMessageDispatcher();
				}
			}
		}
		return _singleton;
	}

	private IMMessageDispatcher() {

	}

	/**
	 * Shared by caller threads and the worker; transitions use compareAndSet so that only one of
	 * two racing start or stop calls wins.
	 */
	private AtomicInteger mWorkState = new AtomicInteger(0);//0=stoped;1=starting;2=started;3=stoping;
	private Thread mWorkThread = null;
	private String mCurrentUserID;//当前登录成功的UserID
	/**
	 * Inbox filled by producer threads; also the monitor for wait and notify between the producers
	 * and the worker.
	 */
	private final List<IMDispatcherData> mWaitings = new ArrayList<IMDispatcherData>();
	/**
	 * Batch taken from mWaitings and consumed only by the worker in handlePendings.
	 */
	private final List<IMDispatcherData> mPendings = new ArrayList<IMDispatcherData>();
	
	/**
	 * One queued delivery: the arguments of dispatchReceiveMessageNow, with owner being the user
	 * logged in when the message was queued.
	 */
	public static class IMDispatcherData{
		public String owner;
		public IMMsg msg;
		public int version;
		public int qos;
		public int expires;
		public IMBridger.IMReceiveMessageListener listener;
	}
	
	//放入等待的消息列表
	private int pushWaitMessage(IMDispatcherData data) {
		if (null == data) {
			return -1;
		}
		// The checks run under the mWaitings lock; -2 means there is no worker thread, and -3
		// means the state is neither starting nor started.
		synchronized (mWaitings) {
			if (null == mWorkThread) {
				return -2;
			}
			if (1 != mWorkState.get() && 2 != mWorkState.get()) {
				return -3;
			}
			mWaitings.add(data);
			
			// Wakes the worker if it is blocked in handleWaitings.
			mWaitings.notify();
		}
		return 0;
	}
	
	//处理等待的消息列表
	private void handleWaitings(int waitms) {
		synchronized (mWaitings) {
			if (null == mWorkThread) {
				return;
			}
			// Blocks only while the inbox is empty; wait releases the lock so producers can add
			// and notify, and it gives up after waitms.
			if (mWaitings.size() <= 0 && waitms > 0) {
				try {
					mWaitings.wait(waitms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			if(mWaitings.size() > 0){
				// Moves the whole batch in arrival order; appending keeps items left over from the
				// last budget ahead of the new ones.
				mPendings.addAll(mWaitings);
				
				mWaitings.clear();
			}
		}
	}
	
	private void handlePendings(int waitms) {
		long start = System.currentTimeMillis();
		// Time is checked before each item, so one slow listener can overrun the budget; items not
		// reached stay in mPendings for the next round.
		while(Math.abs(System.currentTimeMillis()-start) <= waitms) {
			if(mPendings.isEmpty()){
				break;
			}
			IMDispatcherData data = mPendings.remove(0);
			if(null==data){
				break;
			}
			dispatchReceiveMessageNow(data.owner,data.msg,data.version,data.qos,data.expires,data.listener);
		}
	}
	
	//处理消息
	private int handle() {
		// Each round drains pending items for up to 333 ms, then waits up to 167 ms for new ones,
		// so an idle round takes about 167 ms plus the sleep.
		handlePendings(333);
		handleWaitings(167);

		return 0;
	}

	
	private final Runnable mWorkRunnable = new Runnable() {
		@Override
		public void run() {
			// Moves the state from starting to started; if stop has already set 3, this fails and
			// the do-while still runs one round before exiting.
			mWorkState.compareAndSet(1, 2);
						
			long loopWaitms;
			long loopLastTick;
			
			do {
				loopLastTick = System.currentTimeMillis();
				
				handle();
				
				// 处理耗时越长，休眠越短
				long loopEndTick = Math.abs(System.currentTimeMillis() - loopLastTick);
				if (loopEndTick < 5){
					loopWaitms = 45;
				}else if(loopEndTick < 10){
					loopWaitms = 40;
				}else if(loopEndTick < 20){
					loopWaitms = 30;
				}else if(loopEndTick < 30){
					loopWaitms = 20;
				}else if(loopEndTick < 40){
					loopWaitms = 10;
				}else{
					loopWaitms = 5;
				}
				try {
					Thread.sleep(loopWaitms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} while (2 == mWorkState.get());

			// Marks the worker stopped last, which ends the polling in stop.
			mWorkState.set(0);
		}
	};

	public boolean isStarting() {
		if (1 == mWorkState.get()) {
			return true;
		}
		return false;
	}

	public boolean isStarted() {
		if (2 == mWorkState.get()) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Total of waiting and pending items, passed to listeners as the queue depth and written to
	 * the log.
	 */
	public int size() {
		int ret = 0;
		
		synchronized (this) {
			ret = ret + mWaitings.size();
			
			ret = ret + mPendings.size();
		}
		
		return ret;
	}

	/**
	 * Returns 0 if the worker is already running or once a new worker is launched. Returns -2
	 * while an earlier worker is still alive, such as one that stop timed out on, and -3 if the
	 * state is not stopped.
	 */
	public int start() {
		if (isStarting() || isStarted()) {
			return 0;
		}

		synchronized (this) {
			if (mWorkThread != null && mWorkThread.isAlive()) {
				return -2;
			}
			if (!mWorkState.compareAndSet(0, 1)) {
				return -3;
			}
			
			IMCore.writeLogContent(true,"IM_DISPATCH_THREAD_STARTING");
			
			mWorkThread = new Thread(mWorkRunnable);
			
			mWorkThread.setName("IM_DISPATCH_THREAD");

			mWorkThread.start();
		}

		return 0;
	}

	/**
	 * Returns 0 when there is nothing to stop or the worker ended within timeoutTick ms. Returns
	 * -1 when it is still running, leaving mWorkThread set so that start refuses with -2.
	 */
	public int stop(int timeoutTick) {
		synchronized (this) {
			if (mWorkThread == null) {
				return 0;
			}
			// compareAndSet(0, 0) serves as an equality test for the stopped state.
			if (mWorkState.compareAndSet(0, 0)) {
				return 0;
			}
			// Either starting or started becomes stopping; a state already at 3 means another stop
			// is in progress, and this call returns 0.
			if (!mWorkState.compareAndSet(1, 3)) {
				if (!mWorkState.compareAndSet(2, 3)) {
					return 0;
				}
			}
		}		

		IMCore.writeLogContent(true,"IM_DISPATCH_THREAD_STOPING");

		if (mWorkThread != null) {
			long start = System.currentTimeMillis();
			// Polls every 100 ms until the worker sets state 0 or timeoutTick ms pass.
			while (Math.abs(System.currentTimeMillis() - start) <= timeoutTick) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (mWorkState.get() == 0) {
					break;
				}
			}
		}
		if (mWorkState.get() != 0) {
			if (mWorkThread != null) {
				return -1;
			}
		}
		// Reached only once the worker has ended, so the next start creates a fresh thread and a
		// login must be set again with onUserLogin.
		mWorkThread = null;
		mCurrentUserID = null;
		return 0;
	}
	
	public void onUserLogin(String userid){
		// An empty id is ignored and the previous user is kept.
		if (!TextUtils.isEmpty(userid)) {
			mCurrentUserID = userid;
		}
	}
	
	public void onUserLogout(){
		mCurrentUserID = null;
	}
	
	//分发收到的消息: userId为当前登录的userId
	public int dispatchReceiveMessage(IMMsg msg,int version,int qos,int expires,IMBridger.IMReceiveMessageListener listener){
		if(null==msg){
			return -1;
		}
		if(null==listener){
			return -2;
		}
		
		// While the worker runs, the message is queued and this returns before the listener is
		// called; otherwise the listener runs on the caller's thread.
		if(isStarting()||isStarted()){
			IMDispatcherData data = new IMDispatcherData();
			// Owner is read now and compared with mCurrentUserID again at dispatch, so a user
			// change in between makes the queued message fail the owner check.
			data.owner = mCurrentUserID;
			data.msg = msg;
			data.version = version;
			data.qos = qos;
			data.expires = expires;
			data.listener = listener;
			
			// -3 covers a worker that stopped or lost its thread between the check above and the
			// push.
			if(pushWaitMessage(data)!=0){
				return -3;
			}
		}else{
			dispatchReceiveMessageNow(mCurrentUserID,msg,version,qos,expires,listener);
		}
		
		return 0;
	}
	
	//让消息立即回调
	public int dispatchReceiveMessageNow(String userId,IMMsg msg,int version,int qos,int expires,IMBridger.IMReceiveMessageListener listener){
		if(null==msg){
			return -1;
		}
		if(null==listener){
			return -2;
		}
		
		int imresult = 0;
		int msgstateRes=0;
		int clearcacheRes=0;
		String codephase = "IM_DISPATCH_THREAD_HANDLE_MESSAGE";
		
		// Dispatch goes ahead only when userId is non-empty and equals the current login.
		// Otherwise all three result codes are -1, no branch runs, and only the log line is
		// written.
		boolean res = !TextUtils.isEmpty(userId);
		String currentUserID = mCurrentUserID;
		if (res && (TextUtils.isEmpty(currentUserID)||!currentUserID.contentEquals(userId))){
			res = false;
		}
		if(!res){
			msgstateRes= -1;
			clearcacheRes=-1;
			imresult = -1;
		}
		
		// In every branch, subtype 101 goes to IMDebuger instead of the listener.
		if (res && msg.isChatroomMessage()) { // 聊天室消息
			if (101 == msg.subType) { // 调试消息
				IMDebuger.handle(msg);
			} else {
				imresult = listener.onIMReceiveMessageHandler(userId, msg, size(), version, qos, expires);
			}
		}else if(res && msg.isPrivateMessage()) { // 单聊
			// The handled flag is set before the listener is called and removed again if the
			// listener returns non-zero; chatroom and event messages get no such flag.
			msgstateRes = IMDB.setReceiveMessageStateBySMsgID(3, msg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);//更新消息接收状态
			if (101 == msg.subType) { // 调试消息
				IMDebuger.handle(msg);
			} else {
				if(LVIMSDK.sharedInstance().getConfig().mIsPrivateEnabled){
					LVIMSDK.sharedInstance().getConversationManager().notifyMessage(msg);
				}
				imresult = listener.onIMReceiveMessageHandler(userId, msg, size(), version, qos, expires);
				if (0 != imresult) { // 回调处理失败，移除接收状态
					clearcacheRes = IMDB.removeReceiveMessageStateBySMsgID(3, msg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);
				}
			}
		}else if (res && msg.isEventMessage()) { // 事件消息
			if (101 == msg.subType) { // 调试消息
				IMDebuger.handle(msg);
			} else {
				imresult = listener.onIMReceiveMessageHandler(userId, msg, size(), version, qos, expires);
			}
		}else if (res && msg.isGroupMessage()) { // 群组消息
			msgstateRes = IMDB.setReceiveMessageStateBySMsgID(2, msg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);//更新消息接收状态
			if (101 == msg.subType) { // 调试消息
				IMDebuger.handle(msg);
			} else {
				if(LVIMSDK.sharedInstance().getConfig().mIsGroupEnabled){
					LVIMSDK.sharedInstance().getConversationManager().notifyMessage(msg);
				}
				imresult = listener.onIMReceiveMessageHandler(userId, msg, size(), version, qos, expires);
				if (0 != imresult) { // 回调处理失败，移除接收状态
					clearcacheRes = IMDB.removeReceiveMessageStateBySMsgID(2, msg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);
				}
			}
		}else if (res && msg.isSystemMessage()) { // 系统消息
			msgstateRes = IMDB.setReceiveMessageStateBySMsgID(4, msg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);//更新消息接收状态
			switch (msg.subType) {
			case 101: {
				// 调试消息
				IMDebuger.handle(msg);
				break;
			}
			case 100: {
				// 上传用户日志
				Map<String, String> tmpJsonContent = IMJsonHelper.toStringKVMap(msg.getMsgContent());
				if(tmpJsonContent!=null&&tmpJsonContent.size()>0){
					Map<String, String> fileFilter = null;
					Map<String, String> directoryFilter = null;
					
					IMBridger.IMUploadLogFilterListener flistener = IMBridger.mUploadLogFilterListener;
					if(null!=flistener){
						// The camel-case key wins; the lower-case key is used only when the
						// camel-case one is absent.
						String logAppargs = tmpJsonContent.get("appArgs");
						if (null == logAppargs) {
							logAppargs = tmpJsonContent.get("appargs");
						}
						
						fileFilter = flistener.onIMUploadLogFilterFile(logAppargs);
						directoryFilter = flistener.onIMUploadLogFilterDirectory(logAppargs);
					}
					
					IMBaseHelper.getInstance().uploadUserLogByParams(tmpJsonContent,directoryFilter,fileFilter);
				}
				break;
			}
			case 102:{
				// 记录连接信息
				if(LVIMSDK.sharedInstance().allowRecordConnectionInfo()){
					Map<String, String> tmpJsonContent = IMJsonHelper.toStringKVMap(msg.getMsgContent());
					if(tmpJsonContent!=null&&tmpJsonContent.size()>0){
						int extend = 0;
						try {
							// A missing or non-numeric value leaves extend at 0, which skips the
							// save.
							extend = Integer.parseInt(tmpJsonContent.get("extend"));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if(extend>0){
							Map existContent = IMBaseHelper.getInstance().getRecordConnectConfig();
							if(existContent!=null){
								Object rtime = existContent.get("rTime");
								if(rtime instanceof String){
									// The new span is added to any stored rTime, whether it is
									// stored as text or as a number; for example, extend 30 with
									// rTime "60" saves 90.
									extend = extend + Integer.parseInt((String)rtime);
								}
								if(rtime instanceof Integer){
									extend = extend + (Integer)rtime;
								}
							}
							IMBaseHelper.getInstance().saveRecordConnectConfig(existContent, extend);
						}
					}
				}
				break;
			}
			// Only subtypes 0 and 5 reach the listener; 100 and 102 are handled here and leave
			// imresult at 0.
			case 0:
			case 5: {
				imresult = listener.onIMReceiveMessageHandler(userId, msg, size(), version, qos, expires);
				if (0 != imresult) { // 回调处理失败，移除接收状态
					clearcacheRes = IMDB.removeReceiveMessageStateBySMsgID(4, msg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);
				}
				break;
			}
			default: {
				// The handled flag set above is kept for unknown subtypes.
				codephase = "IM_DISPATCH_THREAD_HANDLE_UNKNOW_GROUP_MESSAGE";
				break;
			}
			}
		}else if(res){
			codephase = "IM_DISPATCH_THREAD_HANDLE_UNKNOW_TYPE_MESSAGE";
		}else{
			codephase = "IM_DISPATCH_THREAD_HANDLE_INVALID_USERID";
		}
		
		// Once msg and listener are non-null the method always returns 0, so the outcome appears
		// only in this log line, with results in the order listener, state update, state removal.
		IMCore.writeLogContent(true,
			codephase+
			"("+userId+")"+
			"  RET("+imresult+","+msgstateRes+","+clearcacheRes+")"+
			" CMD("+msg.cmdType+","+msg.subType+","+msg.getMsgType()+")"+
			" ID("+msg.cmsgid+","+msg.smsgid+","+msg.sequence+")"+
			" TIME("+msg.ctime+","+msg.stime+")"+
			" DBID("+msg.dbid+")"+
			" ORIGIN("+msg.origin+")"+
			" WAIT("+size()+")");
		
		return 0;
	}
}
