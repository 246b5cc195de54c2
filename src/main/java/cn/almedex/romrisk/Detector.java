/*
 * Runs a fixed series of on-device checks for root traces, in-process hooks, emulation, cloned or
 * cloud environments, tunnels, debugging and tampering, and gathers a large environment map beside
 * them. Every check reports through add(), which appends an Item and, when flagged, also puts
 * key=1 into risk. The checks and then collectDeepEnv write to env, and the fingerprint hash is
 * computed last. runAll is the single driver and must finish before items, risk, env or
 * fingerprint are read; a second call appends duplicate items. The helper readers swallow errors
 * and return "", null or false, so a failed probe reads as "not found".
 */
package cn.almedex.romrisk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/** ROM 风险检测：逐项检测风险并收集设备环境信息 */
public class Detector {

    /**
     * One check result: key is the stable identifier also used in risk, name is the display label,
     * bad says whether the check fired, and detail is free text that is often empty.
     */
    public static class Item {
        public String key, name;
        public boolean bad;
        public String detail;
        /**
         * Package-private, so Items are only built by code in this package, in practice through
         * add().
         */
        Item(String k, String n, boolean b, String d){key=k;name=n;bad=b;detail=d;}
    }

    /**
     * Kept in the order runAll calls the checks; each check adds its keys once per run, so
     * repeated runs produce repeated entries.
     */
    public final List<Item> items = new ArrayList<>();      // 外显风险条目
    /**
     * Holds only flagged keys, always mapped to Integer 1; a repeated put keeps the key's first
     * insertion position.
     */
    public final Map<String,Object> risk = new LinkedHashMap<>(); // 命中的风险项
    /**
     * Values are mixed types (Integer, Long, Boolean, String, List) and may be null, since several
     * Build fields, getProp and telephony getters can return null.
     */
    public final Map<String,Object> env  = new LinkedHashMap<>(); // 环境信息
    /**
     * Stays "" until runAll finishes, then holds a 64-character lowercase hex SHA-256.
     */
    public String fingerprint = "";

    private final Context ctx;
    private final PackageManager pm;

    public Detector(Context c){ ctx=c; pm=c.getPackageManager(); }

    /**
     * Example: add("vpn", ..., true, "") appends the Item and puts vpn=1 into risk; with bad=false
     * only the Item is appended.
     */
    private void add(String key, String name, boolean bad, String detail){
        items.add(new Item(key,name,bad,detail));
        if(bad) risk.put(key, 1);
    }

    /**
     * Probed one by one with pkgInstalled; a package the platform hides from this app reads as
     * absent.
     */
    private static final String[] CLONE_PKGS = {
        "com.lbe.parallel","com.excelliance.dualaid","com.lody.virtual","io.virtualapp",
        "com.jiubai.clone","com.parallel.space","com.dualaid.clone","com.cloneapp",
        "com.panda.space","com.qihoo.magic.space","com.miui.openwith.clone"};
    private static final String[] AUTO_PKGS = {
        "com.stardust.scriptdroid","com.stardust.autojs","org.autojs.autojs",
        "net.dinglisch.android.taskerm","com.tuzi.autojs","com.termux","com.zhiliao.autojs",
        "com.auto.clicker","com.apkpure.auto"};

    /**
     * Blocks the caller: the accelerometer sample sleeps 350 ms, the loopback connect may wait 300
     * ms, and the su probe can poll for up to 2.5 s.
     */
    public void runAll(){
        detectRoot(); detectHookFrameworks(); detectEmulator();
        detectCloneAndVirtual(); detectAutomation(); detectAccessibilityAndOverlay();
        detectNetwork(); detectDebugAndDev(); detectIntegrity(); detectHardwareConsistency();
        detectTimeAndId(); checkSelfIntegrity(); checkCloudPhone(); checkSysProps();
        checkBootState(); checkKernelModules();
        checkUnixSockets(); checkMounts(); checkSuExec(); checkWeiba();
        env.put("sdk", Build.VERSION.SDK_INT);
        // Guards both a null and an empty ABI array, storing "" in either case.
        env.put("abi", Build.SUPPORTED_ABIS!=null && Build.SUPPORTED_ABIS.length>0?Build.SUPPORTED_ABIS[0]:"");
        env.put("brand", Build.BRAND); env.put("device", Build.DEVICE); env.put("model", Build.MODEL);
        env.put("cores", Runtime.getRuntime().availableProcessors());
        // Runs after all the checks, so the env keys written by those checks precede the
        // deep-collection keys in iteration order.
        collectDeepEnv();
        // After collectDeepEnv, which stores the wifi_mac that this reads.
        collectConsistency();
        // Computed last and stored both in the field and in env under "fp".
        fingerprint = fingerprint();
        env.put("fp", fingerprint);
    }

    // Root / 非法提权
    private void detectRoot(){
        // File.exists returns false when a parent directory cannot be searched, so a miss means
        // the path is invisible to this process, not that it is absent.
        String[] paths = {"/system/bin/su","/system/xbin/su","/sbin/su","/system/su","/su/bin/su",
            "/data/local/su","/data/local/bin/su","/data/adb/ksu/bin/ksud","/data/adb/ap/bin/apd",
            "/data/adb/magisk","/sbin/.magisk","/debug_ramdisk/su"};
        boolean hit=false; StringBuilder d=new StringBuilder();
        // A single existing path is enough to flag the item.
        for(String p:paths){ if(new File(p).exists()){hit=true;d.append(p).append(' ');}}
        add("root","Root 二进制/管理器目录",hit, hit?"命中路径":"未发现");
        // 管理器包
        add("magisk","Magisk 管理器", pkgInstalled("com.topjohnwu.magisk") || new File("/data/adb/magisk").exists(),"");
        add("kernelsu","KernelSU / SukiSU 管理器", pkgInstalled("com.sukisu.nova")||pkgInstalled("me.weishu.kernelsu")||pkgInstalled("com.sukisu.ultra") || new File("/data/adb/ksu").exists(),"");
        add("apatch","APatch / FolkPatch 管理器", pkgInstalled("me.bmax.apatch")||pkgInstalled("me.yuki.folk")||new File("/data/adb/ap").exists(),"");
        // readFile returns "" on failure, and field then returns null, which selects the
        // read-failure detail below.
        String status=readFile("/proc/self/status");
        String tracer=field(status,"TracerPid");
        // Any TracerPid other than "0" means a process is tracing this one; example:
        // "TracerPid:\t4321" yields "4321" and flags the item.
        add("hook","调试器附加/进程被跟踪", tracer!=null && !"0".equals(tracer.trim()), tracer==null?"读取失败":"TracerPid="+tracer.trim());
    }

    // Hook 框架注入痕迹
    private void detectHookFrameworks(){
        // An unreadable maps file gives "", so all three marker tests below come out false; these
        // substring tests are case-sensitive.
        String maps=readFile("/proc/self/maps");
        add("frida","Frida 注入", maps.contains("frida")||maps.contains("gum-js")||maps.contains("libgum"),"");
        add("xposed","Xposed / LSPosed", maps.contains("XposedBridge")||maps.contains("lsposed")|| pkgInstalled("org.lsposed.manager")||pkgInstalled("de.robv.android.xposed.installer"),"");
        add("zygisk","Zygisk 注入痕迹", maps.contains("zygisk")||maps.contains("zygiskd"),"");
        boolean portOpen=false;
        // Any listener on that loopback port counts; a refused connection or the 300 ms timeout
        // throws and leaves portOpen false, and try-with-resources closes the socket either way.
        try(Socket s=new Socket()){ s.connect(new InetSocketAddress("127.0.0.1",27042),300); portOpen=true; }catch(Exception ignored){}
        add("frida_port","Frida 默认端口 27042", portOpen,"");
    }

    private void detectEmulator(){
        // Lowercasing with Locale.ROOT keeps the keyword match independent of the device language;
        // the substrings are loose, so "sdk" anywhere in the fingerprint matches.
        String hw=(Build.FINGERPRINT+" "+Build.HARDWARE+" "+Build.PRODUCT+" "+Build.MODEL+" "+Build.BRAND).toLowerCase(Locale.ROOT);
        boolean emu = hw.contains("generic")||hw.contains("sdk")||hw.contains("goldfish")||hw.contains("ranchu")||hw.contains("vbox")||hw.contains("emulator")||hw.contains("android_x86")||hw.contains("qemu");
        add("emulator","模拟器特征", emu, emu?"Build 串含模拟器关键字":"");
        add("qemu","QEMU 管道设备", new File("/dev/qemu_pipe").exists()||new File("/dev/socket/qemud").exists(),"");
        SensorManager sm=(SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        // A missing SensorManager counts as zero sensors and therefore flags sensor_missing.
        int n=sm==null?0:sm.getSensorList(Sensor.TYPE_ALL).size();
        add("sensor_missing","传感器数量异常", n<5,"sensors="+n);
        add("sensor_static","传感器无变化（静止）", sensorStatic(),"");
        // Stays -1 if any reflective step fails, and the test below treats values at or below zero
        // as unknown rather than anomalous.
        int mv=-1;
        try{
            Object bm = ctx.getSystemService(Context.BATTERY_SERVICE);
            Class<?> cls=Class.forName("android.os.BatteryManager");
            int p=cls.getField("BATTERY_PROPERTY_VOLTAGE").getInt(null);
            mv = (Integer)cls.getMethod("getIntProperty",int.class).invoke(bm,p);
        }catch(Throwable ignored){}
        // Flags only a positive reading outside 2500..5000 mV; examples: -1 and 3850 are not
        // flagged, 12000 is.
        add("battery_anomaly","电池参数异常", !(mv<=0 ||(mv>=2500 && mv<=5000)), "mV="+mv);
    }

    /**
     * Samples the accelerometer for about 350 ms on the calling thread and reports whether the
     * last stored x, y and z are all exactly zero; if no event arrives in that window the array
     * keeps its zeros and the result is true. A missing accelerometer returns true, a missing
     * SensorManager returns false.
     */
    private boolean sensorStatic(){
        SensorManager sm=(SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        if(sm==null) return false;
        Sensor acc=sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(acc==null) return true;
        // A one-element holder lets the anonymous listener write into a reference that stays
        // effectively final; both the writer and the final read lock on it because callbacks may
        // arrive on another thread.
        float[][] last=new float[1][3];
        SensorEventListener l=new SensorEventListener(){
            public void onSensorChanged(SensorEvent e){ synchronized(last){ System.arraycopy(e.values,0,last[0],0,3);} }
            public void onAccuracyChanged(Sensor s,int a){}
        };
        sm.registerListener(l,acc,SensorManager.SENSOR_DELAY_FASTEST);
        try{Thread.sleep(350);}catch(InterruptedException i){}
        // Unregistering before reading stops later callbacks from changing the values being
        // tested.
        sm.unregisterListener(l);
        synchronized(last){ return last[0][0]==0f&&last[0][1]==0f&&last[0][2]==0f; }
    }

    // 分身 & 虚拟空间 & 多实例
    private void detectCloneAndVirtual(){
        StringBuilder found=new StringBuilder();
        for(String p:CLONE_PKGS) if(pkgInstalled(p)) found.append(p).append(' ');
        // Matches are space-joined and trimmed into the detail, e.g. "a.b c.d".
        add("clone_app","多开/分身应用", found.length()>0, found.toString().trim());
        // 虚拟空间：自身安装路径不在常规目录下
        String sd="";
        // If the lookup throws, sd stays "", which fails both prefix tests below and therefore
        // flags virtual_app.
        try{ sd = pm.getPackageInfo(ctx.getPackageName(),0).applicationInfo.sourceDir; }catch(Exception ignored){}
        // Example: "/data/app/xyz/base.apk" passes; a code path under another app's private data
        // directory is flagged.
        boolean inVA = sd!=null && !sd.startsWith("/data/app/") && !sd.startsWith("/data/user");
        add("virtual_app","运行在虚拟空间内", inVA, inVA?"codePath 异常":"");
        // 多实例：检查同包进程数
        ActivityManager am=(ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        int pN=0;
        if(am!=null){
            for(ActivityManager.RunningAppProcessInfo pr : am.getRunningAppProcesses()){
                // Prefix matching counts the main process and any "pkg:name" subprocesses, and
                // also any process name that merely begins with the package name.
                if(pr.processName!=null && pr.processName.startsWith(ctx.getPackageName())) pN++;
            }
        }
        // Flags three or more matching processes.
        add("multi_instance","同应用多实例", pN>2, "processes="+pN);
    }

    // HID / 脚本自动化
    private void detectAutomation(){
        StringBuilder bad=new StringBuilder();
        for(String p:AUTO_PKGS) if(pkgInstalled(p)) bad.append(p).append(' ');
        add("automation","自动化/脚本框架", bad.length()>0, bad.toString().trim());
    }

    // 物理与交互行为异常
    private void detectAccessibilityAndOverlay(){
        String enabled=Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is a colon-separated list of service components; example "a/.S1:b/.S2:c/.S3"
        // gives n=3 and flags the item.
        int n=0; if(enabled!=null && !enabled.isEmpty()) n=enabled.split(":").length;
        add("accessibility","启用的无障碍服务过多", n>2, "count="+n);
        // Reflects this app's own overlay permission, not any other app's.
        add("overlay","悬浮窗权限已开启", Settings.canDrawOverlays(ctx),"");
    }

    // 网络与通信异常
    private void detectNetwork(){
        boolean tun=false;
        try{ Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces();
            while(en.hasMoreElements()){ NetworkInterface ni=en.nextElement(); String n=ni.getName();
                // Only interface-name prefixes are examined; an enumeration failure leaves tun
                // false.
                if(n.startsWith("tun")||n.startsWith("ppp")||n.startsWith("ipsec")) tun=true;}}catch(Exception ignored){}
        add("tun","TUN/PPTP 虚拟网卡", tun,"");
        ConnectivityManager cm=(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean vpn=false;
        if(cm!=null){ Network[] ns=cm.getAllNetworks();
            for(Network n:ns){ NetworkCapabilities c=cm.getNetworkCapabilities(n);
                // Any network carrying the VPN transport sets the flag, not only the active one.
                if(c!=null && c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpn=true;}}
        add("vpn","VPN 已连接", vpn,"");
        // Reads the JVM proxy property seen by this process.
        String ph=System.getProperty("http.proxyHost");
        add("proxy","系统代理", ph!=null && !ph.isEmpty(), ph!=null&&!ph.isEmpty()?"proxyHost 已设置":"");
    }

    // 进程 & 调试
    private void detectDebugAndDev(){
        add("debugger","调试器已连接", Debug.isDebuggerConnected(),"");
        // Absent settings default to 0, and only an exact value of 1 flags the item.
        int adb=Settings.Global.getInt(ctx.getContentResolver(),Settings.Global.ADB_ENABLED,0);
        add("adb","USB 调试已开启", adb==1,"adb_enabled="+adb);
        int dev=Settings.Global.getInt(ctx.getContentResolver(),Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,0);
        add("dev_options","开发者选项已开启", dev==1,"");
        String usbCfg=getProp("sys.usb.config");
        // A null property, including a failed reflective read, never flags; example "mtp,adb"
        // matches.
        add("usb_config","USB 处于调试/悬空配置", usbCfg!=null && (usbCfg.contains("adb")||usbCfg.contains("rndis")),"");
    }

    // 系统完整性
    private void detectIntegrity(){
        add("test_keys","系统签名 test-keys", Build.TAGS!=null && Build.TAGS.contains("test-keys"),"");
        // Only the exact string "1" flags; a null read does not.
        add("debuggable","系统 debuggable", "1".equals(getProp("ro.debuggable")),"");
        String se=readFile("/sys/fs/selinux/enforce");
        // An unreadable file yields "", which is not "0", so the item stays unflagged with detail
        // "enforce=".
        add("selinux_permissive","SELinux 非强制", se!=null && se.trim().equals("0"), se==null?"无法读取":"enforce="+se.trim());
        try{
            // Build.getSerial throws SecurityException without the required permission; the catch
            // below still records one unflagged empty_serial item, so the key appears exactly once
            // either way.
            String sn=Build.getSerial();
            add("empty_serial","序列号为空/未知", sn==null||sn.isEmpty()||"unknown".equalsIgnoreCase(sn),"");
        }catch(Exception e){
            add("empty_serial","序列号不可读（正常）", false,"");
        }
    }

    // 硬件参数与标识符一致性
    private void detectHardwareConsistency(){
        String mdl=getProp("ro.product.model");
        // Case-insensitive comparison; a null property skips the check.
        add("build_mismatch","Build 与属性不一致", mdl!=null && Build.MODEL!=null && !mdl.equalsIgnoreCase(Build.MODEL),"");
        // Matches both "x86" and "x86_64" entries.
        boolean x86=false; if(Build.SUPPORTED_ABIS!=null) for(String a:Build.SUPPORTED_ABIS) if(a.startsWith("x86")) x86=true;
        add("abi_mismatch","ABI 含 x86（非真机常见）", x86,"");
        DisplayMetrics dm=new DisplayMetrics();
        WindowManager wm=(WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        if(wm!=null){ wm.getDefaultDisplay().getMetrics(dm);
            boolean weird = dm.widthPixels<320||dm.heightPixels<480||dm.densityDpi<120;
            // Example: 1080x2400@440 passes; any width under 320, height under 480 or density
            // under 120 flags.
            add("screen_anomaly","屏幕参数异常", weird, dm.widthPixels+"x"+dm.heightPixels+"@"+dm.densityDpi);
        } else add("screen_anomaly","屏幕参数异常", false,"");
        String lang=Locale.getDefault().toString().toLowerCase(Locale.ROOT);
        String gl=getProp("ro.product.locale");
        // Compares the language part of the property ("zh-CN" gives "zh") with that of the default
        // locale ("ja_JP" gives "ja"); a mismatch flags only when both are non-empty and neither
        // is "en", so "zh" against "en_US" is not flagged.
        boolean lm=false; if(gl!=null && gl.contains("-")){ String a=gl.toLowerCase(Locale.ROOT).split("-")[0]; String b=lang.split("_")[0]; lm = !a.isEmpty()&&!b.isEmpty()&&!a.equals(b)&&!a.equals("en")&&!b.equals("en"); }
        add("locale_mismatch","语言与系统属性不一致", lm,"");
    }

    // 时间戳 & ID
    private void detectTimeAndId(){
        String aid=Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
        // A normal value is 16 characters; null, any other length, all zeros or the one other
        // fixed value flag the item.
        add("id_anomaly","Android ID 异常", aid==null||aid.length()!=16||aid.equals("0000000000000000")||aid.equals("9774d56d682e549c"),"");
        long up=SystemClock.uptimeMillis(); long elapsed=SystemClock.elapsedRealtime();
        // elapsedRealtime includes deep sleep and so normally is at least uptimeMillis; the item
        // also flags if uptime falls below this thread's CPU time. Example: uptime 1,000,000 and
        // elapsed 3,000,000 pass.
        boolean ts = elapsed < up || (up - SystemClock.currentThreadTimeMillis()) < 0;
        add("time_skew","系统时钟/开机时长异常", ts, "uptime="+up+" elapsed="+elapsed);
    }

    // 多维度环境信息收集
    @SuppressWarnings("deprecation")
    private void collectDeepEnv(){
        env.put("manufacturer", Build.MANUFACTURER);
        env.put("product", Build.PRODUCT);
        env.put("board", Build.BOARD);
        env.put("hardware", Build.HARDWARE);
        env.put("build_id", Build.ID);
        env.put("build_display", Build.DISPLAY);
        env.put("build_fingerprint", Build.FINGERPRINT);
        env.put("build_tags", Build.TAGS);
        env.put("build_type", Build.TYPE);
        env.put("build_bootloader", Build.BOOTLOADER);
        env.put("build_radio", Build.getRadioVersion());
        env.put("os_release", Build.VERSION.RELEASE);
        env.put("os_incremental", Build.VERSION.INCREMENTAL);
        env.put("security_patch", Build.VERSION.SECURITY_PATCH);
        env.put("kernel", System.getProperty("os.version"));
        // ABI 全集
        env.put("abis", joinArray(Build.SUPPORTED_ABIS));
        env.put("abis64", joinArray(Build.SUPPORTED_64_BIT_ABIS));
        env.put("abis32", joinArray(Build.SUPPORTED_32_BIT_ABIS));
        // 地区 & 时区
        env.put("locale", Locale.getDefault().toString());
        env.put("language", Locale.getDefault().getLanguage());
        env.put("country", Locale.getDefault().getCountry());
        env.put("timezone", TimeZone.getDefault().getID());
        // Boot instant in seconds derived from wall clock minus elapsed time; example: 10,000,000
        // ms minus 4,000,000 ms gives 6000. Changing the wall clock shifts this value.
        env.put("boot_time", (System.currentTimeMillis()-SystemClock.elapsedRealtime())/1000);
        env.put("uptime", SystemClock.elapsedRealtime()/1000);
        env.put("android_id", Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID));
        // readFile never returns null, so trim is safe and a failed read stores "".
        env.put("boot_id", readFile("/proc/sys/kernel/random/boot_id").trim());
        // 屏幕
        WindowManager wm=(WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        if(wm!=null){ DisplayMetrics dm=new DisplayMetrics(); wm.getDefaultDisplay().getMetrics(dm);
            env.put("screen_w",dm.widthPixels); env.put("screen_h",dm.heightPixels);
            env.put("density_dpi",dm.densityDpi); env.put("density",dm.density);
            // A separate try, so a refresh-rate failure keeps the other screen keys.
            try{ env.put("refresh_rate", wm.getDefaultDisplay().getRefreshRate()); }catch(Throwable ignored){}
        }
        // 内存 & 存储
        try{
            ActivityManager am=(ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();
            // Bytes become MiB by integer division; example: 8,589,934,592 bytes give 8192.
            if(am!=null){ am.getMemoryInfo(mi); env.put("mem_total", mi.totalMem/(1024*1024)); env.put("mem_avail", mi.availMem/(1024*1024)); env.put("low_ram", mi.lowMemory);}
            File fs = Environment.getDataDirectory();
            // A failure anywhere in this block skips the memory or storage keys not yet written.
            StatFs sf=new StatFs(fs.getPath());
            env.put("storage_total", sf.getTotalBytes()/(1024*1024));
            env.put("storage_free", sf.getAvailableBytes()/(1024*1024));
        }catch(Throwable ignored){}
        // 电池详情
        try{
            IntentFilter f=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // With a null receiver nothing is registered; the call only returns the current sticky
            // battery broadcast, and missing extras fall back to -1.
            Intent b=ctx.registerReceiver(null,f);
            if(b!=null){
                env.put("battery_level", b.getIntExtra(BatteryManager.EXTRA_LEVEL,-1));
                env.put("battery_scale", b.getIntExtra(BatteryManager.EXTRA_SCALE,-1));
                env.put("battery_temp", b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-1));
                env.put("battery_volt", b.getIntExtra(BatteryManager.EXTRA_VOLTAGE,-1));
                env.put("battery_health", b.getIntExtra(BatteryManager.EXTRA_HEALTH,-1));
                env.put("battery_status", b.getIntExtra(BatteryManager.EXTRA_STATUS,-1));
                env.put("battery_plugged", b.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1));
            }
        }catch(Throwable ignored){}
        // 传感器全量
        try{
            SensorManager sm=(SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
            if(sm!=null){
                List<String> sl=new ArrayList<>();
                // Keeps at most 24 "type:name" entries, while sensor_count records the full total.
                for(Sensor s:sm.getSensorList(Sensor.TYPE_ALL)) if(sl.size()<24) sl.add(s.getType()+":"+s.getName());
                env.put("sensors", sl); env.put("sensor_count", sm.getSensorList(Sensor.TYPE_ALL).size());
            }
        }catch(Throwable ignored){}
        // 已安装包（抽样，含 hash）
        try{
            List<String> pk=new ArrayList<>();
            int sys=0;
            for(PackageInfo p: pm.getInstalledPackages(0)){
                pk.add(p.packageName);
                // Counts packages carrying FLAG_SYSTEM in their application flags.
                if((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0) sys++;
            }
            Collections.sort(pk);
            // subList is a view of pk, so it is copied into a new list before storing.
            List<String> sample = pk.size()>300? pk.subList(0,300) : pk;
            env.put("pkgs", new ArrayList<>(sample));
            env.put("pkg_count", pk.size());
            env.put("pkg_system_count", sys);
            // Hashes every package name, one per line, not only the sample; sorting first makes
            // the hash independent of enumeration order.
            StringBuilder sb=new StringBuilder(); for(String p:pk) sb.append(p).append('\n');
            env.put("pkg_hash", sha256(sb.toString()));
            // 可疑关键字集
            List<String> flagged=new ArrayList<>();
            String[] kw={"magisk","kernelsu","sukisu","apatch","lsposed","xposed","frida","virtual","clone","parallel","autojs","termux","duckdetector","maple","chunqiu","sentinel"};
            // Case-insensitive substring match; break ensures each package is listed at most once.
            for(String p:pk){ String l=p.toLowerCase(Locale.ROOT); for(String k:kw) if(l.contains(k)){flagged.add(p);break;} }
            env.put("pkgs_flagged", flagged);
        }catch(Throwable ignored){}
        // 电话/SIM/IMEI/运营商
        try{
            TelephonyManager tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm!=null){
                env.put("sim_country", tm.getSimCountryIso());
                env.put("sim_operator", tm.getSimOperator());
                env.put("sim_operator_name", tm.getSimOperatorName());
                env.put("network_country", tm.getNetworkCountryIso());
                env.put("network_operator", tm.getNetworkOperator());
                env.put("network_operator_name", tm.getNetworkOperatorName());
                env.put("phone_type", tm.getPhoneType());
                try{ env.put("sim_state", tm.getSimState()); }catch(Throwable t){ env.put("sim_state",-1);}
                // 读取失败时记录原因
                String imeiNote="no_permission";
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    try{ env.put("imei", tm.getImei()); imeiNote=null; }catch(SecurityException se){}catch(Throwable t){ imeiNote=t.getClass().getSimpleName(); }
                    try{ env.put("meid", tm.getMeid()); }catch(Throwable ignored){}
                } else {
                    // On this older path only SecurityException is caught here; any other error
                    // reaches the outer catch and drops the remaining telephony keys.
                    try{ env.put("imei", tm.getDeviceId()); imeiNote=null; }catch(SecurityException se){}
                }
                // imei_note is written only when no IMEI call succeeded.
                if(imeiNote!=null) env.put("imei_note", imeiNote);
                // Permission failures store a marker string instead of leaving the key out.
                try{ env.put("subscriber_id", tm.getSubscriberId()); }catch(SecurityException se){ env.put("subscriber_id","no_permission"); }
                try{ env.put("sim_serial", tm.getSimSerialNumber()); }catch(SecurityException se){ env.put("sim_serial","no_permission"); }
            }
        }catch(Throwable ignored){}
        // 网络详细
        try{
            ConnectivityManager cm=(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm!=null){
                Network n=cm.getActiveNetwork();
                NetworkCapabilities c=n==null?null:cm.getNetworkCapabilities(n);
                if(c!=null){
                    String type="unknown";
                    // Transports are tested in a fixed order and the first match wins, so "vpn" is
                    // reported only when none of the earlier three are present.
                    if(c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type="wifi";
                    else if(c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type="cellular";
                    else if(c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type="ethernet";
                    else if(c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) type="vpn";
                    env.put("net_type", type);
                    env.put("net_down_kbps", c.getLinkDownstreamBandwidthKbps());
                    env.put("net_up_kbps", c.getLinkUpstreamBandwidthKbps());
                    // True once the platform has validated connectivity on the active network.
                    env.put("net_validated", c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                }
            }
            WifiManager wifi=(WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifi!=null){
                env.put("wifi_enabled", wifi.isWifiEnabled());
                WifiInfo wi=wifi.getConnectionInfo();
                if(wi!=null){
                    env.put("wifi_ssid", wi.getSSID());
                    env.put("wifi_bssid", wi.getBSSID());
                    env.put("wifi_mac", wi.getMacAddress());
                    env.put("wifi_rssi", wi.getRssi());
                    env.put("wifi_link_mbps", wi.getLinkSpeed());
                }
            }
        }catch(Throwable ignored){}
        // Media DRM ID（稳定硬件指纹）
        try{
            UUID wv = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"); // Widevine
            MediaDrm d=new MediaDrm(wv);
            byte[] id=d.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            d.release();
            // Only a hash is stored; ISO_8859_1 maps each byte to one char, so the digest is taken
            // over the exact bytes. The DRM session is released before storing.
            if(id!=null && id.length>0) env.put("mediadrm_id", sha256(new String(id,StandardCharsets.ISO_8859_1)));
        }catch(Throwable ignored){}
        // Falls back to a marker string when the serial cannot be read.
        try{ env.put("serial", Build.getSerial()); }catch(Throwable t){ env.put("serial","no_permission"); }
        // The version Net reports, not read from the package's own version info.
        env.put("app_version", Net.APP_VERSION);
        env.put("collect_ts", System.currentTimeMillis()/1000);
    }

    private static String joinArray(String[] arr){
        if(arr==null) return "";
        // Example: {"arm64-v8a","armeabi-v7a"} becomes "arm64-v8a,armeabi-v7a".
        StringBuilder sb=new StringBuilder(); for(String s:arr){ if(sb.length()>0) sb.append(',');sb.append(s);}
        return sb.toString();
    }

    // 运行环境与应用自校验
    private void checkSelfIntegrity(){
        try{
            // Hex digests of all signers are concatenated, so with more than one signer the string
            // can never equal the single pinned digest; the comparison ignores case.
            PackageInfo pi=pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] ss = pi.signingInfo.getApkContentsSigners();
            StringBuilder sb=new StringBuilder(); for(Signature s:ss) sb.append(sha256Hex(s.toByteArray()));
            String sig=sb.toString();
            String SIG_PIN="ca38d5e8e8c34bd75b7e2e4c5b6bf82ed124692c62e5335015fc06acbdea2371";
            boolean mismatch = !SIG_PIN.equalsIgnoreCase(sig);
            add("app_tampered","安装包签名异常（被重打包/二次签名）", mismatch, mismatch?"sig="+sig:"ok");
        }catch(Throwable t){ add("app_tampered","安装包签名异常（被重打包/二次签名）", false,"获取失败"); }

        // 自身被 debug
        try{
            // Checks this app's own manifest debuggable flag.
            boolean flag=(pm.getApplicationInfo(ctx.getPackageName(),0).flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
            add("app_debuggable","APP 自身 debuggable", flag,"");
        }catch(Throwable ignored){}

        // 安装来源
        try{
            String src = null;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                InstallSourceInfo isi = pm.getInstallSourceInfo(ctx.getPackageName());
                // String.valueOf turns a null installer name into "null", which the test below
                // treats like a missing installer.
                src = isi==null? "" : String.valueOf(isi.getInstallingPackageName());
            } else {
                src = String.valueOf(pm.getInstallerPackageName(ctx.getPackageName()));
            }
            env.put("installer", src);
            boolean sus = src==null || "null".equals(src) || src.isEmpty();
            // Any exception in this block skips both the env key and this item.
            add("app_sideload","未知来源安装（非应用商店）", sus, "");
        }catch(Throwable ignored){}

        // Xposed/LSPosed 框架存在（运行时类可见性）
        boolean xb=false;
        String[] fw={"de.robv.android.xposed.XposedBridge","de.robv.android.xposed.XC_MethodHook","org.lsposed.lspd.core.Main"};
        // Every name is tried even after a hit; a single loadable class flags the item.
        for(String cn:fw){ try{ Class.forName(cn); xb=true; }catch(Throwable ignored){} }
        add("xposed_probe","Xposed/LSPosed 运行时类可见", xb,"");

        // 进程内注入器痕迹（maps 关键字）
        String maps=readFile("/proc/self/maps").toLowerCase(Locale.ROOT);
        // Unlike the earlier maps test, matching here is case-insensitive.
        boolean loader = maps.contains("magisk") || maps.contains("zygisk") || maps.contains("lspd") || maps.contains("riru") || maps.contains("substrate") || maps.contains("libgum") || maps.contains("libfrida") || maps.contains("sandhook") || maps.contains("epic.so") || maps.contains("whale.so") || maps.contains("pine.so") || maps.contains("yuki");
        add("loader_injection","进程内注入库痕迹", loader, "");
    }

    // 云手机 / 群控
    private void checkCloudPhone(){
        String[] cs={"com.vmos.pro","com.vphone.launcher","com.leap.cloud","com.x8.sandbox","com.redroid.launcher",
            "com.f1player.app","com.douying.mirror","com.cloudphone.client","com.lhc.sandbox"};
        List<String> hit=new ArrayList<>();
        for(String p:cs) if(pkgInstalled(p)) hit.add(p);
        String hw=(Build.HARDWARE+" "+Build.PRODUCT+" "+Build.DEVICE).toLowerCase(Locale.ROOT);
        // Build-string matches are recorded as "build:" plus the joined lowercase string.
        if(hw.contains("redroid")||hw.contains("cuttlefish")||hw.contains("vbox86")||hw.contains("goldfish")||hw.contains("ranchu")||hw.contains("android_x86")) hit.add("build:"+hw.trim());
        // /proc/self/mountinfo 容器特征
        String mi=readFile("/proc/self/mountinfo").toLowerCase(Locale.ROOT);
        boolean container = mi.contains("redroid")||mi.contains("cloudphone")||mi.contains("vmos")||mi.contains("anbox");
        // Flags on any package or build hit or a container marker in mountinfo; the detail lists
        // only the hits, so a container-only match has an empty detail.
        add("cloud_phone","云手机/群控容器", hit.size()>0 || container, hit.isEmpty()?"":hit.toString());
        try{
            CameraManager cm=(CameraManager)ctx.getSystemService(Context.CAMERA_SERVICE);
            // A null manager or a camera access error skips both camera_count and this item, so
            // camera_missing may be absent.
            int n=cm.getCameraIdList().length;
            env.put("camera_count", n);
            add("camera_missing","无摄像头（模拟器特征）", n==0,"cams="+n);
        }catch(Throwable ignored){}
    }

    // 系统属性：ro.secure / ADB / SELinux / CPU 虚拟化特征
    private void checkSysProps(){
        String secure=getProp("ro.secure");
        String adbSec=getProp("ro.adb.secure");
        String adbTcp=getProp("service.adb.tcp.port");
        String bootSE=getProp("ro.boot.selinux");
        env.put("ro_secure", secure); env.put("ro_adb_secure", adbSec);
        env.put("adb_tcp_port", adbTcp); env.put("boot_selinux", bootSE);
        add("ro_secure_off","系统 ro.secure=0", "0".equals(secure),"");
        // Flags any non-empty port other than "0", e.g. "5555".
        add("adb_tcp","开机打开了 ADB TCP 端口", adbTcp!=null && !adbTcp.isEmpty() && !"0".equals(adbTcp),"");
        add("selinux_boot_permissive","内核启动 SELinux 宽容", bootSE!=null && bootSE.toLowerCase(Locale.ROOT).contains("permissive"),"");
        // /proc/cpuinfo 虚拟化特征
        String cpu=readFile("/proc/cpuinfo").toLowerCase(Locale.ROOT);
        // Keeps at most the first 400 characters of the lowercased text.
        env.put("cpuinfo_head", cpu.length()>400?cpu.substring(0,400):cpu);
        boolean cpuFake = cpu.contains("goldfish")||cpu.contains("ranchu")||cpu.contains("qemu")||cpu.contains("virtual");
        add("cpu_virtual","CPU 信息为虚拟化特征", cpuFake,"");
    }

    // 网络接口 / MAC / 时区信息
    private void collectConsistency(){
        try{
            NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
            List<String> ifs=new ArrayList<>();
            Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces();
            while(en.hasMoreElements()){ NetworkInterface n=en.nextElement(); ifs.add(n.getName()+(n.isUp()?"":"(down)")); }
            env.put("net_ifs", ifs);
        }catch(Throwable ignored){}
        // MAC 前缀匹配（不给风险分，仅 env）
        String mac=(String)env.get("wifi_mac");
        // Reads the wifi_mac that collectDeepEnv stored; an absent key gives null and nothing is
        // written.
        if(mac!=null && mac.toLowerCase(Locale.ROOT).startsWith("02:")) env.put("wifi_mac_randomized", true);
        // 时区偏移（分钟）
        env.put("tz_offset_min", TimeZone.getDefault().getRawOffset()/60000);
    }

    /**
     * Lowercase hex, two digits per byte; returns "" if SHA-256 is unavailable.
     */
    private static String sha256Hex(byte[] in){ try{ byte[] d=MessageDigest.getInstance("SHA-256").digest(in); StringBuilder sb=new StringBuilder(); for(byte b:d) sb.append(String.format("%02x",b)); return sb.toString(); }catch(Exception e){return "";}}

    // verified-boot / flash-lock / verity / bootloader
    private void checkBootState(){
        String vb = getProp("ro.boot.verifiedbootstate");     // green/yellow/orange/red
        String fl = getProp("ro.boot.flash.locked");          // 1/0
        String vm = getProp("ro.boot.veritymode");            // enforcing/logging/disabled
        String wb = getProp("ro.boot.warranty_bit");
        String cmdline=readFile("/proc/cmdline");
        env.put("verified_boot_state", vb); env.put("flash_locked", fl); env.put("verity_mode", vm); env.put("warranty_bit", wb);
        // readFile returns "", never null, so this guard always passes; the trimmed text is cut to
        // 300 characters.
        if(cmdline!=null) env.put("cmdline", cmdline.trim().length()>300?cmdline.trim().substring(0,300):cmdline.trim());
        // Any one of three signals flags: state "orange", flash lock "0", or the same state on the
        // kernel command line.
        boolean bad = ("orange".equalsIgnoreCase(vb)) || ("0".equals(fl)) || (cmdline.toLowerCase(Locale.ROOT).contains("verifiedbootstate=orange"));
        add("boot_unlocked","Bootloader 已解锁（verified boot 异常）", bad, "vbs="+vb+" locked="+fl);
        add("verity_disabled","dm-verity 已关闭", vm!=null && vm.toLowerCase(Locale.ROOT).contains("disabled"),"veritymode="+vm);
        // Substring test, so any value containing "1" flags.
        add("warranty_bit","warranty_bit=1（已解锁/刷改）", wb!=null && wb.contains("1"),"");
        // Reads the same property as the debuggable item in detectIntegrity, so the two always
        // agree.
        add("ro_debuggable","系统属性 ro.debuggable=1", "1".equals(getProp("ro.debuggable")),"");
    }

    // 内核模块 & 注入框架残留
    private void checkKernelModules(){
        String[] bad={"kernelsu","ksu","kernelpatch","susfs","magisk","zygisk","apatch","overlayfs","kpm"};
        List<String> found=new ArrayList<>();
        // list() returns null if the directory cannot be read, in which case nothing is found.
        String[] mods=new File("/sys/module").list();
        // Exact or prefix match, so "ksu" also catches any module whose name begins with it; each
        // module is added once.
        if(mods!=null) for(String m:mods){ String lm=m.toLowerCase(Locale.ROOT); for(String b:bad){ if(lm.equals(b)||lm.startsWith(b)){found.add(m);break;} } }
        add("kernel_module","内核存在 root 相关模块目录", !found.isEmpty(), found.toString());
    }

    // 跨进程 Socket（/proc/net/unix 命中 ksud/magisk/frida 等）
    private void checkUnixSockets(){
        String un=readFile("/proc/net/unix").toLowerCase(Locale.ROOT);
        List<String> hit=new ArrayList<>();
        String[] bad={"ksud","kernelsu","sukisu","apd","zygiskd","frida","magisk","kpatch","susfs"};
        // Substring matching over the whole table, so short tokens match any socket path
        // containing them; each token is listed once, e.g. "[frida]".
        for(String b:bad) if(un.contains(b)) hit.add(b);
        env.put("unix_sockets", hit.toString());
        add("root_socket","存在 root/注入服务的 socket", !hit.isEmpty(), hit.toString());
    }

    // 挂载表异常（隐藏/覆盖痕迹，只针对 root 方案）
    private void checkMounts(){
        String mi=readFile("/proc/self/mountinfo").toLowerCase(Locale.ROOT);
        List<String> hit=new ArrayList<>();
        // The spaced " /system " matches a mount-point field equal to /system; the overlay/tmpfs
        // test is against the whole file, not the same line.
        if(mi.contains(" /system ") && (mi.contains(" overlay ")||mi.contains(" tmpfs "))) hit.add("system_overlay");
        // Requires an overlay lowerdir option plus one of the root-related paths somewhere in the
        // table.
        if(mi.contains("lowerdir=") && (mi.contains("/data/adb") || mi.contains("/sbin/.magisk") || mi.contains("/debug_ramdisk") || mi.contains("ksu"))) hit.add("root_lowerdir");
        if(mi.contains("/data/adb")) hit.add("data_adb");
        // Hit names are fixed labels, so the detail shows categories, not the matching mount
        // lines.
        if(mi.contains("kernelsu")||mi.contains("kernelpatch")||mi.contains("susfs")||mi.contains("magisk")||mi.contains("apatch")) hit.add("root_fs");
        add("mount_suspicious","挂载表存在隐藏/覆盖痕迹", !hit.isEmpty(), hit.toString());
    }

    // SU 执行探针
    // exec("su") 能创建进程、或 su -c id 挂起等待授权、或以非 127 退出，都视为存在 su；
    // exit=127（命令不存在）或抛异常则视为无 su。
    private void checkSuExec(){
        boolean found=false; String detail="";
        // 1) 直接 exec("su")
        try{
            // A bare "su" is resolved through the executable search path; if none is found exec
            // throws, and the exception class is stored as su_direct.
            Process p = Runtime.getRuntime().exec(new String[]{"su"});
            // 立刻销毁，避免挂住
            p.destroy();
            found=true; detail="su 进程可创建";
        }catch(Exception e){
            env.put("su_direct", e.getClass().getSimpleName());
        }
        if(!found){
            // 2) 经 /system/bin/sh 执行 su -c id，最多等待 2.5 秒取退出码
            try{
                Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/sh","-c","su -c id"});
                // Polls every 50 ms until 2500 ms pass; exitValue throws
                // IllegalThreadStateException while the process is still running.
                boolean done=false; long end=System.currentTimeMillis()+2500;
                while(System.currentTimeMillis()<end){
                    try{ p.exitValue(); done=true; break; }catch(IllegalThreadStateException w){ Thread.sleep(50);}
                }
                // A timeout counts as present; otherwise exit 127 from the shell means no such
                // command, and any other code, e.g. 1 for a refused grant, counts as present.
                if(!done){ p.destroy(); found=true; detail="su 挂起等待授权"; }
                else { int code=p.exitValue(); found=(code!=127); if(found) detail="su 可执行，exit="+code; }
            }catch(Exception e){ detail=e.getClass().getSimpleName(); }
        }
        add("su_binary","系统存在 su 可执行文件", found, detail);
    }

    // 微爸/群控改机工具
    private void checkWeiba(){
        // 1) 改机/群控相关 APP 包名
        String[] apps = {"com.miui.miuibbs","com.miui.robot","com.weiba.app","com.weiba.cloud","com.yunma.app","com.qunkong.app"};
        List<String> hit=new ArrayList<>();
        for(String p:apps) if(pkgInstalled(p)) hit.add(p);
        add("weiba_app","微爸/群控改机工具（应用）", hit.size()>0, hit.toString());
        // 2) 改机工具落盘/缓存目录
        String[] paths = {"/sdcard/Download/weiba","/sdcard/weiba","/sdcard/Download/.#","/sdcard/Android/data/com.miui.miuibbs","/sdcard/Download/weiba/temp"};
        List<String> fileHit=new ArrayList<>();
        for(String p:paths) if(new File(p).exists()) fileHit.add(p);
        // rig_ 前缀的临时文件，只记数量
        try{ File d=new File("/sdcard/Pictures"); String[] files=d.list(); if(files!=null){ int rig=0; for(String n:files) if(n.startsWith("rig_")) rig++; if(rig>0) fileHit.add("/sdcard/Pictures/rig_* x"+rig); } }catch(Throwable ignored){}
        add("weiba_files","微爸改机工具文件残留", fileHit.size()>0, fileHit.toString());
        // 3) 改机写入的系统属性特征
        String[] prop = {"persist.radio.imei","persist.radio.imei1","persist.radio.imei2","persist.radio.meid","ro.ril.oem.meid"};
        List<String> pHit=new ArrayList<>();
        // Records non-empty values with their property name, e.g. "key=value"; null reads are
        // skipped.
        for(String pk:prop){ String v=getProp(pk); if(v!=null && !v.isEmpty()) pHit.add(pk+"="+v); }
        add("weiba_props","改机写入的系统属性", pHit.size()>0, pHit.toString());
        // 4) 自身申请的权限数
        try{
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(),0);
            String[] perm = self.requestedPermissions;
            // A package without requested permissions has a null array and counts as 0.
            env.put("self_perm_count", perm==null?0:perm.length);
        }catch(Throwable ignored){}
    }

    /**
     * Joins Build identity fields, core count, screen size, ANDROID_ID, locale, time zone, a hash
     * of the sorted comma-joined package names and the first ABI with '|' separators, then hashes
     * the whole string. Installing or removing any app, or changing locale or time zone, changes
     * the result. The screen segment is left out when no window manager is available.
     */
    private String fingerprint(){
        StringBuilder sb=new StringBuilder();
        sb.append(Build.FINGERPRINT).append('|').append(Build.MODEL).append('|').append(Build.DEVICE).append('|');
        sb.append(Build.MANUFACTURER).append('|').append(Build.BRAND).append('|').append(Build.HARDWARE).append('|');
        sb.append(Runtime.getRuntime().availableProcessors()).append('|');
        DisplayMetrics dm=new DisplayMetrics();
        WindowManager wm=(WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        if(wm!=null){ wm.getDefaultDisplay().getMetrics(dm); sb.append(dm.widthPixels).append('x').append(dm.heightPixels).append('@').append(dm.densityDpi).append('|'); }
        sb.append(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)).append('|');
        sb.append(Locale.getDefault()).append('|').append(TimeZone.getDefault().getID()).append('|');
        List<String> pk = new ArrayList<>();
        // Queries installed packages again rather than reusing env, so it reflects the package set
        // at the moment it runs.
        for(PackageInfo pi: pm.getInstalledPackages(0)) pk.add(pi.packageName);
        Collections.sort(pk);
        StringBuilder h=new StringBuilder(); for(String s:pk) h.append(s).append(',');
        sb.append(sha256(h.toString())).append('|');
        String abi=Build.SUPPORTED_ABIS!=null?Build.SUPPORTED_ABIS[0]:"";
        sb.append(abi);
        return sha256(sb.toString());
    }

    /**
     * Any exception, including name-not-found, reads as not installed.
     */
    private boolean pkgInstalled(String p){ try{ pm.getPackageInfo(p,0); return true;}catch(Exception e){return false;} }

    private static String sha256(String s){ try{byte[] d=MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); StringBuilder sb=new StringBuilder(); for(byte b:d) sb.append(String.format("%02x",b)); return sb.toString(); }catch(Exception e){return "";}}

    /**
     * Each line is re-terminated with '\n', so non-empty results end with a newline; any failure,
     * even partway through, returns "".
     */
    private static String readFile(String p){ try(BufferedReader br=new BufferedReader(new FileReader(p))){ StringBuilder sb=new StringBuilder(); String l; while((l=br.readLine())!=null) sb.append(l).append('\n'); return sb.toString(); }catch(Exception e){ return ""; }}

    /**
     * Returns the trimmed text after the first line that starts with "key:", e.g. "TracerPid:\t0"
     * gives "0"; null if no line matches.
     */
    private static String field(String status, String key){
        for(String l: status.split("\n")) if(l.startsWith(key+":")) return l.substring(key.length()+1).trim();
        return null;
    }

    /**
     * Reads properties reflectively; any failure in lookup or invocation yields null, which
     * callers treat as unset.
     */
    private static String getProp(String k){ try{ Class<?> c=Class.forName("android.os.SystemProperties"); return (String)c.getMethod("get",String.class).invoke(null,k);}catch(Exception e){return null;}}

    /**
     * Built from items, so it matches risk's key set; the set collapses any duplicate keys.
     */
    public Set<String> badKeys(){
        Set<String> s=new HashSet<>();
        for(Item i: items) if(i.bad) s.add(i.key);
        return s;
    }
}
