/*
 * Lists bonded Bluetooth devices by name and address and, when one is tapped, opens an RFCOMM
 * socket to it on a background thread. On success the socket's streams go into PrinterConnection's
 * static fields, AppState.printerConnected becomes true and the activity finishes with RESULT_OK.
 * On failure it shows a toast with the error message and finishes without setting a result.
 */
package in.garvolin.pigmycollection.comm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import in.garvolin.pigmycollection.AppState;
import in.garvolin.pigmycollection.R;

/**
 * Lists the paired Bluetooth devices and connects to the one picked over the serial-port
 * service. RESULT_OK means PrinterConnection holds its streams.
 */
public class ConnectWithDevice extends Activity {

    /**
     * The UUID of the serial-port service record the socket asks the device for.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Filled in the same order as the shown names, so a list position indexes its device.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_device);
        ArrayList<String> names = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the list stays empty rather than failing.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(devices.get(position));
            }
        });
    }

    private void connect(final BluetoothDevice device) {
        // socket.connect blocks until it connects or fails, so it runs off the UI thread;
        // setResult, finish and the toast go back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    socket.connect();
                    // The socket itself is kept nowhere; only its two streams are shared.
                    PrinterConnection.inputStream = socket.getInputStream();
                    PrinterConnection.outputStream = socket.getOutputStream();
                    AppState.printerConnected = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConnectWithDevice.this,
                                    getString(R.string.connection_failed) + " " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }
}
