package com.privelio.playcoreandroid.filesystem;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.privelio.playcoreandroid.translate.TranslateSystem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Maps short asset names to full asset paths. load must run before any lookup through fileMap.
 */
public class FileSystem
{
	public static Context context;
	public static AssetManager assetManager;
	
	public static HashMap<String, String> fileMap;
	
	public static void load(Context c, AssetManager am)
	{
		context = c;
		assetManager = am;
		
		// A new map is made on every load, so reloading drops the previous index.
		fileMap = new HashMap<String, String>();
		
		// The base directory is indexed first, so a localized file with the same name replaces the
		// base mapping.
		indexAssetDirectory("assets");
		
		//Load localized assets
		String lang = TranslateSystem.getISO3Lang();
		 
        // "chi" and "zho" are both ISO 639-2 codes for Chinese.
        if (lang.compareTo("kor") == 0)
			indexAssetDirectory("assets_ko");
		else if (lang.compareTo("jpn") == 0)
			indexAssetDirectory("assets_jp");
		else if (lang.compareTo("chi") == 0 || lang.compareTo("zho") == 0)
			indexAssetDirectory("assets_zh");
	}
	private static void indexAssetDirectory(String directory)
	{
		try
		{
			String assetFiles[] = assetManager.list(directory);
			
			for (String file : assetFiles)
			{
				if(file == "." || file == "..")
					continue;
				
				// Keys are bare file names, for example "bg.png" maps to "assets/ui/bg.png". Two
				// files with the same name in different subdirectories share one key, and the one
				// indexed later wins.
				String components[] = file.split("\\.");
				
				// A name without a dot is always treated as a subdirectory and recursed into.
				if(components.length == 1) //no extension, possible sub directory!
				{
					indexAssetDirectory(directory + "/" + file);
					continue;
				}
				
				//Special case for sprites
				if(components[1].compareTo("sprite") == 0)
				{
					// Files inside a .sprite directory are keyed under the sprite's name, for
					// example "hero.sprite/0.png".
					indexSpriteDirectory(directory + "/" + file, file);
					continue;
				}
				
				putFileMapping(file, directory + "/" + file);
			}
		} 
		catch (IOException e) 
		{
			// On failure this directory is left partly indexed; loading goes on.
			e.printStackTrace();
		}
	}
	private static void indexSpriteDirectory(String directory, String name)
	{
		try
		{
			String assetFiles[] = assetManager.list(directory);
			
			for (String file : assetFiles)
			{
				if(file == "." || file == "..")
					continue;
				
				putFileMapping(name + "/" + file, directory + "/" + file);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	private static void putFileMapping(String name, String assetPath)
	{
		// A later mapping always replaces an earlier one for the same name.
		fileMap.remove(name); //Override mapping for localized assets
		fileMap.put(name, assetPath);
	}

	public static String getFileAsString(String fileName)
	{
		String returnString = "";

		// The name is opened as a raw asset path, not looked up in fileMap. An empty string is
		// returned on failure.
		try (InputStream inputStream = assetManager.open(fileName))
		{
			//Open asset as string
			if(inputStream != null)
			{
				int size = inputStream.available();
				byte[] buffer = new byte[size];
				inputStream.read(buffer, 0, size);

				// Bytes are decoded with the platform default charset.
				returnString = new String(buffer);
			}
			else
				Log.e("FileSystem", "FAILED TO LOAD FILE AS STRING: " + fileName);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return returnString;
	}

	public static byte[] getDataFile(String fileName)
	{
		byte[] buffer = null;

		// The name is resolved through fileMap, so it must be an indexed short name. Returns null
		// on failure or for a name that is not indexed.
		try (InputStream inputStream = fileMap.containsKey(fileName) ? assetManager.open(fileMap.get(fileName)) : null)
		{
			if(inputStream == null)
				Log.e("FileSystem", "FAILED TO LOAD DATA FILE: " + fileName);
			else
			{
				int size = inputStream.available();
				buffer = new byte[size];
				inputStream.read(buffer, 0, size);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return buffer;
	}

	/**
	 * start is the number of bytes skipped and size is the number of bytes read. For start 16 and
	 * size 64, 16 bytes are skipped and a 64-byte buffer is filled. Returns null when fewer than
	 * start + size bytes are available.
	 */
	public static byte[] getDataFileWithRange(String fileName, int start, int size)
	{
		byte[] buffer = null;

		try (InputStream inputStream = assetManager.open(fileName))
		{
			if(inputStream == null)
				Log.e("FileSystem", "FAILED TO LOAD PART OF DATA FILE: " + fileName + " FILE NOT FOUND!");
			else
			{
				if(inputStream.available() < start + size)
					Log.e("FileSystem", "FAILED TO LOAD PART OF DATA FILE: " + fileName + " FILE LENGTH: " + inputStream.available());
				else
				{
					buffer = new byte[size];
					inputStream.skip(start);
					inputStream.read(buffer, 0, size);
				}
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return buffer;
	}
	public static Bitmap getFileAsBitmap(String fileName)
	{
		// A path containing ".." is reduced to its last component, so "../ui/bg.png" is looked up
		// as "bg.png".
		if(fileName.contains(".."))
			fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		
		Bitmap b = null;
		
		try (InputStream inputStream = fileMap.containsKey(fileName) ? assetManager.open(fileMap.get(fileName)) : null)
		{
			if(inputStream == null)
				Log.e("FileSystem", "FAILED TO LOAD BITMAP: " + fileName);
			else
			{
				b = BitmapFactory.decodeStream(inputStream);
			
				// Callers get an ARGB_8888 bitmap, or null when the asset is not an image. A converted
				// copy is immutable.
				if(b != null && b.getConfig() != Bitmap.Config.ARGB_8888)
					b = b.copy(Bitmap.Config.ARGB_8888, false); // create a copy in ARGB_8888 format
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return b;
	}
	/**
	 * Returns 1 or 0 for the native side. The name is a raw asset path, not a fileMap key.
	 */
	public static int dosFileExist(String name)
	{
		boolean exists = false;
		
		try 
		{
			InputStream inputStream = assetManager.open(name);
			inputStream.close();
			
			exists = true;
		} 
		catch (IOException e) {}
		
		return exists ? 1 : 0;
	}
	/**
	 * Looks only at the names in the app's private files directory, using an exact match.
	 */
	public static int dosLocalFileExist(String name)
	{
		boolean exists = false;
		String localFiles[] = context.fileList();
		
		for(int k = 0; k < localFiles.length; k++)
		{
			if(localFiles[k].compareTo(name) == 0)
			{
				exists = true;
				// Ends the loop after the first match.
				k = localFiles.length;
			}
		}
		
		return exists ? 1 : 0;
	}
	public static String getLocalFilePath(String fileName)
	{
		// Builds the path only; the file need not exist.
		return context.getFilesDir().getAbsolutePath() + "/" + fileName;
	}
	public static void copyAssetToLocalFile(String assetFileName, String localFileName)
	{
		// The asset name goes through getDataFile, so it must be a fileMap key. For any other name
		// the local file is left as it is.
		byte[] data = getDataFile(assetFileName);
		if(data != null)
			writeLocalDataFile(data, localFileName);
	}
	public static byte[] getLocalDataFile(String fileName)
	{
		byte buffer[] = null;
		
		try 
		{
			FileInputStream fis =  context.openFileInput(fileName);
			
			buffer = new byte[fis.available()];
			fis.read(buffer);
			
			fis.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return buffer;
	}
	public static void writeLocalDataFile(byte buffer[], String fileName)
	{
		// MODE_PRIVATE replaces any existing file with this name.
		try (FileOutputStream fos =  context.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			fos.write(buffer);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	public static void deleteLocalFile(String fileName)
	{
		context.deleteFile(fileName);
	}
	public static AssetFileDescriptor getAFDForFile(String fileName)
	{
		AssetFileDescriptor afd = null;

		try 
		{
			// Returns null when the name is not indexed or cannot be opened as a file descriptor;
			// compressed assets cannot be opened with openFd.
			if(fileMap.containsKey(fileName))
				afd = assetManager.openFd(fileMap.get(fileName));
		} 
		catch (IOException e) 
		{
			Log.e("FileSystem", "FAILED TO LOAD FD FOR FILE: " + fileName + " FILE NOT FOUND!");

			e.printStackTrace();
		}

		return afd;
	}
}
