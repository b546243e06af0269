/*
 * Base BLE scanner that starts and stops a platform scan as listeners come and go, then decodes
 * each advertisement and passes the results to every listener. Adding the first listener, or
 * Bluetooth and location coming on, schedules startScan on a private handler thread after three
 * seconds. Removing the last listener, or losing Bluetooth or location, stops it. Subclasses
 * override startScan and stopScan, call the base versions first for the checks and the scanning
 * flag, and feed raw scan records back through deviceFound. Manufacturer data is routed by its
 * third byte to one of two decoders; records without it are checked for a 16-bit service UUID
 * list.
 */
package com.torsatia.android.findsterduo.bluetooth.scan;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;

import com.torsatia.android.findsterduo.bluetooth.record.AdRecord;
import com.torsatia.android.findsterduo.bluetooth.record.AdRecordStore;
import com.torsatia.android.findsterduo.bluetooth.record.AdRecordUtils;
import com.torsatia.android.findsterduo.controller.Controller;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.ByteUtils;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.PermissionUtils;
import com.torsatia.android.findsterduo.utils.VersionUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;

public abstract class BluetoothScan implements Controller {
	protected final String 									TAG = "BluetoothScan";
	/**
	 * Listeners in registration order; a concurrent queue so the decoders and notifiers can
	 * iterate while another thread adds or removes one.
	 */
	private ConcurrentLinkedQueue<onBluetoothScanResult> 	mScanListeners;
	/**
	 * Volatile because event handlers read it without holding the lock; written by startScan,
	 * stopScan and start.
	 */
	private volatile boolean                             	scanning;
	/**
	 * Runs startRunnable, so delayed starts and retries run startScan on this background thread
	 * rather than on the caller's.
	 */
	private Handler											scanHandler;
	private Runnable										startRunnable = new Runnable() {
		@Override
		public void run() {
			startScan();
		}
	};

	protected BluetoothScan() {
		mScanListeners = new ConcurrentLinkedQueue<>();
		HandlerThread thread = new HandlerThread( "BleScanHandlerThread" );
		thread.start();
		scanHandler = new Handler( thread.getLooper() );
	}

	@Override public void start() {
		EventBus.registerAnnotatedReceiver( this );
		// Clears a stale flag so the next startScan is not refused as already running.
		scanning = false;
	}

	@Override public void stop() {
		EventBus.unregisterAnnotatedReceiver( this );
		// Listeners are cleared before stopScan, so this stop reaches no onStopScanning callback.
		mScanListeners.clear();
		stopScan();
		// Drops a pending start or retry so the scan cannot restart after stop.
		scanHandler.removeCallbacksAndMessages( null );
	}

	@ReceiveEvents( name = { "trigger.event.bluetooth.state_changed",
						     "trigger.event.bluetooth.gps_state_changed"})
	private void onPeripheralStateChanged() {
		boolean bluetoothOn = ConnectivityUtils.isBluetoothOn( Injector.getApplicationContext());
		boolean gpsOn = true;
		// Location services only gate scanning from Android N on; on older versions gpsOn stays
		// true.
		if ( VersionUtils.isAtLeastN() && !ConnectivityUtils.isLocationEnabled( Injector.getApplicationContext() ) ) {
			gpsOn = false;
		}
		if ( bluetoothOn && gpsOn ) {
			startDelayedScan();
		} else {
			if ( scanning ) stopScan();
		}
	}

	@ReceiveEvents( name = { "trigger.event.app.state_changed" })
	private void appStateChanged() {
		// Only an active scan is restarted, so the new start can pick settings for the new app
		// state.
		if ( scanning ) {
			stopScan();
			startDelayedScan();
		}
	}

	public synchronized void addBluetoothScanCallback( onBluetoothScanResult callback ) {
		if ( !mScanListeners.contains( callback ) ) {
			mScanListeners.add( callback );
			// Only the change from zero to one listener schedules a scan; a duplicate callback is
			// ignored by the contains check.
			if ( mScanListeners.size() == 1 ) startDelayedScan();
		}
	}

	public synchronized void removeBluetoothScanCallback( onBluetoothScanResult callback) {
		mScanListeners.remove( callback );
		if ( mScanListeners.isEmpty() ) stopScan();
	}

	private void startDelayedScan() {
		// Cancels any pending start first, so a burst of events collapses into one start three
		// seconds after the last of them.
		scanHandler.removeCallbacksAndMessages( null );
		scanHandler.postDelayed( startRunnable, 3 * 1000 );
	}

	protected synchronized boolean startScan() {
		if ( mScanListeners.isEmpty() ) {
			Log.e( TAG, "No listeners" );
			return false;
		}
		ScanError error = null;
		// Checks run in order and only the first failure is reported: permission, then Bluetooth,
		// then location, the last only from Android N on.
		if ( !PermissionUtils.hasPermission( Manifest.permission.ACCESS_FINE_LOCATION ) ) {
			error = ScanError.LOCATION_PERMISSION;
		} else if ( !ConnectivityUtils.isBluetoothOn( Injector.getApplicationContext() ) ) {
			error = ScanError.BLUETOOTH_OFF;
		} else if ( !( ConnectivityUtils.isLocationEnabled( Injector.getApplicationContext() ) || !VersionUtils.isAtLeastN() ) ) {
			error = ScanError.GPS_OFF;
		}
		if ( error != null ) {
			Log.e( TAG, error.title());
			onStopScanning( error );
			// Retries every three seconds while a precondition fails, until a start succeeds or
			// stop clears the handler.
			scanHandler.postDelayed( startRunnable, 3 * 1000 );
			return false;
		}

		// A scan that is already running also returns false, which tells subclasses not to start a
		// second platform scan.
		if ( scanning ) return false;
		scanning = true;
		Log.i( TAG, "Scan Start" );
		onStartScanning();

		return true;
	}

	protected synchronized void stopScan() {
		if ( !scanning ) return;
		scanning = false;
		Log.i( TAG, "Scan Stop" );
		onStopScanning( null );
	}

	protected synchronized void deviceFound( BluetoothDevice device, byte[] scan, int rssi ) {
		AdRecordStore adRecords;
		try {
			adRecords = new AdRecordStore( AdRecordUtils.parseScanRecordAsSparseArray( scan ) );
		} catch ( IllegalArgumentException exception ) {
			Log.e( TAG, "Error parsing " + device.getAddress() + " - " +
					ByteUtils.byteArrayToHexString( scan ) );
			return;
		}
		// 255: manufacturer specific data
		AdRecord manufacturer = adRecords.getRecord( 255 );
		if ( manufacturer == null ) {
			// 2: incomplete list of 16-bit service UUIDs
			AdRecord dfu = adRecords.getRecord( 2 );
			if ( dfu != null ) {
				dfuDeviceFound( device, dfu.getData(), rssi );
			}
			return;
		}
		byte[] buffer = manufacturer.getData();
		// At least three bytes are needed to read the version byte at index 2.
		if ( buffer.length < 3 ) return;

		byte mVersion = (byte) ( buffer[2] & 0xFF );
		// Example: data whose third byte is 0x04 goes to trinityDeviceFound, any other value goes
		// to v1DeviceFound, and each decoder then enforces its own exact length.
		if ( mVersion == 0x04 ) {
			trinityDeviceFound( device, buffer, rssi );
		} else {
			v1DeviceFound( device, buffer, rssi );
		}
	}

	private void trinityDeviceFound( BluetoothDevice device, byte[] buffer, int rssi ) {
		// Expected layout: bytes 3 to 8 are the MAC, bytes 10 and 9 the firmware major and minor,
		// and byte 11 holds the state in bits 0 to 2 and low battery in bit 3.
		if ( buffer.length != 12 ) return;
		String macAddress = ByteUtils.getMacFromByteArray( Arrays.copyOfRange( buffer, 3, 9 ) );
		// The advertised MAC must match the sender's address, case-insensitively, or the packet is
		// ignored.
		if ( !macAddress.equalsIgnoreCase( device.getAddress() ) ) return;

		byte mVersion = (byte) ( buffer[2] & 0xFF );
		if ( mVersion != 0x04 ) return;

		byte mState = (byte) ( buffer[11] & 0x07 );
		// Only states 0 and 3 are reported.
		if ( mState != 0x00 && mState != 0x03 ) return;

		// Example: buffer[10] = 2 and buffer[9] = 5 give firmware "2.5".
		String mFirmware = String.format( Locale.US, "%d.%d",
				buffer[10], buffer[9] );
		int mBattery = buffer[2] & 0xFF;
		boolean mLowBattery = (byte) ( buffer[11] & 0x08 ) == 0x08;

		Log.d( TAG, device.getAddress() + " - " + ByteUtils.byteArrayToHexString( buffer )
				+ ", rssi: " + rssi );
		for ( onBluetoothScanResult scanResult : mScanListeners ) {
			scanResult.onDeviceFound( device, mFirmware, mBattery, mState, mLowBattery, rssi );
		}
	}

	private void v1DeviceFound( BluetoothDevice device, byte[] buffer, int rssi ) {
		// Expected layout: bytes 0 to 5 are the MAC, byte 6 a low-battery flag that counts only
		// when it is exactly 0x01, and bytes 7 and 8 the firmware major and minor.
		if ( buffer.length != 9 ) return;
		String macAddress = ByteUtils.getMacFromByteArray( Arrays.copyOfRange( buffer, 0, 6 ) );
		if ( !macAddress.equalsIgnoreCase( device.getAddress() ) ) return;

		boolean mLowBattery = buffer[6] == 0x01;
		String mFirmware = String.format( Locale.US, "%d.%d",
				buffer[7], buffer[8] );
		Log.d( TAG, device.getAddress() + " - " + ByteUtils.byteArrayToHexString( buffer )
				+ ", rssi: " + rssi );
		for ( onBluetoothScanResult scanResult : mScanListeners ) {
			// This layout carries no battery level or state, so 0 and -1 are passed in their
			// place.
			scanResult.onDeviceFound( device, mFirmware, 0, -1, mLowBattery, rssi );
		}
	}

	private void dfuDeviceFound( BluetoothDevice device, byte[] buffer, int rssi ) {
		if ( buffer.length < 2 ) return;

		final StringBuilder stringBuilder = new StringBuilder();
		final String hexArray = "0123456789ABCDEF";
		// Bytes are read from last to first, turning the little-endian UUID list into readable
		// hex; for example, data {0x59, 0xFE} gives "FE59", which is lowercased to "fe59".
		for ( int i = buffer.length - 1; i >= 0; i-- ) {
			final int v = buffer[i] & 0xFF;
			stringBuilder.append( hexArray.charAt( v >> 4 ) );
			stringBuilder.append( hexArray.charAt( v & 0x0F ) );
		}
		String uuid = stringBuilder.toString().toLowerCase();
		// If the reversed hex string contains fe59, listeners get onDfuDeviceFound and the record
		// is not decoded further.
		if ( uuid.contains( "FE59".toLowerCase() ) ) {
			for ( onBluetoothScanResult scanResult : mScanListeners ) {
				scanResult.onDfuDeviceFound( device, rssi );
			}
		}
	}

	private void onStartScanning() {
		for ( onBluetoothScanResult scanResult : mScanListeners ) scanResult.onStartScanning();
	}

	private void onStopScanning( ScanError error ) {
		for ( onBluetoothScanResult scanResult : mScanListeners ) scanResult.onStopScanning( error );
	}

	/**
	 * Protected so subclasses can forward platform scan failure codes to listeners.
	 */
	protected void onScanNotInitialized( int error ) {
		for ( onBluetoothScanResult scanResult : mScanListeners ) scanResult.onScanNotInitialized( error );
	}

	public static BluetoothScan newInstance() {
		if ( VersionUtils.isAtLeastO() ) {
			return new BluetoothScan26();
		}
		return new BluetoothScan21();
	}
}
