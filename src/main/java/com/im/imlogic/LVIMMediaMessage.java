/*
 * Base for media messages. mediaMessageWithIMMessahe reads lvim_type from extend3 and hands a
 * stored message to the matching subclass, whose parseMediaMessage first copies the header here.
 * buildMessageRequest checks and fills outgoing header fields, and uploadFiles inserts the message
 * when needSaveToDB is set. Subclasses call parseMediaMessage and uploadFiles through super before
 * doing their own work.
 */
package com.im.imlogic;

import com.im.imcore.IMBridger;

import org.json.JSONObject;

public class LVIMMediaMessage extends IMMsg
{
    private boolean needSaveToDB; // 是否需要存入本地

    public boolean isNeedSaveToDB()
    {
        return needSaveToDB;
    }

    public void setNeedSaveToDB(boolean needSaveToDB)
    {
        this.needSaveToDB = needSaveToDB;
    }
    /**
     * Parses extend3 as UTF-8 JSON and dispatches on lvim_type to the audio, image or video
     * subclass. Returns null for a null extend3, an unknown type, bad JSON or a missing lvim_type.
     */
    public static IMMsg mediaMessageWithIMMessahe(IMMsg message)
    {
        if(message.extend3 == null)
        {
            return null;
        }
        try
        {
            String str = new String(message.extend3,"UTF-8");
            JSONObject jsonObject = new JSONObject(str);
            String type = jsonObject.getString("lvim_type");
            if(type.equals("LVIMAudioMessage"))
            {
                LVIMAudioMessage audioMessage = new LVIMAudioMessage();
                return audioMessage.parseMediaMessage(message);
            }else if(type.equals("LVIMImageMessage")){
                LVIMImageMessage imageMessage = new LVIMImageMessage();
                return imageMessage.parseMediaMessage(message);
            }else if(type.equals("LVIMVideoMessage")){
                LVIMVideoMessage videoMessage = new LVIMVideoMessage();
                return videoMessage.parseMediaMessage(message);
            }

            return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void updateMediaData()
    {

    }

    /**
     * Copies every header and extension field from message into this instance and returns this;
     * subclasses then parse extend3 from the copy.
     */
    public IMMsg parseMediaMessage(IMMsg message)
    {
        this.dbid = message.dbid;
        this.isReaded = message.isReaded;
        this.cmsgid = message.cmsgid;
        this.smsgid = message.smsgid;
        this.sequence = message.sequence;
        this.ctime = message.ctime;
        this.stime = message.stime;
        this.send_state = message.send_state;
        this.cmdType = message.cmdType;
        this.subType = message.subType;
        this.fromID = message.fromID;
        this.toID = message.toID;
        this.extend1 = message.extend1;
        this.msgContent = message.msgContent;
        this.pushTitle = message.pushTitle;
        this.extend2 = message.extend2;
        this.extend3 = message.extend3;
        this.extend4 = message.extend4;
        this.extend5 = message.extend5;
        this.extend6 = message.extend6;

        return this;
    }

    /**
     * Returns 3105 before changing any field when subType is outside 0..8, or when toID, msgType
     * or msgContent is null or empty. Otherwise it sets the sender to the SDK user ID and returns
     * 0; pushContent may be null.
     */
    public int buildMessageRequest(int cmdType,int subType,String toID,String msgType,String msgContent,LVPushContent pushContent)
    {
        if(subType < 0 || subType >8)
        {
            return 3105;
        }
        if(toID == null || toID.isEmpty())
        {
            return 3105;
        }
        if(msgType == null || msgType.isEmpty())
        {
            return 3105;
        }
        if(msgContent == null || msgContent.isEmpty())
        {
            return 3105;
        }

        this.fromID = LVIMSDK.sharedInstance().getUserID();
        this.cmdType = cmdType;
        this.subType = subType;
        this.toID = toID;
        this.setMsgType(msgType);
        this.setMsgContent(msgContent);
        if(pushContent != null)
        {
            this.setPushContent(pushContent.toJson());
        }
        return 0;
    }

    /**
     * Only inserts the message into storage when needSaveToDB is true; subclasses perform the
     * actual upload.
     */
    public  void uploadFiles(IMBridger.IMUploadLintener listener)
    {
        if(needSaveToDB == true)
        {
            LVIMSDK.sharedInstance().getMsgManager().insertMessage(this.tableDBType(),this);
        }
    }

}
