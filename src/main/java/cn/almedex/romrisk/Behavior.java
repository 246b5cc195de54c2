/*
 * Records touches on one view into a capped sample list and counts presses, then serializes them
 * with a SHA-256 hash of a coarsened trajectory. attach must run before any touch is recorded;
 * toJson reads whatever state has built up, and MainActivity calls it from its detection thread.
 */
package cn.almedex.romrisk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 触控行为采样。
 *
 * 监听触摸事件，记录最多 300 个触点（时间、坐标、动作）、按下次数和首次触摸时间，
 * 上报时附带原始触点和离散化轨迹的 SHA-256 摘要。
 */
public class Behavior {

    /**
     * Holds at most 300 samples; later events still update downCount and firstTouch but are not
     * stored.
     */
    private final JSONArray points = new JSONArray(); // 原始样本
    private long firstTouch = 0;
    private long attachTime = 0;
    private int downCount = 0;

    /** 挂到注册表单根 View 上 */
    public void attach(View root) {
        attachTime = SystemClock.elapsedRealtime();
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // The detection thread reads these in toJson, so both hold the same lock.
                synchronized (Behavior.this) { try {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // Zero means no press yet, so only the first ACTION_DOWN sets the time.
                        if (firstTouch == 0) firstTouch = SystemClock.elapsedRealtime();
                        downCount++;
                    }
                    if (points.length() < 300) {
                        JSONObject p = new JSONObject();
                        p.put("t", e.getEventTime());
                        p.put("x", Math.round(e.getX()));
                        p.put("y", Math.round(e.getY()));
                        p.put("a", e.getActionMasked());
                        points.put(p);
                    }
                } catch (Throwable ignore) {} }
                // Returning false leaves the event to the view's normal handling.
                return false; // 不消费事件，不影响业务
            }
        });
    }

    /** 生成上报用的行为数据 */
    public synchronized JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // A copy, so touches made while the report is serialized don't change it.
            o.put("points", new JSONArray(points.toString()));
            o.put("down_count", downCount);
            // Milliseconds from attach to the first press; -1 when nothing has been touched.
            o.put("first_touch_delay", firstTouch == 0 ? -1 : firstTouch - attachTime);
            o.put("now", System.currentTimeMillis());

            // 轨迹哈希：把坐标离散化后取 SHA-256，作为行为指纹
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.getJSONObject(i);
                // Keeps milliseconds mod 1000 and 8-pixel cells, e.g. t=12345, x=100, y=57 becomes
                // "345,12,7;", so jitter inside a cell leaves the hash unchanged.
                sb.append(p.optLong("t") % 1000)
                  .append(',').append(p.optInt("x") / 8)
                  .append(',').append(p.optInt("y") / 8).append(';');
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte give a 64-character string.
            for (byte b : d) hex.append(String.format("%02x", b));
            o.put("trajectory_hash", hex.toString());
        } catch (Throwable ignore) {}
        return o;
    }
}
