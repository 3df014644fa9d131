package com.cynevio.mobile.net;

import android.annotation.TargetApi;
import android.os.Build;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class is for interacting with an Amazon Web Services (AWS) server. It is a subclass of
 * BaseNetworkHelper.
 *
 */
public class AWSHelper
extends BaseNetworkHelper {
    private static final String TAG = LogUtils.makeLogTag(AWSHelper.class);

    private static AWSHelper mInstance;

    /**
     * Gets the instance for AWSHelper, there should be only one instance.
     * @return the AWSHelper instance
     */
    public static AWSHelper getInstance() {
        Log.d(TAG, "getInstance()");

        // Created on the first call and reused after that. Every caller therefore shares the start
        // and stop times inherited from BaseNetworkHelper.
        if (mInstance == null) {
            mInstance = new AWSHelper();
        }

        return mInstance;
    }

    /**
     * Private constructor for the AWSHelper.
     */
    private AWSHelper() {
    }

    /**
     * Do a Put with a file and return an AWSResponse.
     * @param anUrl URL String for where to send the PUT command
     * @param aFilePath String with the full path to the file
     * @param aContentType content type of the file
     * @return An AWSResponse object from the PUT
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public AWSResponse doPut(String anUrl, String aFilePath, String aContentType) {
        Log.d(TAG, "doPut(), url: " + anUrl + ", filePath: " + aFilePath +
              ", contentType: " + aContentType);

        // If the PUT throws, this default object is returned as is. Callers then see response code
        // 0, success() false and no exception recorded.
        AWSResponse response = new AWSResponse();

        try {
            File file = new File(aFilePath);
            Log.d(TAG, "file length: " + file.length());

            HttpClient httpclient = new DefaultHttpClient();
            HttpPut httpput = new HttpPut(anUrl);

            FileEntity reqEntity = new FileEntity(file, aContentType);

            reqEntity.setContentType(aContentType);
            httpput.setEntity(reqEntity);

            // The timer starts only after the entity is built. The logged time covers sending the
            // file and reading the response.
            startTimer();
            response = getAWSResponse(httpclient.execute(httpput));
        }
        catch (Exception e) {
            Log.e(TAG, e);
        }
        finally {
            stopTimer();
            logElapsedTime("PUT", anUrl.toString(), (aContentType + " - " + aFilePath));
        }

        return response;
    }

    /**
     * Downloads a file from an URL and returns a boolean indicating the success of the download.
     * @param url the URL of the file
     * @param filePath download the file here
     * @return whether the file downloaded successfully or not
     */
    public boolean downloadFile(URL url, String filePath) {
        Log.d(TAG, "downloadFile(), url: " + url+ ", filePath: " + filePath);

        // Stays false for any status other than 200, including other 2xx codes. It also stays
        // false when any exception is thrown, even one thrown while writing the file.
        boolean success = false;
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Content-length", "0");
            Log.d("GET from " + httpURLConnection.getURL());

            startTimer();

            // getResponseCode() sends the request. Only a 200 starts the download.
            switch (httpURLConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    processDownloadFile(filePath, httpURLConnection);
                    success = true;
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
        finally {
            stopTimer();
            logElapsedTime("GET", url.toString(), filePath);
        }

        return success;
    }

    /**
     * Creates a file to write to and writes to it based on the HttpURLConnection.
     * @param filePath    the path for the file to be downloaded
     * @param httpURLConnection    the connection to download from
     */
    private void processDownloadFile(String filePath, HttpURLConnection httpURLConnection)
    throws IOException {
        // Copies in 4096-byte chunks until read() returns -1. FileOutputStream(String) truncates
        // any existing file at filePath before writing.
        InputStream input = httpURLConnection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int n = - 1;

            OutputStream output = new FileOutputStream(filePath);
            try {
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /**
     * Returns an AWSResponse object based on the HttpURLConnection's response.
     * @param conn the connection to read from
     * @return an AWSResponse for the connection
     */
    private static AWSResponse getAWSResponse(HttpURLConnection conn) {
        Log.d("getAWSResponse(), conn: " + conn);

        AWSResponse response = new AWSResponse();
        int         responseCode;
        try {
            responseCode = conn.getResponseCode();
            response.setResponseCode(responseCode);
            response.setResponseMessage(conn.getResponseMessage());

            // Servers return a range of success codes. Here, we build
            // a range of success codes.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                BufferedReader    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String            line;
                StringBuilder    sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
            }
            else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // Failure
                BufferedReader    br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String            line;
                StringBuilder    sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
            }
        }
        catch (IOException e) {
            Log.e(e);
            // Any code and message already set are kept alongside the exception. An IOException
            // from getResponseCode() leaves the code at 0.
            response.setException(e);
        }

        return response;
    }

    /**
     * Converts the HttpResponse to an AWSResponse.
     * @param httpResponse the HttpResponse after a PUT call
     * @return an AWSResponse object that encapsulates the result of an HTTP call
     */
    private static AWSResponse getAWSResponse(HttpResponse httpResponse) {
        Log.d("getAWSResponse(), httpResponse: " + httpResponse);

        AWSResponse    response = new AWSResponse();
        try {
            // The code and reason phrase come from the status line. The entity body is read
            // whatever the code is, when there is one: a 204 has none.
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            response.setResponseCode(responseCode);
            response.setResponseMessage(httpResponse.getStatusLine().getReasonPhrase());
            if (httpResponse.getEntity() == null) {
                return response;
            }

            BufferedReader    br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            String            line;
            StringBuilder    sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            br.close();
        }
        catch (IOException e) {
            Log.e(e);
            response.setException(e);
        }
        return response;
    }
}
