package lib.core.music.helper;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ralroza.musicplayer.R;

import app.core.music.loader.PreferenceUtils;

/**
 * Shake to change song: whether the phone has an accelerometer, the setting that turns the
 * gesture on, and the detector the player service listens with.
 */
public class ShakeHelper implements SensorEventListener {
    public static final String KEY = "shake_to_change_song";
    /**
     * Acceleration, in g, that counts as a shake, and the pause before the next one counts.
     */
    public static final float SHAKE_THRESHOLD = 2.7f;
    public static final long SHAKE_INTERVAL = 500;

    public final SensorManager sensorManager;
    public final Sensor accelerometer;
    public Runnable onShake;
    public long lastShakeTime;

    public ShakeHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public boolean isSupported() {
        return accelerometer != null;
    }

    public static boolean isEnabled() {
        return PreferenceUtils.getBoolean(KEY, false);
    }

    /**
     * A dialog with the one switch of the gesture.
     */
    public static void showSettings(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setMultiChoiceItems(new CharSequence[]{activity.getString(R.string.shake_to_change_song)},
                        new boolean[]{isEnabled()},
                        (dialog, which, isChecked) -> PreferenceUtils.putBoolean(KEY, isChecked))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Runs onShake on each shake while the setting is on, until stop.
     */
    public void start(Runnable onShake) {
        this.onShake = onShake;
        if (isSupported()) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && now - lastShakeTime > SHAKE_INTERVAL
                && isEnabled()) {
            lastShakeTime = now;
            onShake.run();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
