/*
 * Static helpers that copy a bundled asset into a folder, show and hide progress dialogs while
 * tolerating null, convert bitmaps to and from PNG bytes, and download a URL's whole body into
 * memory. copyFileFromAssets and readImage both stream through loops that read fixed-size chunks
 * until the stream reports its end.
 */
package com.ixlebex.entrytunes.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Helper {

    /**
     * Opens pathAsset/fileName from the app's assets and writes it to pathFolder/fileName,
     * replacing any existing file. Failures are only logged, so the caller cannot tell whether the
     * copy happened.
     */
    public static void copyFileFromAssets(String pathFolder, String pathAsset, Activity activity, String fileName) {
        AssetManager assetManager = activity.getResources().getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(pathAsset + "/" + fileName);
            String newFileName = pathFolder + "/" + fileName;
            out = new FileOutputStream(newFileName);

            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;

        } catch (Exception e) {
            Log.e("copy clipart ERROR", e.toString());
        } finally {
            // After an error in or out may still be open; both are null once closed above.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e("copy clipart ERROR", e.toString());
            }
        }
    }

    /**
     * Copies 1024 bytes at a time until read returns -1, and leaves both streams open for the
     * caller to close.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    public static void setMessageDialog(String messageDialog, ProgressDialog pDialog){
        if (pDialog != null){
            pDialog.setMessage(messageDialog);
        }
    }

    public static void showDialog(ProgressDialog pDialog){
        // The isShowing check stops repeated calls from showing a dialog that is already visible.
        if(pDialog != null && !pDialog.isShowing()){
            pDialog.show();
        }
    }

    public static void hideDialog(ProgressDialog pDialog){
        if (pDialog != null && pDialog.isShowing()){
            pDialog.dismiss();
        }
    }

    /**
     * Returns null for a null bitmap and PNG bytes otherwise; PNG is lossless, so the quality
     * value of 100 has no effect.
     */
    public static byte[] bitmapToByte(Bitmap bitmap){
        byte[] byteArray = null;
        if (bitmap == null){
            byteArray = null;
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        }

        return byteArray;
    }

    public static Bitmap byteToBitmap(byte[] byteArray){
        // A null array throws here, and bytes that cannot be decoded make decodeStream return
        // null.
        ByteArrayInputStream imageStream = new ByteArrayInputStream(byteArray);
        return BitmapFactory.decodeStream(imageStream);
    }

    /**
     * Blocks until the whole body has been read, so it must run off the main thread. A malformed
     * URL or a failed connection throws IOException before the read loop starts.
     */
    public static byte[] readImage(String urlFromServer) throws IOException {
        URL url = new URL(urlFromServer);
        URLConnection ucon;
        ucon = url.openConnection();
        InputStream is;
        is = ucon.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        // Starts at 8192 bytes and grows as needed, so the body size is limited only by available
        // memory.
        ByteArrayOutputStream baf = new ByteArrayOutputStream(8192);
        try {
            try {
                byte[] buffer = new byte[2048];
                for (int len ; (len = bis.read(buffer)) != -1; ) {
                    baf.write(buffer, 0, len);
                }
            } catch (IOException e) {
                Log.e("Downloader", "File could not be downloaded", e);
                // The bytes read so far are only part of the image.
                throw e;
            }
        } finally {
            try {
                bis.close();
            } catch (IOException ignore) {
            }
        }
        return baf.toByteArray();
    }

}
