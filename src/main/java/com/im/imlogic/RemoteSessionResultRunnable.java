/*
 * Delivers the result of a remote session-message query, when run, to the listener of its
 * RemoteSessionCallback. Every input is final and set in the constructor. On success it checks the
 * response JSON step by step and turns the msgJsons array into IMMsg objects.
 */
package com.im.imlogic;

import com.im.imlogic.utils.LvImLogs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteSessionResultRunnable implements Runnable
{
    public final RemoteSessionCallback wrapper;
    public final int resultCode;
    public final int statusCode;
    public final int bizCode;
    public final JSONObject json;

    public RemoteSessionResultRunnable(RemoteSessionCallback inWrapper, int code, int statusCode, int bizCode, JSONObject json)
    {
        wrapper = inWrapper;
        resultCode = code;
        this.statusCode = statusCode;
        this.bizCode = bizCode;
        this.json = json;
    }

    @Override
    public void run()
    {
        LvImLogs.d("LVIMMsgManager", "eocde = " + resultCode);
        // Only resultCode 0 with statusCode 200 and bizCode 200 counts as success. Otherwise the
        // three codes are passed on unchanged with a null list. Within success, a null json gives
        // -4001, a missing data object -4002 and a missing msgJsons array -4003.
        if (resultCode == 0 && statusCode == 200 && bizCode == 200)
        {
            //1、检查参数合法性
            if (this.json == null)
            {
                wrapper.listener.onIMQueryRemoteSessionListCallback(-4001,statusCode,bizCode,null);
                return;
            }
            LvImLogs.d("LVIMMsgManager","json = " + this.json);
            //2、检查data数据是否存在
            JSONObject data = this.json.optJSONObject("data");
            if (data == null)
            {
                wrapper.listener.onIMQueryRemoteSessionListCallback(-4002,statusCode,bizCode,null);
                return;
            }
            //3、检查data中的 msgJsons 数组是否可以正常解析
            JSONArray arr = data.optJSONArray("msgJsons");
            if (arr == null)
            {
                wrapper.listener.onIMQueryRemoteSessionListCallback(-4003,statusCode,bizCode,null);
                return;
            }
            //4、可以正常转为 list
            List<IMMsg> result = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject msgJson = arr.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array. An empty array yields an empty list with code 0.
                if (msgJson != null)
                {
                    IMMsg msg = IMMsg.fromJsonObject(msgJson);
                    result.add(msg);
                }
            }
            wrapper.listener.onIMQueryRemoteSessionListCallback(this.resultCode,statusCode,bizCode,result);
        } else {
            wrapper.listener.onIMQueryRemoteSessionListCallback(resultCode,statusCode,bizCode,null);

        }
    }
}
