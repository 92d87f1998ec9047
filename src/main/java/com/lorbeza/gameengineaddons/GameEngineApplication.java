/*
 * Copies a secondary dex archive from the app's assets into private storage at application start,
 * builds a class loader for it in the static SECONDARY_DEX, then initializes remote notifications.
 * File and folder names carry the package version name, so copies and optimized-output folders
 * from other versions are deleted, and a lock file marks a finished copy so later starts skip
 * copying. onCreate drives the order: choose the versioned path, copy unless both file and lock
 * exist, then create the loader.
 */
package com.lorbeza.gameengineaddons;

import android.app.Application;
import android.content.pm.PackageManager;

import com.lorbeza.gameengineaddons.notification.remote.RemoteNotificationManager;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GameEngineApplication extends Application {
	/**
	 * Copy buffer size in bytes, 8 * 1024 = 8192.
	 */
	public static final int BUF_SIZE = 8 * 1024;

	public static final String DEX_ASSET_NAME = "secondaryDex.jar";
	/**
	 * Set by createClassLoader during onCreate and null before that.
	 */
	public static DexClassLoader SECONDARY_DEX;
	private static final String SECONDARY_DEX_PREFIX = "secondary_dex_";
	private static final String SECONDARY_DEX_SUFFIX = ".jar";
	private static final String OUT_DEX_DIR_PREFIX = "outdex_";

	/**
	 * Versioned destination of the copied dex, set in onCreate before prepareDex and
	 * createClassLoader read it.
	 */
	File dexInternalStoragePath;

	private void addCreatedLock(String secondaryDexName) {
		File lockFile = toLockFile(secondaryDexName);
		try {
			// An existing lock file is left as it is; if creation fails, the next start simply
			// copies again.
			lockFile.createNewFile();
		} catch (IOException e) {
			// swallow
		}
	}
	
	private void cleanCreatedLock(String secondaryDexName) {
		File lockFile = toLockFile(secondaryDexName);
		lockFile.delete();
	}

	private void cleanPreviousDexFiles(String currentDex) {
		File dexDir = getDir("dex", MODE_PRIVATE);
		if (dexDir.isDirectory()) {
			File[] dexFiles = dexDir.listFiles();
			if (dexFiles != null) {
				for (File dex : dexFiles) {
					// Only other versions' files are removed, e.g. with version 2.0 the file
					// secondary_dex_1.0.jar is deleted while secondary_dex_2.0.jar is kept.
					if (dex.isFile() && !currentDex.equals(dex.getName()) && 
							dex.getName().startsWith(SECONDARY_DEX_PREFIX) && 
							dex.getName().endsWith(SECONDARY_DEX_SUFFIX)) {
						// remove its LOCK as well (if any...)
						cleanCreatedLock(dex.getName());
						// delete file
						dex.delete();
					}
				}
			}
		}
	}

	private void cleanPreviousOptimizedDexFolders(File outDexDir,
			String currentOutDexDir) {
		File[] outDexFolders = outDexDir.listFiles();
		if (outDexFolders != null) {
			for (File outDexFolder : outDexFolders) {
				if (outDexFolder.isDirectory() && !currentOutDexDir.equals(outDexFolder.getName()) && 
						outDexFolder.getName().startsWith(OUT_DEX_DIR_PREFIX)) {
					deleteRecursive(outDexFolder);
				}
			}
		}
	}

	private void createClassLoader() {
		File outDexDir = getDir("outdex", MODE_PRIVATE);
		File outDexFile = new File(outDexDir, getOutDexDir());
		// Folders from other versions are removed before the current version's folder is created.
		cleanPreviousOptimizedDexFolders(outDexDir, getOutDexDir());
		outDexFile.mkdir();
		// The null argument gives no native library path, and the app's own loader is the parent,
		// so it is asked for classes first.
		SECONDARY_DEX = new DexClassLoader(
				dexInternalStoragePath.getAbsolutePath(),
				outDexFile.getAbsolutePath(), null, getClassLoader());
	}

	private String getOutDexDir() {
		return OUT_DEX_DIR_PREFIX + getVersion();
	}

	private String getSecondaryDexFileName() {
		return SECONDARY_DEX_PREFIX + getVersion() + SECONDARY_DEX_SUFFIX;
	}
	
	/**
	 * @return the version name of this application, or "1.0" if it can't be found
	 */
	private String getVersion() {
		String ret = "1.0"; // default
		try {
			ret = getPackageManager().getPackageInfo(GameEngineApplication.this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private boolean isLocked(String secondaryDexName) {
		File lockFile = toLockFile(secondaryDexName);
		return lockFile.exists();
	}

	private boolean prepareDex() {
		// first, clean any previous dex
		String currentDex = getSecondaryDexFileName();
		cleanPreviousDexFiles(currentDex);
		
		// now recreate the required DEX
		InputStream secondaryDex = null;
		OutputStream copyToInternalStorage = null;
		try {
			secondaryDex = new BufferedInputStream(getAssets().open(DEX_ASSET_NAME));
			copyToInternalStorage = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));
			byte[] copyBuffer = new byte[BUF_SIZE];
			int n = -1;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = secondaryDex.read(copyBuffer, 0, BUF_SIZE)) > 0) {
				copyToInternalStorage.write(copyBuffer, 0, n);
			}
			// Closing the output flushes the buffered bytes to the file before success is
			// reported.
			copyToInternalStorage.close();
			secondaryDex.close();
			return true;
		} catch (IOException e) {
			// problem...
			if (copyToInternalStorage != null) {
				try {
					copyToInternalStorage.close();
				} catch (IOException e2) {
					// swallow
					e2.printStackTrace();
				}
			}
			if (secondaryDex != null) {
				try {
					secondaryDex.close();
				} catch (IOException e2) {
					// swallow
					e2.printStackTrace();
				}
			}
		}
		return false;
	}

	private File toLockFile(String secondaryDexName) {
		// A lock is a file in the private "locks" directory, e.g. secondary_dex_1.0.jar maps to
		// lock_secondary_dex_1.0.jar.
		return new File(getDir("locks", MODE_PRIVATE), "lock_" + secondaryDexName);
	}
	
	void deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] itsFiles = file.listFiles();
			for (File itsFile : itsFiles) {
				deleteRecursive(itsFile);
			}
		}
		file.delete();
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// --- start DEX patch ---
		String secondaryDexName = getSecondaryDexFileName();
		// secondary dex path (that will be used from now)
		dexInternalStoragePath = new File(getDir("dex", MODE_PRIVATE), secondaryDexName);
		
		// copy the dex unless it is already there and locked
		if (!dexInternalStoragePath.exists() || !isLocked(secondaryDexName)) {
			// do a copy...
			if (!prepareDex()) {
				// there is a problem installing the DEX,
				// so delete any lock possibly set BEFORE failing
				cleanCreatedLock(secondaryDexName);
				// A failed copy aborts application startup with an unchecked exception.
				throw new RuntimeException("could not prepare dex file!!!");
			} else {
				// The lock is written only after a complete copy, so an interrupted copy is redone
				// on the next start.
				addCreatedLock(secondaryDexName);
			}
		} 
		// Runs on every start, including when the copy was skipped.
		createClassLoader();
		// --- end DEX patch ---
		// initialize remote notification manager
		RemoteNotificationManager.initialize(this);
	}
}
