/*
 * Shows the in-call screen for one incoming or outgoing call and turns the user's actions into
 * commands for the dialer. Accept, reject, mute, speaker, bluetooth, sound and dialpad presses all
 * go through sendCommand as local broadcasts. Call status comes back through dialerReceiver, which
 * onCreate registers and onDestroy unregisters. onResume creates the DTMF player and onPause
 * releases it, so each foreground period gets a fresh one. The proximity sensor hides the content
 * while it reads zero. onDestroy sends stop commands for the mute, speaker and bluetooth toggles
 * if they are still on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.itelmobiledialer.util.DtmfPlayer;
import com.elvalio.mobiledialer.our_call.our_call.R;

@SuppressWarnings({"DuplicateStringLiteralInspection", "UnusedDeclaration"})
public class CallFrameGUIActivity extends Activity implements SensorEventListener{

	// Built in the constructor, registered in onCreate for the
	// "com.elvalio.dialer.broadcastfromdialer" action and unregistered in onDestroy. The same
	// instance must reach both calls so the unregister matches the register.
	private BroadcastReceiver dialerReceiver;

	private final boolean ended = false;
	// Created in onCreate on the main thread. It queues the finish runnable, and proximity events
	// arrive on it.
	private Handler handler;

	private SensorManager sensorManager;
	private Sensor proximitySensor;
	// Stays null if newWakeLock throws in onCreate, so acquire and release both check it first.
	PowerManager.WakeLock wakeLock;

	// Holds the most recent listener passed to getProfileProxy, either from toggleBluetooth or
	// from onResume.
	BluetoothProfile.ServiceListener headsetListener;
	BluetoothAdapter bluetoothAdapter = null;
	BluetoothHeadset headset;
	// Read and then cleared on every onResume. When it is true on API 11 or later, a second
	// headset proxy request is made.
	boolean bluetoothPending = false;
	// Replaced in each onResume and released in each onPause. onClick plays tones on the current
	// instance.
	DtmfPlayer dtmfPlayer;

	private ImageView contactImage;
	private TextView nameView;
	private TextView numberView;
	private TextView enteredNumberView;
	TextView linkQualityView;
	ImageView linkQualityImage;
	LinearLayout qualityBar;

	TextView statusView;
	TextView timerView;
	private LinearLayout endCallSpace;
	private LinearLayout acceptDeclineSpace;

	private MultiDirectionSlidingDrawer dialpadDrawer;
	ToggleButton bluetoothButton;
	private ToggleButton speakerButton;
	private ToggleButton muteButton;
	private ToggleButton soundButton;

	private LinearLayout muteButtonBack;
	private LinearLayout bluetoothButtonBack;
	private LinearLayout speakerButtonBack;
	private LinearLayout soundButtonBack;

	ImageView handleImage;
	CountDownTimer callTimer;

	int connectedHeadsetCount = 0;
	private BluetoothDevice bluetoothDevice = null;

	// Both objects get a reference to this activity before onCreate runs. The timer is only built
	// here, not started.
	public CallFrameGUIActivity(){
		callTimer = new CallQualityTimer();

		dialerReceiver = new CallStatusReceiver(this);
	}
	

	// The two drawer listeners swap the handle arrow: up when the dialpad closes, down when it
	// opens.
	private class DtmfPadCloseListener implements MultiDirectionSlidingDrawer.OnDrawerCloseListener{

        @Override
        public void onDrawerClosed() {
            handleImage.setImageResource(R.drawable.ic_dial_call_scr_arrow_up);
        }
    }

	private class DtmfPadOpenListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener{

        @Override
        public void onDrawerOpened() {
            handleImage.setImageResource(R.drawable.ic_dial_call_scr_arrow_down);
        }
    }

	// Each toggle listener forwards the new checked state. Changing the state in code with
	// setChecked also reaches these listeners.
	private class MuteToggleListener implements ToggleButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggleMute(isChecked);
        }
    }

	private class BluetoothToggleListener implements ToggleButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggleBluetooth(isChecked);
        }
    }

	private class SpeakerToggleListener implements ToggleButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggleSpeaker(isChecked);
        }
    }

	private class SoundToggleListener implements ToggleButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggleSound(isChecked);
        }
    }

	// Runs for 1500 ms and ticks every 500 ms to animate the link quality icon through 1, 2 and 4
	// bars.
	private class CallQualityTimer extends CountDownTimer{

		public CallQualityTimer() {
			super(1500, 500);
		}

        @Override
        public void onTick(long millisUntilFinished) {
        	// Worked values: 1200 ms left gives 300 elapsed and 1 bar, 800 left gives 700 and 2
        	// bars, 300 left gives 1200 and 4 bars.
        	long elapsed = 1500-millisUntilFinished;

        	if(elapsed < 500)
        		linkQualityImage.setImageResource(R.drawable.mobidial_call_scr_wi_1_bar);
        	else if(elapsed < 1000)
        		linkQualityImage.setImageResource(R.drawable.mobidial_call_scr_wi_2_bar);
        	else
        		linkQualityImage.setImageResource(R.drawable.mobidial_call_scr_wi_4_bar);
            
        }

        @Override
        public void onFinish() {
            linkQualityImage.setImageResource(R.drawable.mobidial_call_scr_wi_4_bar);
        	// callTimer is this same timer, so restarting it repeats the animation until
        	// resetCallView cancels it.
        	callTimer.start();
        }
    }

	// Posted to handler rather than called directly, so finish runs after the current callback has
	// returned.
	private class CallFrameFinishRunnable implements Runnable{

        private CallFrameFinishRunnable(){
        }

        @Override
        public void run() {
            finish();
        }
    }

	// Stops the quality animation, hides its bar and then finishes the activity through the
	// handler queue.
	final void resetCallView(){
	    callTimer.cancel();

        qualityBar.setVisibility(View.INVISIBLE);

        handler.post(new CallFrameFinishRunnable());
    }

	@SuppressWarnings("HardCodedStringLiteral")
	void toggleMute(boolean on){
		if(on){
			Toast.makeText(this, getString(R.string.mute_on), 3000).show();
			sendCommand("from_call", "start_mute");
		}else{
			Toast.makeText(this, getString(R.string.mute_off), 3000).show();
			sendCommand("from_call", "stop_mute");
		}
	}

	// Each intent carries exactly one extra. The "from_call" key carries control commands and
	// "send_dtmf" carries one dialpad character.
	final void sendCommand(String key, String value){
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@SuppressWarnings("HardCodedStringLiteral")
    private void acceptCall(){
		sendCommand("from_call", "accept");
	}

	@SuppressWarnings("HardCodedStringLiteral")
	void toggleBluetooth(boolean on){
		if(on){
			// From API 11 the headset profile proxy is requested first and the listener finishes
			// the switch; older devices send start_bluetooth at once. A device without bluetooth
			// has no adapter, so the toggle goes back off.
			if(bluetoothAdapter == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// setChecked(false) calls BluetoothToggleListener again with false, so the
				// bluetooth_off toast and a stop_bluetooth command follow.
				bluetoothButton.setChecked(false);
			}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				headsetListener = new BluetoothHeadsetConnectListener(this);
				// The proxy arrives asynchronously at the listener, so the toggle's effect is
				// finished there, not here.
				bluetoothAdapter.getProfileProxy(this, headsetListener, BluetoothProfile.HEADSET);
			}else{
				Toast.makeText(this, getString(R.string.bluetooth_on), 3000).show();
				sendCommand("from_call", "start_bluetooth");
			}
		}else{
			Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
			sendCommand("from_call", "stop_bluetooth");
		}
	}

	@SuppressWarnings("HardCodedStringLiteral")
    private void rejectCall(){
		sendCommand("from_call", "reject");
        // The reject command is sent and the screen closes at once, without waiting for the
        // dialer's reply.
        resetCallView();
	}

	@SuppressWarnings("HardCodedStringLiteral")
	void toggleSpeaker(boolean on){
		if(on){
			Toast.makeText(this, getString(R.string.speaker_on), 3000).show();
			sendCommand("from_call", "start_speaker");
		}else{
			Toast.makeText(this, getString(R.string.speaker_off), 3000).show();
			sendCommand("from_call", "stop_speaker");
		}
	}

	// Uses findViewById on the same ids as the cached endCallSpace and acceptDeclineSpace fields.
	final void showEndCallButtons(){
		findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
		findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
	}

	//a checked sound button means the sound is switched off
	@SuppressWarnings("HardCodedStringLiteral")
	void toggleSound(boolean off){
		if(off){
			Toast.makeText(this, getString(R.string.sound_off), 3000).show();
			sendCommand("from_call", "stop_sound");
		}else{
			Toast.makeText(this, getString(R.string.sound_on), 3000).show();
			sendCommand("from_call", "start_sound");
		}
	}

	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

	// Each dialpad key sends its character, appends it to enteredNumberView and plays a tone.
	// Digits use their own value as the tone index, '*' uses 10 and '#' uses 11.
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.accept_button:
				
				acceptCall();
				break;
			
			case R.id.decline_button:
			case R.id.endcall_button:
				rejectCall();
				break;

			case R.id.cp_star:
				sendCommand("send_dtmf", "*");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"*");
				dtmfPlayer.playTone(10);
				break;

			case R.id.cp_zero:
				sendCommand("send_dtmf", "0");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"0");
				dtmfPlayer.playTone(0);
				break;

			case R.id.cp_hash:
				sendCommand("send_dtmf", "#");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"#");
				dtmfPlayer.playTone(11);
				break;

			case R.id.cp_one:
				sendCommand("send_dtmf", "1");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"1");
				dtmfPlayer.playTone(1);
				break;
			case R.id.cp_two:
				sendCommand("send_dtmf", "2");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"2");
				dtmfPlayer.playTone(2);
				break;
			case R.id.cp_three:
				sendCommand("send_dtmf", "3");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"3");
				dtmfPlayer.playTone(3);
				break;
			case R.id.cp_four:
				sendCommand("send_dtmf", "4");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"4");
				dtmfPlayer.playTone(4);
				break;
			case R.id.cp_five:
				sendCommand("send_dtmf", "5");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"5");
				dtmfPlayer.playTone(5);
				break;
			case R.id.cp_six:
				sendCommand("send_dtmf", "6");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"6");
				dtmfPlayer.playTone(6);
				break;
			case R.id.cp_seven:
				sendCommand("send_dtmf", "7");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"7");
				dtmfPlayer.playTone(7);
				break;
			case R.id.cp_eight:
				sendCommand("send_dtmf", "8");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"8");
				dtmfPlayer.playTone(8);
				break;
			case R.id.cp_nine:
				sendCommand("send_dtmf", "9");
				enteredNumberView.setText(enteredNumberView.getText().toString()+"9");
				dtmfPlayer.playTone(9);
				break;
		}
	}

	@Override
    public void onCreate(Bundle icicle)
    {
		// requestWindowFeature must come before setContentView; the platform rejects it once
		// content is set.
		super.onCreate(icicle);

		//disable the window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//set content view
		setContentView(R.layout.callframe);

		handler = new Handler();

        qualityBar = (LinearLayout)findViewById(R.id.quality_bar);
        // The quality bar starts hidden, and resetCallView hides it again.
        qualityBar.setVisibility(View.INVISIBLE);
		linkQualityView = (TextView)findViewById(R.id.link_quality);
		linkQualityImage = (ImageView)findViewById(R.id.link_quality_image);

		dialpadDrawer = (MultiDirectionSlidingDrawer)findViewById(R.id.dialpad_drawer);
		handleImage = (ImageView)findViewById(R.id.handle);
		dialpadDrawer.setOnDrawerCloseListener(new DtmfPadCloseListener());
		dialpadDrawer.setOnDrawerOpenListener(new DtmfPadOpenListener());

		endCallSpace = (LinearLayout)findViewById(R.id.endcall_button_space);
		acceptDeclineSpace = (LinearLayout)findViewById(R.id.accept_decline_button_space);
		
		statusView = (TextView)findViewById(R.id.statustview);
		timerView = (TextView)findViewById(R.id.timertview);
		numberView = (TextView)findViewById(R.id.numtview);
		nameView = (TextView)findViewById(R.id.nametview);

		enteredNumberView = (TextView)findViewById(R.id.enternumber);

		contactImage = (ImageView)findViewById(R.id.contact_image);
		
		muteButton = (ToggleButton)findViewById(R.id.mute_button);
		muteButton.setOnCheckedChangeListener(new MuteToggleListener());

		bluetoothButton = (ToggleButton)findViewById(R.id.bluetooth_button);
		bluetoothButton.setOnCheckedChangeListener(new BluetoothToggleListener());

		speakerButton = (ToggleButton)findViewById(R.id.speaker_button);
		speakerButton.setOnCheckedChangeListener(new SpeakerToggleListener());
		
		soundButton = (ToggleButton)findViewById(R.id.sound_button);
		soundButton.setOnCheckedChangeListener(new SoundToggleListener());

		muteButtonBack = (LinearLayout)findViewById(R.id.mute_button_back);
		bluetoothButtonBack = (LinearLayout)findViewById(R.id.bluetooth_button_back);
		speakerButtonBack = (LinearLayout)findViewById(R.id.speaker_button_back);
		soundButtonBack = (LinearLayout)findViewById(R.id.sound_button_back);


		//if device sdk < 9
		//speaker and bluetooth buttons are hidden
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){

			muteButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.GONE);
			bluetoothButtonBack.setVisibility(View.GONE);

			muteButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.GONE);
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			muteButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.GONE);

			muteButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.GONE);
			bluetoothButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.GONE);
		}else{
			muteButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.VISIBLE);
			bluetoothButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.GONE);

			muteButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.VISIBLE);
			bluetoothButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.GONE);
		}
		

		//Start bluetooth related initialization
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		//End bluetooth related initialization

        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        
		//change button layout
		acceptDeclineSpace.setVisibility(View.VISIBLE);
		// Default layout is accept/decline. The "from_dialer" extra below may switch it to the
		// end-call button.
		endCallSpace.setVisibility(View.GONE);

		// Registered before the auto-accept below sends its command.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
		
		// Only the exact strings "incoming" and "outgoing" change the status text and buttons. A
		// null or other value keeps the accept/decline default with no status text.
		String tempState = getIntent().getStringExtra("from_dialer");
		if(tempState != null){
            if(tempState.compareTo("incoming") == 0){
                statusView.setText(getString(R.string.incoming_call));
                findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
                findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
            }else if(tempState.compareTo("outgoing") == 0){
                statusView.setText(getString(R.string.calling));
                showEndCallButtons();
            }
        }

		//get and show remote number
		String number = getIntent().getStringExtra("number");
		// The same number string is the lookup key for the contact name and photo below.
		numberView.setText(number);
		
		//get and set contact name, photo
		String name = ContactInfo.getContactName(this, number);
		// Falls back to the localized unknown label when no contact name is found.
		if(name == null){
			name = getString(R.string.unknown);
		}
		nameView.setText(name);
		
		// A decoded bitmap is preferred; otherwise the photo URI is handed to the image view.
		Bitmap photo = ContactInfo.getContactPhoto(this, number);
		if(photo == null){
			Uri photoUri = ContactInfo.getContactPhotoUri(this, number);
			
			contactImage.setImageURI(photoUri);
		}else{
			contactImage.setImageBitmap(photo);
		}

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

		// Any failure creating the lock is swallowed and leaves wakeLock null.
		try{
			//dim screen wake lock that also turns the screen on
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MobileDialer");
		}catch(Exception ex){
		}
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager
		        .getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		
		// When fromDialogue is true, the call is accepted as soon as the screen is built, with no
		// button press.
		boolean fromDialogue = getIntent().getBooleanExtra("fromDialogue", false);

		if(fromDialogue){
			acceptCall();
		}
		
		// Passing handler delivers sensor events on the main thread, where onSensorChanged changes
		// views and window attributes.
		sensorManager.registerListener(this, proximitySensor,
	            SensorManager.SENSOR_DELAY_NORMAL, handler);

		if(wakeLock != null)
			wakeLock.acquire();
		// These flags let the call screen appear over the lock screen, switch the display on and
		// keep it on for the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	
        // Counts as user activity, which restarts the screen timeout.
        powerManager.userActivity(SystemClock.uptimeMillis(), true);
	}
	
	@Override
    protected void onDestroy()
    {
    	//unregister call status receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
		
    	// Any of the speaker, mute or bluetooth toggles still on gets its stop command, so the
    	// dialer is not left in that mode after the screen closes.
    	if(speakerButton.isChecked()){
    		sendCommand("from_call", "stop_speaker");
    	}
    	if(muteButton.isChecked()){
    		sendCommand("from_call", "stop_mute");
    	}
    	if(bluetoothButton.isChecked()){
    		sendCommand("from_call", "stop_bluetooth");
    	}
    	
    	sensorManager.unregisterListener(this);

    	// Release is called only on a lock that exists and is still held.
    	if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

    	//"MyApp" const is defined by developer
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		// A new KeyguardLock is created with the "MyApp" tag, and reenableKeyguard is called on
		// it.
		KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyApp");
		keyguardLock.reenableKeyguard();
		
		super.onDestroy();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Example: KEYCODE_5 maps to '5' and is consumed with no action, as are '*', '#' and
		// delete. CALL accepts and ENDCALL rejects. Every other key returns false, so back and
		// volume keys keep their default handling.
		char dtmf = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
		if((dtmf >= '0' && dtmf <= '9')|| dtmf == '#' || dtmf == '*' || keyCode == KeyEvent.KEYCODE_DEL){
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_CALL){
			acceptCall();
		}else if(keyCode == KeyEvent.KEYCODE_ENDCALL){
			rejectCall();
		}else{
			return false;
		}
		return true;
	}

	@Override
	protected void onPause(){
		super.onPause();

		// Paired with the new player made in onResume.
		dtmfPlayer.release();
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		dtmfPlayer = new DtmfPlayer();

		ActivityHelper.onActivityResumed();

        // A pending bluetooth switch is resumed with a headset proxy request, handled this time by
        // the toggle listener.
        if(bluetoothPending && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			headsetListener = new BluetoothHeadsetToggleListener(this);
			bluetoothAdapter.getProfileProxy(this, headsetListener, BluetoothProfile.HEADSET);
		}	
		// Cleared even below API 11, where the pending request is dropped without a proxy request.
		bluetoothPending = false;
	}

	@Override
    public void onSensorChanged(SensorEvent event)
    {
        //hide the call screen while the proximity sensor is covered
        final Window window = getWindow();
        WindowManager.LayoutParams attribs = getWindow().getAttributes();
        ViewGroup rootView = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content));
        View viewToStop = rootView.getChildAt(0);

        // values[0] is the proximity distance. Zero hides the content and sets fullscreen; any
        // positive reading, for example 5.0, shows the content again.
        if ((event.values[0]) > 0) {
            // Clears only FLAG_FULLSCREEN; every other window flag is kept as it was.
            attribs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            viewToStop.setVisibility(View.VISIBLE);

        }
        else
        {
            attribs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            viewToStop.setVisibility(View.INVISIBLE);
        }
        // The flag change takes effect only when the modified attributes are set back on the
        // window.
        window.setAttributes(attribs);
    }
}
