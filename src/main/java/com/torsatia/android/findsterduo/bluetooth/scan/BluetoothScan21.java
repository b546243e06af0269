/*
 * Runs the platform BLE scan through BluetoothLeScanner once the base class's checks pass, and
 * feeds each result's raw scan record into deviceFound. Scan settings depend on whether the app is
 * in the foreground when the scan starts, which is why the base class restarts the scan on app
 * state changes. Platform start failures come back through onScanFailed and are forwarded to
 * listeners as error codes.
 */
package com.torsatia.android.findsterduo.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.torsatia.android.findsterduo.helper.Foreground;
import com.torsatia.android.findsterduo.logging.Log;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;

public class BluetoothScan21 extends BluetoothScan {
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult( int callbackType, ScanResult result ) {
			// Results without a scan record are skipped.
			if ( result.getScanRecord() == null ) return;
			deviceFound( result.getDevice(), result.getScanRecord().getBytes(), result.getRssi() );
		}

		@Override
		public void onBatchScanResults( List<ScanResult> results ) {
			// Batches arrive when a report delay is set, as in the background mode below; records
			// without a scan record are skipped the same way.
			for ( ScanResult result : results ) {
				if ( result.getScanRecord() == null ) continue;
				deviceFound( result.getDevice(), result.getScanRecord().getBytes(), result.getRssi() );
			}
		}

		@Override
		public void onScanFailed( int errorCode ) {
			switch ( errorCode ) {
			case SCAN_FAILED_ALREADY_STARTED:
				Log.e( TAG, "Scan Failed - Already Started" );
				break;

			case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
				Log.e( TAG, "Scan Failed - Registration Failed" );
				break;

			case SCAN_FAILED_FEATURE_UNSUPPORTED:
				Log.e( TAG, "Scan Failed - Feature Unsupported" );
				break;

			case SCAN_FAILED_INTERNAL_ERROR:
				Log.e( TAG, "Scan Failed - Internal Error" );
				break;

			default:
				Log.e( TAG, "Scan Failed - Error: " + errorCode );
				break;
			}

			// Every failure code, known or not, is forwarded to listeners after it is logged.
			onScanNotInitialized( errorCode );
		}
	};

	protected BluetoothScan21() {}

	@Override public boolean startScan() {
		// The base call checks listeners, permission and radio state and sets the scanning flag;
		// when it returns false, no platform scan is started.
		if ( !super.startScan() ) return false;
		final BluetoothAdapter mAdapter = ( (BluetoothManager) Injector.getApplicationContext()
				.getSystemService( Context.BLUETOOTH_SERVICE ) ).getAdapter();
		ScanSettings.Builder builder = new ScanSettings.Builder();
		if ( Foreground.get().isForeground() ) {
			builder.setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY );
		} else {
			builder.setScanMode( ScanSettings.SCAN_MODE_LOW_POWER );
			// 15 * 60 * 1000 / 90 = 10000 ms, so background results are delivered in batches about
			// every ten seconds.
			builder.setReportDelay( 15 * 60 * 1000 / 90 );
		}
		try {
			// An empty filter list lets every advertisement through.
			mAdapter.getBluetoothLeScanner().startScan( new ArrayList<>(), builder.build(), mScanCallback );
		} catch ( Exception exception ) {
			Log.e( TAG, exception.getMessage() );
		}
		return true;
	}

	@Override public void stopScan() {
		// The base call clears the flag and notifies listeners only if a scan was running, but the
		// platform stop below is attempted either way.
		super.stopScan();
		final BluetoothAdapter mAdapter = ( (BluetoothManager) Injector.getApplicationContext()
				.getSystemService( Context.BLUETOOTH_SERVICE ) ).getAdapter();
		try {
			mAdapter.getBluetoothLeScanner().stopScan( mScanCallback );
		} catch ( Exception exception ) {
			Log.e( TAG, exception.getMessage() );
		}
	}
}
