/*
 * Exercises the printer bridge over Bluetooth, USB and LAN transports with Robolectric shadows.
 * Each test chooses or connects a printer, waits for the result event sent to the page, then
 * prints through printBase64 and reads the bytes back at the far end. Connection and chooser
 * results arrive asynchronously as events, while print answers come back directly. Private
 * transport fields are read by reflection to reach the live socket or USB connection.
 */
package com.welriro.shell

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AndroidPrinterBridgeTest {
    private val shell = Shell()
    private val printer = shell.bridge<AndroidPrinterBridge>("AndroidPrinter")
    /**
     * A small receipt whose exact bytes are compared with what reaches each transport.
     */
    private val receipt = "\u001b@Table 4\nTotal 12.50\n\n".toByteArray()
    private val event = "iv-native-printer-result"

    /**
     * NO_WRAP keeps the Base64 text on one line, as the page sends it.
     */
    private fun print(bytes: ByteArray) = JSONObject(printer.printBase64(Base64.encodeToString(bytes, Base64.NO_WRAP)))

    /**
     * Reads a private field of the bridge by name. A renamed field there breaks these tests with a
     * NoSuchFieldException.
     */
    private inline fun <reified T> transport(name: String): T =
        AndroidPrinterBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.get(printer) as T

    /** Picks an entry of the androidx chooser dialog that the bridge shows. */
    private fun pick(index: Int) {
        // Takes the most recent dialog, so it must be called right after the chooser has been
        // shown.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick with a real row view fires the dialog's item listener, just as a tap on
        // that entry would.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    private fun pairPrinter(name: String) {
        // A fixed address is enough, because the chooser lists bonded devices by name.
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName(name)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // The adapter must be enabled and hold the device as bonded for it to be offered.
        adapter.setEnabled(true)
        adapter.setBondedDevices(setOf(device))
    }

    /**
     * The order matches the grant arrays passed to onRequestPermissionsResult below.
     */
    private val bluetoothPermissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    @Test
    fun bluetoothAsksPermissionThenConnectsOverSppAndPrints() {
        pairPrinter("Kitchen printer")
        // With no permission yet, the first call answers pending, asks for permissions and shows
        // no chooser.
        val asked = JSONObject(printer.chooseBluetoothPrinter())
        assertTrue(asked.getBoolean("pending") && asked.getBoolean("permissionRequested"))
        assertEquals(4102, shadowOf(shell.activity).lastRequestedPermission.requestCode)

        // The permissions are granted in the shadow application as well, so the state Android
        // reports agrees with the callback delivered next.
        shadowOf(shell.activity.application).grantPermissions(*bluetoothPermissions)
        val granted = PackageManager.PERMISSION_GRANTED
        val chooser = shell.nextEvent(event) {
            shell.activity.onRequestPermissionsResult(4102, bluetoothPermissions, intArrayOf(granted, granted))
        }
        // After the grant, the chooser opening is reported as another pending event.
        assertTrue(chooser.getBoolean("pending"))
        val connected = shell.nextEvent(event) { pick(0) }
        assertTrue(connected.getBoolean("connected"))
        assertEquals("bluetooth-classic-spp", connected.getString("transport"))
        assertEquals("Kitchen printer", connected.getString("deviceName"))

        val answer = print(receipt)
        assertEquals("sent_to_printer", answer.getString("state"))
        assertEquals(receipt.size, answer.getInt("bytesWritten"))
        // The shadow socket's sink holds everything written to its output stream.
        val sink = shadowOf(transport<BluetoothSocket>("bluetoothSocket")).outputStreamSink
        assertArrayEquals(receipt, ByteArray(receipt.size).also { sink.read(it) })
    }

    @Test
    fun bluetoothPermissionDenialIsReported() {
        printer.chooseBluetoothPrinter()
        val granted = PackageManager.PERMISSION_GRANTED
        val answer = shell.nextEvent(event) {
            // One granted and one denied permission is enough for MainActivity to pass false to
            // the bridge.
            shell.activity.onRequestPermissionsResult(4102, bluetoothPermissions, intArrayOf(granted, PackageManager.PERMISSION_DENIED))
        }
        assertFalse(answer.getBoolean("success"))
        assertTrue(answer.getString("error").startsWith("Bluetooth permission was not granted"))
    }

    @Test
    fun yhkPrinterConnectsOnRfcommChannelTwo() {
        // Granting first means the chooser opens at once, with no permission round trip.
        shadowOf(shell.activity.application).grantPermissions(*bluetoothPermissions)
        pairPrinter("YHK-C200 Front desk")
        printer.chooseBluetoothPrinter()
        val connected = shell.nextEvent(event) { pick(0) }
        // The device name selects a dedicated profile, which the test expects to connect on RFCOMM
        // channel 2 rather than the SPP transport. The profile is also reported back on each
        // print.
        assertEquals("yhk-c200", connected.getString("profile"))
        assertEquals("bluetooth-classic-rfcomm-channel-2", connected.getString("transport"))
        assertEquals("yhk-c200", print(receipt).getString("profile"))
    }

    private fun usbPrinter(): UsbDevice {
        // Interface class 7 is the USB printer class.
        val iface = UsbInterface(0, 0, "printer", 7, 1, 2)
        // 0x81 has the direction bit set, so it is the bulk IN endpoint. 0x02 is the bulk OUT
        // endpoint (type 2 is bulk, with 64-byte packets) that the bridge is expected to claim.
        iface.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
        val configuration = UsbConfiguration(1, "default", 0, 50)
        configuration.setInterfaces(arrayOf(iface))
        return UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker", "Receipt 80", "1.0",
            arrayOf(configuration), "SN1", false, false, false, false, false
        ).build(IUsbSerialReader.Default())
    }

    private val usbManager get() = shell.activity.getSystemService(Context.USB_SERVICE) as UsbManager

    @Test
    fun usbWithPermissionClaimsTheBulkOutEndpointAndPrints() {
        // The second argument marks permission as already held, so picking the device connects
        // directly.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter(), true)
        assertTrue(JSONObject(printer.chooseUsbPrinter()).getBoolean("pending"))
        val connected = shell.nextEvent(event) { pick(0) }
        assertEquals("usb", connected.getString("transport"))
        assertEquals("Receipt 80", connected.getString("deviceName"))
        assertEquals(0x02, transport<UsbEndpoint>("usbEndpoint").address)

        assertEquals(receipt.size, print(receipt).getInt("bytesWritten"))
        // The shadow connection keeps all bulk-transfer output in this stream.
        val sent = shadowOf(transport<UsbDeviceConnection>("usbConnection")).outgoingDataStream
        assertArrayEquals(receipt, ByteArray(receipt.size).also { sent.read(it) })
    }

    @Test
    fun usbWithoutPermissionConnectsOnTheGrantBroadcastOnly() {
        val device = usbPrinter()
        // The device is registered without permission, so picking it only starts a permission
        // request.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        printer.chooseUsbPrinter()
        assertTrue(shell.nextEvent(event) { pick(0) }.getBoolean("permissionRequested"))
        // The intent targets the app's package, and each send copies it, so the granted flag set
        // on one send does not carry over to the next.
        val grant = Intent("com.welriro.shell.USB_PRINTER_PERMISSION").setPackage("com.welriro.shell")
            .putExtra(UsbManager.EXTRA_DEVICE, device)
        val denied = shell.nextEvent(event) {
            shell.activity.sendBroadcast(Intent(grant).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        }
        // A denial ends that attempt, so the device has to be chosen again before a grant can
        // connect it.
        assertEquals("USB printer permission was not granted", denied.getString("error"))

        printer.chooseUsbPrinter()
        shell.nextEvent(event) { pick(0) }
        val connected = shell.nextEvent(event) {
            shell.activity.sendBroadcast(Intent(grant).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }
        assertEquals("usb", connected.getString("transport"))
    }

    @Test
    fun lanPrinterIsProbedThenSentTheReceipt() {
        // A backlog of 8 lets the probe and the print job connections both queue before they are
        // accepted.
        ServerSocket(0, 8, InetAddress.getByName("127.0.0.1")).use { lanPrinter ->
            assertTrue(JSONObject(printer.connectNetworkPrinter(" 127.0.0.1 ", lanPrinter.localPort)).getBoolean("pending"))
            val connected = shell.nextEvent(event)
            assertEquals("lan", connected.getString("transport"))
            assertEquals("127.0.0.1:${lanPrinter.localPort}", connected.getString("deviceName"))
            // The probe opens a connection and closes it without sending anything, so the first
            // read hits end of stream.
            lanPrinter.accept().use { probe -> assertEquals(-1, probe.getInputStream().read()) }

            assertEquals(receipt.size, print(receipt).getInt("bytesWritten"))
            // The job arrives on a new connection, and readBytes to end of stream must give
            // exactly the receipt.
            lanPrinter.accept().use { job -> assertArrayEquals(receipt, job.getInputStream().readBytes()) }
        }
        // A blank host fails synchronously. An address outside the LAN, below, fails through the
        // event instead.
        assertEquals("Enter the printer IP address", JSONObject(printer.connectNetworkPrinter("  ", 9100)).getString("error"))
        val outside = shell.nextEvent(event) { printer.connectNetworkPrinter("0.0.0.0", 9100) }
        assertTrue(outside.getString("error").endsWith("Printer must be inside this shop LAN"))
    }

    @Test
    fun printIsRefusedWithoutPrinterOrValidReceiptAndAfterDisconnect() {
        assertTrue(print(receipt).getString("error").endsWith("No Android printer is connected"))
        ServerSocket(0, 8, InetAddress.getByName("127.0.0.1")).use { lanPrinter ->
            assertTrue(shell.nextEvent(event) { printer.connectNetworkPrinter("127.0.0.1", lanPrinter.localPort) }
                .getBoolean("connected"))
            assertTrue(print(ByteArray(0)).getString("error").endsWith("Receipt is empty"))
            // 256 × 1024 + 1 = 262,145 bytes, one byte past the largest receipt the test expects
            // to be accepted.
            assertTrue(print(ByteArray(256 * 1024 + 1)).getString("error").endsWith("Receipt exceeds the safe print size"))
            assertTrue(JSONObject(printer.disconnectPrinter()).getBoolean("success"))
            // After disconnecting, printing fails just as it does before any connection.
            assertTrue(print(receipt).getString("error").endsWith("No Android printer is connected"))
        }
    }
}
