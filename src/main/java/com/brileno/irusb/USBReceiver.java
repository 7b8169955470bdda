/*
 * Forwards a USB device from a broadcast to IRService. The device goes in usbdevice, and adddevice
 * is set only for ACTION_USB_DEVICE_ATTACHED, so any other action that carries a device reads as a
 * removal. Broadcasts without a device extra are only logged.
 */
package com.brileno.irusb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

public class USBReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        UsbDevice d = null;
        d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        Log.d("USBReceiver","USB receiver active");

        if(d != null) {
            Log.d("USBReceiver", "USB device is " + d.toString());
            Intent serviceIntent = new Intent(context, IRService.class);
            serviceIntent.putExtra("usbdevice",d);
            String action = intent.getAction();

            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equalsIgnoreCase(action)) {
                serviceIntent.putExtra("adddevice", true);
                Log.d("USBReceiver","USB device was added");
            }
            else
                Log.d("USBReceiver","USB device was removed");


            // From API 26 a service started from a receiver in the background must use
            // startForegroundService, and that service must then call startForeground.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                context.startService(serviceIntent);
            else
                context.startForegroundService(serviceIntent);

        }
        else
            Log.d("USBReceiver","USB device was null!");

    }

}
