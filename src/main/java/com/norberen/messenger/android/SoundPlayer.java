/*
 * Static helper that plays short sounds from a SoundPool and vibrates for message events, gated by
 * AppPreferences. init must run first: it gets preferences, the vibrator and the audio manager,
 * then loads five raw sounds whose pool ids the play methods reuse. release frees the pool.
 * getSoundUri maps a message type to one of the same raw sounds as an android.resource URI,
 * without using the pool.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;

import com.norberen.messenger.android.database.MessageType;
import com.norberen.messenger.android.preferences.AppPreferences;

public class SoundPlayer
{
	private static SoundPool soundPool;
    private static int incomingSoundId;
    private static int sendSoundId;
    private static int broadcastSoundId;
    private static int inviteSoundId;
    private static int systemBroadcastSoundId;
    private static AppPreferences preferences;
    private static Vibrator vibrator;
    private static AudioManager audioManager;            
    
	public static Uri getSoundUri(MessageType messageType, boolean firstMessage)
	{
		Uri soundUri;
		
		switch (messageType)
		{
			case Broadcast:
				soundUri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.bcast);
				break;
			case SystemBroadcast:
				soundUri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.sysbcast);
				break;
			case Normal:
				if (firstMessage)
					soundUri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.invite);
				else
					soundUri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.imrcv);
				break;
			case InviteEvent:
				soundUri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.invite);
				break;
			default:
				soundUri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.imrcv);
				break;
		}
		
		return soundUri;
	}
    
    public static void vibrate()
    {
    	// Gated by the vibrate-mode preference. It is off under NEVER, and under ONLY_WHEN_SILENT
    	// it is off while the ringer is audible.
    	if (shouldVibrate())
    		vibrator.vibrate(vibrationPattern(), -1);    	 
    }
    
    public static void playSend(int status)
    {
    	// When the status-available preference is on, only status 2 or 5 passes; when it is off,
    	// any status passes. The message-sent preference must also be on, and vibration follows
    	// only when the sound plays.
    	if ((!preferences.isSoundOnStatusAvail() || status == 2 || status == 5) &&
    			preferences.isSoundMessageSent())
    	{
	    	soundPool.play(sendSoundId, 1, 1.0f, 1, 0, 1);
	    	vibrate();
    	}	
    }
    
    public static void playSound(int status, boolean firstMessage, MessageType messageType)
    {
    	// Picks the sound to match getSoundUri, so a first Normal message uses the invite sound.
    	if (!shouldPlaySound(status, firstMessage, messageType))
    		return;
    	
    	int soundToPlay;
    	
    	switch (messageType)
    	{
	    	case Broadcast:
	    		soundToPlay = broadcastSoundId;
	    		break;
	    	case SystemBroadcast:
	    		soundToPlay = systemBroadcastSoundId;
	    		break;
	    	case Normal:
	    		if (firstMessage)
	    			soundToPlay = inviteSoundId;
	    		else
	    			soundToPlay = incomingSoundId;
	    		break;
	    	case InviteEvent:
	    		soundToPlay = inviteSoundId;
	    		break;
	    	default:
	    		soundToPlay = incomingSoundId;
	    		break;
    	}
    	
    	soundPool.play(soundToPlay, 1, 1.0f, 1, 0, 1);
    	vibrate();     	
    	
    }
    
    public static void init(Context context)
    {
    	preferences = AppPreferences.getInstance(context);            	
    	

        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);     
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Allows up to 10 simultaneous streams on the notification stream. load decodes
        // asynchronously, so a play call made right after init may find its sound not yet ready.
        soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
    	        
        incomingSoundId = soundPool.load(context, R.raw.imrcv, 1);
        sendSoundId = soundPool.load(context, R.raw.imsend, 1);
        broadcastSoundId = soundPool.load(context, R.raw.bcast, 1);
        inviteSoundId = soundPool.load(context, R.raw.invite, 1);  
        systemBroadcastSoundId = soundPool.load(context, R.raw.sysbcast, 1);
    }
    
    public static boolean shouldVibrate()
    {
    	return preferences.getVibrateMode() != AppPreferences.VibrateMode.NEVER && 
    			(preferences.getVibrateMode() != AppPreferences.VibrateMode.ONLY_WHEN_SILENT || 
    				audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
    }
    
    public static boolean shouldPlaySound(int status, boolean firstMessage, MessageType messageType)
    {    	    	
    	// Example: with status-available on and status 4, nothing plays. With status 2, a later
    	// Normal message needs isSoundMessageSubsequent and a Broadcast needs
    	// isSoundBroadcastReceived. Any type other than Normal, Broadcast or SystemBroadcast, such
    	// as InviteEvent, plays with no further check.
    	return (!preferences.isSoundOnStatusAvail() || status == 2 || status == 5) &&
    			(messageType == MessageType.Normal ?
    				(firstMessage ? preferences.isSoundMessageReceived() 
    			    		: preferences.isSoundMessageSubsequent())
    			: (messageType == MessageType.Broadcast
    				? preferences.isSoundBroadcastReceived() 
    			    : (messageType != MessageType.SystemBroadcast || preferences.isSoundSystemBroadcastReceived())));    	    		
    }
    
    public static void release()
    {
    	soundPool.release();
    }
    
    public static long[] vibrationPattern()
    {
    	// Vibrator reads this as alternating off and on times in milliseconds: wait 500, buzz 500,
    	// wait 500, buzz 500. The -1 repeat index in vibrate plays it once.
    	return new long[]{500, 500, 500, 500};
    }
    
	
}
