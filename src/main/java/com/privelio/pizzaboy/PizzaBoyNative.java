/*
 * Bridges a native game library to Android services through static members. Load stores the
 * activity, sets up the platform subsystems, starts analytics and then loads the two native
 * libraries, so it must run before any other member here. The native declarations are implemented
 * in those libraries. The other static methods forward to the subsystems or post work to the
 * activity on the UI thread. Integer flags become booleans only when they equal 1, and boolean
 * results come back as ints.
 */
package com.privelio.pizzaboy;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.Log;

import com.privelio.playcoreandroid.analytics.AnalyticsSystem;
import com.privelio.playcoreandroid.application.ApplicationSystem;
import com.privelio.playcoreandroid.audio.AudioSystem;
import com.privelio.playcoreandroid.filesystem.FileSystem;
import com.privelio.playcoreandroid.settings.SettingSystem;
import com.privelio.playcoreandroid.text.TextSystem;
import com.privelio.playcoreandroid.translate.TranslateSystem;

import net.talveren.asdk.api.Achievement;

public class PizzaBoyNative
{
  /**
   * Shared by every UI and dashboard method below. Until Load sets it, those methods throw
   * NullPointerException.
   */
  private static PizzaBoyActivity activity = null;
  
  public static int lcdWidth;
  public static int lcdHeight;
  public static double lcdRateX;
  public static double lcdRateY;
  
  public static void Load(PizzaBoyActivity pba)
  {
    activity = pba;
    
    TranslateSystem.load(activity);
    // FileSystem.load asks TranslateSystem for the language to pick a localized asset folder, so
    // TranslateSystem has to be loaded on the line before.
    FileSystem.load(activity, activity.getAssets());
    TextSystem.load();
    AudioSystem.load((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE));
    ApplicationSystem.load(activity);
    SettingSystem.load(activity.getSharedPreferences("COM.PRIVELIO.PIZZABOY", Context.MODE_PRIVATE));
    AnalyticsSystem.load(activity);
    
    AnalyticsSystem.start("YOUR_ANALYTICS_TRACKING_ID", "1.0-A");
    
    System.loadLibrary("openal");
    // Until this load succeeds, calling any native method below throws UnsatisfiedLinkError.
    System.loadLibrary("pizzaboy_native");
  }
  
  /**
   * Bodies live in the libraries loaded at the end of Load.
   */
  public native static void start();
  public native static void stop();
  
  public native static void init(int lcdWidth, int lcdHeight);
  public native static void update();
  
  public native static void touchInput(float x, float y, int action);
  public native static void onAlertClosed(int status);
  public native static void onTextInput(String text);
  public native static void submitTouchInput();
  
  /**
   * runOnUiThread runs the task at once on the UI thread and queues it from any other thread. From
   * a worker thread this returns before onShowTextInput has run; the four methods below behave the
   * same way.
   */
  public static void showTextInput()
  {
    activity.runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        activity.onShowTextInput();
      }
    });
  }
  public static void hideTextInput()
  {
    activity.runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        activity.onHideTextInput();
      }
    });
  }
  public static void getTextInput()
  {
    activity.runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        activity.getTextInput();
      }
    });
  }
  public static void showStatusBar()
  {
    activity.runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        activity.onShowStatusBar();
      }
    });
  }
  public static void hideStatusBar()
  {
    activity.runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        activity.onHideStatusBar();
      }
    });
  }
  
  //Application System Functions
  public static void ApplicationSystem_showDeleteDialog()
  {
    ApplicationSystem.showDeleteDialog();
  }
  
  //GREE API
  public static void GREEAPI_unlockAchievementByID(final String id)
  {
	  // A null result skips the toast, so only an achievement that comes back non-null is
	  // announced.
	  Achievement a = AchievementHelper.getInstance().unlockAchievementByID(id);
	  if(a != null)
	  {
		  // The local class carries the achievement name into the UI-thread task. The catch logs a
		  // toast failure so the exception does not escape the posted task.
		  class NotificationRunnable implements Runnable 
		  {
	          String message;
	          NotificationRunnable(String m) { message = m; }
		  	
	          public void run() 
	          {
	        	  try
	        	  {
	        		  PizzaBoyApplication.notificationToast("Achievement Unlocked!", message, 4);
	        	  }
	        	  catch(Exception e)
	        	  {
	        		  Log.e("PizzaBoyNative", e.toString());
	        	  }
	          }
		  }
		  
		  activity.runOnUiThread(new NotificationRunnable(a.getName()));
	  }
  }
  
  /**
   * Unlike the method above, the toast is shown on the calling thread, without runOnUiThread and
   * without catching exceptions.
   */
  public static void GREEAPI_unlockAchievementByIDExtended(final String id)
  {
	  Achievement a = AchievementHelper.getInstance().unlockAchievementByID(id);
	  if(a != null)
	  {
		  PizzaBoyApplication.notificationToast("Achievement Unlocked!", a.getName(), 4);
	  }
  }
  
  public static void GREEAPI_createScore(String lid, int score)
  {
	  LeaderboardHelper.getInstance().createScore(lid, score);
  }
  
  public static void GREEAPI_displayLeaderboard(String lid)
  {
	  // Without authorization only the login screen is shown. The leaderboard appears on a later
	  // call once the user is authorized.
	  if(!AuthHelper.getInstance().isAuthorized())
		  AuthHelper.getInstance().showLogin(activity);
	  else
		  LeaderboardHelper.getInstance().displayDashboardScore(activity, lid);
  }
  
  public static void GREEAPI_customDashboard()
  {
	  if(!AuthHelper.getInstance().isAuthorized())
		  AuthHelper.getInstance().showLogin(activity);
	  else
		  AchievementHelper.getInstance().displayDashboardAchievements(activity);
  }
  
  //File System Functions
  public static String FileSystem_getFileAsString(String path) { return FileSystem.getFileAsString(path); }
  /**
   * Resolves an indexed short name through FileSystem's map, while the string and range readers
   * open the given asset path directly. A name that is not indexed gives null.
   */
  public static byte[] FileSystem_getDataFile(String path) { return FileSystem.getDataFile(path); }
  public static byte[] FileSystem_getDataFileWithRange(String path, int start, int size) { return FileSystem.getDataFileWithRange(path, start, size); }
  
  public static Bitmap FileSystem_getFileAsBitmap(String path) { return FileSystem.getFileAsBitmap(path); }
  
  public static byte[] FileSystem_getLocalDataFile(String path) { return FileSystem.getLocalDataFile(path); }
  public static String FileSystem_getLocalFilePath(String path) { return FileSystem.getLocalFilePath(path); }
  public static void FileSystem_copyAssetToLocalFile(String assetPath, String localPath) { FileSystem.copyAssetToLocalFile(assetPath, localPath); }
  /**
   * The arguments are swapped here because FileSystem takes the data before the name.
   */
  public static void FileSystem_writeLocalDataFile(String path, byte [] data) { FileSystem.writeLocalDataFile(data, path); }
  public static void FileSystem_deleteLocalFile(final String path) 
  { 
	  // The delete is done before this returns, so a file written right after at the same path is
	  // kept.
	  FileSystem.deleteLocalFile(path);
  }
  
  /**
   * Returns 1 if a file with exactly this name is in the app's private file list, else 0. The next
   * method instead tries to open the name as an asset path.
   */
  public static int FileSystem_dosLocalFileExist(String path) { return FileSystem.dosLocalFileExist(path); }
  public static int FileSystem_dosFileExist(String path) { return FileSystem.dosFileExist(path); }
  
  //Audio System methods
  public static void AudioSystem_playMusic(String musicPath, int looping, float volume, float pan) { AudioSystem.playMusic(musicPath, looping == 1, volume, pan); }
  public static void AudioSystem_pauseMusic() { AudioSystem.pauseMusic(); }
  public static void AudioSystem_resumeMusic() { AudioSystem.resumeMusic(); }
  public static void AudioSystem_stopMusic() { AudioSystem.stopMusic(); }
  public static void AudioSystem_updateMusic(int looping, float volume, float pan) { AudioSystem.updateMusic(looping == 1, volume, pan); }
  
  //Text System Functions
  public static Bitmap TextSystem_getTextBitmap(String string) { return TextSystem.getTextBitmap(string); }
  
  //Settings System methods
  public static int SettingSystem_getBoolSetting(String name) { return SettingSystem.getBoolSetting(name); }
  /**
   * Any value other than 1 stores false, so passing 2 saves false.
   */
  public static void SettingSystem_setBoolSetting(String name, int value) { SettingSystem.setBoolSetting(name, value == 1); }
  public static float SettingSystem_getFloatSetting(String name) { return SettingSystem.getFloatSetting(name); }
  public static void SettingSystem_setFloatSetting(String name, float value) { SettingSystem.setFloatSetting(name, value); }
  public static int SettingSystem_getIntSetting(String name) { return SettingSystem.getIntSetting(name); }
  public static void SettingSystem_setIntSetting(String name, int value) { SettingSystem.setIntSetting(name, value); }
  public static String SettingSystem_getStringSetting(String name) { return SettingSystem.getStringSetting(name); }
  public static void SettingSystem_setStringSetting(String name, String value) { SettingSystem.setStringSetting(name, value); }
  
  //Analytics System
  public static void AnalyticsSystem_trackPage(String page) { AnalyticsSystem.trackPage(page); }
  public static void AnalyticsSystem_trackEvent(String category, String action, String label, int value)
  {
	  AnalyticsSystem.trackEvent(category, action, label, value);
  }
}
