/*
 * Keeps the tap-to-translate state (an enabled flag, a target package name and a type string) in
 * one process-wide instance and saves it as an AES-encrypted record. init creates the instance
 * once; setUp derives the key and a hashed directory name, then tries loadFromFiles across the
 * storage roots and, if nothing reads back fully, writes defaults from a resource array. Each
 * setter updates its field and, when asked, calls persist, which writes the record to the app's
 * private file and to a hidden file under every storage root. The record is a boolean followed by
 * two modified-UTF strings, read back in the same order.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.msdict.activation.StorageDirs;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TapToTranslateSettings {
	/**
	 * Volatile so the double-checked locking in init publishes the instance; getInstance returns
	 * null until init has run.
	 */
	private volatile static TapToTranslateSettings instance;
	
	private SecretKeySpec keySpec;
	private Cipher cipher;
	private String activePackage;	
	private boolean enabled;
	private String activeType;
	/**
	 * Set by initCrypto and needed by getDataFile, so setUp must call initCrypto before any load
	 * or save.
	 */
	private String dataDirSuffix;

	private TapToTranslateSettings() {
	}
	
	/**
	 * Joins root, suffix and file name; root "/sdcard" gives "/sdcard/.<hash>/.tttData", and a
	 * root already ending in "/" gets no second slash.
	 */
	private File getDataFile(Context context, String prefix) {
		if (!prefix.endsWith("/"))
			prefix += "/";

		File dataFile = new File(prefix + dataDirSuffix + "/.tttData");
		return dataFile;
	}
	
	/**
	 * SHA-1 yields 20 bytes, which URL-safe Base64 without line breaks encodes as 28 characters
	 * ending in one '=' pad.
	 */
	private String sha1Base64(String s) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			Log.e("MSDict", "Error initializing SHA1 message digest");
		}
		byte[] data;
		try {
			data = s.getBytes("ASCII");
			md.update(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		data = md.digest();
		return(Base64.encodeToString(data, Base64.URL_SAFE+Base64.NO_WRAP));
	}

	public static TapToTranslateSettings getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds and loads the instance; later calls do nothing, even with a
	 * different context.
	 */
	public static void init(Context context) {
		if (instance == null) {
			synchronized(TapToTranslateSettings.class) {
				if (instance == null) {
					instance = new TapToTranslateSettings();
					instance.setUp(context);
				}
			}
		}
	}

	/**
	 * Encrypts only when the cipher initialises, otherwise writes plaintext; each field write
	 * swallows its own failure so the later fields are still attempted.
	 */
	private void writeState(FileOutputStream fOutputStream) {
		OutputStream outputStream = fOutputStream;		
		if (cipher != null) {
			try {
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				outputStream = new CipherOutputStream(fOutputStream, cipher);
			} catch (Throwable ignored) {
			}
		}
		DataOutputStream dataOutputStream = null;
		try {
			dataOutputStream = new DataOutputStream(outputStream);
			try {
				dataOutputStream.writeBoolean(enabled);
			} catch (Exception e) {
			}
			try {
				dataOutputStream.writeUTF((activePackage != null) ? activePackage : "null");
			} catch (Exception e) {
			}				
			try {
				dataOutputStream.writeUTF(activeType);
			} catch (Exception e) {				
			}
		} finally {
			if (dataOutputStream != null) {
				try {
					// Closing the chain reaches CipherOutputStream.close, which runs the cipher's
					// final step and writes the last padded block; skipping it would truncate the
					// record.
					dataOutputStream.close();
				} catch (IOException e) {					
				}
			}
			if ((outputStream != fOutputStream) && (outputStream != null)) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
			if (fOutputStream != null) {
				try {
					fOutputStream.close();
				} catch (IOException ignored) {
				}
			}					
		}	
	}
	
	/**
	 * Returns false if any of the three reads fails, such as on a short file or a wrong key, but
	 * fields read before the failure keep their new values.
	 */
	private boolean readState(Context context, FileInputStream fInputStream) {
		InputStream inputStream = fInputStream;
		if (cipher != null) {
			try {
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
				inputStream = new CipherInputStream(fInputStream, cipher);
			} catch (Throwable ignored) {
			}
		}
		DataInputStream dataInputStream = null;
		boolean result = true;
		try {
			dataInputStream = new DataInputStream(inputStream);
			try {
				enabled = dataInputStream.readBoolean();
			} catch (Exception e) {
				result = false;
			}
			try {
				// save is false so loading never rewrites the files; a stored "null" is kept and
				// getActivePackage turns it back into null.
				setActivePackage(dataInputStream.readUTF(), false, context);
			} catch (Exception e) {
				result = false;
			}
			try {
				setActiveType(dataInputStream.readUTF(), false, context);
			} catch (Exception e) {				
				result = false;
			}
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException e) {					
				}
			}
			if ((inputStream != fInputStream) && (inputStream != null)) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
			if (fInputStream != null) {
				try {
					fInputStream.close();
				} catch (IOException ignored) {
				}
			}					
		}	
		return result;
	}

	private void initCrypto(Context context) {
		// The suffix depends only on the resource string, so every root uses the same hidden
		// directory name.
		dataDirSuffix = "." + sha1Base64(context.getString(R.string.app_package_prefix));
		
		byte[] keyData = "qwer us1000l ddd111us ".getBytes();

		// the AES key is the MD5 digest of the passphrase; falls back to the raw bytes
		try {
			MessageDigest md5;
			md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(keyData);
			keyData = new SecretKeySpec(digest, "AES").getEncoded();
		} catch (Throwable ignored) {
		}				

		// SecretKeySpec does not check key length; a bad length only surfaces in cipher.init,
		// where writeState and readState then fall back to plaintext.
		keySpec = new SecretKeySpec(keyData, "AES");
		try {
			// If "AES" is unavailable, cipher stays null and records are written and read
			// unencrypted.
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		}
	}

	/**
	 * With a null context the instance keeps default fields and no key.
	 */
	private void setUp(Context context) {
		if (context == null)
			return;

		initCrypto(context);

		boolean loadSettings = loadFromFiles(context);
		if (loadSettings) {
			String storedPackage = getActivePackage();
			boolean packageFound = false;
			// A stored package missing from the receivers, including a stored null, is replaced by
			// this app's package and saved at once.
			for (ResolveInfo target : TTTReceiver.queryTargetReceivers(context)) {
				if (target == null)
					continue;
				if (target.activityInfo.packageName.equals(storedPackage)) {
					packageFound = true;
					break;
				}
			}
			if (!packageFound)
				setActivePackage(context.getPackageName(), true, context);
		} else {
			// Defaults for a first run: enabled, the first type value, and this app's package
			// unless the context check skips it, leaving the package null; all are saved once at
			// the end.
			String[] values = context.getResources().getStringArray(R.array.ttt_type_entry_values);
			setEnabled(true, false, context);
			if (!MSDictApp.isCollinsAudioContext(context) && !MSDictApp.isOxfordSpecialtySubject(context))
				setActivePackage(context.getPackageName(), false, context);
			setActiveType(values[0], false, context);
			persist(context);
		}
	}

	private void persist(Context context) {
		FileOutputStream fos;
		try {
			// loadFromFiles reads only the storage-root copies, not this private file.
			fos = context.openFileOutput(".msTTTData", Context.MODE_PRIVATE);
			writeState(fos);
		} catch (FileNotFoundException e) {
		}
		String[] roots = StorageDirs.getStorageRoots(context, false);

		for (String root : roots) {
			File dataFile = getDataFile(context, root);

			dataFile.getParentFile().mkdirs();
			// The old file is deleted before rewriting; a root whose file cannot be opened is
			// skipped.
			dataFile.delete();
			try {
				fos = new FileOutputStream(dataFile);
				writeState(fos);
			} catch (FileNotFoundException e) {
			}
		}

	}

	// a null value is stored as the string "null"
	public void setActivePackage(String activePackage, boolean save, Context context) {
		this.activePackage = (activePackage != null) ? activePackage : "null";
		if (save)
			persist(context);
	}

	public void setEnabled(boolean enabled, boolean save, Context context) {
		this.enabled = enabled;
		if (save)
			persist(context);
	}	

	public String getActivePackage() {
		return "null".equals(activePackage) ? null : activePackage;
	}

	public void setActiveType(String activeType, boolean save, Context context) {
		this.activeType = (activeType != null) ? activeType : "null";
		if (save)
			persist(context);
	}
	
	/**
	 * Tries roots in order and stops at the first file that reads fully; a partly read file still
	 * leaves its fields applied before the next root is tried.
	 */
	public boolean loadFromFiles(Context context) {
		boolean loaded = false;
		String[] roots = StorageDirs.getStorageRoots(context, false);

		for (String root : roots) {
			File dataFile = getDataFile(context, root);

			if (dataFile.exists()) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(dataFile);
					loaded = readState(context, fis);
				} catch (FileNotFoundException e) {
				}
			}
			if (loaded)
				break;
		}
		return loaded;
	}	

	public String getActiveType() {
		return "null".equals(activeType) ? null : activeType;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
