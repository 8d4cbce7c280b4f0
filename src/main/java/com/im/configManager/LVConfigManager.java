/*
 * Decrypts a config string with a passphrase through LVConfigUtil.readAesFile, maps the resulting
 * JSON with Gson onto LVConfigInfo and caches the result in the static project_info.
 */
package com.im.configManager;

import com.google.gson.Gson;

import org.json.JSONObject;

public class LVConfigManager {
    //项目信息
    public static LVConfigInfo project_info = null;

    public static LVConfigInfo loadLocalConfig(String publishLocalKey, String publishConfigKey){
        Gson jsonConverter = new Gson();
        JSONObject jsonObject = null;
        try {
            jsonObject = LVConfigUtil.readAesFile(publishLocalKey, publishConfigKey);
            if (jsonObject == null){
                return null;
            }

            // project_info is assigned only on success, so a failed load returns null but keeps
            // any earlier value.
            return project_info = jsonConverter.fromJson(jsonObject.toString(), LVConfigInfo.class);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
