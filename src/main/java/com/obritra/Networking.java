/*
 * Runs one HTTP GET or POST on an AsyncTask background thread for a native request identified by
 * requestId, and reports each stage through OriginNativeActivity.requestEvent using the type codes
 * 0 to 3 declared here. A POST body is streamed in 100-byte slices, with send-progress events
 * published to the UI thread. The response is then handed over in chunks, as load-progress events,
 * as the bytes arrive. Completion sends a success event with an empty payload. Any failure sends
 * an error event and returns null, which suppresses the success event.
 */
package com.obritra;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

class Networking extends AsyncTask<String, Integer, byte[]> {
    /**
     * These values match the type codes listed beside originOnRequestEvent in OriginJNIFunctions.
     */
    public static final int NETWORKING_ERROR = 0;
    public static final int NETWORKING_SUCCESS = 1;
    public static final int NETWORKING_SEND_PROGRESS = 2;
    public static final int NETWORKING_LOAD_PROGRESS = 3;

    public int requestId;
    public boolean hasFiles;
    public boolean doPost;
    public String[] headers;
    /**
     * Counts keys and values together. For example, 4 means two headers: headers[0] set to
     * headers[1], and headers[2] set to headers[3].
     */
    public int numHeadersKeysPlusValues;
    public byte[] postBody;
    /**
     * The number of postBody bytes to send. It is also written as Content-Length when the request
     * is a GET.
     */
    public int postNumBytes;

    public Networking(int requestId, byte[] sendData, int postNumBytes, boolean hasFiles, String[]headers, int numHeadersKeysPlusValues, boolean doPost){
        this.requestId = requestId;
        this.postBody = sendData;
        this.postNumBytes = postNumBytes;
        this.hasFiles = hasFiles;
        this.headers = headers;
        this.numHeadersKeysPlusValues = numHeadersKeysPlusValues;
        this.doPost = doPost;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        // params comes from the execute() call: params[0] is the url.
        URL theUrl = null;
        HttpURLConnection urlConnection = null;
        try {
            theUrl = new URL(params[0]);
            urlConnection = (HttpURLConnection)theUrl.openConnection();
            // Output is enabled only for POST, since a GET sends no body.
            urlConnection.setDoOutput(doPost);
            urlConnection.setDoInput(true);
            urlConnection.setInstanceFollowRedirects(true);

            if(doPost) {
                urlConnection.setRequestMethod("POST");
            } else {
                urlConnection.setRequestMethod("GET");
            }

            if(!hasFiles) {
                // normal post or get body
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                // file transfer post or get body
                // set file transfer headers
                String boundry = "0xFMhTmLbOuNdArY";
                // Under the multipart/form-data format, the parts in postBody must be separated by
                // this same boundary for the server to parse them.
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundry);
            }

            urlConnection.setRequestProperty("Content-Length", Integer.toString(postNumBytes));

            for(int z = 0; z < numHeadersKeysPlusValues; z+=2) {
                urlConnection.setRequestProperty(headers[z], headers[z+1]);
            }

            urlConnection.setUseCaches(false);

            int bytesLeft = postNumBytes;
            int sentBytesTotal = postNumBytes;
            int expectedTotalRecieveBytes = 0;

            int curInd = 0;

            // send post request; a get has no body
            if(doPost) {
                // Must be called before getOutputStream. It streams the body without buffering all
                // of it, and the connection throws IOException if the number of bytes written
                // differs from postNumBytes.
                urlConnection.setFixedLengthStreamingMode(postNumBytes);
                OutputStream out = urlConnection.getOutputStream();
                out = new BufferedOutputStream(out);
                int kByte = 100;
                // Example with postNumBytes 250: the loop writes 100 bytes (curInd 100, bytesLeft
                // 150), then 100 (200, 50), then 50 (250, -50). Progress is sent at curInd 0, 100
                // and 200.
                while(curInd < sentBytesTotal) {
                    if (curInd % kByte == 0) {
                        sendProgress(NETWORKING_SEND_PROGRESS, curInd, postNumBytes, 0, 0);
                    }
                    out.write(postBody, curInd, Math.min(kByte, bytesLeft));
                    curInd += Math.min(kByte, bytesLeft);
                    bytesLeft -= kByte;
                }

                out.flush();
                out.close();
            }
            // Sent for a GET as well, so every request that reaches this point reports a completed
            // send before loading begins.
            sendProgress(NETWORKING_SEND_PROGRESS, sentBytesTotal, sentBytesTotal, 0, 0);


            // get post response back
            InputStream in = urlConnection.getInputStream();
            in = new BufferedInputStream(in);
            int totalNumBytes = urlConnection.getContentLength();
            // getContentLength returns -1 when the server gives no length, for example on chunked
            // responses, so here 0 means the total is unknown.
            if(totalNumBytes < 0) {
                totalNumBytes = 0;
            }
            expectedTotalRecieveBytes = totalNumBytes;
            sendProgress(NETWORKING_LOAD_PROGRESS, sentBytesTotal, sentBytesTotal,0, expectedTotalRecieveBytes);

            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1) {
                bytestream.write((byte)ch);

                // hand each received chunk straight to the native side
                if(in.available() == 0) {
                    byte[] receivedData = bytestream.toByteArray();
                    OriginNativeActivity.requestEvent(requestId, NETWORKING_LOAD_PROGRESS, receivedData, sentBytesTotal, sentBytesTotal, receivedData.length, expectedTotalRecieveBytes);
                    // Cleared so that each event carries only new bytes.
                    bytestream.reset();
                }
            }
            in.close();
            urlConnection.disconnect();

            // the data was already delivered in chunks, so completion carries no bytes
            return new ByteArrayOutputStream().toByteArray();
        } catch (MalformedURLException e){
            Log.d("fmnetworking", "error: MalformedURLException: " + theUrl);
            OriginNativeActivity.requestEvent(requestId, NETWORKING_ERROR, null, 0, 0, 0, 0);
            e.printStackTrace();
        } catch (UnknownHostException e) {
            Log.d("fmnetworking", "error: UnknownHostException: " + theUrl);
            OriginNativeActivity.requestEvent(requestId, NETWORKING_ERROR, null, 0, 0, 0, 0);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("fmnetworking", "error: IOException: " + theUrl);
            OriginNativeActivity.requestEvent(requestId, NETWORKING_ERROR, null, 0, 0, 0, 0);
            e.printStackTrace();
        } finally {
            // Also runs on success, after the explicit disconnect above.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Returning null makes onPostExecute skip the success event after the error event has been
        // sent.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if(values == null) {
            return;
        }
        Log.e("networking", "networking progress: type: "+values[0]+" send: " + values[1] + " of " + values[2] + " receive: " +  values[3] + " of " + values[4]);
        // Runs on the UI thread. The indexes follow sendProgress's array: type, curSent,
        // totalSent, curReceived, totalReceived.
        OriginNativeActivity.requestEvent(requestId, values[0], null, values[1], values[2], values[3], values[4]);
    }

    @Override
    protected void onPostExecute(byte[] result) {
        if(result == null) {
            return;
        }
        // The result on success is always the empty array from doInBackground, so this event
        // carries zero lengths.
        OriginNativeActivity.requestEvent(requestId, NETWORKING_SUCCESS, result, 0, 0, result.length, result.length);
    }

    private void sendProgress(int type, int curSent, int totalSent, int curReceived, int totalReceived) {
        Integer[] array = {type, curSent, totalSent, curReceived, totalReceived};
        this.publishProgress(array);
    }
}
