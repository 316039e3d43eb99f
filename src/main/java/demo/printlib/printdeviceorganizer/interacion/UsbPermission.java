/*
 * Asks the user for access to one USB device on its own thread and records the answer in a flag
 * that another thread polls. run() installs a listener and calls it at once. When the device lacks
 * permission, the listener registers mUsbReceiver for ACTION_USB_PERMISSION on
 * PrintModuleAdapter.mContext and passes the system a broadcast PendingIntent carrying that
 * action. On a grant, the receiver sets mRet and posts USB_MSG_RESULT to the handler given at
 * construction.
 */
package demo.printlib.printdeviceorganizer.interacion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import demo.printlib.printdeviceorganizer.command.PrintModuleAdapter;

public class UsbPermission extends Thread {

    public static final String ACTION_USB_PERMISSION = "rego.printlib.printdeviceorganizer.interacion.USB_PERMISSION";
    public static final int USB_MSG_RESULT = 0x12120000;
    
    private UsbDevice mDevice = null;
    private UsbManager mManager = null;
    private Handler mMsgHandler;
    private RequestPermissionListener mRequestListener;
    /**
     * Written by the receiver and read from USBPort's polling loop on another thread; the code
     * here only ever sets it from false to true.
     */
    volatile boolean mRet = false;
    
    public boolean GetResult() {
        return mRet;
    }
    
    /**
     * Only stores its arguments; nothing is requested until start() runs run().
     */
    public UsbPermission(UsbDevice dev, UsbManager mag, Handler msg){
    	mDevice = dev;
    	mManager = mag;
    	mMsgHandler = msg;
    }
    
    
    public interface RequestPermissionListener{
        public  void OnRequestPermissionListener(UsbDevice usbDevice);
    }
    
    
    public void SetOnRequestPermissionListener(RequestPermissionListener call)
    {  
        this.mRequestListener = call; 
        
    }
    
    /**
     * A grant counts only when the extra reports it and the manager confirms permission for the
     * device carried in the intent. A denial leaves mRet false, so the poller in USBPort runs out
     * its wait.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (ACTION_USB_PERMISSION.equals(action)) {
	                // Locks on the receiver object itself, not on the UsbPermission instance.
	                synchronized (this) {
	                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);//radio find the current printer object  
	
	                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                        if (device != null && mManager.hasPermission(device)) {
	                            mRet = true;
	                            Message msg = new Message();
	                            msg.what = UsbPermission.USB_MSG_RESULT;
	                            UsbPermission.this.mMsgHandler.sendMessage(msg);
	                        }
	                    }
	                    // One request gets one answer, so the receiver goes once it has come.
	                    context.unregisterReceiver(this);
	                }
	            }
	        }
        };
    
    
    /**
     * When the device already has permission, the listener does nothing: no receiver is registered
     * and mRet stays false.
     */
    public void run() {
    try{    	
        SetOnRequestPermissionListener(new RequestPermissionListener(){  
            @Override  
            public void OnRequestPermissionListener(UsbDevice usbDevice) {
                if (!mManager.hasPermission(usbDevice)) {
                	//我们先使用 PendingIntent mPermissionInten 来建立一个与Android  
                	//系统的意图( Intent) ,该意图是为了提示用户现在正在请求访问USB 设备的对话框  
                	int flags = 0;
                	Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
                	// Limiting the broadcast to this app's package means only this app's receivers
                	// get the answer.
                	permissionIntent.setPackage(PrintModuleAdapter.mContext.getPackageName());
                	PendingIntent mPermissionIntent = PendingIntent.getBroadcast(PrintModuleAdapter.mContext, 0,  
                            permissionIntent, flags);

                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);//在Andorid 中我们用IntentFilter 实现动作间消息的接收传递，在这里我们为发送广播建立一个意图过滤器  
                    // Registered before requestPermission is called, so the reply cannot arrive
                    // before the receiver is in place.
                    PrintModuleAdapter.mContext.registerReceiver(mUsbReceiver, filter); //到这里为止，所有的准备工作都已经完成，再来就是实现广播并且实现mUsbReceiver的内容  
                    mManager.requestPermission(usbDevice, mPermissionIntent); //调用框架的 requestPermission 的显示器，显示一个可定制的对话框窗口，向用户请求USB 拥有权限。  
                	
                }
            }  
        });  
        
        mRequestListener.OnRequestPermissionListener(mDevice);
        
        
		}
    	catch(IndexOutOfBoundsException e)
    	{
    		e.printStackTrace();
    	}
    } 
}
