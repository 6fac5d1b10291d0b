/*
 * Turns accelerometer and magnetometer readings into one of four screen rotations (0, 90, 180 or
 * 270) and tells the listener only when that value changes. registerSensors must be called before
 * any events arrive. Each call to onSensorChanged stores the latest copy of one sensor's values in
 * a field. It then rebuilds the rotation matrix from both stored readings, reads pitch and roll in
 * degrees, and maps roll onto a rotation. lastOrientation holds the last value reported, so
 * repeated readings in the same band report nothing.
 */
package com.dalvirio.surya.android.simplecamera.util.gui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 端末の向きを絶対的に判断できるクラスです。
 */
public class SensorOrientationTracker implements SensorEventListener {
	
	/** 加速度センサー回転マトリックス */
	public float rotationMatrix[] = new float[16];
	/** remapCoordinateSystemによる補正を加味した回転マトリックス */
	public float remappedMatrix[] = new float[16];
	/** 傾斜マトリックス */
	public float inclinationMatrix[] = new float[16];
	/** 加速度センサーの値（3軸） */
	public float gravityValues[] = new float[3];
	/** 地磁気センサーの値（3軸） */
	public float geomagneticValues[] = new float[3];
	/** 未使用（null判定のみ） */
	public float unusedValues[] = new float[3];
	/** 加速度センサーと地磁気センサーから得られた端末の向き */
	public float orientationAngles[] = new float[3];
	/** 以前のデバイス方向 */
	public int lastOrientation = 0;

	/** センサーマネージャ */
	public final SensorManager sensorManager;
	/** 端末の向きが変化した場合に通知するイベントリスナ */
	public final OrientationListener listener;

	/**
	 * @param activity アクティビティ
	 * @param listener 端末の向きが変化した場合に通知するイベントリスナ
	 */
	public SensorOrientationTracker(final Activity activity, final OrientationListener listener) {
		// The manager is looked up once and kept, because registerSensors uses it for both sensor
		// registrations.
		this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		this.listener = listener;
	}

	/**
	 * 端末の向きを取得するように登録します。
	 */
	public void registerSensors() {

		// 加速度センサー
		this.sensorManager.registerListener(
				this,
				this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		// 地磁気センサー
		this.sensorManager.registerListener(
				this,
				this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {

		// リスナが指定されていない場合には終了
		if (this.listener == null) {
			// Returning here also skips storing the sensor values, so no state builds up while
			// there is no listener.
			return;
		}

		// イベントからセンサーの種類を判定
		switch (event.sensor.getType()) {
		// 加速度センサー
		case Sensor.TYPE_ACCELEROMETER:
			// A copy is stored so that a later magnetometer event computes with this accelerometer
			// reading.
			this.gravityValues = event.values.clone();
			break;
		// 地磁気センサー
		case Sensor.TYPE_MAGNETIC_FIELD:
			this.geomagneticValues = event.values.clone();
			break;
		default:
			break;
		}

		// inclination matrix と回転マトリックスの計算 + 角度を求める
		if ((this.gravityValues != null) && (this.geomagneticValues != null) && (this.unusedValues != null)) {
			// Fills rotationMatrix and inclinationMatrix from the two most recent readings,
			// whichever sensor fired this time.
			SensorManager.getRotationMatrix(
					this.rotationMatrix,
					this.inclinationMatrix,
					this.gravityValues,
					this.geomagneticValues);

			// 回転マトリクスを修正する
			SensorManager.remapCoordinateSystem(this.rotationMatrix,
					SensorManager.AXIS_X,
					SensorManager.AXIS_Z,
					this.remappedMatrix);
			// getOrientationに渡す
			SensorManager.getOrientation(this.remappedMatrix, this.orientationAngles);

			// Yaw (-pi to pi 、北0度として+pi/-piで逆の南を表す。右回りが +、左回りが -)
			// Pitch (-pi/2 - pi/2 上向きが +、下向きが -)
			// Roll (-pi to pi)
			final int pitch = (int) Math.toDegrees(this.orientationAngles[1]);
			// Angles are truncated toward zero. For example, 14.9 degrees becomes 14, which falls
			// in the 0 band.
			final int roll = (int) Math.toDegrees(this.orientationAngles[2]);

			// 垂直（と仮定）の場合には判断しない
			if ((pitch > 45) && (pitch < 145)) {
				// A pitch of 46 to 144 degrees means the device is held near vertical, so nothing
				// is reported and lastOrientation stays as it was. For example, pitch 60 returns
				// here.
				return;
			}

			if ((pitch < -45) && (pitch > -145)) {
				return;
			}

			// Roll bands are -15..14 for 0, 75..104 for 270, -105..-76 for 90, and 165 and up or
			// below -165 for 180. A roll between bands, such as 40, returns without change, so the
			// last value holds until the device settles.
			int orientation;

			// 横向きの判定
			if ((roll >= -15) && (roll < 15)) {

				orientation = 0;
			}
			else if ((roll >= 75) && (roll < 105)) {

				orientation = 270;
			}
			else if ((roll >= -105) && (roll < -75)) {

				orientation = 90;
			}
			else if ((roll >= 165) || (roll < -165)) {

				orientation = 180;
			}
			else {

				return;
			}

			// 変更がなければ無視
			if (orientation != this.lastOrientation) {

				// Old and new values are passed before lastOrientation is updated. For example,
				// roll 90 after 0 calls (0, 270). Because lastOrientation starts at 0, a first
				// reading in the 0 band reports nothing.
				this.listener.onOrientationChanged(this.lastOrientation, orientation);
				this.lastOrientation = orientation;
			}
		}
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		// このクラスでは使わない
	}

	/**
	 * 端末の向きが変化した場合に通知するイベントリスナです。
	 */
	public interface OrientationListener {
		/**
		 * 端末の向きが変化した場合に通知します。
		 * <p>
		 * このメソッドは定期的に呼び出されるのではなく、端末の向きが変化した場合にのみ呼び出されます。</p>
		 * @param oldOrientation 前回の端末の向き（0〜359）
		 * @param newOrientation 変化後の端末の向き（0〜359）
		 */
		void onOrientationChanged(int oldOrientation, int newOrientation);
	}
}
