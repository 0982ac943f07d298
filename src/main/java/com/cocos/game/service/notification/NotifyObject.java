/*
 * Serializable description of a scheduled notification, held in public fields. Static helpers turn
 * it into Java serialization bytes and back. to() wraps those bytes in an ISO-8859-1 string so the
 * object can travel as a String extra, which AlarmService passes to from() to rebuild it.
 */
package com.cocos.game.service.notification;

import android.app.Activity;

import androidx.annotation.DrawableRes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotifyObject implements Serializable {
    public Integer type; // 通知类型
    public String title; // 通知标题
    public String subText;// 附加文本
    public String content; // 通知内容
    public String alarmBgm; // 通知声音
    public String param; // 附加参数
    /**
     * Class objects are serializable, so this field survives the round trip as long as the class
     * exists when the object is read back.
     */
    public Class<? extends Activity> activityClass; // 通知点击跳转到指定页面
    public Integer alertId; // 提醒id
    /**
     * Starts as an empty list, not null.
     */
    public List<Long> times = new ArrayList<>();  // 通知时间列表
    public Boolean offNotify; // 是否取消通知
    public Long firstTime; // 首次通知时间
    /**
     * Defaults to NotificationUtil.RemindType_None.
     */
    public Integer remindType = NotificationUtil.RemindType_None; // 提醒类型
    /* android 通知 */
    @DrawableRes
    public int icon;
    public String channelName;

    public static String to(NotifyObject notifyObject) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(notifyObject);
        // Closing the object stream flushes its buffered output, so it must happen before
        // toByteArray or the bytes would be incomplete.
        objectOutputStream.close();
        byte[] out = byteArrayOutputStream.toByteArray();
        String saveString = new String(out, "ISO-8859-1");
        byteArrayOutputStream.close();
        return saveString;
    }

    /**
     * Same serialization as to(), but returns the raw bytes without the string wrapping.
     */
    public static byte[] toBytes(NotifyObject notifyObject) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(notifyObject);
        objectOutputStream.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return bytes;
    }

    /**
     * Input must be a string from to(). Other text fails with IOException, and a stream holding
     * another type fails with ClassCastException.
     */
    public static NotifyObject from(String notifyString) throws IOException, ClassNotFoundException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(notifyString.getBytes("ISO-8859-1"));
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        NotifyObject notifyObject = (NotifyObject) objectInputStream.readObject();
        objectInputStream.close();
        byteArrayInputStream.close();
        return notifyObject;
    }
}
