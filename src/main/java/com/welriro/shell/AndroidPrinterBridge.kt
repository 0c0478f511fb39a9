/*
 * Lets JavaScript in a WebView pick one receipt printer over Bluetooth RFCOMM, USB bulk transfer
 * or a LAN TCP socket, then send base64-encoded bytes to it. The choose and connect methods return
 * a pending JSON string at once and report the real outcome later through emit, which fires an
 * 'iv-native-printer-result' DOM event. Connects run on background threads and call
 * disconnectCurrent only after the new link works, so a failed attempt keeps the previous printer.
 * printBase64 tries Bluetooth, then USB, then LAN, and every JavaScript-facing method answers with
 * JSON built by result.
 */
package com.welriro.shell

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

import org.json.JSONObject

/**
 * Native Android receipt-printer bridge for the WebView-hosted POS.
 *
 * Exposes Bluetooth SPP (including the profiled YHK-C200 path), USB bulk and LAN socket printer
 * transports to JavaScript. LAN printers must resolve to a local address.
 */
class AndroidPrinterBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {
    /**
     * Pairs the interface that must be claimed with the first bulk OUT endpoint found on it.
     */
    private data class UsbTarget(val iface: UsbInterface, val endpoint: UsbEndpoint)

    /**
     * Service record UUID used only for the escpos profile; the yhk-c200 profile opens a fixed
     * channel instead.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Reset to "escpos" by disconnectCurrent, and reported by printBase64 whatever transport is
     * active.
     */
    private var bluetoothProfile: String = "escpos"
    /**
     * These three USB fields are set together by connectUsb and cleared together by
     * disconnectCurrent; printBase64 needs both connection and endpoint.
     */
    private var usbConnection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var usbEndpoint: UsbEndpoint? = null
    /**
     * Kept so a repeated permission request or close can unregister a receiver that never fired.
     */
    private var usbPermissionReceiver: BroadcastReceiver? = null
    /**
     * Holds the resolved numeric address rather than the typed host, so later prints skip name
     * lookup.
     */
    private var networkHost: String? = null
    private var networkPort: Int = 9100

    /**
     * Keys beyond success and connected appear only when set, e.g. result(true, pending = true)
     * gives {"success":true,"connected":false,"pending":true}.
     */
    private fun result(
        ok: Boolean,
        connected: Boolean = false,
        transport: String? = null,
        name: String? = null,
        error: String? = null,
        pending: Boolean = false,
        permissionRequested: Boolean = false
        , bytesWritten: Int? = null
        , profile: String? = null
        , printed: Boolean? = null
    ): String = JSONObject().apply {
        put("success", ok)
        put("connected", connected)
        if (transport != null) put("transport", transport)
        if (name != null) put("deviceName", name)
        if (error != null) put("error", error)
        if (pending) put("pending", true)
        if (permissionRequested) put("permissionRequested", true)
        if (bytesWritten != null) {
            put("bytesWritten", bytesWritten)
            // Always 1, because printBase64 sends the whole payload in one write or one bulk
            // transfer.
            put("chunks", 1)
        }
        if (profile != null) put("profile", profile)
        if (printed != null) {
            put("printed", printed)
            // printBase64 always passes false, so callers see state "sent_to_printer" and
            // confirmationRequired true.
            put("state", if (printed) "printed" else "sent_to_printer")
            put("confirmationRequired", !printed)
        }
    }.toString()

    /**
     * WebView calls must run on the UI thread, and the connect threads call this from background
     * threads; resultJson is spliced in as an object literal, which works because it is JSONObject
     * output.
     */
    private fun emit(resultJson: String) {
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('iv-native-printer-result',{detail:$resultJson}));",
                null
            )
        }
    }

    private fun bluetoothPermissionGranted(): Boolean {
        // Before API 31 there is no runtime BLUETOOTH_CONNECT permission, so older devices count
        // as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun chooseBluetoothPrinter(): String {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: return result(false, error = "This Android device has no Bluetooth adapter")
        if (!bluetoothPermissionGranted()) {
            // This check is always true here, because below API 31 the permission check above has
            // already passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.runOnUiThread {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                        4102
                    )
                }
            }
            // success is true with pending set; the user's choice comes back through
            // onBluetoothPermissionResult.
            return result(true, pending = true, permissionRequested = true)
        }
        if (!adapter.isEnabled) {
            return result(false, error = "Turn Bluetooth on, then choose Bluetooth again")
        }
        // The sorted list is captured by the dialog, so the clicked index maps straight back to
        // the same device.
        val paired = adapter.bondedDevices
            .sortedBy { it.name ?: it.address }
        if (paired.isEmpty()) {
            return result(false, error = "Pair the receipt printer in Android Bluetooth settings first")
        }
        activity.runOnUiThread {
            val names = paired.map { "${it.name ?: "Bluetooth printer"} · ${it.address}" }.toTypedArray()
            AlertDialog.Builder(activity)
                .setTitle("Choose paired receipt printer")
                .setItems(names) { _, index -> connectBluetooth(paired[index], adapter) }
                .setNegativeButton("Cancel", null)
                .show()
        }
        return result(true, pending = true)
    }

    private fun connectBluetooth(device: BluetoothDevice, adapter: BluetoothAdapter) {
        // A background thread is used because socket.connect blocks until the printer answers or
        // the attempt fails.
        Thread {
            try {
                // An ongoing discovery scan slows RFCOMM connects, so it is stopped first.
                adapter.cancelDiscovery()
                val label = device.name ?: device.address
                // Case-insensitive match on name or address, e.g. "WalkPrint 58" or "Printer M200"
                // pick yhk-c200, while "XM2000" fails the word-bounded M200 test and stays escpos.
                val looksLikeYhkC200 =
                    label.contains(Regex("YHK|PRINT-M200|\\bM200\\b|WALKPRINT|RABBIT\\s*PRINT", RegexOption.IGNORE_CASE))
                val profile = if (looksLikeYhkC200) "yhk-c200" else "escpos"
                val socket = if (profile == "yhk-c200") {
                    // Opens RFCOMM channel 2 directly through the hidden createRfcommSocket method
                    // instead of an SDP lookup by UUID.
                    device.javaClass
                        .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        .invoke(device, 2) as BluetoothSocket
                } else {
                    device.createRfcommSocketToServiceRecord(sppUuid)
                }
                try {
                    socket.connect()
                } catch (error: Exception) {
                    // Closes the half-opened socket so it is not leaked, then rethrows to the
                    // outer handler.
                    runCatching { socket.close() }
                    throw error
                }
                // The old printer is dropped only now, after the new socket is connected.
                disconnectCurrent()
                bluetoothSocket = socket
                bluetoothProfile = profile
                emit(result(
                    true,
                    connected = true,
                    transport = if (profile == "yhk-c200") "bluetooth-classic-rfcomm-channel-2" else "bluetooth-classic-spp",
                    name = label,
                    profile = profile
                ))
            } catch (error: Exception) {
                // Reflective invoke wraps errors in an exception whose cause carries the real
                // message; other failures have no cause and fall back to their own message.
                emit(
                    result(
                        false,
                        error = "Bluetooth printer connection failed: ${error.cause?.message ?: error.message}. " +
                            "Close any phone printing app because most Bluetooth printers accept one client at a time."
                    )
                )
            }
        }.start()
    }

    @JavascriptInterface
    fun chooseUsbPrinter(): String {
        // deviceList holds every attached USB device, not only printers; connectUsb rejects those
        // without a bulk OUT endpoint.
        val devices = usbManager.deviceList.values.sortedBy { it.productName ?: it.deviceName }
        if (devices.isEmpty()) {
            return result(false, error = "Connect and power on a USB receipt printer first")
        }
        activity.runOnUiThread {
            val names = devices.map { device ->
                device.productName ?: "USB device ${device.vendorId}:${device.productId}"
            }.toTypedArray()
            AlertDialog.Builder(activity)
                .setTitle("Choose USB receipt printer")
                .setItems(names) { _, index -> requestOrConnectUsb(devices[index]) }
                .setNegativeButton("Cancel", null)
                .show()
        }
        return result(true, pending = true)
    }

    /**
     * Runs on the UI thread from the dialog click, so results go out through emit rather than a
     * return value.
     */
    private fun requestOrConnectUsb(device: UsbDevice) {
        if (usbManager.hasPermission(device)) {
            connectUsb(device)
            return
        }
        // A package-scoped action, so the receiver reacts only to this app's permission broadcast.
        val action = "${activity.packageName}.USB_PRINTER_PERMISSION"
        // Drops any earlier receiver so only one permission request is pending at a time.
        usbPermissionReceiver?.let { runCatching { activity.unregisterReceiver(it) } }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != action) return
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // API 33 added the typed getParcelableExtra; older versions need the deprecated
                // untyped form.
                val receivedDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                }
                // Connects the device named in the broadcast, not the one captured when the
                // request was made.
                if (granted && receivedDevice != null) connectUsb(receivedDevice)
                else emit(result(false, error = "USB printer permission was not granted"))
                // The receiver removes itself after one answer, granted or not.
                usbPermissionReceiver?.let { runCatching { activity.unregisterReceiver(it) } }
                usbPermissionReceiver = null
            }
        }
        usbPermissionReceiver = receiver
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must declare export status; not exported plus the
            // explicit package on the intent keeps the broadcast inside the app.
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(receiver, filter)
        }
        // Must be mutable from API 31 because the system adds EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED to this intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = PendingIntent.getBroadcast(
            activity,
            0,
            Intent(action).setPackage(activity.packageName),
            flags
        )
        usbManager.requestPermission(device, intent)
        emit(result(true, pending = true, permissionRequested = true))
    }

    /**
     * Scans interfaces and endpoints in index order and takes the first bulk OUT endpoint; it
     * returns null when the device has none, such as a device with only interrupt endpoints.
     */
    private fun findUsbTarget(device: UsbDevice): UsbTarget? {
        for (interfaceIndex in 0 until device.interfaceCount) {
            val iface = device.getInterface(interfaceIndex)
            for (endpointIndex in 0 until iface.endpointCount) {
                val endpoint = iface.getEndpoint(endpointIndex)
                if (
                    endpoint.direction == UsbConstants.USB_DIR_OUT &&
                    endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                ) return UsbTarget(iface, endpoint)
            }
        }
        return null
    }

    private fun connectUsb(device: UsbDevice) {
        Thread {
            try {
                val target = findUsbTarget(device)
                    ?: throw IllegalStateException("USB device has no bulk printer output")
                val connection = usbManager.openDevice(device)
                    ?: throw IllegalStateException("Android could not open this USB device")
                // Passing true forces any kernel driver bound to the interface to detach so the
                // app can claim it.
                if (!connection.claimInterface(target.iface, true)) {
                    connection.close()
                    throw IllegalStateException("Android could not claim the USB printer interface")
                }
                // The old printer is released only after the new interface is claimed.
                disconnectCurrent()
                usbConnection = connection
                usbInterface = target.iface
                usbEndpoint = target.endpoint
                emit(result(
                    true,
                    connected = true,
                    transport = "usb",
                    name = device.productName ?: "USB ESC/POS printer"
                ))
            } catch (error: Exception) {
                emit(result(false, error = "USB printer connection failed: ${error.message}"))
            }
        }.start()
    }

    private fun isLocalAddress(address: InetAddress): Boolean =
        address.isSiteLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress

    @JavascriptInterface
    fun connectNetworkPrinter(host: String, port: Int): String {
        val trimmed = host.trim()
        // Out-of-range ports such as 0 or 70000 silently become 9100.
        val safePort = if (port in 1..65535) port else 9100
        if (trimmed.isEmpty()) return result(false, error = "Enter the printer IP address")
        Thread {
            try {
                // Name resolution can hit the network, which is one reason this runs off the
                // calling thread.
                val address = InetAddress.getByName(trimmed)
                if (!isLocalAddress(address)) {
                    throw IllegalArgumentException("Printer must be inside this shop LAN")
                }
                // A probe connect with a 6 second timeout; it is closed at once, and each print
                // opens its own socket.
                Socket().use { socket -> socket.connect(InetSocketAddress(address, safePort), 6_000) }
                disconnectCurrent()
                networkHost = address.hostAddress
                networkPort = safePort
                // The label shows the host as typed, while networkHost keeps the resolved address.
                emit(result(true, connected = true, transport = "lan", name = "$trimmed:$safePort"))
            } catch (error: Exception) {
                emit(result(false, error = "LAN printer connection failed: ${error.message}"))
            }
        }.start()
        return result(true, pending = true)
    }

    @JavascriptInterface
    @Synchronized
    fun printBase64(encoded: String): String {
        return try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into
            // an error result.
            val payload = Base64.decode(encoded, Base64.DEFAULT)
            if (payload.isEmpty()) throw IllegalArgumentException("Receipt is empty")
            // The limit is 262144 bytes.
            if (payload.size > 256 * 1024) {
                throw IllegalArgumentException("Receipt exceeds the safe print size")
            }
            val currentSocket = bluetoothSocket
            val currentUsb = usbConnection
            val currentHost = networkHost
            when {
                // An open Bluetooth socket wins even if USB or LAN fields are also set.
                currentSocket?.isConnected == true -> {
                    currentSocket.outputStream.write(payload)
                    currentSocket.outputStream.flush()
                }
                currentUsb != null && usbEndpoint != null -> {
                    // One bulk transfer with a 10 second timeout; a failure returns -1, giving
                    // e.g. "accepted -1 of 512 bytes".
                    val written = currentUsb.bulkTransfer(usbEndpoint, payload, payload.size, 10_000)
                    if (written != payload.size) {
                        throw IllegalStateException("USB printer accepted $written of ${payload.size} bytes")
                    }
                }
                currentHost != null -> {
                    val address = InetAddress.getByName(currentHost)
                    // Re-checked because the stored address is used for a fresh connection on
                    // every print.
                    if (!isLocalAddress(address)) {
                        throw IllegalStateException("Stored printer address left the shop LAN")
                    }
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(address, networkPort), 6_000)
                        socket.soTimeout = 10_000
                        socket.outputStream.write(payload)
                        socket.outputStream.flush()
                    }
                }
                else -> throw IllegalStateException("No Android printer is connected")
            }
            // bytesWritten is the full payload size, since each branch either sent it all or
            // threw.
            result(
                true,
                connected = true,
                bytesWritten = payload.size,
                profile = bluetoothProfile,
                printed = false
            )
        } catch (error: Exception) {
            result(
                false,
                error = "Receipt was not printed: ${error.message}"
            )
        }
    }

    @JavascriptInterface
    fun disconnectPrinter(): String {
        disconnectCurrent()
        return result(true)
    }

    @Synchronized
    private fun disconnectCurrent() {
        runCatching { bluetoothSocket?.close() }
        bluetoothSocket = null
        bluetoothProfile = "escpos"
        if (usbConnection != null && usbInterface != null) {
            // The interface is released before the connection is closed, and each step is wrapped
            // so one failure does not stop the rest.
            runCatching { usbConnection?.releaseInterface(usbInterface) }
        }
        runCatching { usbConnection?.close() }
        usbConnection = null
        usbInterface = null
        usbEndpoint = null
        networkHost = null
        networkPort = 9100
    }

    fun close() {
        // Also removes a pending USB permission receiver, which disconnectCurrent leaves alone.
        usbPermissionReceiver?.let { runCatching { activity.unregisterReceiver(it) } }
        usbPermissionReceiver = null
        disconnectCurrent()
    }

    fun onBluetoothPermissionResult(granted: Boolean) {
        // On grant the chooser runs again and its return value, pending or an error, is emitted,
        // because the first call has already returned to JavaScript.
        if (granted) emit(chooseBluetoothPrinter())
        else emit(result(false, error = "Bluetooth permission was not granted. You can allow Nearby devices in Android Settings and try again."))
    }
}
