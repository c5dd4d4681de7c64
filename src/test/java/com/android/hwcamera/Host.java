package com.android.hwcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part, for the start and the tests: the device's cameras, the preview surfaces,
 * launching what the app starts, handing results back, and a PNG of the top window.
 */
public class Host {
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Map<SurfaceHolder, Bitmap> mSurfaces = new HashMap<>();
    private final Map<SurfaceView, SurfaceHolder> mSurfaceViews = new java.util.LinkedHashMap<>();
    private final Map<GLSurfaceView, GLSurfaceView.Renderer> mRenderers = new HashMap<>();
    private Bitmap mFrame;
    /** Every intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();

    public Host() {
        // The display's vsync comes with the host's time: an animation takes its own time instead
        // of moving the clock on at once, frame after frame.
        ShadowChoreographer.setPaused(true);
    }

    /** Back camera id 0, front camera id 1. */
    public static void declareCameras() {
        CameraInfo back = new CameraInfo();
        back.facing = CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        CameraInfo front = new CameraInfo();
        front.facing = CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static SensorManager sensors() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    /** The accelerometer of a device held upright and still. */
    private static void holdUpright() {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) return;
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, SensorManager.GRAVITY_EARTH, 0f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** An installed app whose activity takes the action on JPEG pictures. */
    public static void declareApp(String action, String activityName) {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = activityName.substring(0, activityName.lastIndexOf('.'));
        target.activityInfo.name = activityName;
        target.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(action).setType("image/jpeg"), target);
    }

    /**
     * The device's storage: the emulated primary volume and a memory card, both mounted with 8 GiB
     * free, and the media provider that indexes their pictures.
     */
    public static void declareStorage() {
        declareStorage(8L << 30, Environment.MEDIA_MOUNTED);
    }

    /** As declareStorage, with this much free on each volume and the card in the given state. */
    public static void declareStorage(long freeBytes, String cardState) {
        StorageManager manager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        File internal = Environment.getExternalStorageDirectory();
        File card = new File(internal.getParentFile(), "sdcard1");
        card.mkdirs();
        addVolume(manager, "emulated", internal, true, freeBytes, Environment.MEDIA_MOUNTED);
        addVolume(manager, "sdcard1", card, false, freeBytes, cardState);
        Robolectric.setupContentProvider(HostMediaProvider.class, MediaStore.AUTHORITY);
    }

    private static void addVolume(StorageManager manager, String id, File path, boolean emulated,
            long freeBytes, String state) {
        shadowOf(manager).addStorageVolume(new StorageVolume(id, path, path, id, emulated, !emulated,
                emulated, false, false, 0, android.os.Process.myUserHandle(), null, null, state));
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(path, blocks, blocks, blocks);
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Starts the activity that the intent resolves to in this app; null where it can't. */
    @SuppressWarnings("unchecked")
    public Activity launch(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("start: no activity of this app takes " + intent);
                return null;
            }
            name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("start stops here: " + name.getClassName() + " is not in the build yet");
            return null;
        }
        System.out.println("start: " + name.getShortClassName() + " with " + intent);
        // The window manager turns the display to the orientation the activity declares.
        try {
            int orientation = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(name, 0).screenOrientation;
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                RuntimeEnvironment.setQualifiers("+land");
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                RuntimeEnvironment.setQualifiers("+port");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, new Intent(intent).setComponent(name));
        mStack.add(controller);
        controller.create();
        // Surfaces come with the window's first layout, before anything else runs.
        controller.get().getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(this::createSurfaces);
        controller.start().postCreate(null).resume().visible();
        return top();
    }

    /**
     * Runs the main looper for the given time, in step with the real time in which the app's own
     * threads run, launching started activities and returning results.
     */
    public void settle(long millis) {
        for (long step = 0; !mStack.isEmpty() && step < millis; step += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Robolectric's clocks and Thread.sleep are its own; parking is real.
            LockSupport.parkNanos(20_000_000L);
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                started.add(next);
                System.out.println("start: " + top.getLocalClassName() + " starts " + next);
                launch(next);
            } else if (top.isFinishing() && mStack.size() > 1) {
                close();
                Activity caller = top();
                ShadowActivity.IntentForResult req = shadowOf(caller).peekNextStartedActivityForResult();
                if (req != null) {
                    shadowOf(caller).receiveResult(req.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
            }
            createSurfaces();
            holdUpright();
            drawFrame();
        }
    }

    /**
     * No GPU here: a GL surface's renderer is driven directly, with a GL stand-in that does
     * nothing but hand out texture names and count the calls made.
     */
    private boolean startRenderer(GLSurfaceView view) {
        if (view.getWidth() == 0) return false;
        if (!mRenderers.containsKey(view)) {
            try {
                java.lang.reflect.Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
                field.setAccessible(true);
                GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
                if (renderer == null) return false;
                mRenderers.put(view, renderer);
                renderer.onSurfaceCreated(gl, null);
                renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /** The GL stand-in: calls by name, in a count each, and the calls of the latest frame. */
    public final Map<String, Integer> glCalls = new HashMap<>();
    public final List<Object[]> glFrame = new ArrayList<>();
    private int mNextTexture = 1;
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                glCalls.merge(method.getName(), 1, Integer::sum);
                if (method.getName().equals("glClear")) glFrame.clear();
                glFrame.add(new Object[] {method.getName(), args});
                if (method.getName().equals("glGenTextures")) {
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) names[(Integer) args[2] + i] = mNextTexture++;
                }
                Class<?> type = method.getReturnType();
                return type == int.class ? 0 : type == boolean.class ? false : null;
            });

    /** The display shows a frame of the top window, so views draw as they would on the device. */
    private void drawFrame() {
        for (GLSurfaceView.Renderer renderer : mRenderers.values()) renderer.onDrawFrame(gl);
        View decor = mStack.isEmpty() ? null : top().getWindow().getDecorView();
        if (decor == null || decor.getWidth() == 0) return;
        if (mFrame == null || mFrame.getWidth() != decor.getWidth() || mFrame.getHeight() != decor.getHeight()) {
            mFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        drawWindow(decor, new Canvas(mFrame));
    }

    /** Draws the window at the host's time, which view animations read as the frame's time. */
    private static void drawWindow(View decor, Canvas canvas) {
        try {
            java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attachInfo = info.get(decor);
            java.lang.reflect.Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        decor.draw(canvas);
    }

    /** Starts the app the way the launcher does, and lets it settle. */
    public Camera launchCamera() {
        Activity camera = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        settle(1000);
        return (Camera) camera;
    }

    /** A finger down and up on the view's centre. */
    public static void tap(View view) {
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    public static void tapAt(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * What a user does on the top screen: click:<view id name>, item:<list id name>:<position> or
     * key:<KEYCODE_ name without prefix>.
     */
    public void step(String step) {
        Activity top = top();
        String what = step.substring(step.indexOf(':') + 1);
        System.out.println("start: " + step);
        if (step.startsWith("click:")) {
            int id = top.getResources().getIdentifier(what, "id", top.getPackageName());
            top.findViewById(id).performClick();
        } else if (step.startsWith("item:")) {
            String[] list = what.split(":");
            ListView view = top.findViewById(top.getResources().getIdentifier(list[0], "id", top.getPackageName()));
            int position = Integer.parseInt(list[1]);
            view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        } else if (step.startsWith("key:")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + what);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            throw new IllegalArgumentException("start.steps: " + step);
        }
    }

    /** The top screen goes: paused, its window hidden, which destroys its surfaces, stopped, destroyed. */
    private void close() {
        ActivityController<? extends Activity> screen = mStack.remove(mStack.size() - 1).pause();
        View decor = screen.get().getWindow().getDecorView();
        for (SurfaceView view : new ArrayList<>(mSurfaceViews.keySet())) {
            if (view.getRootView() != decor) continue;
            ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                callback.surfaceDestroyed(mSurfaceViews.get(view));
            }
            mSurfaceViews.remove(view);
            mSurfaces.remove(fake);
        }
        screen.stop().destroy();
    }

    /** Gives each laid-out SurfaceView of the top window its surface, once; true once given. */
    private boolean createSurfaces() {
        Activity top = top();
        return top != null && createSurfaces(top.getWindow().getDecorView());
    }

    private boolean createSurfaces(View view) {
        boolean created = false;
        if (view instanceof GLSurfaceView) {
            created = startRenderer((GLSurfaceView) view);
        } else if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            if (view.getWidth() > 0 && !mSurfaces.containsKey(fake)) {
                // Robolectric's holder has no Surface and no canvas; the host's has both, and
                // what is drawn on it stays for the screenshot.
                Surface surface = new Surface();
                Bitmap buffer = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                boolean[] creating = {true};
                mSurfaces.put(fake, buffer);
                SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                        SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                        (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "getSurface": return surface;
                                case "lockCanvas": return new Canvas(buffer);
                                case "unlockCanvasAndPost": return null;
                                case "isCreating": return creating[0];
                                default: return method.invoke(fake, args);
                            }
                        });
                mSurfaceViews.put((SurfaceView) view, holder);
                try {
                    // The surface is up: the view punches its hole in the window, as on the device.
                    java.lang.reflect.Field drawn = SurfaceView.class.getDeclaredField("mDrawFinished");
                    drawn.setAccessible(true);
                    drawn.setBoolean(view, true);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                }
                creating[0] = false;
            }
            created = mSurfaces.containsKey(fake);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                created |= createSurfaces(group.getChildAt(i));
            }
        }
        return created;
    }

    /** Runs the app until the condition holds, at most for the given time; true if it held. */
    public boolean settleUntil(java.util.function.BooleanSupplier condition, long maxMillis) {
        for (long waited = 0; waited < maxMillis; waited += 100) {
            if (condition.getAsBoolean()) return true;
            settle(100);
        }
        return condition.getAsBoolean();
    }

    /** The user leaves: every screen is paused, stopped and destroyed, top first. */
    public void finish() {
        while (!mStack.isEmpty()) {
            close();
        }
    }

    public void screenshot(File out) throws Exception {
        if (mStack.isEmpty()) return;
        Bitmap bitmap = screen();
        out.getAbsoluteFile().getParentFile().mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(out.toPath(), png.toByteArray());
        System.out.println("start: screenshot " + out.getAbsolutePath());
    }

    /** What the user sees now on the top screen. */
    public Bitmap screen() {
        View decor = top().getWindow().getDecorView();
        int w = Math.max(1, decor.getWidth()), h = Math.max(1, decor.getHeight());
        // The compositor: the surfaces under the window, the window over them.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(android.graphics.Color.BLACK);
        for (SurfaceView view : mSurfaceViews.keySet()) {
            if (view.getRootView() != decor || !view.isShown()) continue;
            int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.drawBitmap(mSurfaces.get(shadowOf(view).getFakeSurfaceHolder()), at[0], at[1], null);
        }
        Bitmap window = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawWindow(decor, new Canvas(window));
        canvas.drawBitmap(window, 0, 0, null);
        return bitmap;
    }
}
