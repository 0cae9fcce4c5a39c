/*
 * Connects the Android Bluetooth adapter to a Lua layer that drives it with JSON strings and hears
 * back through named events posted with HandlerManager.luaCallEvent. A broadcast receiver reports
 * discovery results and adapter state changes. A server runs one accept thread and a client runs
 * one connecting thread, and each opened socket gets a connected thread stored under the remote
 * address for reading and writing. The thread fields and the address map are shared with those
 * worker threads and guarded by the instance monitor. getInstance builds the single manager, and
 * releaseInstance tears it down so the next getInstance builds a fresh one.
 */
package com.lanveria.entity.battle.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.bluetooth.BluetoothHelper;
import com.lanveria.engineddz.Game;
import com.lanveria.util.JsonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothManager {
    
    /**
     * Values sent as "state" in bbOnBluetoothStateChanged; the receiver translates
     * BluetoothAdapter's STATE_* constants into these, so Lua depends on these numbers and not the
     * platform ones.
     */
    private static final int BLUETOOTH_ON = 1;
    private static final int BLUETOOTH_TURNING_ON = 2;
    private static final int BLUETOOTH_OFF = 3;
    private static final int BLUETOOTH_TURNING_OFF = 4;

    /**
     * Values sent as "state" in bbOnConnectionStateChanged; every one of the six is emitted
     * somewhere in this class, so renumbering them changes what Lua receives.
     */
    private static final int CONNECT_SUCCESS = 1;
    private static final int CONNECT_FAILED = 2;
    private static final int CONNECT_LOST = 3;
    private static final int CONNECT_START_LISTENING = 4;
    private static final int CONNECT_LISTENING_THREAD_DEAD = 5;
    private static final int CONNECT_START_CONNECTING = 6;
    
    /**
     * Created lazily by getInstance and cleared by releaseInstance, both synchronized on the
     * class.
     */
    private static BluetoothManager instance;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothBroadcastReceiver mBroadcastReceiver;
    /**
     * Added to by the receiver on the main thread and searched by startConnectingForLua on the Lua
     * thread, so each search walks a snapshot.
     */
    private List<BluetoothDevice> mFoundedDevices = new CopyOnWriteArrayList<BluetoothDevice>();

    /**
     * At most one of each exists at a time; they are replaced under the instance monitor, and the
     * listener callbacks null them from the worker threads.
     */
    private BluetoothAcceptThread mAcceptThread;
    private BluetoothConnectingThread mConnectingThread;
    
    /**
     * Chosen by startListening or startConnecting; onBluetoothSocketConnected reads it to decide
     * whether the accept thread survives a new connection.
     */
    private boolean isServer = false;

    /**
     * Every read and write of this map happens inside synchronized(this), because worker threads
     * and Lua calls both reach it.
     */
    private Map<String,BluetoothConnectedThread> mConnectedThreadMap = new HashMap<String, BluetoothConnectedThread>();
	
	public static final String s_table_name = "bb_table";
	public static final String s_key_deviceAddress = "bb_key_deviceAddress";
	public static final String s_key_writeData = "bb_key_writeData";

    /**
     * Forwards found devices only while the flag set by startBluetoothDiscovery is on; the
     * discovery-finished broadcast clears it.
     */
    private class BluetoothBroadcastReceiver extends BroadcastReceiver {
        private boolean isBeenStartedDiscoverry = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)){
                // Found-device broadcasts outside a discovery started through
                // startBluetoothDiscovery are dropped, neither stored nor reported.
                if (isBeenStartedDiscoverry){
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    addFoundedDevice(device);
                    // 回调给LUA
                    onFoundDeviceCallLuaBack(device);
                }
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Lua gets bbOnFoundDeviceFinished for any finished discovery, even one not
                // started here, because this branch does not check the flag.
                stopDiscovery();
                // 回调给LUA
                onFoundDeviceFinishedCallLuaBack();
            } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Map the adapter's state onto the values reported to Lua
                switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)){
                case BluetoothAdapter.STATE_ON:
                    // 回调给LUA
                    onBluetoothStateChangedCallbackForLua(BLUETOOTH_ON);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    onBluetoothStateChangedCallbackForLua(BLUETOOTH_TURNING_ON);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    onBluetoothStateChangedCallbackForLua(BLUETOOTH_OFF);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                	onBluetoothStateChangedCallbackForLua(BLUETOOTH_TURNING_OFF);
                    break;
                // ERROR, the fallback when the extra is missing, and any other state are not
                // reported.
                default:    break;
                }
            }
        }
        
        public void startDiscovery(){
            isBeenStartedDiscoverry = true;
        }
        
        public void stopDiscovery(){
            isBeenStartedDiscoverry = false;
        }
    }
    
    /**
     * When there is no adapter, no receiver is created, so discovery and state events never reach
     * Lua and the register and unregister helpers do nothing.
     */
    private BluetoothManager(Context context){
        this.mContext = context;
        mBluetoothAdapter = BluetoothHelper.getDefaultBluetoothAdapter();
        if (isHardwareSupportBluetooth()){
            mBroadcastReceiver = new BluetoothBroadcastReceiver();
            registBluetoothBroadcastReceiver(BluetoothDevice.ACTION_FOUND);
            registBluetoothBroadcastReceiver(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registBluetoothBroadcastReceiver(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
    }

    private void addFoundedDevice(BluetoothDevice device) {
        mFoundedDevices.add(device);
    }

    /**
     * Uses Game.mActivity as the context, so that activity must exist before the first call.
     */
    public static synchronized BluetoothManager getInstance(){
        if (instance == null) {
            instance = new BluetoothManager(Game.mActivity);
        }
        return instance;
    }
    
    /**
     * Runs on the accept or connecting thread that opened the socket. A server stops only the
     * connecting thread and keeps accepting further clients, while a client stops both.
     */
    private void onBluetoothSocketConnected(BluetoothSocket socket,BluetoothDevice device,InputStream is,OutputStream os){
        // Stop the threads that completed the connection
        if (isServer){
            stopConnectingThread();
        } else {
            stopAllThreads();
        }
        
        // Start the thread to handle the Connection and perform the transmission
        final BluetoothConnectedThread thread = new BluetoothConnectedThread(socket, device, is, os);
        thread.setOnConnectedChangedListener(new BluetoothConnectedThread.OnConnectedChangedListener() {
            
            @Override
            public void onWriteBytes(byte[] bytes, BluetoothDevice device) {
                
            }
            
            @Override
            public void onReadBytes(byte[] bytes, int lengthOfBytes, BluetoothDevice device) {
                String data = new String(bytes,0,lengthOfBytes);
                onReadBytesForLua(device, data);
            }
            
            @Override
            public void onConnectionLost(BluetoothDevice device) {
                // Passes this thread so onConnectionLost can tell whether the map entry still
                // belongs to it.
                BluetoothManager.this.onConnectionLost(device, thread);
            }
        });
        
        synchronized (BluetoothManager.this) {
            // A second connection from the same address replaces the earlier one, which is closed.
            BluetoothConnectedThread replaced = mConnectedThreadMap.put(device.getAddress(), thread);
            if (replaced != null) {
                replaced.cancel();
            }
        }
        
        // Started only after it is in the map; a loss reported before the put would fail the
        // identity check in onConnectionLost and leave a dead entry behind.
        thread.start();
        
        // 告诉LUA层我连接上对方了
        onConnectionChangedCallbackForLua(CONNECT_SUCCESS, device);
    }

    /**
     * The map is filled here and only read by the posted runnable, giving for example {"state":1}
     * for BLUETOOTH_ON.
     */
    private void onBluetoothStateChangedCallbackForLua(final int state){
    	// 回调给LUA
    	final Map<String, Integer> map = new HashMap<String, Integer>();
    	map.put("state", state);
    	Game.mActivity.runOnLuaThread(new Runnable() {
			
			@Override
			public void run() {
				HandlerManager.getHandlerManager()
				.luaCallEvent("bbOnBluetoothStateChanged", new JsonUtil(map).toString());
			}
		});
    }
    
    /**
     * mConnectingThread is not cleared here; the next startConnecting or stopAllThreads cancels
     * it.
     */
    private void onConnectFailed(BluetoothDevice device){
        onConnectionChangedCallbackForLua(CONNECT_FAILED, device);
    }
    
    /**
     * device is null for the listening events, which then carry only the state, as in {"state":4}.
     */
    private void onConnectionChangedCallbackForLua(final int state,final BluetoothDevice device){
    	 final Map<String, Object> map = new HashMap<String, Object>();
         map.put("state", state);
         if (device != null){
             map.put("deviceName", device.getName());
             map.put("deviceAddress", device.getAddress());
         }
         Game.mActivity.runOnLuaThread(new Runnable() {
			
			@Override
			public void run() {
		         HandlerManager.getHandlerManager()
		         .luaCallEvent("bbOnConnectionStateChanged", new JsonUtil(map).toString());
			}
		});
    }
    
    /**
     * The entry is dropped before Lua is notified, so a writeBytesForLua issued from the callback
     * finds no thread. An entry that a newer connection from the same address took over is kept.
     */
    private void onConnectionLost(BluetoothDevice device, BluetoothConnectedThread thread){
        synchronized (BluetoothManager.this) {
            if (mConnectedThreadMap.get(device.getAddress()) == thread) {
                mConnectedThreadMap.remove(device.getAddress());
            }
        }
        onConnectionChangedCallbackForLua(CONNECT_LOST, device);
    }
    
    private void onFoundDeviceCallLuaBack(BluetoothDevice device){
        String foundedDeviceName = device.getName();
        String foundedDeviceAddress = device.getAddress();
        final Map<String, String> map = new HashMap<String, String>();
        map.put("deviceName", foundedDeviceName);
        map.put("deviceAddress", foundedDeviceAddress);
        Game.mActivity.runOnLuaThread(new Runnable() {
			
			@Override
			public void run() {
		        HandlerManager.getHandlerManager().luaCallEvent("bbOnFoundDevice",new JsonUtil(map).toString());
			}
		});
    }
    
    /**
     * The flag is always 1; only the event itself matters to Lua.
     */
    private void onFoundDeviceFinishedCallLuaBack(){
        final Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("flag", 1);
        Game.mActivity.runOnLuaThread(new Runnable() {
			
			@Override
			public void run() {
		        HandlerManager.getHandlerManager().luaCallEvent("bbOnFoundDeviceFinished",new JsonUtil(map).toString());
			}
		});
    }
    
    /**
     * Name and address are read on the connected thread before posting; the runnable sees only the
     * finished map.
     */
    private void onReadBytesForLua(BluetoothDevice device, String data) {
        final Map<String, Object> map = new HashMap<String, Object>();
        String address = device.getAddress();
        map.put("deviceName", device.getName());
        map.put("deviceAddress", address);
        map.put("data", data);
        
        Game.mActivity.runOnLuaThread(new Runnable() {
			
			@Override
			public void run() {
		        HandlerManager.getHandlerManager().luaCallEvent("bbOnReadBytes",new JsonUtil(map).toString());
			}
		});
    }

    /**
     * Each call adds a separate single-action filter for the same receiver.
     */
    private void registBluetoothBroadcastReceiver(String action){
        if (mBroadcastReceiver != null){
            IntentFilter actionFilter = new IntentFilter(action);
            mContext.registerReceiver(mBroadcastReceiver, actionFilter);
        }
    }

    /**
     * The receiver is unregistered first, so no found-device broadcast reaches the list after it
     * is emptied. Then the accept and connecting threads are stopped, then every connected thread.
     */
    private void release(){
        unregistBluetoothBroadcastReceiver();
        clearFoundedDevices();
        mFoundedDevices = null;
        stopAllThreads();
        stopAllConnectedThreadInMap();
    }
    
    /**
     * Release and reset happen under the class lock, so a getInstance that follows builds a new
     * manager and registers the receiver again.
     */
    public static synchronized void releaseInstance(){
        if (instance != null){
            instance.release();
        }
        instance = null;
    }

    private boolean requestDiscoverableBluetooth(int duration){
        return BluetoothHelper.enableBluetoothDiscoverable(mContext, mBluetoothAdapter, duration);
    }
    
    private void stopAcceptThread(){
        synchronized (BluetoothManager.this) {
            if (mAcceptThread != null){
                mAcceptThread.cancel();
                mAcceptThread = null;
            }
        }
    }
    
    /**
     * A failing cancel is swallowed so the remaining threads are still cancelled, and the map is
     * cleared in any case.
     */
    private void stopAllConnectedThreadInMap(){
        synchronized (BluetoothManager.this) {
            for (BluetoothConnectedThread thread:mConnectedThreadMap.values()){
                try{
                    thread.cancel();
                }catch (Exception e){}
            }
            mConnectedThreadMap.clear();
        }
    }

    /**
     * Connected threads in the map are left running, so existing links stay open across a new
     * listen or connect.
     */
    private void stopAllThreads(){
        stopAcceptThread();
        stopConnectingThread();
    }
    
    private void stopConnectingThread(){
        synchronized (BluetoothManager.this) {
            if (mConnectingThread != null){
                mConnectingThread.cancel();
                mConnectingThread = null;
            }
        }
    }
    
    /**
     * For an unknown address, remove returns null and the NullPointerException from cancel is
     * caught, so the call does nothing and Lua hears nothing.
     */
    private void stopOneConnectedThreadInMap(String remoteDeviceAddress){
        synchronized (BluetoothManager.this) {
            try{
                BluetoothConnectedThread thread = mConnectedThreadMap.remove(remoteDeviceAddress);
                thread.cancel();
            }catch (Exception e){
                
            }
        }
    }

    private void unregistBluetoothBroadcastReceiver(){
        if (mBroadcastReceiver != null){
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    /***********************PUBLIC FUNCTIONS AREA*****************************************/

    public void clearFoundedDevices(){
        mFoundedDevices.clear();
    }

    public String getAddress(){
        return mBluetoothAdapter.getAddress();
    }

    public Set<BluetoothDevice> getBoundedDevices() {
        return BluetoothHelper.getBoundedDevices(mBluetoothAdapter);
    }

    /**
     * Returns the live list, not a copy; iterating a CopyOnWriteArrayList walks a snapshot, so
     * concurrent additions don't disturb the loop.
     */
    public List<BluetoothDevice> getFoundedDevices() {
        return mFoundedDevices;
    }

    public String getName(){
        return mBluetoothAdapter.getName();
    }

    public boolean isBluetoothEnable(){
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * The other adapter methods call straight through to mBluetoothAdapter, so callers check this
     * first.
     */
    public boolean isHardwareSupportBluetooth(){
        return mBluetoothAdapter != null;
    }

    public boolean requestDiscoverableBluetooth(){
        final int DEFAULT_DURATION = 300;
        return requestDiscoverableBluetooth(DEFAULT_DURATION);
    }

    /**
     * True only means the system enable request was launched; the outcome arrives later as
     * ACTION_STATE_CHANGED through the receiver.
     */
    public boolean requestEnableBluetooth(){
        boolean flag = false;
        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mContext.startActivity(intent);
            flag = true;
        } catch (Exception e) {
        }
        return flag;
    }

    public boolean setName(String name){
        return mBluetoothAdapter.setName(name);
    }

    public boolean shutdownBluetooth(){
        return mBluetoothAdapter.disable();
    }

    /**
     * The list is cleared and the flag set only when discovery actually started, so on failure the
     * previous results remain.
     */
    public boolean startBluetoothDiscovery(){
        boolean flag = BluetoothHelper.startBluetoothDiscovery(mBluetoothAdapter);
        if (flag){
            clearFoundedDevices();
            mBroadcastReceiver.startDiscovery();
        }
        return flag;
    }
    
    /**
     * Stops any listener first, so a device is either a client or a server; existing connections
     * are kept.
     */
    public void startConnecting(BluetoothDevice deviceToConnect,UUID myUUID){
        stopAllThreads();
        
        isServer = false;
        // Lua hears "connecting" before the thread can report that it connected or failed.
        onConnectionChangedCallbackForLua(CONNECT_START_CONNECTING, deviceToConnect);
        // Assigning and starting under the lock makes the success callback, which nulls the field
        // under the same lock, wait until the assignment is done, so the null isn't overwritten.
        synchronized (BluetoothManager.this) {
            mConnectingThread = new BluetoothConnectingThread(deviceToConnect, mBluetoothAdapter, myUUID);
            mConnectingThread.setOnConnectingChangedListener(new BluetoothConnectingThread.OnConnectingChangedListener() {
                
                @Override
                public void onConnectedSuccess(BluetoothSocket socket,
                        BluetoothDevice device, InputStream is, OutputStream os) {
                    synchronized (BluetoothManager.this) {
                        // Cleared before handing off, so the stopConnectingThread call in
                        // onBluetoothSocketConnected does not cancel the thread that produced this
                        // socket.
                        mConnectingThread = null;
                    }
                    onBluetoothSocketConnected(socket, device, is, os);
                }
                
                @Override
                public void onConnectFailed(BluetoothDevice device) {
                    BluetoothManager.this.onConnectFailed(device);
                }
            });
            mConnectingThread.start();
        }
    }
    
    /**
     * 供LUA层调用，启动连接
     * @param jsonString
     */
    public void startConnectingForLua(String jsonString){
        // Expects {"deviceAddress":..., "UUIDString":...}. The address is matched against
        // discovered devices first, then bonded ones. An unmatched address or malformed JSON does
        // nothing, and Lua gets no event.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String remoteDeviceAddress = jsonObject.getString("deviceAddress");
            String uuidString = jsonObject.getString("UUIDString");
            
            BluetoothDevice device = null;
            for(BluetoothDevice d:getFoundedDevices()){
                if (d.getAddress().equals(remoteDeviceAddress)){
                    device = d;
                    break;
                }
            }

            if (device == null){
                for(BluetoothDevice d:getBoundedDevices()){
                    if (d.getAddress().equals(remoteDeviceAddress)){
                        device = d;
                        break;
                    }
                }
            }

            if (device != null){
                startConnecting(device, UUID.fromString(uuidString));
            }
            
        } catch (JSONException e) {
            
        }
    }
    
    public void startListening(String name,UUID myUUID){
        stopAllThreads();
        
        // With isServer true, each accepted client leaves the accept thread running for the next
        // one.
        isServer = true;
        // Lua hears "listening" before the thread can report that listening failed.
        onConnectionChangedCallbackForLua(CONNECT_START_LISTENING, null);
        synchronized (BluetoothManager.this) {
            mAcceptThread = new BluetoothAcceptThread(mBluetoothAdapter, name, myUUID);
            mAcceptThread.setOnAcceptChangedListener(new BluetoothAcceptThread.OnAcceptChangedListener() {
                
                @Override
                public void onConnectedSuccess(BluetoothSocket socket,
                        BluetoothDevice device, InputStream is, OutputStream os) {
                    onBluetoothSocketConnected(socket, device, is, os);
                }

                @Override
                public void onAcceptConnectFailed() {
                    // The accept thread has ended, so the field is cleared before Lua hears
                    // CONNECT_LISTENING_THREAD_DEAD, and a later stopAcceptThread finds nothing to
                    // cancel.
                    synchronized (BluetoothManager.this) {
                        mAcceptThread = null;
                    }
                    onConnectionChangedCallbackForLua(CONNECT_LISTENING_THREAD_DEAD, null);
                }
            });
            mAcceptThread.start();
        }
    }
    
    /**
     * Expects {"serviceName":..., "UUIDString":...}; malformed JSON is ignored without any event.
     */
    public void startListeningForLua(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String name = jsonObject.getString("serviceName");
            String uuidString = jsonObject.getString("UUIDString");
            
            startListening(name, UUID.fromString(uuidString));
        } catch (JSONException e) {
            
        }
    }
    
    /**
     * Only stops accepting; clients already connected stay in the map.
     */
    public void stopListening(){
        stopAcceptThread();
    }
    
    /**
     * Expects {"deviceAddress":...}; closes just that link, leaving the others open.
     */
    public void stopOneConnectionForLua(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String remoteDeviceAddress = jsonObject.getString("deviceAddress");
            
            stopOneConnectedThreadInMap(remoteDeviceAddress);
        } catch (JSONException e) {
            
        }
    }
    
    /**
     * Unlike the other events, this one is delivered directly on the calling thread, with no
     * runOnLuaThread. When no device is serialized, no event is sent at all. The payload is an
     * array like [{"deviceName":...,"deviceAddress":...}].
     */
    public void syncGetBoundedDevicesForLua(){
        Set<BluetoothDevice> boundedDevice = getBoundedDevices();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for(BluetoothDevice device:boundedDevice){
            jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("deviceName", device.getName());
                jsonObject.put("deviceAddress", device.getAddress());
            } catch (JSONException e) {
               
            }
            // A device whose fields failed to serialize is left out instead of being added
            // half-filled.
            if (jsonObject != null){
                jsonArray.put(jsonObject);
            }
        }
        if (jsonArray.length() > 0){
            String resultData = jsonArray.toString();
            HandlerManager.getHandlerManager().luaCallEvent("bbGetBoundedDevices", resultData);
        }
    }
    
    public void writeBytes(byte[] bytes,BluetoothConnectedThread thread){
        thread.write(bytes);
    }

    /**
     * Lookup and write share the lock, so the entry can't be removed between them; data for an
     * address with no connection is dropped. getBytes uses the default charset, matching the
     * decoding in onReadBytes.
     */
    public void writeBytesForLua(String deviceAddress, String data) {
        synchronized (BluetoothManager.this) {
            BluetoothConnectedThread thread = mConnectedThreadMap.get(deviceAddress);
            if (thread != null) {
                writeBytes(data.getBytes(), thread);
            }
        }
    }
}
