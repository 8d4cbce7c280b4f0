package com.im.configManager;

import a.a.e;

import org.json.JSONObject;

public class LVConfigManager {
    //项目信息
    public static LVConfigInfo project_info = null;

    /**
     * Returns null if reading, decrypting or converting fails. project_info changes only when
     * conversion completes, even if it yields null.
     */
    public static LVConfigInfo loadLocalConfig(String publishLocalKey, String publishConfigKey){
        e jsonConverter = new e();
        JSONObject jsonObject = null;
        try {
            jsonObject = LVConfigUtil.readAesFile(publishLocalKey, publishConfigKey);
            if (jsonObject == null){
                return null;
            }

            return project_info = jsonConverter.a(jsonObject.toString(), LVConfigInfo.class);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
