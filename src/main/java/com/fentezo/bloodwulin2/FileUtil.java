/*
 * Creates directory chains and loads raw resources into memory. mkdir builds a path from the first
 * missing ancestor down: it recurses on the parent, then creates each level. mkFileDir applies
 * mkdir to the folder that holds a file path. getRawFile opens a packaged raw resource and returns
 * its bytes, or null when they cannot be read.
 */
package com.fentezo.bloodwulin2;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	/**
	 * Null or empty input returns false. Recursion stops at the first ancestor that already
	 * exists; for example, "x/y/z" with only "x" present creates "x/y" and then "x/y/z".
	 */
	public static boolean mkdir(String filePath) {
		if ((filePath == null) || (filePath.length() < 1)) {
			return false;
		}
		
		// an already existing path counts as success
		boolean isOK = true;
		File dir = new File(filePath);
		if (!dir.exists()) {
			int index = filePath.lastIndexOf(File.separatorChar);
			if (index == -1) {
				if (dir.mkdir() && dir.isDirectory()) {
					isOK = true;
				} else {
					isOK = false;
				}
			} else {
				// Cuts at the last separator, so "a/b/c" recurses on "a/b" before creating "c"; a
				// trailing separator yields the same path minus it, which the recursion creates.
				String parentPath = filePath.substring(0, filePath.lastIndexOf(File.separator));
				
				if (mkdir(parentPath)) {
					// mkdir returns false when the directory is already there, so the exists()
					// check keeps success if the path appeared in the meantime; isDirectory
					// rejects a plain file at that path.
					if ((dir.mkdir() || dir.exists()) && dir.isDirectory()) {
						isOK = true;
					} else {
						isOK = false;
					}
				} else {
					isOK = false;
				}
			}
		}
		
		return isOK;
	}
	
	public static boolean mkFileDir(String filePath) {
		if ((filePath == null) || (filePath.length() < 1))
			return false;
		
		// "a/b/file.txt" gives the parent "a/b", while a bare name with no separator returns false
		// and creates nothing.
		int index = filePath.lastIndexOf(File.separator);
		if (index == -1)
			return false;
		
		String parentPath = filePath.substring(0, index);
		return mkdir(parentPath);
	}

    public static byte[] getRawFile(Context context, int id){
        try {
            InputStream  in = context.getResources().openRawResource(id);
            byte[] bBuff = null;

            if(in != null)
            {
                // The buffer is sized from available() and filled by a single read; end of stream,
                // an I/O failure or an allocation too large for memory all yield null.
                int nSize = in.available();

                bBuff = new byte[nSize];

                if(in.read(bBuff, 0, nSize) == -1) {
                    bBuff = null;
                }
                else {
                    in.close();
                }
            }

            return bBuff;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        catch (OutOfMemoryError e){
            e.printStackTrace();
            return null;
        }
    }
}
