// The start's host (Android's part, not app code): launches AppActivity in Robolectric as Android
// would and plays the device: runs the services the app starts or binds, lets time pass, delivers
// alarms, broadcasts, results, permission answers and device state, one command line at a time.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.hardware.*;
import android.hardware.display.DisplayManager;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.os.Process;
import android.service.notification.*;
import android.view.*;
import com.cocos.game.AppActivity;
import com.cocos.game.service.NotificationMonitor;
import com.cocos.lib.CocosJavascriptJavaBridge;
import java.io.FileOutputStream;
import java.lang.reflect.*;
import java.net.URL;
import java.nio.file.*;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

public class AppHost {
    private static final Pattern CALL = Pattern.compile("([\\w$.]+)\\.(\\w+)\\s*\\((.*)\\)\\s*;?");
    private static final Pattern JS = Pattern.compile("\\.(?:InfoToJs|InvokeMethod)\\(\"([^\"]*)\",\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"\\)");
    private static final Pattern LITERAL = Pattern.compile("\\s*(\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"|'[^'\\\\]*+(?:\\\\.[^'\\\\]*+)*+'|[^,\\s]+)\\s*(?:,|$)");
    private static final Object NO = new Object();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<AppActivity> controller;
    private final Map<ComponentName, Service> running = new HashMap<>();
    private final Map<ComponentName, Integer> lastStartId = new HashMap<>();
    private final List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ShadowActivity.PermissionsRequest answered;
    private NotificationMonitor monitor;
    private int startId;
    private String lastUsed;

    public static AppHost start() {
        try {
            com.cocos.game.Utils.class.getDeclaredField("__robo_data__");
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("the app's clock must be the host's: run with @Config(instrumentedPackages = \"com.cocos.game\")");
        }
        ShadowLog.stream = System.err;
        // Robolectric then creates a bound service and hands its onBind result to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        // As in a new process: AppActivity.onCreate initialises again, and only this run's script calls count.
        com.cocos.game.Utils.appActivity = null;
        CocosJavascriptJavaBridge.evaluated.clear();
        return new AppHost();
    }

    private AppHost() {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        // As on a new device, usage access is off until granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        install("com.android.dialer", "dialer");
        printScreens();
        // Any sound plays for half a second, as a short clip on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AppActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller = Robolectric.buildActivity(AppActivity.class, launch);
        controller.create().start().postCreate(null).resume().visible().windowFocusChanged(true);
        idle();
    }

    // Each screen the app starts (also for a result) prints a line as it starts; Robolectric still records it.
    private static void printScreens() {
        try {
            Field started = ShadowInstrumentation.class.getDeclaredField("startedActivities");
            started.setAccessible(true);
            started.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), Collections.synchronizedList(new ArrayList<Intent>() {
                @Override
                public boolean add(Intent i) {
                    String target = i.getComponent() != null ? i.getComponent().flattenToString() : i.getPackage();
                    System.out.println(String.join(" ", Stream.of("screen:", i.getAction(), i.getDataString(), target)
                            .filter(Objects::nonNull).toList()));
                    return super.add(i);
                }
            }));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public AppActivity activity() {
        return controller.get();
    }

    public String exec(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return null;
        }
        Matcher call = CALL.matcher(line);
        String out = call.matches() ? call(call.group(1), call.group(2), literals(call.group(3))) : command(line.split("\\s+"));
        idle();
        return out;
    }

    private String command(String[] w) {
        String a = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "wait":
                for (int i = Integer.parseInt(a); i > 0; i--) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    fireAlarms();
                    idle();
                }
                break;
            case "broadcast": broadcast(a, w); break;
            case "result": result(Integer.parseInt(a), Integer.parseInt(w[2]), extras(new Intent(), w, 3)); break;
            case "permission": permission(Integer.parseInt(a), w[2].equals("grant")); break;
            case "grant": grant(a); break;
            case "install": install(a, w.length > 2 ? w[2] : ""); break;
            case "use": use(a); break;
            case "notify": notify(a); break;
            case "location": location(a, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Float.parseFloat(w[4])); break;
            case "tilt": tilt(Math.toRadians(Double.parseDouble(a))); break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "stop": controller.stop(); break;
            case "start": controller.start(); break;
            case "restart": controller.restart(); break;
            case "destroy": controller.destroy(); break;
            case "focus": controller.windowFocusChanged(Boolean.parseBoolean(a)); break;
            case "intent": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(a))); break;
            case "notifications": notifications(); break;
            case "screenshot": screenshot(a); break;
            case "tap": tap(a); break;
            default: throw new IllegalArgumentException("unknown line: " + String.join(" ", w));
        }
        return null;
    }

    // Runs the now-due work of every looper and the services started (or stopped) since.
    public void idle() {
        for (int round = 0; round < 100; round++) {
            finishAppThreads();
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper.getThread().isAlive()) {
                    // Background loopers run only here, one after another, so that their ticks of
                    // one instant never interleave.
                    if (looper != Looper.getMainLooper() && !shadowOf(looper).isPaused()) {
                        shadowOf(looper).pause();
                    }
                    shadowOf(looper).idle();
                }
            }
            if (!runServices() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    // The app's own short-lived threads end before time moves on, as they do within a second on a device.
    private static void finishAppThreads() {
        Set<Thread> loopers = new HashSet<>();
        ShadowLooper.getAllLoopers().forEach(l -> loopers.add(l.getThread()));
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // An app thread just started may not show the app's frames yet.
            boolean fresh = e.getKey().getState() == Thread.State.RUNNABLE && e.getKey().getContextClassLoader() == AppActivity.class.getClassLoader();
            if (e.getKey() != Thread.currentThread()
                    && (fresh || Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.cocos.game.")))
                    && !loopers.contains(e.getKey()) && Arrays.stream(e.getValue()).noneMatch(f -> f.getClassName().equals("android.os.Looper"))) {
                try {
                    e.getKey().join(1000);
                }
                catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private boolean runServices() {
        boolean did = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; did = true) {
            if (!isBind(i)) {
                startService(i);
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            did |= stopService(i.getComponent());
        }
        for (Map.Entry<ComponentName, Service> e : new ArrayList<>(running.entrySet())) {
            ShadowService s = shadowOf(e.getValue());
            if (s.isStoppedBySelf() && (s.getStopSelfId() == 0 || s.getStopSelfId() == lastStartId.get(e.getKey()))) {
                did |= stopService(e.getKey());
            }
        }
        return did;
    }

    // Repeated starts go to the running instance, as on Android; an IntentService stops itself.
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName name = intent.getComponent();
        Service service = running.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) load(name.getClassName()), intent).create().get();
            running.put(name, service);
        }
        lastStartId.put(name, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    private boolean stopService(ComponentName name) {
        Service service = running.remove(name);
        if (service != null) {
            service.onDestroy();
        }
        return service != null;
    }

    // bindService also lands among the started services; Robolectric keeps its real bindings here.
    @SuppressWarnings("unchecked")
    private boolean isBind(Intent intent) {
        Object record = ((Map<ComponentName, Object>) field(field(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "realBoundServices"), "records")).get(intent.getComponent());
        return record != null && ((Map<?, ?>) field(record, "binders")).containsKey(new Intent.FilterComparison(intent));
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wall ? now() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    // The device's wall clock: with com.cocos.game instrumented, the app's System.currentTimeMillis().
    private static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    private static Intent extras(Intent intent, String[] w, int from) {
        for (int i = from; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            intent.putExtra(w[i].substring(0, eq), w[i].substring(eq + 1));
        }
        return intent;
    }

    private void result(int request, int result, Intent data) {
        if (!answer(request, false, result, data)) {
            throw new IllegalStateException("no screen started for request " + request);
        }
    }

    // Hands a result to the newest screen started for request (a permission dialog or another).
    private boolean answer(int request, boolean permissionDialog, int result, Intent data) {
        ShadowActivity shadow = shadowOf(activity());
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            forResult.add(r);
        }
        for (int i = forResult.size() - 1; i >= 0; i--) {
            ShadowActivity.IntentForResult r = forResult.get(i);
            if (r.requestCode == request && permissionDialog == PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) {
                shadow.receiveResult(forResult.remove(i).intent, result, data);
                return true;
            }
        }
        return false;
    }

    private void permission(int request, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity()).getLastRequestedPermission();
        if (asked == null || asked == answered || asked.requestCode != request) {
            throw new IllegalStateException("no pending permission request " + request);
        }
        answered = asked;
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(asked.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        if (!answer(request, true, Activity.RESULT_OK, answer)) {
            activity().onRequestPermissionsResult(request, asked.requestedPermissions, results);
        }
    }

    private void grant(String name) {
        switch (name) {
            case "usage":
                shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
                shadowOf(app).grantPermissions(android.Manifest.permission.PACKAGE_USAGE_STATS);
                break;
            case "overlay": ShadowSettings.setCanDrawOverlays(true); break;
            case "battery": shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true); break;
            default:
                String permission = name.contains(".") ? name : "android.permission." + name;
                if (permission.equals(android.Manifest.permission.SCHEDULE_EXACT_ALARM)) {
                    ShadowAlarmManager.setCanScheduleExactAlarms(true);
                }
                shadowOf(app).grantPermissions(permission);
        }
    }

    private void install(String pkg, String kind) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.flags = kind.equals("system") ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        boolean home = kind.equals("home");
        if (home || kind.equals("dialer") || kind.equals("store")) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(home ? Intent.ACTION_MAIN : kind.equals("store") ? Intent.ACTION_VIEW : Intent.ACTION_DIAL);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(home ? Intent.CATEGORY_HOME : Intent.CATEGORY_DEFAULT);
            if (kind.equals("store")) {
                filter.addDataScheme("market");
            }
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    // The screen broadcasts also switch the display, as the device does before sending them.
    private void broadcast(String action, String[] w) {
        Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
            shadowOf(display).setState(action.equals(Intent.ACTION_SCREEN_ON) ? Display.STATE_ON : Display.STATE_OFF);
        }
        app.sendBroadcast(extras(new Intent(action), w, 2));
    }

    private void use(String pkg) {
        long now = now();
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        usage.addEvent(event(app.getPackageName(), AppActivity.class.getName(), now, UsageEvents.Event.ACTIVITY_PAUSED));
        if (lastUsed != null && !lastUsed.equals(pkg)) {
            usage.addEvent(event(lastUsed, lastUsed + ".Main", now, UsageEvents.Event.ACTIVITY_PAUSED));
        }
        lastUsed = pkg;
        usage.addEvent(event(pkg, pkg + ".Main", now, UsageEvents.Event.ACTIVITY_RESUMED));
        UsageStats stats = new UsageStats();
        stats.mPackageName = pkg;
        stats.mBeginTimeStamp = stats.mEndTimeStamp = stats.mLastTimeUsed = now;
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
        moment();
    }

    private static UsageEvents.Event event(String pkg, String cls, long time, int type) {
        return ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls).setTimeStamp(time).setEventType(type).build();
    }

    // A millisecond passes, so what happened now lies inside the app's [start, now) queries.
    private static void moment() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private void notify(String pkg) {
        long now = now();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(event(pkg, pkg + ".Main", now, UsageEvents.Event.NOTIFICATION_INTERRUPTION));
        if (monitor == null) {
            monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        }
        Notification n = new Notification.Builder(app, "default").setContentTitle(pkg).build();
        monitor.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n, Process.myUserHandle(), null, now));
        moment();
    }

    private void location(String provider, double lng, double lat, float accuracy) {
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(provider, true);
        Location fix = new Location(provider);
        fix.setLongitude(lng);
        fix.setLatitude(lat);
        fix.setAccuracy(accuracy);
        fix.setTime(now());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
    }

    // OrientationEventListener reads the accelerometer: upright is (0, g, 0); the angle turns clockwise.
    private void tilt(double r) {
        float g = SensorManager.GRAVITY_EARTH;
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {(float) (-g * Math.sin(r)), (float) (g * Math.cos(r)), 0f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accelerometer);
    }

    private void notifications() {
        for (StatusBarNotification s : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Bundle extras = s.getNotification().extras;
            String line = s.getId() + " " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT);
            System.out.println(line.replace("\n", "\\n"));
        }
    }

    // The windows shown, oldest first: the activity's (once visible), then every overlay the app added.
    public List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    // Clicks the shown view with that id name, in the topmost window that shows one.
    private void tap(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = id == 0 ? null : windows.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new IllegalStateException("no view " + name + " is shown");
    }

    // The activity's window, then every overlay the app added through WindowManager, at its place.
    private void screenshot(String file) {
        View decor = activity().getWindow().getDecorView();
        Rect screen = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View view : windows()) {
            if (view != decor && view.getLayoutParams() instanceof WindowManager.LayoutParams lp) {
                Rect at = new Rect();
                Gravity.apply(lp.gravity, view.getWidth(), view.getHeight(), screen, lp.x, lp.y, at);
                canvas.translate(at.left, at.top);
                view.draw(canvas);
                canvas.translate(-at.left, -at.top);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> callbacks(String method) {
        List<String> values = new ArrayList<>();
        for (String code : CocosJavascriptJavaBridge.evaluated) {
            Matcher m = JS.matcher(code);
            if (m.find() && m.group(1).equals(method)) {
                values.add(unescape(m.group(2)));
            }
        }
        return values;
    }

    // As jsb.reflection.callStaticMethod: a public static method by name and argument count.
    private String call(String cls, String name, List<Object> args) {
        for (Method m : findClass(cls).getMethods()) {
            if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(m.getParameterTypes()[i], args.get(i));
            }
            if (Arrays.asList(values).contains(NO)) {
                continue;
            }
            try {
                Object result = m.invoke(null, values);
                return m.getReturnType() == void.class ? null : String.valueOf(result);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(cls + "." + name + " threw " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no public static " + cls + "." + name + " for " + args.size() + " arguments");
    }

    private static Object convert(Class<?> t, Object v) {
        if (v == null || v instanceof String) {
            return v == null ? (t.isPrimitive() ? NO : null) : t.isAssignableFrom(String.class) ? v : NO;
        }
        if (v instanceof Boolean) {
            return t == boolean.class || t == Boolean.class ? v : NO;
        }
        double d = (Double) v;
        return t == int.class || t == Integer.class ? (Object) (int) d : t == long.class || t == Long.class ? (Object) (long) d
                : t == float.class || t == Float.class ? (Object) (float) d : t == double.class || t == Double.class ? (Object) d : NO;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, AppActivity.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + name);
        }
    }

    // A full name, a name under com.cocos.game, or a simple name found among the app's classes.
    private static Class<?> findClass(String name) {
        for (String full : new String[] {name, "com.cocos.game." + name}) {
            try {
                return load(full);
            } catch (IllegalArgumentException e) {
                // try the next form
            }
        }
        try {
            for (URL url : Collections.list(AppActivity.class.getClassLoader().getResources("com/cocos/game"))) {
                if (!url.getProtocol().equals("file")) {
                    continue;
                }
                Path root = Paths.get(url.toURI()).getParent().getParent().getParent();
                try (Stream<Path> files = Files.walk(root.resolve("com/cocos/game"))) {
                    Optional<Path> hit = files.filter(p -> p.endsWith(name + ".class")).min(Comparator.comparingInt(Path::getNameCount));
                    if (hit.isPresent()) {
                        return load(root.relativize(hit.get()).toString().replace(".class", "").replace('/', '.'));
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no class " + name);
    }

    // JS literals: "strings" or 'strings' with JS escapes, numbers, true, false, null.
    private static List<Object> literals(String s) {
        List<Object> out = new ArrayList<>();
        Matcher m = LITERAL.matcher(s);
        for (int at = 0; !s.substring(at).isBlank(); at = m.end()) {
            if (!m.region(at, s.length()).lookingAt()) {
                throw new IllegalArgumentException("bad arguments: " + s);
            }
            String t = m.group(1);
            out.add(t.charAt(0) == '"' || t.charAt(0) == '\'' ? unescape(t.substring(1, t.length() - 1))
                    : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t)
                    : t.equals("null") || t.equals("undefined") ? null : (Object) Double.valueOf(t));
        }
        return out;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i++);
            if (c != '\\' || i == s.length()) {
                b.append(c);
                continue;
            }
            c = s.charAt(i++);
            int hex = c == 'x' ? 2 : c == 'u' ? (s.charAt(i) == '{' ? s.indexOf('}', i) - i + 1 : 4) : 0;
            int at = "nrtbfv0".indexOf(c);
            if (hex > 0) {
                b.appendCodePoint(Integer.parseInt(s.substring(i, i + hex).replaceAll("[{}]", ""), 16));
                i += hex;
            } else if (at >= 0) {
                b.append("\n\r\t\b\f\u000b\0".charAt(at));
            } else if (c != '\n') {
                b.append(c);
            }
        }
        return b.toString();
    }
}
