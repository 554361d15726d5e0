package net.zalsarix.app;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.google.common.collect.Multimap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.zalsarix.app.util.Log;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Backend that shrinks oversized images before upload and expects a fileId in the JSON reply.
 */
public class BackendPhoto extends Backend {

    private static final String TAG = "BackendPhoto";

    // height or width
    private static final int IMAGE_MAX_SIZE = 2048;

    // JPEG quality used when resizing
    private static final int IMAGE_RESIZE_QUALITY = 90;

    // used by file name
    private static int uploadNumber = 1;

    /**
     * Sets the counter used in the next multipart file name, e.g. 1 gives
     * "Upload1_<versionCode>.jpg".
     */
    static void resetUploadNumber(int number) {
        uploadNumber = number;
    }

    public BackendPhoto(Context ctx) {
        super(ctx);
    }

    // resized copies created for uploads, deleted by cleanCachedFiles
    private ArrayList<File> cachedFiles;

    @Override
    public Call call(String url, String logTag, Multimap<String, String> formData, HashMap<String, File> fileUploads, BackendCallback cb) {
        // Entries are replaced in place with resized copies, so the caller's map is changed after
        // this call.
        if (fileUploads != null) {
            for (String fullPathKey : fileUploads.keySet()) {

                File file = fileUploads.get(fullPathKey);

                // resize input image if it is too big
                if (file != null) {
                    int width = 0;
                    int height = 0;
                    try {
                        // first just get size of input bitmap
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Reads only the dimensions without allocating pixels; an unreadable file
                        // leaves both at -1 or 0, which skips resizing.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPath(), options);
                        width = options.outWidth;
                        height = options.outHeight;
                    } catch (Exception e) {
                        Log.e(TAG, "call, bitmap decode exception: " + e.getMessage());
                    }

                    // Either side over 2048 triggers a resize; e.g. 4000 x 1500 is scaled to fit
                    // within 2048 x 2048.
                    if (width > IMAGE_MAX_SIZE || height > IMAGE_MAX_SIZE) {
                        Log.v(TAG, "call, bitmap too big (" + width + " x " + height + "), try to resize...");

                        // resized copy goes to the cache dir under a unique name, so sources with
                        // the same name in other folders keep their own copies; the source file
                        // stays untouched
                        File tempFile = new File(ctx.getCacheDir(),"resized_"+UUID.randomUUID()+"_"+file.getName());

                        // use Utils to resize ImageFile => tempFile
                        boolean resizeSuccess = Utils.writeResizedFileToFile(ctx, file, tempFile, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE, Utils.ScalingLogic.FIT, IMAGE_RESIZE_QUALITY, false);

                        if(resizeSuccess) {
                            Log.v(TAG, "call, bitmap resized: " + tempFile.getPath());

                            // Replacing a value for an existing key does not change the key set,
                            // so the loop keeps iterating safely.
                            fileUploads.put(fullPathKey, tempFile);

                            // remember the resized file to delete it when uploads are done
                            if (cachedFiles == null) {
                                cachedFiles = new ArrayList<File>();
                            }
                            cachedFiles.add(tempFile);
                        }
                        else {
                            // On failure the original, still oversized file stays in the map and
                            // is uploaded as is.
                            Log.v(TAG, "call, bitmap resize failed: " + file.getPath() + " => " + tempFile.getPath());
                        }
                    }
                    else {
                        Log.v(TAG, "call, bitmap size OK (" + width + " x " + height + "), do nothing, next");
                    }
                }
            }
        }

        return super.call(url, logTag, formData, fileUploads, cb);
    }

    // cleanup resized files in the cache directory
    // call this when all uploads are finished
    public void cleanCachedFiles() {
        // The list is never cleared, so a second call tries the same files again; deleted ones are
        // skipped by isFile.
        if (cachedFiles != null) {
            for (File file : cachedFiles) {
                if (file != null) {
                    if (file.isFile()) {
                        Log.v(TAG, "cleanCachedFiles, delete: " + file.getPath());
                        file.delete();
                    }
                }
            }
        }
        else {
        	Log.v(TAG, "cleanCachedFiles, nothing to clean");
        }
    }

	@Override
    protected String multipartFileName(File file) {
		// The counter is static, so numbering continues across all instances until
		// resetUploadNumber is called.
		String fileName = "Upload" + uploadNumber + "_" + BuildConfig.VERSION_CODE + ".jpg";
		uploadNumber++;
		return fileName;
    }

	@Override
	protected String multipartMediaType(File file) {
		// Every file is labelled JPEG, matching the ".jpg" name, whatever its actual format.
		return "image/jpeg";
	}

	@Override
	protected Object parseResponse(String response) throws Exception {
		Log.v(TAG, "parseResponse. response: " + response);

        JSONObject object = new JSONObject(response);

        // An empty object fails here before the missing "success" check would catch it, giving a
        // clearer message.
        if (object.toString().equals("{}")) {
			throw new Exception("Empty json {}");
        }

        if (!object.has("success")) {
			throw new Exception("No success status");
        }

        if (!object.getBoolean("success")) {
			throw new Exception("Success == false");
        }

        if (!object.has("fileId")) {
			throw new Exception("No fileId");
        }

        // The fileId string is what the caller receives as the parsed result.
        return object.getString("fileId");
	}

}
