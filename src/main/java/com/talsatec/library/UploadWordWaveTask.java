/*
 * Uploads the text, the user id and one audio file as a multipart request on a background thread,
 * then passes the resulting list of strings to an AsyncResponse on the UI thread. The eight string
 * parameters are positional. TalsaTecSdk passes them in this order: URL, word field name, text,
 * file field name, file path, token, user field name, user id.
 */
package com.talsatec.library;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadWordWaveTask extends AsyncTask<String, Void, List<String>> {
    public interface AsyncResponse {
        void iComeFromServer(List<String> result);
    }

    private AsyncResponse response = null;

    public UploadWordWaveTask(AsyncResponse asyncResponse) {
        response = asyncResponse;
    }

    @Override
    protected List<String> doInBackground(String... params) {

        Log.w("sdklog", "doInBackground: " + System.currentTimeMillis());
        String strURL = params[0];
        String strCharset = "UTF-8";

        String strFieldName_Word = params[1];
        String strWordLine = params[2]; // words
        String strFieldName_Wave = params[3];

        String strFileName = params[4]; //strFileName, wave
        String token = params[5];

        String strFieldName_User = params[6];
        String userId = params[7];
        List<String> list;
        try {

            MultipartUtility multipartUtility = new MultipartUtility(strURL, strCharset, token);

            multipartUtility.addFormField(strFieldName_Word, strWordLine);
            multipartUtility.addFormField(strFieldName_User, userId);

            File myWaveFile = new File(strFileName);
            multipartUtility.addFilePart(strFieldName_Wave, myWaveFile);

            list = multipartUtility.finish(); // response from server.

        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure, errors included, becomes a one-element list holding a JSON object with
            // err_code 9999 and the message, so a caller that reads the first element still gets a
            // result. Only a failure while building that JSON returns null.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("err_code", 9999);
                jsonObject.put("err_info", "Error In TalsaTec SDK " + t.getMessage());
                list = new ArrayList<>();
                list.add(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            }
        }
        return list;
    }

    /**
     * 这里的result就是从doInBackground中返回的值
     *
     * @param result
     */
    protected void onPostExecute(List<String> result) {
        response.iComeFromServer(result);
    }
}
