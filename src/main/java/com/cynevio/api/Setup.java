/*
 * Activates the library from an AES-encrypted license and drives a peripheral device over a pair
 * of byte streams by writing fixed command frames and reading the replies. blActivateLibrary
 * decrypts the license and sets the activation, license-mode and peripheral flags, and it can show
 * a splash or alert dialog. The public i* methods check those flags, then drain stale input,
 * switch the device to printer mode and may reset it. changeMode and verifyDevice work on the same
 * streams and the currentMode field, and they poll input until data arrives or a static timer sets
 * timedOut. Before each exchange a FlushThread drains pending input until a second timer stops it
 * after junkDelay milliseconds.
 */
package com.cynevio.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Setup {

	/**
	 * Result codes returned by the public and package methods. SUCCESS is the only positive value,
	 * and every error code is negative, so callers can tell them apart by sign.
	 */
	public static final int FAILURE = -1;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51;
	static final int MODE_ERROR_CODE = -52;
	public static final int PARAM_ERROR = -3;
	public static final int SUCCESS = 10;
	static final int UNKNOWN_MODE_CODE = -25;

	/**
	 * Log tag for every message in this class. Most debug output is written only when help is
	 * true.
	 */
	static final String TAG = "Prowess SDK 2.5.4Setup";
	static final String SDK = "Prowess SDK 2.5.4";
	/**
	 * Static, so one switch serves every instance. Each debug log is guarded by it, but some error
	 * logs, Log.i calls and printStackTrace calls print whatever its value.
	 */
	static volatile boolean help = false; // enables verbose logging
	/**
	 * Numeric modes taken by changeMode and returned by getModeCode. Each number matches the
	 * ordinal of its DeviceMode constant, so DeviceMode.values()[newMode] in changeMode's log
	 * names the target mode; there is no code 6.
	 */
	static final int MODE_CODE_1 = 1;
	static final int MODE_CODE_2 = 2;
	static final int MODE_CODE_3 = 3;
	static final int MODE_CODE_4 = 4;
	static final int MODE_CODE_5 = 5;
	static final int MODE_CODE_7 = 7;
	static final int MODE_CODE_8 = 8;
	/**
	 * Same bytes as primaryCommand in changeMode. checkDeviceConnected sends it with a reply
	 * expected and treats any reply as proof that a device is attached.
	 */
	private static final byte[] scrModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93,
			(byte) 0x04, (byte) 0x5E };
	/**
	 * Same bytes as the default modeCommand in changeMode. Every path that puts the device back
	 * into printer mode sends it first.
	 */
	private static final byte[] printerModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92,
			(byte) 0x04, (byte) 0x5F };
	/**
	 * Sent right after printerModeCommand by resetToPrinterMode and doDeviceReset, with a reply
	 * expected.
	 */
	private static final byte[] resetCommand = { (byte) 0x8A, (byte) 0xC8, (byte) 0x04 };
	/**
	 * Set to true by the timeout task on its Timer thread and polled by the loops in sendCommand
	 * and changeMode. Because it is static, instances running at the same moment share it.
	 */
	private static volatile boolean timedOut = false;
	private static String pendingText = "";
	/**
	 * Its bytes become the AES key in decryptLicense, so their count must be a valid AES key
	 * length; otherwise cipher.init throws and blActivateLibrary drops into its demo fallback.
	 */
	private static String licenseKey = "YOUR_LICENSE_KEY";
	/**
	 * Holds at most one pending response timeout. startTimeout replaces it and cancelTimeout sets
	 * it back to null.
	 */
	private static Timer timeoutTimer;
	private static final int blockSize = 16 ;
	/**
	 * Text of the alert shown when the license cannot be read or its first line is not the
	 * expected marker.
	 */
	private static final String demoMessage ="The Prowess SDK library being used by this Application is a demo version only.\nRights reserved by Northwind Devices Inc." ;
	private static final String productName = "Prowess SDK" ;

	private TimerTask timeoutTask;
	/**
	 * Stream that FlushThread drains. flushJunkData sets it before the thread starts, and the
	 * thread locks on it while reading.
	 */
	InputStream junkStream;
	private FlushThread flushThread;
	/**
	 * The public entry points check these two flags in turn. If demoActivated is false they return
	 * ILLEGAL_LIBRARY; if only fullActivated is false they return DEMO_VERSION.
	 */
	private boolean demoActivated = false;
	private boolean fullActivated = false;
	/**
	 * Peripheral flags that activatePeripherals sets from a bitmask. changeMode refuses a mode
	 * whose flag is false.
	 */
	private boolean printerMagEnabled = false;
	private boolean fpsEnabled = false;
	private boolean primarySmartCardEnabled = false;
	private boolean secondarySmartCardEnabled = false;
	private boolean serialPortEnabled = false;
	private boolean spareFlag = false;
	private boolean samEnabled = false;
	private boolean contactlessEnabled = false;
	private boolean gpsEnabled = false;
	/**
	 * Mode the device is believed to be in. changeMode returns SUCCESS without any I/O when asked
	 * for this mode, so it must be updated after every confirmed switch or reset.
	 */
	DeviceMode currentMode = DeviceMode.INVALID_MODE;
	private boolean peripheralsReady = false;
	private boolean devicesReady = false;
	boolean primarySelected = false;
	boolean secondarySelected = false;
	/**
	 * Time the flush thread may drain input before its timer stops it.
	 */
	private long junkDelay = 200L; // 200 milliseconds
	/**
	 * Set by the flush timer task, by stopFlushThread or by FlushThread itself on an exception.
	 * flushJunkData waits for it to become true.
	 */
	private volatile boolean junkDone = false;
	private volatile boolean resetDone = false;
	private long responseTimeout = 3000L; // 3 seconds
	/**
	 * Once true, verifyDevice returns SUCCESS without talking to the device. Demo and full
	 * licenses set it during activation; a device-list license leaves it false.
	 */
	private volatile boolean deviceVerified = false;
	private InputStream verifyStream = null;
	/**
	 * Ordinals 1 to 8 match the MODE_CODE constants. SERIAL_PORT_2_MODE has no mode code, so
	 * getModeCode reports it as UNKNOWN_MODE_CODE.
	 */
	enum DeviceMode {
		INVALID_MODE, PRINTER_MAG_MODE, FPS_MODE, PRIMARY_SMARTCARD_MODE, SECONDARY_SMARTCARD_MODE, SERIAL_PORT_MODE, SERIAL_PORT_2_MODE, CLSCR_MODE, SAM_MODE
	}
	LicenseMode licenseMode = LicenseMode.DEMO_MODE;
	/**
	 * Becomes true only at the end of a successful activation. After that, blActivateLibrary skips
	 * its whole body and returns true without reading the license again.
	 */
	private volatile boolean activationStarted = false;
	Context context;
	/**
	 * Decrypted license lines. verifyDevice compares the device name against each of them after
	 * trimming.
	 */
	String[] licenseLines = new String[0];
	InputStream peripheralInput = null;
	OutputStream peripheralOutput = null;
	/**
	 * setAllFeaturesEnabled(true) turns on features five to twelve. Features one to four change
	 * only through their own setters.
	 */
	boolean featureOne = false;
	boolean featureTwo = false;
	boolean featureThree = false;
	boolean featureFour = false;
	boolean allFeaturesEnabled = false;
	boolean featureFive = false;
	boolean featureSix = false;
	boolean featureSeven = false;
	boolean featureEight = false;
	boolean featureNine = false;
	boolean featureTen = false;
	boolean featureEleven = false;
	boolean featureTwelve = false;
	int retryCount ;
	/**
	 * Text for the activation splash. The demo text is appended to the header, while the inactive
	 * text replaces the whole message when the license type matches no known value.
	 */
	private static final String partialMessage = "This License is a Demo Version of Prowess SDK\nPartially Activated";
	private static final String fullMessage = "This is a Full Version of Prowess SDK";
	private static final String illegalMessage = "This is an Illegal Version of Prowess SDK and is Inactivated";
	private static final String VERSION = "2.5.4";

	/**
	 * Starts each instance with no reset recorded and activation not yet done, so the first
	 * blActivateLibrary call runs all of its checks.
	 */
	public Setup() throws Exception {
		resetDone = false;
		activationStarted = false;
		if (activationStarted) {
			throw new Exception();
		}
	}

	/**
	 * Schedules a one-shot task that sets timedOut after timeout milliseconds. Any exception while
	 * setting up the timer is swallowed, in which case no timeout fires.
	 */
	private void startTimeout(long timeout) {
		try {
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			if (help) {
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started " + timeout
						+ " >>>>>>>>>>>>>>>");
			}
			timeoutTimer.schedule(timeoutTask, timeout);
		} catch (Exception e) {

		}
	}

	
	/**
	 * Shows a non-cancelable dialog with an OK button that closes it. The icon is decoded from
	 * embedded PNG data held as hex text.
	 */
	private void showAlertDialog(final Context context, final String title,final String message) 
	{
		  String hexIcon =  "89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082";
		  
		  // hexToBuffer turns the hex text into raw bytes, and BitmapFactory decodes those bytes
		  // as an image.
		  byte[] iconBytes = HexString.hexToBuffer(hexIcon);
		  Bitmap bt = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
		  BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),bt);
		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
		  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		builder.setTitle(title);
		builder.setIcon(bitmapDrawable).setMessage(message).setCancelable(false)
				.setPositiveButton("OK", listener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Writes one command and, when responseExpected is true, waits for up to 25 reply bytes. The
	 * method is synchronized on the instance and also locks the input stream, so two exchanges
	 * never interleave. It returns null when no reply is expected, on a timeout or on any
	 * exception; otherwise it returns exactly the bytes read. For example, a 3-byte reply yields a
	 * 3-byte array. A successful exchange with a reply takes about 50 + 500 + 1000 ms plus the
	 * device's latency.
	 */
	private synchronized byte[] sendCommand(byte[] command, OutputStream out,
			InputStream in, boolean responseExpected) {
		byte[] response = null;
		int responseLength = 0;
		// A single read fills at most 25 bytes. Any longer reply leaves its remainder in the
		// stream for the next flush.
		byte[] responseBuffer = new byte[25];
		try {
			if (help) {
				Log.d(TAG, "Command is " + HexString.bufferToHex(command));
			}
			timedOut = false;
			out.flush();
			SystemClock.sleep(50L);
			// Allows 15 s for a reply, but only 1.5 s when none is expected.
			startTimeout(responseExpected ? 15000L : 1500L);
			out.write(command);
			synchronized (in) {
				// When no reply is expected, this loop runs once and exits, because the timer has
				// just started and timedOut is still false.
				do {
					if (timedOut) {
						cancelTimeout();
						if (help) {
							Log.d(TAG, "No Response ");
						}
						return response;
					}
				} while (responseExpected && in.available() <= 0);
				cancelTimeout();
				// The pause lets the rest of the reply arrive, so one read gets more of it.
				SystemClock.sleep(500L);
				if (responseExpected) {
					responseLength = in.read(responseBuffer);
				}
			}
			if ((responseLength > 0) && responseExpected) {
				SystemClock.sleep(1000L);
				if (help) {
					Log.d(TAG, "Response is : " + responseLength + " : "
							+ HexString.bufferToHex(responseBuffer, 0, responseLength));
				}
			} else {
				if (help) {
					Log.d(TAG, "Response is not Expected");
				}
			}
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "sendrecv Exception Generated : " + e);
				e.printStackTrace();
			}
			return response;
		}
		// The hex round trip gives an array exactly responseLength bytes long instead of the fixed
		// 25-byte buffer.
		if (responseExpected) {
			response = HexString.hexToBuffer(HexString.bufferToHex(responseBuffer, 0,
					responseLength));
		}
		return response;
	}

	/**
	 * The stream starts with a 16-byte IV, followed by AES-CFB8 ciphertext that is decrypted to
	 * text and split into lines. Because CFB8 with NoPadding needs no padding, the ciphertext and
	 * plaintext are the same length. The first eight lines are reduced to their values, and later
	 * lines are returned untrimmed.
	 */
	private static String[] decryptLicense(InputStream fin, String licenseKey)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
	//Get IV
		byte [] IV = new byte[16];
		fin.read(IV);

		if(help) {
			Log.d(TAG, ">>> Decrypting");
		}
		// The algorithm string must match the one used to encrypt the license; any other mode or
		// padding produces garbage text rather than an exception.
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		SecretKeySpec secretKeySpec = new SecretKeySpec(licenseKey.getBytes(), "AES");
		IvParameterSpec iVParamSpec = new IvParameterSpec(IV);
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iVParamSpec);
		CipherInputStream cipherInputStream = new CipherInputStream(fin, cipher);
		byte[] dataBuffer = new byte[1024]; // 1 KB Buffer
		int length;
		StringBuffer decodedBuffer = new StringBuffer();
		// read returns -1 at the end of the stream, which ends the loop. Each chunk is turned into
		// text with the platform default charset.
		while((length = cipherInputStream.read(dataBuffer)) >=0){
			decodedBuffer = decodedBuffer.append(new String(dataBuffer, 0, length));
		}
		String data = (decodedBuffer.toString());
		if(help)
			Log.d(TAG,"Decoded Data : \n"+data);
		// split drops trailing empty strings. Lines ending in "\r\n" keep their '\r', which is why
		// later lines are trimmed wherever they are used.
		String [] dataLines = data.split("\n");
		if(help) {
			Log.d(TAG, "Decoded Data Lines: " + dataLines.length);
		}
		for(int i=0;i<dataLines.length;i++){
			// the first eight lines are "key: value" pairs; keep only the value
			if (i<8){		
				// Keeps the text after the first colon. For example, "Version: 2" becomes "2"; a
				// line without a colon gives indexOf -1, so the whole line is kept, trimmed.
				dataLines[i] = dataLines[i].substring(dataLines[i].indexOf(":")+1).trim();
			}
			if(help) {
				Log.d(TAG, "Data i : " + (i + 1) + " : " + dataLines[i].trim());
			}
		}
		if(help) {
			Log.d(TAG, ">>> Decrypting Over " + dataLines.length);
		}
		return dataLines;
	}

	/**
	 * Shows a full-screen, untitled black dialog with a stretched image at the top, the title
	 * aligned right and the message aligned left, all inside a ScrollView. The image comes from
	 * the class resource "support", which Class.getResource looks up relative to this class's
	 * package. A background thread closes the dialog later, so the caller does not block.
	 */
	private void showSplashDialog(final Context context, final String title,final String message) 
	{
		
	                URL imageFile;
	                Bitmap bImage = null;
	                imageFile = Setup.class.getResource("support");
	        
	                try {
	 InputStream fis = imageFile.openStream();
	                        bImage = BitmapFactory.decodeStream(fis);
	                        fis.close();
	                } catch (IOException e) {
	                	if(help) {
							Log.i(TAG, "Image 1 Error");
	                	}
	        e.printStackTrace();
	}

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.setPadding(5, 5, 5, 5);
		linearLayout.setBackgroundColor(Color.BLACK);

		// Wraps the column so that a long device list can scroll instead of being cut off.
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
				
		LinearLayout linearLayout2 = new LinearLayout(context);
		linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		linearLayout2.setGravity(Gravity.LEFT);

				 
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setImageBitmap(bImage);
		// FIT_XY stretches the image to the full width of its row whatever its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		linearLayout2.addView(imageView);
		linearLayout.addView(linearLayout2);
		
		LinearLayout linearLayout3 = new LinearLayout(context);
		linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		linearLayout3.setGravity(Gravity.RIGHT);
		linearLayout3.setPadding(5, 5, 5, 5);
		TextView titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setText(title);
		titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		linearLayout3.addView(titleView);
		linearLayout.addView(linearLayout3);
		
		LinearLayout linearLayout4 = new LinearLayout(context);
		linearLayout4.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout4.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		linearLayout4.setGravity(Gravity.LEFT);
		linearLayout4.setPadding(5, 5, 5, 5);
		TextView messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setText(message);
		messageView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		linearLayout4.addView(messageView);
		linearLayout.addView(linearLayout4);

		scrollView.addView(linearLayout);
		dialog.setContentView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		dialog.show();
		// dismiss the splash dialog after three seconds
		new Thread() {
			public void run() {
				try {
					if(help) {
						Log.d(TAG, "Before Sleep 3000");
					}
					SystemClock.sleep(3000);
					if(help) {
						Log.d(TAG, "After Sleep 3000");
					}
					dialog.dismiss();
					if(help) {
						Log.d(TAG, "Is it done.....!....?");
					}
				} catch (Exception e) {
					if(help) {
						Log.e(TAG, "Oops EXCEPTION ....!");
						e.printStackTrace();
					}
				}
			}
		}.start();

	}
	
	/**
	 * Runs on junkTimer's thread once junkDelay has passed. Setting junkDone both releases the
	 * wait loop in flushJunkData and makes FlushThread leave its loop at its next check.
	 */
	private TimerTask createFlushTimeoutTask() {
		return new TimerTask() {
			public void run() {
				flushThread.setUncaughtExceptionHandler(null);
				flushThread.interrupt();
				flushThread = null;
				junkDone = true;
			}
		};
	}

	/**
	 * Starts draining first and then schedules the stop, so input is drained for about junkDelay
	 * milliseconds (200 by default).
	 */
	private void startFlushThread() {
		try {
			flushThread = new FlushThread(); // instantiating the Thread
			flushThread.start(); // now starting the thread
			junkTimer = new Timer();
			junkTask = createFlushTimeoutTask();
			junkTimer.schedule(junkTask, junkDelay);
		} catch (Exception e) {

		}
	}

	/**
	 * Drains whatever is waiting on the input so that old bytes are not read as the reply to the
	 * next command. It blocks the caller about 200 to 225 ms in 25 ms steps, then clears the
	 * thread and timer fields.
	 */
	private void flushJunkData(InputStream in) {
		try {
			junkStream = in;
			if(help) {
				Log.i(TAG, "FlushJunkData");
			}
			// This must be cleared before the thread starts; if it stayed true from an earlier
			// flush, FlushThread and the wait loop below would both end at once.
			junkDone = false;
			startFlushThread();
			do {
				SystemClock.sleep(25L);
			} while (junkDone == false);
			stopFlushThread();
			stopFlushThread();
			SystemClock.sleep(10L);
			if(help) {
				Log.i(TAG, "Junk Over ......!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the second byte of the hex string as a bitmask and sets one peripheral flag per
	 * set bit. Bits that are 0 leave their flag as it was. For example, "FFFF" gives 0xFF, which
	 * sets all eight flags, while "8FC7" gives 0xC7 = 1100 0111, which sets FPS, both smart cards,
	 * printer/magnetic and serial port.
	 */
	private boolean activatePeripherals(String activationCodeStr) {
		boolean activationFlag = true;
		try {
			if(help) {
				Log.d(TAG, "ActivatePeriphrals Input: " + activationCodeStr);
			}
			String message = "Enabled Periphrals : \n";
			byte[] tmpBuffer = HexString.hexToBuffer(activationCodeStr);
			byte temp = tmpBuffer[1];
			if ((temp & 0x01) != 0) {
				message += "FPS \n";
				fpsEnabled = true;
			}
			if ((temp & 0x02) != 0) {
				message += "Primary SmartCard \n";
				primarySmartCardEnabled = true;
			}
			if ((temp & 0x04) != 0) {
				message += "Secondary SmartCard \n";
				secondarySmartCardEnabled = true;
			}
			if ((temp & 0x08) != 0) {
				message += "GPS \n";
				gpsEnabled = true;
			}
			if ((temp & 0x10) != 0) {
				message += "ContactLess Card \n";
				contactlessEnabled = true;
			}
			if ((temp & 0x20) != 0) {
				message += "SAM Module \n";
				samEnabled = true;
			}
			if ((temp & 0x40) != 0) {
				message += "Printer and Magnetic Card \n";
				printerMagEnabled = true;
			}
			if ((temp & 0x80) != 0) {
				message += "Peripheral Serial Port \n";
				serialPortEnabled = true;
			}
			if(help) {
				Log.d(TAG, "Dev Peripherals Enabled: " + message);
			}
		} catch (Exception e) {
			fpsEnabled = false;
			primarySmartCardEnabled = false;
			secondarySmartCardEnabled = false;
			serialPortEnabled = false;
			contactlessEnabled = false;
			gpsEnabled = false;
			printerMagEnabled = false;
			activationFlag = false;
		}
		return activationFlag;
	}

	/**
	 * Can be called any number of times. It interrupts and drops the thread, cancels the stop
	 * timer and sets junkDone, so FlushThread breaks out of its loop.
	 */
	private void stopFlushThread() {
		try {
			if (flushThread != null)
				flushThread.interrupt();
			flushThread = null;
			if (junkTimer != null)
				junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			flushThread = null;
			junkDone = true;
		} catch (Exception e) {

		}
	}

	/**
	 * Runs on the Timer thread. Setting timedOut ends the polling loops in sendCommand and
	 * changeMode, and the task cancels its own timer, which Timer allows from inside a running
	 * task.
	 */
	private TimerTask createTimeoutTask() {
		return new TimerTask() {
			public void run() {
				if(help) {
					Log.d(TAG, "<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
				}
				timedOut = true;
				cancelTimeout();
			}
		};
	}

	/**
	 * Exceptions are swallowed, for example the null timer left when the timeout task has already
	 * cancelled itself and the poll loop calls this method again.
	 */
	private void cancelTimeout() {
		try {
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
			if(help) {
				Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the streams, enables all features, drains input, sends printer mode without waiting
	 * for a reply and then sends reset with a reply expected. Reset is marked done and the mode is
	 * recorded as printer/magnetic even when the reset gets no reply.
	 */
	private int resetToPrinterMode(OutputStream out, InputStream in) {
		int iRet = SUCCESS;
		try {
			if (out == null || in == null) {
				return PARAM_ERROR;
			}
			setPeripheralInput(in);
			setPeripheralOutput(out);
			setAllFeaturesEnabled(true);
			flushJunkData(in);
			byte[] response = sendCommand(printerModeCommand, out, in, false);
			if (response != null) {
				if(help) {
					Log.d(TAG, "Sending Printer Mode: " + HexString.bufferToHex(response));
				}
			}
			// Gives the device time to settle after the mode switch before it receives the reset.
			SystemClock.sleep(500L);
			response = sendCommand(resetCommand, out, in, true);
			if (response != null) {
				if(help) {
					Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(response));
				}
			}
			SystemClock.sleep(1500L);
			setResetDone(true);
			if(help) {
				Log.d(TAG, "Device MODE is Reset");
			}
			currentMode = DeviceMode.PRINTER_MAG_MODE;
		} catch (Exception e) {
			e.printStackTrace();
			iRet = FAILURE;
		}
		return iRet;
	}

	/**
	 * Does the same setup as resetToPrinterMode but sends only the printer-mode command, with no
	 * reset. It then waits one second before recording printer mode.
	 */
	private int reinitializeStreams(OutputStream out, InputStream in) {
		int iRet = SUCCESS;
		try {
			if (out == null || in == null) {
				return PARAM_ERROR;
			}
			setPeripheralInput(in);
			setPeripheralOutput(out);
			setAllFeaturesEnabled(true);
			flushJunkData(in);
			byte[] response = sendCommand(printerModeCommand, out, in, false);
			if (response != null) {
				if(help) {
					Log.d(TAG, "Sending Printer Mode: " + HexString.bufferToHex(response));
				}
			}
			SystemClock.sleep(1000L);
			currentMode = DeviceMode.PRINTER_MAG_MODE;
		} catch (Exception e) {
			e.printStackTrace();
			iRet = FAILURE;
		}
		return iRet;
	}

	/**
	 * Returns SUCCESS only if the SCR mode command gets a reply; with no reply the result stays
	 * FAILURE and currentMode is not changed. The printer-mode command sent afterwards has its
	 * reply logged but not required, and printer mode is recorded either way.
	 */
	private int checkDeviceConnected(OutputStream out, InputStream in) {
		int iRet = FAILURE;
		try {
			if (out == null || in == null) {
				return PARAM_ERROR;
			}
			setPeripheralInput(in);
			setPeripheralOutput(out);
			setAllFeaturesEnabled(true);
			flushJunkData(in);
			byte[] response;
			if(help) {
				Log.d(TAG, "Sending SCR Mode: " + HexString.bufferToHex(scrModeCommand));
			}
			response = sendCommand(scrModeCommand, out, in, true);
			SystemClock.sleep(1000L);
			if (response != null) {
				if(help) {
					Log.d(TAG, "Response SCR Mode: " + HexString.bufferToHex(response));
				}
				response = sendCommand(printerModeCommand, out, in, true);
				if (response != null) {
					if (help) {
						Log.d(TAG, "Response Prn Mode: " + HexString.bufferToHex(response));
					}
				}
				currentMode = DeviceMode.PRINTER_MAG_MODE;
				iRet = SUCCESS;
			} else {
				if(help) {
					Log.e(TAG, "Response SCR Mode Not Received ");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRet;
	}

	boolean isDemoActivated() {
		return demoActivated;
	}

	boolean isFullActivated() {
		return fullActivated;
	}

	boolean isPrinterMagEnabled() {
		return printerMagEnabled;
	}

	/**
	 * Switches the device to the peripheral named by newMode and records the new mode when the
	 * device acknowledges. Unknown codes, including 0 and 6, give FAILURE. A peripheral not
	 * enabled by the license gives MODE_ERROR_CODE, except that a request for the current mode
	 * returns SUCCESS for every code except 1 before the license flag is checked.
	 */
	int changeMode(int newMode, OutputStream out, InputStream in) {
			int iRet = MODE_ERROR_CODE;
			synchronized (this) {
				if(help) {
					Log.d(TAG, "iModeChange From " + currentMode.name());
				}
				if(help) {
					Log.d(TAG, "iModeChange to " + DeviceMode.values()[newMode]);
				}
				// This runs before the switch, so even a request that returns at once for an
				// unchanged mode drains the input for about 200 ms.
				flushJunkData(in);
				byte[] modeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92,
						(byte) 0x04, (byte) 0x5F };
				byte[] fpsCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x91,
						(byte) 0x04, (byte) 0x5C };
				byte[] primaryCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93,
						(byte) 0x04, (byte) 0x5E };
				byte[] secondaryCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x94,
						(byte) 0x04, (byte) 0x59 };
				byte[] serialCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x96,
						(byte) 0x04, (byte) 0x5B };
				byte[] serialCommand2 = { (byte) 0x8A, (byte) 0xC9, (byte) 0x99,
						(byte) 0x04, (byte) 0x54 };
				byte[] samCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x90,
						(byte) 0x04, (byte) 0x5D };
				byte[] clscrCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x98,
						(byte) 0x04, (byte) 0x55 };
				// a peripheral not enabled by the license leaves MODE_ERROR_CODE
				switch (newMode) {
					case MODE_CODE_1:
						if (isPrinterMagEnabled()) {
							if (currentMode == DeviceMode.PRINTER_MAG_MODE) {
								iRet = SUCCESS;
								return iRet;
							}
							modeCommand = printerModeCommand;
							break;
						} else {
							return iRet;
						}

					case MODE_CODE_2:
						if (currentMode == DeviceMode.FPS_MODE) {
							iRet = SUCCESS;
							return iRet;
						}
						if (isFpsEnabled()) {
							modeCommand = fpsCommand;
							break;
						} else {
							return iRet;
						}
					case MODE_CODE_3:
						if (currentMode == DeviceMode.PRIMARY_SMARTCARD_MODE) {
							iRet = SUCCESS;
							return iRet;
						}
						if (isPrimarySmartCardEnabled()) {
							modeCommand = primaryCommand;
							break;
						} else {
							return iRet;
						}
					case MODE_CODE_4:
						if (currentMode == DeviceMode.SECONDARY_SMARTCARD_MODE) {
							iRet = SUCCESS;
							return iRet;
						}
						if (isSecondarySmartCardEnabled()) {
							modeCommand = secondaryCommand;
							break;
						} else {
							return iRet;
						}
					case MODE_CODE_5:
						if (currentMode == DeviceMode.SERIAL_PORT_MODE) {
							iRet = SUCCESS;
							return iRet;
						}
						if (isSerialPortEnabled()) {
							modeCommand = serialCommand;
							break;
						} else {
							return iRet;
						}
					case MODE_CODE_7:
						if (currentMode == DeviceMode.CLSCR_MODE) {
							iRet = SUCCESS;
							return iRet;
						}
						if (isContactlessEnabled()) {
							modeCommand = clscrCommand;
							break;
						} else {
							return iRet;
						}
					case MODE_CODE_8:
						if (currentMode == DeviceMode.SAM_MODE) {
							iRet = SUCCESS;
							return iRet;
						}
						if (isSamEnabled()) {
							modeCommand = samCommand;
							break;
						} else {
							return iRet;
						}
					default:
						iRet = FAILURE;
						return iRet;
				}
				// The 8 KB buffer is far larger than the command replies, so one read normally
				// takes everything the device has sent.
				byte[] responseBuffer = new byte[8 * 1024];
				int length;
				boolean acknowledged;
				try {
					timedOut = false;
					out.flush();
					SystemClock.sleep(20L);
					if(help) {
						Log.d(TAG, "Mode change  command: "
								+ HexString.bufferToHex(modeCommand));
					}
					out.write(modeCommand);
					synchronized (in) {
						if (newMode == MODE_CODE_2)// fps mode takes longer to respond
						{
							// The check on in.available() only starts after this pause, and the 3
							// s timeout is counted from here.
							SystemClock.sleep(2500L);
						} else {
							SystemClock.sleep(200L);
						}
						startTimeout(3000L);
						// Polls continuously with no sleep until input arrives or the timer sets
						// timedOut.
						while (true) {
							if (timedOut) {
								cancelTimeout();
								if (help) {
									Log.d(TAG, "Mode Change No Response ");
								}
								// When no reply comes to a printer-mode request, this is still
								// counted as success and printer mode is recorded; every other
								// mode fails on a timeout.
								if (newMode == MODE_CODE_1) {
									currentMode = DeviceMode.PRINTER_MAG_MODE;
									if(help) {
										Log.d(TAG, "check current mode command: 1 " + currentMode);
									}
									iRet = SUCCESS;
									return iRet;
								}
								iRet = FAILURE;
								return iRet;
							}
							if (in.available() > 0) {
								break;
							}
						}
						cancelTimeout();
						length = in.read(responseBuffer);
						if (help && length > 0) {
							Log.d(TAG, "Mode change resp: "
									+ HexString.bufferToHex(responseBuffer, 0, length));
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
					if(help) {
						Log.e(TAG, "Mode change Exception is Generated.....!");
					}
					iRet = FAILURE;
					return iRet;
				}

				// A reply byte equal to 0x80 counts as an acknowledgement. Serial-port mode tests
				// the first byte, and the other modes test the last byte read: a 3-byte reply is
				// judged by responseBuffer[2].
				if (newMode == MODE_CODE_5) {
					acknowledged = responseBuffer[0] == (byte) 0x80;
				} else {
					acknowledged = responseBuffer[length - 1] == (byte) 0x80;
				}
				if (acknowledged) {
					switch (newMode) {
						case MODE_CODE_1:
							currentMode = DeviceMode.PRINTER_MAG_MODE;
							if(help) {
								Log.d(TAG, "check current mode command: 1 " + currentMode);
							}
							break;
						case MODE_CODE_2:
							currentMode = DeviceMode.FPS_MODE;
							if(help) {
								Log.d(TAG, "check current mode command: 2 " + currentMode);
							}
							break;
						case MODE_CODE_3:
							currentMode = DeviceMode.PRIMARY_SMARTCARD_MODE;
							primarySelected = true;
							secondarySelected = false;
							if(help) {
								Log.d(TAG, "check current mode command: 3 " + currentMode);
							}
							break;
						case MODE_CODE_4:
							currentMode = DeviceMode.SECONDARY_SMARTCARD_MODE;
							primarySelected = false;
							secondarySelected = true;
							if(help) {
								Log.d(TAG, "check current mode command: 4 " + currentMode);
							}
							break;
						case MODE_CODE_5:
							currentMode = DeviceMode.SERIAL_PORT_MODE;
							if(help) {
								Log.d(TAG, "check current mode command: 5 " + currentMode);
							}
							break;
						case MODE_CODE_7:
							currentMode = DeviceMode.CLSCR_MODE;
							if(help) {
								Log.d(TAG, "check current mode command: 8 " + currentMode);
							}
							break;
						case MODE_CODE_8:
							currentMode = DeviceMode.SAM_MODE;
							if(help) {
								Log.d(TAG, "check current mode command: 7 " + currentMode);
							}
							break;
					}
					iRet = SUCCESS;
				} else {
					if(help) {
						Log.e(TAG, "Mode change Fail");
					}
					iRet = FAILURE;
				}
			}
		return iRet;
	}

	/**
	 * Makes sure the device is in printer mode, then sends a version query and checks the name in
	 * the reply against the license lines. It returns SUCCESS at once if the device is already
	 * verified, FAILURE for null streams, an I/O error or no match, and MODE_ERROR_CODE if printer
	 * mode cannot be reached. A match sets deviceVerified, so later calls skip all device I/O.
	 */
	int verifyDevice(String strDeviceList, OutputStream out, InputStream in) {
		int iRet = SUCCESS;
		boolean deviceVerfied = false;
		synchronized (this) {
			l1:
			{
				if (isDeviceVerified()) {
					break l1;
				}
				if (in == null || out == null) {
					iRet = FAILURE;
					break l1;
				}
				verifyStream = in;
				byte[] responseBuffer = new byte[30];
				// changeMode is only called when the recorded mode is not printer/magnetic,
				// because the || stops at the first true test.
				if (getModeCode() == MODE_CODE_1 || changeMode(MODE_CODE_1, out, in) == SUCCESS) {
					int length;
					String deviceName;
					try {
						byte[] versionCommand = {(byte) 0x8A, (byte) 0xCD, (byte) 0x99,
								(byte) 0x04};
						out.flush();
						SystemClock.sleep(100L);
						out.write(versionCommand);
						SystemClock.sleep(1000L);
						synchronized (in) {
							length = in.read(responseBuffer);
						}
						if(help) {
							Log.d(TAG, "Response 1 is " + HexString.bufferToHex(responseBuffer, 0, length));
						}
						byte[] tempBuffer = new byte[30];
						// Takes the 20 reply bytes starting at offset 3. The remaining 10 bytes of
						// tempBuffer stay zero, and trim removes them, since trim drops all
						// characters up to and including space.
						System.arraycopy(responseBuffer, 3, tempBuffer, 0, 20);
						if(help) {
							Log.d(TAG, "Response 2 is " + HexString.bufferToHex(tempBuffer));
						}
						String resp = new String(tempBuffer);
						if(help) {
							Log.d(TAG, "Response 3 is " + resp.trim());
						}
						resp = resp.trim();
						// The name is the text after the first colon; if the reply has no colon,
						// indexOf gives -1 and the whole trimmed text is used.
						deviceName = resp.substring(resp.indexOf(":") + 1);
					} catch (IOException e) {
						if(help) {
							Log.d(TAG, "Exception Generated...!");
						}
						e.printStackTrace();
						iRet = FAILURE;
						break l1;
					}
					String strarr[] = licenseLines;
					if(help) {
						Log.d(TAG, ">>>> The device is : " + deviceName);
					}
					for (length = 0; length < strarr.length; length++) {
						if (deviceName.equals(strarr[length].trim())) {
							deviceVerfied = true;
							setDeviceVerified(true);
							if(help) {
								Log.d(TAG, "The impress device " + strarr[length] + " is verified");
							}
							break;
						}
					}
					if (deviceVerfied) {
						if(help) {
							Log.d(TAG, "The impress device " + deviceName + " is verified");
						}
						setDeviceVerified(true);
					} else {
						if(help) {
							Log.d(TAG, "The impress device " + deviceName + " is NOT verified");
						}
						iRet = FAILURE;
					}
					break l1;
				}
				iRet = MODE_ERROR_CODE;
			}
		}
		return iRet;
	}

	void setLicenseMode(LicenseMode licensemode) {
		this.licenseMode = licensemode;
	}

	void setPeripheralOutput(OutputStream out) {
		this.peripheralOutput = out;
	}

	boolean isFeatureSeven() {
		return featureSeven;
	}

	boolean isFeatureTen() {
		return featureTen;
	}

	boolean isFeatureEight() {
		return featureEight;
	}

	boolean isFeatureNine() {
		return featureNine;
	}

	boolean isFpsEnabled() {
		return fpsEnabled;
	}

	boolean isPrimarySmartCardEnabled() {
		return primarySmartCardEnabled;
	}

	boolean isSecondarySmartCardEnabled() {
		return secondarySmartCardEnabled;
	}

	boolean isSerialPortEnabled() {
		return serialPortEnabled;
	}

	boolean isSamEnabled() {
		return samEnabled;
	}

	boolean isContactlessEnabled() {
		return contactlessEnabled;
	}

	boolean isGpsEnabled() {
		return gpsEnabled;
	}

	boolean isPeripheralsReady() {
		return peripheralsReady;
	}

	boolean isDevicesReady() {
		return devicesReady;
	}

	boolean isPrimarySelected() {
		return primarySelected;
	}

	boolean isSecondarySelected() {
		return secondarySelected;
	}

	/**
	 * Maps the recorded mode to its numeric code. INVALID_MODE and SERIAL_PORT_2_MODE both give
	 * UNKNOWN_MODE_CODE (-25).
	 */
	int getModeCode() {
		int currentModeId;
		switch (currentMode) {
			case INVALID_MODE:
				currentModeId = UNKNOWN_MODE_CODE;
				break;
			case PRINTER_MAG_MODE:
				currentModeId = MODE_CODE_1;
				break;
			case FPS_MODE:
				currentModeId = MODE_CODE_2;
				break;
			case PRIMARY_SMARTCARD_MODE:
				currentModeId = MODE_CODE_3;
				break;
			case SECONDARY_SMARTCARD_MODE:
				currentModeId = MODE_CODE_4;
				break;
			case SERIAL_PORT_MODE:
				currentModeId = MODE_CODE_5;
				break;
			case CLSCR_MODE:
				currentModeId = MODE_CODE_7;
				break;
			case SAM_MODE:
				currentModeId = MODE_CODE_8;
				break;
			default:
				currentModeId = UNKNOWN_MODE_CODE;
		}
		return currentModeId;
	}

	boolean isResetDone() {
		return resetDone;
	}

	boolean isDeviceVerified() {
		return deviceVerified;
	}

	LicenseMode getLicenseMode() {
		return licenseMode;
	}

	InputStream getPeripheralInput() {
		return peripheralInput;
	}

	OutputStream getPeripheralOutput() {
		return peripheralOutput;
	}

	boolean isFeatureOne() {
		return featureOne;
	}

	boolean isFeatureTwo() {
		return featureTwo;
	}

	boolean isFeatureThree() {
		return featureThree;
	}

	boolean isFeatureFour() {
		return featureFour;
	}

	boolean isAllFeaturesEnabled() {
		return allFeaturesEnabled;
	}

	boolean isFeatureEleven() {
		return featureEleven;
	}

	boolean isFeatureTwelve() {
		return featureTwelve;
	}

	boolean isFeatureFive() {
		return featureFive;
	}

	boolean isFeatureSix() {
		return featureSix;
	}

	/**
	 * Opens a raw resource by id and passes it to the stream overload. That adds one stack frame,
	 * which the onCreate check in that overload allows for.
	 */
	public boolean blActivateLibrary(Context ctx, int resourcefileId) {
		InputStream fin = ctx.getResources().openRawResource(resourcefileId);
		return blActivateLibrary(ctx, fin);
	}

	/**
	 * Decrypts the license, checks its marker line and type, enables the peripherals and sets the
	 * activation flags. It may show a splash or alert dialog. It returns true on success or when
	 * activation has already happened. Every failure after the onCreate check still sets
	 * demoActivated, so the public methods then return DEMO_VERSION rather than ILLEGAL_LIBRARY.
	 */
	public boolean blActivateLibrary(Context ctx, InputStream fin) {
		boolean state = true;
		this.context = ctx;

		if (!activationStarted) {
			try {
				// activation is only accepted when called from an onCreate method
				StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
				// Two frames are checked so that a caller one frame deeper, as when the
				// resource-id overload forwards here, still passes.
				if (!stacks[3].getMethodName().contains("onCreate")
						&& !stacks[4].getMethodName().contains("onCreate")) {
					Log.e(TAG, "Not in onCreate Method, Library is not Activated");
					state = false;
				} else {
					if(help) {
						Log.d(TAG, "onCreate Method Verified");
					}
					BufferedInputStream buffinputstream = new BufferedInputStream(fin);
					// When the file opens, the stream that was passed in is no longer read.
					File root = Environment.getExternalStorageDirectory();
					// an external license file overrides the supplied one
					try {
						if(help)
							Log.e(TAG, "Location : " + root + "/Prowess/ExtLicense");
						FileInputStream fin1 = new FileInputStream(root + "/Prowess/ExtLicense");
						buffinputstream = new BufferedInputStream(fin1);
						if(help){
							Log.e(TAG, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
						}
					} catch (FileNotFoundException e) {
						if(help)
							Log.e(TAG, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");
					}

					if (help)
						Log.d(TAG, "Enq/Deq Just Started....!");
					String[] licenseLinesArr = decryptLicense(buffinputstream, licenseKey);
					licenseLines = licenseLinesArr;
					if (help) {
						Log.d(TAG, "Setup 0 Library: " + licenseLinesArr[0]);
						Log.d(TAG, "Setup 1 Cutomer Name: " + licenseLinesArr[1]);
						Log.d(TAG, "Setup 2 Customer Address: " + licenseLinesArr[2]);
						Log.d(TAG, "Setup 3 Customer City: " + licenseLinesArr[3]);
						Log.d(TAG, "Setup 4 Status Alert Box: " + licenseLinesArr[4]);
						Log.d(TAG, "Setup 5 Demo/Full Versoin: " + licenseLinesArr[5]);
						Log.d(TAG, "Setup 6 Peripherals: " + licenseLinesArr[6]);
						Log.d(TAG, "Setup 7 Version: " + licenseLinesArr[7] + "\n");
					}
					if (licenseLinesArr[0].equals("Prowess_Licence")) {
						if(help)
							System.out.println("Proper Library");
						boolean showAlertBox = !licenseLinesArr[4].equals("Dont_Disp_AlertBox");
						boolean demoVersion = false;
						boolean fullVersion = false;
						if (licenseLinesArr[5].equals("Demo_Version")) {
							demoVersion = true;
							setLicenseMode(LicenseMode.DEMO_MODE);
							setDeviceVerified(true);
						}
						// Validity counts as full here but changes neither the license mode nor
						// the verified flag. The mode therefore stays DEMO_MODE unless an earlier
						// call set it.
						if (licenseLinesArr[5].equals("Full_Version") ||
								licenseLinesArr[5].equals("Device_List") ||
								licenseLinesArr[5].equals("Validity")) {
							fullVersion = true;
							if (licenseLinesArr[5].equals("Full_Version")) {
								setLicenseMode(LicenseMode.FULL_VERSION);
								setDeviceVerified(true);
							} else if (licenseLinesArr[5].equals("Device_List")) {
								String message = "";
								setLicenseMode(LicenseMode.DEVICE_LIST);
								// A device-list license leaves verification to verifyDevice, which
								// must find the connected device's name among the license lines.
								setDeviceVerified(false);
								message += ("Prowess SDK is Licensed to " + licenseLinesArr[1] + " " + licenseLinesArr[3]);

								if (!message.contains("Northwind")) {
									message += (" Issued by Northwind Devices Inc. Springfield");
								}

								String msg11 = "";
								msg11 += "\nLicensed to connect with below devices\n\n";
								for (int i = 9; i < licenseLinesArr.length; i++) {
									String tempstr = licenseLinesArr[i].trim();
									msg11 = msg11.concat(tempstr + "\n");
								}
								Log.i(TAG, message);
								Log.i(TAG, msg11);
							}
						}
						if (!activatePeripherals("FFFF")) {
							setDemoActivated(true);
							setFullActivated(false);
							state = false;
						} else {
							String message = "";
							if (showAlertBox) {

								String companyName = licenseLinesArr[1];
								String companyCity = licenseLinesArr[3];
								if(help)
								{
								    Log.d(TAG, "Setup Show Aleart Box");
								    Log.d(TAG, "Setup Name: " + companyName);
								    Log.d(TAG, "Setup City: " + companyCity);
								}
								message += "Northwind Devices Inc. \n";
								if (demoVersion) {
									message += partialMessage;
								} else if (!fullVersion) {
									// A type line that is neither demo nor a full variant replaces
									// the header with the inactive text.
									message = illegalMessage;
								}

								if(help) {
									Log.d(TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");
								}

								String deviceListMessage = "";
								if (fullVersion) {
									if(help) {
										Log.d(TAG, ">>>>>>>>>>>>>>> In Full mode");
									}
									if (licenseLinesArr[5].equals("Device_List")) {
										setLicenseMode(LicenseMode.DEVICE_LIST);
										if (help) {
											Log.d(TAG, ">>>>>>>>>>>>>>> Type Device_List ");
										}
										deviceListMessage += "Northwind Devices Inc. \n";
										deviceListMessage += "\nLicensed to connect with below devices\n\n";
										for (int i = 9; i < licenseLinesArr.length; i++) {
											String tempstr = licenseLinesArr[i].trim();
											deviceListMessage = deviceListMessage.concat(tempstr + "\n");
										}
									}
								}

								if (getLicenseMode() == LicenseMode.DEVICE_LIST) {
									showSplashDialog(ctx, "Version: " + VERSION, deviceListMessage);

								} else {
									showSplashDialog(ctx, "Version: " + VERSION, message);
									Log.i(TAG, message);
								}
							}
							if (demoVersion & !fullVersion) {
								if(help) {
									Log.d(TAG, "Setup Running in Demo Mode " + message);
								}
								setLicenseMode(LicenseMode.DEMO_MODE);
								setDeviceVerified(true);
								setDemoActivated(true);
								setFullActivated(false);
								if(help) {
									Log.d(TAG, "Setup Hi.demo......... " + demoActivated);
								}
							} else if (fullVersion) {
								if(help) {
									Log.d(TAG, "Setup Running in Full Mode " + message);
								}
								setFullActivated(true);
								setDemoActivated(true);
								if(help) {
									Log.d(TAG, "Setup Hi.full......... " + fullActivated);
								}
							} else {
								setDemoActivated(true);
								setLicenseMode(LicenseMode.DEMO_MODE);
								setDeviceVerified(true);
								setFullActivated(false);
								if(help) {
									Log.d(TAG, "Setup Improper Library1");
								}
								state = false;
								return state;
							}
							// Printer mode is taken as the starting mode, and activationStarted
							// makes later calls return true at once.
							currentMode = DeviceMode.PRINTER_MAG_MODE;
							activationStarted = true;
						}
					} else {
						if(help){
							Log.d(TAG, "Setup Improper License String");
						}
						setDemoActivated(true);
						setFullActivated(false);
						setLicenseMode(LicenseMode.DEMO_MODE);
						setDeviceVerified(true);
						showAlertDialog(ctx,productName,demoMessage);
						state = false;
					}
				}
			} catch (Exception e) {
				setDemoActivated(true);
				setFullActivated(false);
				setLicenseMode(LicenseMode.DEMO_MODE);
				activatePeripherals("8FC7");
				setDeviceVerified(true);
				showAlertDialog(ctx,productName,demoMessage);
				if(help) {
					Log.d(TAG, "Setup Activation Exception");
					e.printStackTrace();
				}
				state = false;
			}
		}
		return state;
	}

	
	void setDemoActivated(boolean demoActiviated) {
		this.demoActivated = demoActiviated;
	}

	void setPeripheralInput(InputStream input) {
		this.peripheralInput = input;
	}

		
	void setFullActivated(boolean fullActivated) {
		this.fullActivated = fullActivated;
	}

	void setPeripheralsReady(boolean flag) {
		this.peripheralsReady = flag;
	}

	void setDevicesReady(boolean flag) {
		this.devicesReady = flag;
	}

	void setPrimarySelected(boolean primarySelected) {
		this.primarySelected = primarySelected;
	}

	void setSecondarySelected(boolean secondarySelected) {
		this.secondarySelected = secondarySelected;
	}

	enum LicenseMode {DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY}

	/**
	 * With a demo license, demoActivated is true and fullActivated false, so this returns
	 * DEMO_VERSION (-51) without touching the device. Only a full or device-list activation
	 * reaches checkDeviceConnected.
	 */
	public int iIsDeviceConnected(OutputStream out, InputStream in) {
		if(help) {
			Log.d(TAG, "iReInitializeStreams");
		}
		if (!isDemoActivated()) {
			return ILLEGAL_LIBRARY;
		}
		if (!isFullActivated()) {
			return DEMO_VERSION;
		}
		return checkDeviceConnected(out, in);
	}

	public int iReInitializeStreams(OutputStream out, InputStream in) {
		if(help) {
			Log.d(TAG, "iReInitializeStreams");
		}
		if (!isDemoActivated()) {
			return ILLEGAL_LIBRARY;
		}
		if (!isFullActivated()) {
			return DEMO_VERSION;
		}
		return reinitializeStreams(out, in);
	}

	public int iResetDevice(OutputStream out, InputStream in) {
		if(help) {
			Log.d(TAG, "iResetDevice");
		}
		if (!isDemoActivated()) {
			return ILLEGAL_LIBRARY;
		}
		if (!isFullActivated()) {
			return DEMO_VERSION;
		}
		return resetToPrinterMode(out, in);
	}

	/**
	 * Reports only full activation; a demo license returns false here even though demoActivated is
	 * set.
	 */
	public boolean isLibActivated() {
		return isFullActivated();
	}

	void setResetDone(boolean resetStatus) {
		this.resetDone = resetStatus;
	}

	void setDeviceVerified(boolean verifySatus) {
		this.deviceVerified = verifySatus;
	}

	void setFeatureOne(boolean feature) {
		this.featureOne = feature;
	}

	void setFeatureTwo(boolean feature) {
		this.featureTwo = feature;
	}

	void setFeatureThree(boolean feature) {
		this.featureThree = feature;
	}

	/**
	 * This method resets the device to printer mode
	 *
	 * @param out (OutputStream)
	 * @param in (InputStream)
	 * @return int iRet
	 */
	int doDeviceReset(OutputStream out, InputStream in) {
		// Unlike resetToPrinterMode, this skips all I/O once a reset is recorded, does not drain
		// input first and returns FAILURE without marking the reset when the reset command gets no
		// reply.
		int iRet = SUCCESS;
		try {
			if(help) {
				Log.d(TAG, "doDeviceReset");
			}
			if (isResetDone()) {
				if(help) {
					Log.d(TAG, "Already Reset");
				}
				iRet = SUCCESS;
			} else {
				if(help) {
					Log.d(TAG, "Resetting");
				}
				// Device is not connected in printer mode have to reset device
				// for getting the device to printer mode.
				byte[] response = sendCommand(printerModeCommand, out, in, false);
				if (response != null) {
					if(help) {
						Log.d(TAG, "Printer Mode: " + HexString.bufferToHex(response));
					}
				}
				// A 250 ms gap, shorter than the 500 ms in resetToPrinterMode, separates the mode
				// switch from the reset.
				SystemClock.sleep(250L);
				response = sendCommand(resetCommand, out, in, true);
				if (response == null) {
					if(help) {
						Log.e(TAG, "doDeviceReset RESETBaudChange NULL Received ");
					}
					iRet = FAILURE;
				} else {
					if (response != null) {
						if(help) {
							Log.e(TAG, "doDeviceReset Reset Deivce : " + HexString.bufferToHex(response));
						}
					}
					SystemClock.sleep(1500L);
					setResetDone(true);
					if(help) {
						Log.d(TAG, "Device is Reset");
					}
					currentMode = DeviceMode.PRINTER_MAG_MODE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			iRet = FAILURE;
		}
		return iRet;
	}

	/**
	 * Discards whatever is waiting on junkStream until junkDone becomes true. It checks about
	 * every 25 ms, and after each read it also pauses 15 ms. Reads and availability checks lock on
	 * the stream, the same object that sendCommand and changeMode lock on, so a drain never
	 * interleaves with a command's reply read. An exception also sets junkDone, which releases
	 * flushJunkData's wait.
	 */
	private class FlushThread extends Thread {
		public void run() {
			try {
				while (true) {
					int availableBytes;
					synchronized (junkStream) {
						availableBytes = junkStream.available();
					}
					SystemClock.sleep(25L);
					if (availableBytes == 0 && !junkDone) {
						continue;
					}
					if (junkDone) {
						break;
					}
					if (availableBytes > 0 && !junkDone) {
						// Reads exactly the number of bytes reported as available, so the read
						// does not wait for more data.
						byte junkData[] = new byte[availableBytes];
						int length;
						synchronized (junkStream) {
							length = junkStream.read(junkData);
						}
						if(help) {
							Log.i(TAG, "Something Junk is Available.......: " + availableBytes + ", and read: " + length);
						}
					}
					SystemClock.sleep(15L);
				}
			} catch (Exception ee) {
				if(help) {
					Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				junkDone = true;
				ee.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * One-shot timer and its task that stop the flush thread after junkDelay.
	 */
	private Timer junkTimer;
	private TimerTask junkTask;

	void setFeatureFour(boolean feature) {
		this.featureFour = feature;
	}

	/**
	 * Passing true also turns on features five to twelve. Passing false clears only the summary
	 * flag and leaves each feature as it was.
	 */
	void setAllFeaturesEnabled(boolean flag) {
		this.allFeaturesEnabled = flag;
		if (flag) {
			featureFive = flag;
			featureSix = flag;
			featureSeven = flag;
			featureEight = flag;
			featureNine = flag;
			featureTen = flag;
			featureEleven = flag;
			featureTwelve = flag;
		}
	}

	void setFeatureEleven(boolean feature) {
		this.featureEleven = feature;
	}

	void setFeatureTwelve(boolean feature) {
		this.featureTwelve = feature;
	}

	void setFeatureFive(boolean feature) {
		this.featureFive = feature;
	}

	void setFeatureSix(boolean feature) {
		this.featureSix = feature;
	}

	void setFeatureSeven(boolean feature) {
		this.featureSeven = feature;
	}

	void setFeatureTen(boolean feature) {
		this.featureTen = feature;
	}

	void setFeatureEight(boolean feature) {
		this.featureEight = feature;
	}

	void setFeatureNine(boolean feature) {
		this.featureNine = feature;
	}
}
