/*
 * Keeps one shared WebSocket to a location stream, decodes each incoming frame as a protobuf
 * Taipas envelope and writes the tracking data into beacons held by BeaconDataManager. connect or
 * connectForFindsterUpdated opens the socket, OkHttp callbacks in SocketListener feed parse, and
 * parse passes TRACKING envelopes to processTracking. Open and close events reach the registered
 * ServerListener through a Handler, while disconnect cancels the socket, drops the listener and
 * clears queued handler messages. The singleton, socket, listener and handlers are shared state
 * that each connect call overwrites.
 */
package com.torsatia.android.findsterduo.network;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.util.ResponseInterceptor;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.proto_taipas.Taipas;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.droidparts.Injector;

/**
 * Creates and maintains a web socket connection with the server
 */

public class WebSocketConnection {
    private final String TAG = getClass().getSimpleName();

    /**
     * Created on the first call to instance() and returned by every later call.
     */
    private static WebSocketConnection instance;
    private OkHttpClient mClient;
    private WebSocket mWebSocket;
    private ServerListener mListener;
    private Handler mMessageHandler;
    private Handler mStatusHandler;

    private WebSocketConnection(){
        mClient = new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new ResponseInterceptor())
                .build();
    }

    public static WebSocketConnection instance(){
        if(instance == null){
            instance = new WebSocketConnection();
        }
        return instance;
    }

    /**
     * Each call opens a new socket and replaces mWebSocket without cancelling the earlier one.
     * Handlers built with a callback bind to the calling thread's Looper, so status changes are
     * delivered on that thread, and that thread must have a Looper. A null listener keeps the
     * previous listener and handlers.
     */
    public void connect(ServerListener listener, String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        mWebSocket = mClient.newWebSocket(request, new SocketListener());
        if (listener != null) {
            mListener = listener;
            mMessageHandler = new Handler(message -> {
                mListener.onNewMessage((String) message.obj);
                return true;
            });
            mStatusHandler = new Handler(message -> {
                // Reads the field once so the null check and the call use the same reference,
                // because disconnect sets mListener to null.
                ServerListener statusListener = mListener;
                if (statusListener != null) {
                    statusListener.onStatusChange((ConnectionStatus) message.obj);
                }
                return true;
            });
        }
    }

    /**
     * Builds the stream URL from the remote ids of the stored beacons, skipping ids of -1; ids 12,
     * -1 and 40 give "...?Findsters=12,40". With no beacons it returns without connecting, but if
     * every id is -1 it still connects with the URL ending in "=".
     */
    public void connectForFindsterUpdated(ServerListener listener) {
        BeaconDataManager beaconDataManager = Injector.getDependency(
                Injector.getApplicationContext(),
                BeaconDataManager.class
        );
        List<Beacon> beacons = beaconDataManager.getBeacons();
        if (beacons.isEmpty()) {
            return;
        }
        String url = "wss://ws.tracker.example/stg-locations-demo?Findsters=";
        for (int i=0; i < beacons.size(); i++) {
            Beacon beacon = beacons.get(i);
            if (beacon.getRemoteId() != -1) {
                // The URL ends in "=" only before the first id is appended, so the comma goes only
                // between ids.
                if (!url.endsWith("=")) {
                    url = url + ",";
                }
                url = url + beacon.getRemoteId();
            }
        }
        connect(listener, url);
    }

    /**
     * mWebSocket and the handlers stay assigned; clearing their queues drops any status messages
     * not yet delivered.
     */
    public void disconnect(){
        if(mWebSocket != null) {
            mWebSocket.cancel();
        }
        mListener = null;
        if(mMessageHandler != null) {
            mMessageHandler.removeCallbacksAndMessages(null);
        }
        if(mStatusHandler != null) {
            mStatusHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Frames that are not a valid envelope are logged and dropped, and envelope types other than
     * TRACKING are ignored.
     */
    private void parse(byte[] bytes) {
        Taipas.Envelope envelope;
        try {
            envelope = Taipas.Envelope.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            Log.e(TAG, e);
            return;
        }
        Log.i(TAG, envelope.toString());
        switch (envelope.getTypeOf()) {
            case TRACKING:
                processTracking(envelope.getTrackingList());
                break;
            default:
                break;
        }
    }
    /**
     * Each tracking entry is matched to a stored beacon by its remote id; location is updated only
     * when a visible location is present, while activity, paws and battery are set for every entry
     * that has Findster data.
     */
    private void processTracking(List<Taipas.Tracking> trackings){
        if(trackings.isEmpty()){
            return;
        }
        BeaconDataManager beaconDataManager = Injector.getDependency(
                Injector.getApplicationContext(),
                BeaconDataManager.class
        );
        for (Taipas.Tracking tracking : trackings) {
            Beacon beacon = beaconDataManager.getBeaconByRid(tracking.torsaTiaId());
            if(tracking.hasFindster()) {
                Taipas.TrackingFindster trackingFindster = tracking.torsaTia();
                if(trackingFindster.hasVisibleLocation()){
                    Taipas.Location location = trackingFindster.getVisibleLocation();
                    // The timestamp is in seconds and Date takes milliseconds, so 90 seconds
                    // becomes 90,000 ms; the long literal keeps the product in long arithmetic.
                    beacon.setLocation(new LL(location.getLatitude(), location.getLongitude()), new Date(tracking.getTimestamp().getSeconds() * 1000L));
                }
                beacon.setActivity(trackingFindster.getActivityLevelValue(), trackingFindster.getPaws());
                beacon.setBattery(trackingFindster.getBatteryLevel());
            }
            if(tracking.hasTransport()){
                Taipas.Transport transport = tracking.getTransport();
                beacon.setConnectivityData(transport.getRssi(), transport.getSpreadingFactor(), transport.getPower());
            }
        }
    }
    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d(TAG, "Open");
            if (mStatusHandler != null) {
                // The status rides in obj with what set to 0; the status handler casts obj back to
                // ConnectionStatus.
                Message message = mStatusHandler.obtainMessage(0, ConnectionStatus.CONNECTED);
                mStatusHandler.sendMessage(message);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.d(TAG, "New Message as String: " + text);
            // Text frames hold URL-safe Base64 with no line breaks, decoded here so they go
            // through the same protobuf parsing as binary frames.
            parse(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP));

        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Log.d(TAG, "New Message as ByteString: " + bytes.hex());
            parse(bytes.toByteArray());
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.d(TAG, "Closed: " + reason);
            if (mStatusHandler != null) {
                Message message = mStatusHandler.obtainMessage(0, ConnectionStatus.DISCONNECTED);
                mStatusHandler.sendMessage(message);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A failure only disconnects, so the listener receives no DISCONNECTED status for it.
            Log.e(TAG, "Error: " + t.getMessage());
            disconnect();
        }
    }

    public interface ServerListener {
        void onNewMessage(String json);

        void onStatusChange(ConnectionStatus status);
    }

    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTED
    }
}
