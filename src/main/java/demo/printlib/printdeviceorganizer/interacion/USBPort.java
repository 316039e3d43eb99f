/*
 * Opens, drives and closes a USB printer through Android's USB host API for the PortObjects port
 * interface. OpenPort takes the first attached device in the manager's map that PrintDeviceLists
 * accepts. It gets permission from a UsbPermission thread while polling that thread's result. It
 * then claims the first interface whose connection opens and keeps the IN and OUT endpoints found,
 * which WriteToPort and ReadFromPort use, so those need a successful OpenPort first.
 * checkSysConfig is separate: it looks for the USB host feature line in a system permissions file
 * and inserts it when the file is readable and writable.
 */
package demo.printlib.printdeviceorganizer.interacion;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import demo.printlib.printdeviceorganizer.command.PrintModuleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

public class USBPort extends PortObjects {
    /**
     * Set by checkSysConfig, which must run before checkPrimaryUSBStatus reads it.
     */
    private String mRootPath = null;
    
    // 系统文件自动配置
    private boolean mChangeFile = false;
    /**
     * Both names are resolved under mRootPath; the tablet file is checked second, so it is the one
     * used when both files are readable and writable.
     */
    private final String HEADHELD_CORE = "handheld_core_hardware.xml";
    private final String TABLET_CORE = "tablet_core_hardware.xml";
    /**
     * The exact text searched for, and inserted when absent, in the chosen permissions file.
     */
    private final String USB_FEATURE_HOST = "<feature name=\"android.hardware.usb.host\"/>";
    public static final String ACTION_DEVICE_PERMISSION = "com.linc.USB_PERMISSION";
    private UsbManager mManager = null;
    private UsbDevice mDevice = null;
    private UsbEndpoint end_in, end_out;
    private UsbDeviceConnection mConnection;
    private UsbPermission mUSBPermission;
	private USBHandler mUSBHandler;
	/**
	 * Passed to claimInterface; true lets the system detach a kernel driver that already holds the
	 * interface.
	 */
	private boolean mforceClaim = true;
	private PendingIntent mPermissionIntent; 
	
    
	/**
	 * 检查系统配置文件权限配置
	 * @return 0：已具备USB HOST配置；1：已修改配置文件；2：无法检查或修改
	 */
    public int checkSysConfig() {
        int iRet = -1;
        // On a typical device this resolves to /system/etc/permissions.
        mRootPath = Environment.getRootDirectory() + "/etc/permissions";
        
        // 1. 检查是否具备USB HOST的权限
        if(checkPrimaryUSBStatus()) {
            // mChangeFile keeps its value across calls, so 1 means this call or an earlier one
            // wrote the feature line and 0 means it was already present.
            if(mChangeFile) {            
                iRet = 1; //已修改配置文件
            } else {
                iRet = 0;
            }
        } else {
            //不能直接对系统目录进行操作
            iRet = 2;
        }
        return iRet;
    }
    
    /**
     * Returns true when the chosen file already contains the feature line or the line was written
     * into it. Returns false when neither file is readable and writable, or when any read or write
     * step throws, because bAppend then stays false.
     */
    @SuppressWarnings("resource")
    private boolean checkPrimaryUSBStatus(){
        File validDir = null;
        File headDir = new File(mRootPath, HEADHELD_CORE);
        File tabletDir = new File(mRootPath, TABLET_CORE);
        boolean bValid = false;
        boolean bAppend = false;
        boolean bRet = false;
        
        if(headDir.canRead() && headDir.canWrite()) {
            bValid = true;
            validDir = headDir;
        }
        if(tabletDir.canRead() && tabletDir.canWrite()) {
            bValid = true;
            validDir = tabletDir;
        }
        if(bValid) {
            try {
                FileInputStream fileIS = new FileInputStream(validDir);
                // The buffer is sized from available(), the byte count left in the stream, and one
                // read call is taken as the whole text.
                char[] fileBuff = new char[fileIS.available()];
                BufferedReader br = new BufferedReader(new InputStreamReader(fileIS));
                br.read(fileBuff, 0, fileIS.available());
                br.close();
                String rawStr = new String(fileBuff);
                int iPos = rawStr.indexOf(USB_FEATURE_HOST);
                if(iPos == -1) {
                    // The line goes right after the last self-closing tag: for text ending in
                    // .../>\n</permissions>, iPos points at that "/>" and the insert at iPos + 2
                    // lands just before the newline.
                    iPos = rawStr.lastIndexOf("/>");
                    StringBuffer strBuf = new StringBuffer(rawStr);
                    strBuf.insert(iPos + 2, "\n    " + USB_FEATURE_HOST + "\n");
                    
                    // Opening with append false truncates the file, so the rebuilt text replaces
                    // all of the old content.
                    FileOutputStream fileOS = new FileOutputStream(validDir, false);
                    fileOS.write(strBuf.toString().getBytes());
                    fileOS.flush();
                    fileOS.close();
                    mChangeFile = true;
                    bAppend = true;
                } else {
                    bAppend = true;
                }
            } catch (FileNotFoundException e) {
                Log.d("USBPRINT", "FileNotFoundException Error message: " + e.getMessage());
            } catch (IOException e) {
                Log.d("USBPRINT", "IOException Error message: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.d("USBPRINT", "NullPointerException Error message: " + e.getMessage());
            } catch (Throwable e) {
                // 其他异常忽略，按检查失败处理
            }
            if(bAppend) {
                bRet = true;
            }
        }
        
        return bRet;
    }
    
    /**
     * Stores in mDevice the first device in the map whose vendor and product ids getValidUSB
     * accepts, and returns true. With no devices or no match, mDevice keeps its earlier value and
     * false is returned.
     */
    private boolean checkValidPrinterDevice(){
        boolean bRet = false;
        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        if(!deviceList.isEmpty()) {
            Iterator<UsbDevice> iterator = deviceList.values().iterator();            
            while(iterator.hasNext()) {
                UsbDevice device = iterator.next();
                if(PrintDeviceLists.getValidUSB(device.getVendorId(), device.getProductId())) {
                    mDevice = device;
                    bRet = true;
                    break ;
                }
            }
        }
        
        return bRet;
    }
    
    private boolean mWait = false;
    /**
     * Gets the USB_MSG_RESULT message that UsbPermission sends after a grant, on the looper the
     * handler was built with.
     */
    class USBHandler extends Handler {  
    	  
        /**
         * The no-argument form binds to the Looper of the thread that constructs it.
         */
        public USBHandler() { }  
  
        public USBHandler(Looper L) {  
            super(L);  
        }  
  
        // 接收权限请求结果消息
        @Override  
        public void handleMessage(Message msg) {
            Log.d("MyHandler", "handleMessage。。。。。。");
            // 此处可以更新UI
            switch(msg.what)
            {
            case UsbPermission.USB_MSG_RESULT:
            	Toast.makeText(PrintModuleAdapter.mContext, "启动USB连接，连接成功", Toast.LENGTH_LONG).show();
            	mWait = true;
            	break;
            default:
            	break;
            }
        }  
    } 
    /**
     * Polls the permission thread every 100 ms, up to 50 times, about 5 seconds. Returns false when
     * no grant arrived in that time, so OpenPort does not open the device.
     */
    private boolean emitPrintPremission() {
    	if(!mManager.hasPermission(mDevice)){
    		// Built with the no-argument constructor, so messages go to the looper of the thread
    		// calling OpenPort.
    		mUSBHandler = new USBHandler(); 
    		mUSBPermission = new UsbPermission(mDevice, mManager, mUSBHandler);
			// The request runs on the new thread while this thread polls GetResult; the flag is
			// volatile, so a grant written by the receiver is visible here.
			mUSBPermission.start();
    		
        	int i = 0;
        	while(i<50) {
	        	if(mUSBPermission.GetResult()) {
	    			Toast.makeText(PrintModuleAdapter.mContext, "启动USB连接，连接成功", Toast.LENGTH_LONG).show();
	    			break;
	        	}
	        	else {	//睡眠100毫秒
		        	try {
		    			Thread.sleep(100);
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    		}
	        	}
	        	i++;
        	}
        	// The result is read once more after the loop, so a grant that lands during the last
        	// sleep still counts.
        	return mUSBPermission.GetResult();
    	}
    	else	// 如果已经有权限就直接返回真
    		return true;

    }
    
    /**
     * Walks the interfaces in order, recording for each its IN and OUT endpoints, with the last
     * one of each direction winning. It stops at the first interface for which openDevice gives a
     * connection and claims that interface. With no device, or no connection opening, false is
     * returned and mPortOpened is left alone.
     */
    private boolean openConnection() {
    	boolean bRet = false;
    	if(mDevice == null) {
    		return bRet;
    	}
    	int count = mDevice.getInterfaceCount();
    	for(int i=0; i<count; i++ ) {
    		//获得设备接口  
    		UsbInterface intf = mDevice.getInterface(i);
            //对拥有该接口的通信建立连接，选线路  
            int  k = intf.getEndpointCount();
            for(int m=0;m<k;m++){  
                UsbEndpoint localUsbEndpoint = intf.getEndpoint(m);  
                //根据通道方向判断：方向为输入则为输入管道，方向为输出则为输出管道  
                if(localUsbEndpoint.getDirection()==UsbConstants.USB_DIR_IN)  
                {  
                    end_in=localUsbEndpoint;  
                }else if(localUsbEndpoint.getDirection()==UsbConstants.USB_DIR_OUT)  
                {  
                    end_out=localUsbEndpoint;  
                }  
            }  
            // Open a connection to the first available printer 
            mConnection = mManager.openDevice(mDevice);  
            if (mConnection != null) {  
                //对该接口进行请求，true表示强制占用  
                mConnection.claimInterface(intf,mforceClaim);  
                bRet = true;
                mPortOpened = true;
                break; 
            }else { 
                bRet = false;    
            }   
    	}
        
    	return bRet;
    }

	/**
	 * Releases every interface of the device, not only the claimed one, then closes the
	 * connection. This happens only when a connection exists and mPortOpened is true, and the
	 * method returns true in every case.
	 */
	private boolean closeConnection() {
		if(null != mConnection) {
			if(mPortOpened) {
		    	int count = mDevice.getInterfaceCount();
		    	for(int i=0; i<count; i++ ) {
		    		//获得设备接口  
		    		UsbInterface intf = mDevice.getInterface(i);
		    		//通过USBconnection直接将接口与物理设备断开  
		    		mConnection.releaseInterface(intf); 
		    	}
		        //关闭连接通道  
		        mConnection.close();
		        mPortOpened = false;
			}
		}        
        return true;
	}
    
    /**
     * src must hold begin + count bytes or the copy throws ArrayIndexOutOfBoundsException; begin
     * 100 and count 50 return src[100..149].
     */
    public byte[] subBytes(byte[] src, int begin, int count) {  
        byte[] bs = new byte[count];  
        for (int i=begin; i<begin+count; i++) bs[i-begin] = src[i];  

        return bs;  
    } 

@Override
public boolean IsConnected() {
	return mPortOpened;
}

/**
 * Returns 1 only when a listed device was found, permission was granted or already held, and a
 * connection opened; otherwise it returns 0. Each stage runs only if the one before it succeeded.
 */
@Override
public int OpenPort(String port) {
	int iRet = 0;
	boolean bRet = false;
	// PrintModuleAdapter.mContext must be set before this call.
	mManager = (UsbManager) PrintModuleAdapter.mContext.getSystemService(Context.USB_SERVICE); 
	if(mManager == null){
		return iRet;
	}
	bRet = checkValidPrinterDevice();
	if(bRet)
	{
		bRet = emitPrintPremission();
		if(bRet)
		{
			bRet = openConnection();
			if(bRet)
			{
				iRet = 1;
			}
			mPortOpened = bRet;
		}
	}
    
	
	return iRet;
}

/**
 * Always returns 1, since closeConnection always returns true; mPortOpened is cleared even when no
 * connection existed.
 */
@Override
public int ClosePort() {
	boolean bRet = false;
	bRet = closeConnection();
	mPortOpened = false;
	return bRet?1:0;
}

/**
 * Sends length bytes from btBuffer, starting at statrt, in bulk transfers of at most 50 bytes,
 * each with a 1000 ms timeout. A short write only moves the offset on, and a zero or negative
 * result ends the loop. The return value is the end offset, not a count: start 10 with length 120
 * sends 50, 50 and 20 bytes and returns 130.
 */
@Override
public int WriteToPort(byte[] btBuffer, int statrt, int length) {
    int writeNum=0;
    int sendTotNum=statrt;
    int totNum=length;
    byte[]  btSubs;  
    int sedNum = 0,packet = 50;
    while(true){
        if(totNum>packet){
            sedNum = packet;
        }else{
            sedNum = totNum;
        }
        btSubs = subBytes(btBuffer, sendTotNum, sedNum);
        writeNum = mConnection.bulkTransfer(end_out, btSubs, sedNum, 1000); 
        if(writeNum>0){
            sendTotNum += writeNum;
            totNum -= writeNum;
            
        }else{
            break;
        }
        if(totNum == 0){
            break ;
        }
    }
    return sendTotNum; 
}

@Override
public int ReadFromPort(byte[] btRead, int length) {
    int iRet=0,iTot=0;  
    byte[] retOne=new byte[length];  
  
    // A vendor IN control request with code 3 and length as its value comes first; its reply lands
    // in btRead, which the bulk reads below overwrite from index 0.
    mConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR  
            | UsbConstants.USB_DIR_IN, 3, length, 0, btRead,  
            length, 1000);  
  
    try {  
        Thread.sleep(100);  
    } catch (InterruptedException e) {  
        e.printStackTrace();  
    }  
  
    // Appends each chunk at offset iTot, asking each time for what is still missing, until exactly
    // length bytes have arrived. A negative result stops the loop and returns the partial count.
    do{  
        // retOne is refilled from index 0 each time and copied in at iTot: 64 bytes arriving as 40
        // and then 24 fill btRead[0..39] and then btRead[40..63].
        iRet = mConnection.bulkTransfer(end_in, retOne, length - iTot, 1000);  
        if(iRet<0) {
        	 break;  
        }
        for(int i=iTot,k=0;i<iTot+iRet;i++){  
            btRead[i]=retOne[k++];  
        }  
        iTot+=iRet;  
    }while(iTot!=length);
	return iTot;
}

/**
 * Single-shot form: the same control request, sized to btRead, followed by one bulk read copied to
 * the front of btRead. It returns the count read; a negative result copies nothing and is returned
 * as is.
 */
@Override
public int ReadFromPort(byte[] btRead) {
	int iRet=0; 
    byte[] retOne=new byte[btRead.length];  
    mConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR  
            | UsbConstants.USB_DIR_IN, 3, btRead.length, 0, btRead,  
            btRead.length, 1000);  
    try {  
        Thread.sleep(100);  
    } catch (InterruptedException e) {  
        e.printStackTrace();  
    }  
  
    iRet = mConnection.bulkTransfer(end_in, retOne, retOne.length, 1000);  
    for(int i=0;i<iRet;i++){     
        btRead[i]=retOne[i];  
    }  
    return iRet;
}

}
